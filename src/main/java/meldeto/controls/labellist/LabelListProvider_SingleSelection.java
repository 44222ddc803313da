/*
 * Supplies a sorted, filtered list of labels for one property group and tracks at most one
 * selected label, stored by name. getModel builds the list on first use and caches it. If no
 * fixture type was given at construction, it reads the active or single fixture type again on each
 * rebuild. A model change that flags label lists, or any selection or visibility change, clears
 * the cache and fires a model-changed event. Because the selection is kept as a name, it survives
 * rebuilds. Index lookups always use the current cached list.
 */
package meldeto.controls.labellist;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.SortedSet;

import meldeto.datamodel.ChangeAreas;
import meldeto.datamodel.DirtyTracking;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.LabelDisplaySorter;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.util.Iterables2;
import meldeto.util.ListenerList;

/**
 * Provides logic for a Label selection list.
 * - Only a single Label can be selected at any one time
 */
public class LabelListProvider_SingleSelection extends LabelListProvider implements ModelChangeListener, SelectionChangeListener {

    /**
     * Fixture type used for the list; fixed by the second constructor, or replaced on every
     * rebuild when dynamicFixtureType is true.
     */
    private FixtureTypeState activeFixtureType;
    private final boolean dynamicFixtureType;

    public LabelListProvider_SingleSelection(PropertyGroup LabelType) {
        super(LabelType);
        dynamicFixtureType = true;
    }

    public LabelListProvider_SingleSelection(PropertyGroup LabelType, FixtureTypeState fixtureType) {
        super(LabelType);
        dynamicFixtureType = false;
        this.activeFixtureType = fixtureType;
    }

    @Override
    protected void addInternalListeners() {
        // Registers with the model singleton before the base class adds its own listeners;
        // removeInternalListeners undoes both registrations.
        TheModel Model = TheModel.getInstance();
        Model.addModelChangeListener(this);
        Model.addSelectionChangeListener(this);

        super.addInternalListeners();
    }

    @Override
    protected void removeInternalListeners() {
        TheModel Model = TheModel.getInstance();
        Model.removeModelChangeListener(this);
        Model.removeSelectionChangeListener(this);

        super.removeInternalListeners();
    }

    @Override
    public FixtureTypeState getActiveFixtureType() {
        return activeFixtureType;
    }

    /**
     * Cached sorted list; null means the next getModel call rebuilds it.
     */
    private List<Label> _data;
    @Override
    public List<Label> getModel() {
        if (_data == null) {
            TheModel Model = TheModel.getInstance();
            if (dynamicFixtureType) {
                // Updated before the list is built, so getActiveFixtureType reports the type in
                // force at the latest rebuild.
                activeFixtureType = Model.getActiveOrSingleFixtureType();
            }
            _data = LabelDisplaySorter.sort(getFilteredLabels(Model));
        }
        return _data;
    }

    /**
     * setSelectedLabelName clears this set before adding, so it holds zero or one name;
     * getSelectedLabels returns this same set.
     */
    private SortedSet<String> selectedLabelNames = Sets.newTreeSet();

    public String getSelectedLabelName() {
        // Null when nothing is selected.
        return !selectedLabelNames.isEmpty() ? selectedLabelNames.first() : null;
    }

    public void setSelectedLabelName(String selectedLabelName) {
        // Collects both the old and the new row index so listeners can refresh each one. For
        // example, moving from index 2 to index 5 fires [2, 5]. A name missing from the current
        // list leaves the selection empty, and only the old index is reported.
        List<Integer> changedModelIndexes = Lists.newArrayList();
        int OldSelectedIndex = getSelectedIndex();
        if (OldSelectedIndex >= 0) {
            changedModelIndexes.add(OldSelectedIndex);
        }

        selectedLabelNames.clear();
        if (selectedLabelName != null) {
            int Index = getIndexOfLabelName(selectedLabelName);
            if (Index >= 0) {
                selectedLabelNames.add(selectedLabelName);
                changedModelIndexes.add(Index);
            }
        }

        fireSelectionChanged(changedModelIndexes);
    }

    public void setSelectedIndex(int Index) {
        if (Index < 0) {
            setSelectedLabelName(null);
        } else {
            // Index must lie within the current list; a negative index clears the selection.
            setSelectedLabelName(getModel().get(Index).getName());
        }
    }

    public int getSelectedIndex() {
        // A negative result means nothing is selected, or the selected name is no longer in the
        // rebuilt list.
        return getIndexOfLabelName(getSelectedLabelName());
    }

    private int getIndexOfLabelName(String labelName) {
        return Iterables2.findIndex(getModel(), Label.FindByName(labelName));
    }

    public Label getSelectedLabel() {
        String Name = getSelectedLabelName();
        return Iterables2.firstOrDefault(getModel(), Label.FindByName(Name));
    }

    @Override
    public SortedSet<String> getSelectedLabels() {
        return selectedLabelNames;
    }

    @Override
    public void onLabelClicked(Label label) {
        // The selection is updated before click listeners run, so a listener reading the selection
        // sees the clicked label when it is in the list.
        setSelectedLabelName(label.getName());
        if (labelClickListeners != null) {
            ActionEvent evt = new ActionEvent(this, 0, label.getName());
            for (ActionListener listener : labelClickListeners) {
                listener.actionPerformed(evt);
            }
        }
    }

    @Override
    public void modelChanged(ModelEventObject evt) {
        TheModel Model = evt.getModel();
        DirtyTracking DT = Model.getDirtyTracking();
        // Rebuilds only when the label-list area is flagged, whereas selection or visibility
        // events always rebuild.
        if (DT.IsChanged(ChangeAreas.LabelLists)) {
            invalidateModel();
        }
    }

    @Override
    public void selectionOrVisibilityChanged(ModelEventObject evt) {
        invalidateModel();
    }


    /**
     * Created on the first add; null means no click listeners are registered.
     */
    private List<ActionListener> labelClickListeners;

    public void addLabelClickListener(ActionListener listener) {
        if (labelClickListeners == null) {
            labelClickListeners = new ListenerList<ActionListener>();
        }
        labelClickListeners.add(listener);
    }

    public void removeLabelClickListener(ActionListener listener) {
        if (labelClickListeners != null) {
            labelClickListeners.remove(listener);
        }
    }


    private void invalidateModel() {
        // Selected names are left alone, so the selection persists across the rebuild if the name
        // still exists.
        _data = null;
        fireModelChanged();
    }
}
