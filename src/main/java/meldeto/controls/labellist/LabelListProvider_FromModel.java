/*
 * Supplies LabelList data from the TheModel singleton and a DataController, caching the sorted
 * label list and the selected label names until they go stale. It subscribes to model and
 * selection events only while a LabelList is listening, through the base class hooks. Structural
 * changes clear both caches and fire modelChanged; data edits on selected fixtures clear only the
 * selection and fire selectionChanged. setController must be called before getSelectedLabels or
 * onLabelClicked, because both use the controller.
 */
package meldeto.controls.labellist;

import java.util.List;
import java.util.SortedSet;

import meldeto.controls.CustomNumericField;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.ChangeAreas;
import meldeto.datamodel.DirtyTracking;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.LabelDisplaySorter;
import meldeto.datamodel.scene.PropertyGroup;

/**
* Default data provider which populates data from the TheModel.
*/
public class LabelListProvider_FromModel extends LabelListProvider implements ModelChangeListener, SelectionChangeListener
{
    private DataController _Controller;

    // Data, which represents the model
    private List<Label> _DataFromModel;
    private SortedSet<String> _selectedLabels;
    private FixtureTypeState _ActiveFixtureType;

    public LabelListProvider_FromModel(PropertyGroup LabelType)
    {
        super(LabelType);
    }

    @Override
    protected void addInternalListeners()
    {
        TheModel Model = TheModel.getInstance();
        Model.addSelectionChangeListener(this);
        Model.addModelChangeListener(this);
        super.addInternalListeners();
    }

    @Override
    protected void removeInternalListeners()
    {
        TheModel Model = TheModel.getInstance();
        Model.removeSelectionChangeListener(this);
        Model.removeModelChangeListener(this);
        super.removeInternalListeners();
    }

    @Override
    public FixtureTypeState getActiveFixtureType()
    {
        return _ActiveFixtureType;
    }

    @Override
    public void onLabelClicked(Label label)
    {
        // Ensure that the user's latest data is captured before doing a label item click.
        CustomNumericField.commitCurrentFocusOwner();
        // Assigns the clicked label to the selected fixtures through the controller; the list
        // refresh arrives through the model change events.
        _Controller.Labels().SetLabelForSelected(getLabelType(), label, true);
    }

    @Override
    public List<Label> getModel()
    {
        if (_DataFromModel == null)
        {
            TheModel Model = TheModel.getInstance();

            // The active fixture type is refreshed only when the list is rebuilt, so paintCell
            // sees the type the list was built for.
            _ActiveFixtureType = Model.getActiveFixtureType(false);
            if (_ActiveFixtureType != null)
            {
                _DataFromModel = LabelDisplaySorter.sort(getFilteredLabels(Model));
            }
        }
        return _DataFromModel;
    }

    @Override
    public SortedSet<String> getSelectedLabels()
    {
        if (_selectedLabels == null)
        {
            // Read lazily from the controller and kept until invalidated.
            _selectedLabels = _Controller.Labels().GetLabelsForSelected(getLabelType());
        }

        return _selectedLabels;
    }

    public void setController(DataController Controller)
    {
        _Controller = Controller;
        // Drops the previous controller's cached selection and tells listeners to reread.
        invalidateModel();
    }

    @Override
    public void modelChanged(ModelEventObject evt)
    {
        TheModel Model = evt.getModel();
        DirtyTracking DT = Model.getDirtyTracking();

        // A label-list change rebuilds everything; otherwise, if a list is built and any selected
        // fixture has its data flag set, only the selection is recomputed, and the null argument
        // makes LabelList redraw every cell.
        if (DT.IsChanged(ChangeAreas.LabelLists))
        {
            invalidateModel();
        }
        else if (_DataFromModel != null)
        {
            for (FixtureState FS : Model.getActiveSelectedFixtures())
            {
                if (DirtyTracking.IsFlagSet(FS.getDirtyState(), DirtyTracking.DirtyFlag_Data))
                {
                    // A selected fixture has this dirty flag set. Just recalculate all labels selected.
                    _selectedLabels = null;
                    fireSelectionChanged(null);
                    break;
                }
            }
        }
    }

    @Override
    public void selectionOrVisibilityChanged(ModelEventObject evt)
    {
        DirtyTracking DT = evt.getModel().getDirtyTracking();

        // Visibility or selection changes can change the active type and the filters, so the whole
        // list is rebuilt.
        if (DT.IsChanged(ChangeAreas.LtpSelectionOrVisibility))
        {
            invalidateModel();
        }
    }

    private void invalidateModel()
    {
        // Both caches are cleared before listeners are told, so their calls to getModel and
        // getSelectedLabels rebuild fresh data.
        _DataFromModel = null;
        _selectedLabels = null;
        fireModelChanged();
    }
}
