/*
 * Base for objects that feed a LabelList with labels, selected label names, the active fixture
 * type and click handling. It keeps its listener list lazily: the first added listener calls
 * addInternalListeners, and removing the last one calls removeInternalListeners, so subclasses
 * watch their sources only while a display is listening. getFilteredLabels builds a label set
 * either for a single fixture type or as the intersection of the sets for all selected types,
 * applying the system-label and LabelFilter settings to each type.
 */
package meldeto.controls.labellist;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.SortedSet;

import meldeto.application.UnexpectedEnumerationException;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.LabelCache;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.util.ListenerList;

/**
* Object to populate the data for a LabelList UI element. Normally this will come from
* the TheModel, but custom versions for specific UI controls to override the labels
* to display are possible.
*/
public abstract class LabelListProvider
{
    public enum LabelFilter
    {
        /**
         * Show all labels.
         */
        ALL,

        /**
         * Show labels which have data for any of the selected fixtures
         */
        SELECTED_ALL,

        /**
         * Show labels which have data for all of the selected fixtures
         */
        SELECTED_UNION_DISTINCT
    }

    private final PropertyGroup _LabelType;

    public interface LabelListModelListener
    {
        void selectionChanged(Iterable<Integer> changedModelIndexes);

        void modelChanged();
    }
    /**
     * Null exactly while no listener is registered; non-null means the internal listeners are
     * attached.
     */
    private List<LabelListModelListener> listeners = null;

    private boolean showSystemLabels = true;

    private boolean showForActiveFixtureTypeOnly = true;

    public LabelFilter getLabelFilter()
    {
        return labelFilter;
    }

    public void setLabelFilter(LabelFilter labelFilter)
    {
        this.labelFilter = labelFilter;
    }

    /**
     * Changing this or the other flags fires nothing, so they take effect only when a subclass
     * next rebuilds its list.
     */
    private LabelFilter labelFilter = LabelFilter.SELECTED_ALL;

    protected LabelListProvider(PropertyGroup LabelType) {
        _LabelType = LabelType;
    }

    public boolean getShowSystemLabels()
    {
        return showSystemLabels;
    }

    public void setShowSystemLabels(boolean showSystemLabels)
    {
        this.showSystemLabels = showSystemLabels;
    }

    public boolean getShowForActiveFixtureTypeOnly()
    {
        return showForActiveFixtureTypeOnly;
    }

    public void setShowForActiveFixtureTypeOnly(boolean showForActiveFixtureTypeOnly)
    {
        this.showForActiveFixtureTypeOnly = showForActiveFixtureTypeOnly;
    }

    public void addLabelListModelChangeListener(LabelListModelListener listener)
    {
        // The first listener triggers addInternalListeners.
        if (listeners == null)
        {
            listeners = new ListenerList<LabelListProvider.LabelListModelListener>();
            addInternalListeners();
        }

        listeners.add(listener);
    }

    public void removeLabelListModelChangeListener(LabelListModelListener listener)
    {
        if (listeners != null)
        {
            listeners.remove(listener);
            // Resetting to null after the last removal means the next add attaches the internal
            // listeners again.
            if (listeners.isEmpty())
            {
                listeners = null;
                removeInternalListeners();
            }
        }
    }

    /**
     * Empty hook for subclasses that must subscribe to their data sources.
     */
    protected void addInternalListeners()
    {
    }

    protected void removeInternalListeners()
    {
    }

    public PropertyGroup getLabelType()
    {
        return _LabelType;
    }

    public abstract List<Label> getModel();

    public abstract SortedSet<String> getSelectedLabels();

    public abstract FixtureTypeState getActiveFixtureType();

    public abstract void onLabelClicked(Label label);

    /**
     * Listeners treat a null or empty argument as "all cells may have changed".
     */
    protected void fireSelectionChanged(Iterable<Integer> changedModelIndexes)
    {
        if (listeners != null)
        {
            for (LabelListModelListener listener : listeners)
                listener.selectionChanged(changedModelIndexes);
        }
    }

    protected void fireModelChanged()
    {
        if (listeners != null)
        {
            for (LabelListModelListener listener : listeners)
                listener.modelChanged();
        }
    }

    protected Iterable<Label> getFilteredLabels(TheModel Model)
    {
        // Uses one type when only the active type is wanted and one exists, or when exactly one
        // type is selected; otherwise it intersects the label sets of every selected type.
        if ((showForActiveFixtureTypeOnly && Model.getActiveFixtureType(false) != null) ||
            Model.getActiveSelectedFixtureTypes().size() == 1)
        {
            return getFilteredLabelsForType(Model, Model.getActiveOrSingleFixtureType());
        }
        else
        {
            SortedSet<Label> rv = null;
            // For example, type A with {Red, Blue} and type B with {Blue, Green} give {Blue};
            // labels are held in TreeSets, so they depend on Label's natural ordering and
            // equal-comparing labels merge.
            for (FixtureTypeState Type : Model.getActiveSelectedFixtureTypes())
            {
                SortedSet<Label> list = Sets.newTreeSet(getFilteredLabelsForType(Model, Type));
                if (rv == null)
                {
                    rv = list;
                }
                else
                {
                    // Copies the intersection view into a new set so the result does not depend on
                    // the earlier sets.
                    rv = Sets.newTreeSet(Sets.intersection(rv, list));
                }
            }

            // No selected types means no loop passes, so an empty set is returned.
            if (rv == null) {
                rv = Sets.newTreeSet();
            }

            return rv;
        }
    }

    private Iterable<Label> getFilteredLabelsForType(TheModel Model, FixtureTypeState Type)
    {
        // Get the raw, unfiltered labels.
        Iterable<Label> rv = Model.getLabelCache().getLabels(Type.TypeName, getLabelType());

        // If system labels are to be excluded, do so.
        if (!showSystemLabels)
            rv = Label.excludeSystemLabels(rv);

        // Now do the label filtering based on the LabelFilter value.
        switch (this.labelFilter)
        {
        case ALL:
            // Do nothing.
            break;
        case SELECTED_ALL:
            // Only labels with data for any selected fixture of this type.
            rv = com.google.common.collect.Iterables.filter(rv, new LabelCache.LabelHasDataForAny(FixtureState.toFixtureIDs(Model.getActiveSelectedFixturesOfType(Type))));
            break;
        case SELECTED_UNION_DISTINCT:
            // Only labels with data for all selected fixtures of this type.
            rv = com.google.common.collect.Iterables.filter(rv, new LabelCache.LabelHasDataForAll(FixtureState.toFixtureIDs(Model.getActiveSelectedFixturesOfType(Type))));
            break;
        default:
            // Reached only by a LabelFilter constant that has no case above.
            throw new UnexpectedEnumerationException(labelFilter);
        }

        return rv;
    }
}
