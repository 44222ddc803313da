/*
 * Manages labels: named sets of attribute values per fixture type and property group, held either
 * type-wide under a null key or per fixture ID. Applying a label writes its name into each
 * fixture's scene data, marks the fixture dirty and requests a scene download. Save, delete,
 * rename and property changes call SystemIO.Current first and then update the model's LabelCache.
 * Multi-step operations call suspendChangeProcessing on the parent and call resumeChangeProcessing
 * in a finally block. Soft menu buttons are mapped to labels through each label's menu number.
 */
package meldeto.datacontroller;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import meldeto.application.ExceptionHandling;
import meldeto.datamodel.DirtyTracking;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.LabelCache;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.AttributeValues;
import meldeto.datamodel.scene.FixtureData;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.LabelAndValues;
import meldeto.datamodel.scene.LabelDisplaySorter;
import meldeto.datamodel.scene.Label_NoChange;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneConstants;
import meldeto.datamodel.scene.SceneData;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.sysio.SystemIO;
import meldeto.util.Iterables2;
import meldeto.util.Move;

public class Labels extends Base {
    Labels(DataController aParent) {
        super(aParent);
    }

    /**
     * Delegates to SetLabel with the model's active selected fixtures.
     */
    public void SetLabelForSelected(final PropertyGroup Group,
            final Label label, final boolean RemoveAttributeOverrides) {
        SetLabel(Group, label, RemoveAttributeOverrides,
                getModel().getActiveSelectedFixtures());
    }

    /**
     * For each fixture the stored name is derived first. A Label_NoChange stores an empty name. A
     * label with neither type-wide values nor values for that fixture stores "Defaults" when the
     * parent assigns defaults to new fixtures, and an empty name otherwise. The scene-download
     * flag and processChanges run once, after the loop.
     */
    public void SetLabel(final PropertyGroup Group, final Label label,
            final boolean RemoveAttributeOverrides,
            Iterable<FixtureState> forFixtures) {
        TheModel Model = getModel();

        for (FixtureState FS : forFixtures) {

            FixtureData Data = _Parent.getSceneManager().RequireFixtureData(FS);

            String Name = label.getName();
            if (label instanceof Label_NoChange) {
                Name = "";
            } else if (!label.hasValuesForFixtureType()
                    && !label.hasValues(FS.FixtureID)) {

                Name = _Parent.assignDefaultsToNewFixtures() ? "Defaults" : "";
            }

            Data.setLabel(Group, Name);

            // saveLabelAndSetAsCurrentValues passes true here, so overrides on the fixture that
            // conflict with the newly saved label are cleared.
            if (RemoveAttributeOverrides) {
                _Parent.Attributes().removeConflictingOverrides(Data, Group,
                        label);
            }
            FS.appendDirtyState(DirtyTracking.DirtyFlag_Data);
        }

        Model.getDirtyTracking().SetSceneDownloadNeeded();
        _Parent.processChanges();
    }

    /**
     * Collects the distinct label names on the selection in a case-insensitive set, with an empty
     * name shown as "No Change". The TreeSet keeps the first spelling it sees: fixtures labelled
     * "Red" and "red" plus one fixture with no LTP data give {"No Change", "Red"}. If no fixture
     * has data the result is empty, because "No Change" is added only when the set already holds a
     * name.
     */
    public SortedSet<String> GetLabelsForSelected(PropertyGroup Group) {
        TheModel Model = getModel();
        SceneData Scene = Model.getCurrentScene();

        SortedSet<String> rv = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        boolean HasFixtureWithNoData = false;
        for (FixtureState FS : Model.getActiveSelectedFixtures()) {
            FixtureData Data = Scene.getLtpFixture(FS.FixtureID);
            if (Data != null) {
                String LabelName = Data.getLabel(Group);
                if (LabelName.length() == 0) {
                    LabelName = "No Change";
                }
                rv.add(LabelName);
            } else {
                HasFixtureWithNoData = true;
            }
        }
        if (HasFixtureWithNoData && !rv.isEmpty()) {
            rv.add("No Change");
        }

        return rv;
    }

    /**
     * Returns null when the fixture has no label name for the group, or when the lookup below
     * finds no values.
     */
    public LabelAndValues getLabelValues(FixtureTypeState Type,
            FixtureData Data, PropertyGroup Group) {
        AttributeValues LabelValues = null;

        String LabelName = Data.getLabel(Group);
        if (!LabelName.isEmpty()) {
            LabelValues = getLabelValues(Type, Data.fixtureID, Group, LabelName);
        }

        return LabelValues != null ? new LabelAndValues(LabelName, LabelValues)
                : null;
    }

    /**
     * Finds the label by name in the cache for the type and group. Values stored for this fixture
     * ID win; otherwise the type-wide values stored under the null key are used. The result is
     * null if the label or both value sets are missing.
     */
    public AttributeValues getLabelValues(FixtureTypeState Type, int FixtureID,
            PropertyGroup Group, String LabelName) {

        AttributeValues LabelValues = null;
        Set<Label> AllLabels = getModel().getLabelCache().getLabels(
                Type.TypeName, Group);

        Label found = Iterables2.firstOrDefault(AllLabels, Label.FindByName(LabelName));
        if (found != null) {
            LabelValues = found.getValues(FixtureID);
            if (LabelValues == null) {
                LabelValues = found.getValues(null);
            }
        }
        return LabelValues;
    }

    /**
     * Builds a per-fixture label from the selection and then requires every fixture's values to
     * match. The first fixture's values become the type-wide values. Every later fixture is
     * compared element by element with getAll, and any difference throws
     * MixedAttributeValuesException before anything is saved. All selected IDs are passed on, so
     * their per-instance values are deleted in favour of the type-wide set.
     */
    public void SaveCurrentAsFixtureTypeLabel(PropertyGroup LabelType,
            String Name) throws MixedAttributeValuesException,
            BlankAttributeValuesException {

        TheModel Model = getModel();

        FixtureTypeState Type = Model.getActiveFixtureType(true);

        Label Download = getValuesAsLabel(Type, LabelType, Name,
                Model.getActiveSelectedFixtures());

        // It must have same value for all fixtures.
        Set<Integer> RemoveInstanceLabelsFor = Sets.newTreeSet();

        AttributeValues forFixtureType = null;
        for (FixtureState FS : Model.getActiveSelectedFixtures()) {

            // getValuesAsLabel stored values for each fixture of the same selection, so this
            // lookup finds an entry for every fixture.
            AttributeValues forInstance = Download.getValues(FS.FixtureID);
            if (forFixtureType == null) {
                forFixtureType = forInstance;
                Download.setValues(null, forFixtureType);
            } else {
                if (!Iterables.elementsEqual(forFixtureType.getAll(),
                        forInstance.getAll())) {
                    throw new MixedAttributeValuesException();
                }
            }

            RemoveInstanceLabelsFor.add(FS.FixtureID);
        }

        saveLabelAndSetAsCurrentValues(Type, LabelType, Download,
                Model.getActiveSelectedFixtures(), RemoveInstanceLabelsFor);
    }

    public static class MixedAttributeValuesException extends Exception {
        public MixedAttributeValuesException() {
            super(
                    "Can't save as a fixture type label because the selected instruments have mixed values.");
        }
    }

    public static class BlankAttributeValuesException extends Exception {
        public BlankAttributeValuesException() {
            super("Can't save this label because no attribute values have been set.");
        }
    }

    /**
     * Checks that the fixtures are non-empty and share one FixtureTypeState. The types are
     * compared by reference against the first fixture's Type. The values are then saved per
     * fixture, and null is passed so no instance labels are removed.
     */
    public void SaveCurrentAsInstanceLabel(PropertyGroup LabelType,
            String Name, final Iterable<FixtureState> forFixtures)
            throws BlankAttributeValuesException {

        if (Iterables.isEmpty(forFixtures)) {
            throw new IllegalArgumentException("No fixtures were selected.");
        }
        final FixtureTypeState Type = Iterables.get(forFixtures, 0).Type;
        if (!Iterables.all(forFixtures, new Predicate<FixtureState>() {
            @Override
            public boolean apply(FixtureState test) {
                return test.Type == Type;
            }
        })) {
            throw new IllegalArgumentException(
                    "Cannot save label for fixtures with mixed fixture types.");
        }

        Label Download = getValuesAsLabel(Type, LabelType, Name, forFixtures);

        saveLabelAndSetAsCurrentValues(Type, LabelType, Download, forFixtures,
                null /* don't remove any instance labels */);
    }

    /**
     * For each fixture, starts from the values of its current label in this group, then adds its
     * attribute overrides, then drops null values. The result is stored under the fixture's ID
     * only, with no type-wide values. The method throws BlankAttributeValuesException if a fixture
     * has no LTP data or ends with no values.
     */
    private Label getValuesAsLabel(FixtureTypeState Type,
            PropertyGroup LabelType, String Name,
            Iterable<FixtureState> forFixtures)
            throws BlankAttributeValuesException {

        TheModel Model = getModel();

        Label rv = new Label(Name);

        for (FixtureState FS : forFixtures) {
            FixtureData Data = Model.getCurrentScene().getLtpFixture(
                    FS.FixtureID);
            if (Data == null) {
                throw new BlankAttributeValuesException();
            }

            AttributeValues Merged = new AttributeValues();

            LabelAndValues existingLabel = getLabelValues(Type, Data, LabelType);
            if (existingLabel != null) {
                Merged.addRange(existingLabel.getValues());
            }
            Merged.addRange(Data.getAttributeOverrides(LabelType));
            Merged.removeNullValues();

            if (Merged.isEmpty()) {
                throw new BlankAttributeValuesException();
            }

            rv.setValues(Data.fixtureID, Merged);
        }
        return rv;
    }

    /**
     * The label returned by Label_Save, not the one passed in, is what goes into the cache and
     * onto the fixtures, with conflicting overrides removed. Any exception from the save, the
     * cache update or SetLabel is routed to ProcessSysIo.
     */
    private void saveLabelAndSetAsCurrentValues(FixtureTypeState Type,
            PropertyGroup LabelType, Label to_Download,
            Iterable<FixtureState> forFixtures,
            Iterable<Integer> DeleteForFixtureIDs) {

        try {
            // The suspend call sits inside the outer try, so resumeChangeProcessing runs even if
            // the save fails. SetLabel's own processChanges call happens while processing is
            // suspended.
            _Parent.suspendChangeProcessing();
            try {
                Label NewInfo = SystemIO.Current.Label_Save(Type.TypeName,
                        LabelType, to_Download, DeleteForFixtureIDs);
                getModel().getLabelCache().updateLabel(Type.TypeName,
                        LabelType, NewInfo);
                SetLabel(LabelType, NewInfo, true, forFixtures);
            } catch (Exception Ex) {
                ExceptionHandling.ProcessSysIo(Ex, true);
            }
        } finally {
            _Parent.resumeChangeProcessing();
        }
    }

    /**
     * A null result from Label_Delete removes the label from the cache; otherwise the returned
     * remaining label replaces the cached one. Then every fixture of the type whose label matches
     * case-insensitively is reset to the replacement name. This happens when the label is gone, or
     * when it no longer has type-wide values or values for that fixture.
     */
    public void DeleteLabel(FixtureTypeState Type, PropertyGroup LabelType,
            String LabelName, Set<Integer> forFixtureIDs) {
        try {
            _Parent.suspendChangeProcessing();
            Label NewInfo = SystemIO.Current.Label_Delete(Type.TypeName,
                    LabelType, LabelName, forFixtureIDs);

            TheModel Model = getModel();
            if (NewInfo == null) {
                Model.getLabelCache().removeLabel(Type.TypeName, LabelType,
                        LabelName);
            } else {
                Model.getLabelCache().updateLabel(Type.TypeName, LabelType,
                        NewInfo);
            }

            SceneData Current = Model.getCurrentScene();
            String ReplacementLabelName = _Parent.assignDefaultsToNewFixtures() ? "Defaults" : "";
            // All fixtures of the type are scanned, not just the selection, and fixtures without
            // LTP data in the current scene are skipped.
            for (FixtureState FS : Type.Fixtures) {
                FixtureData Data = Current.getLtpFixture(FS.FixtureID);
                if (Data == null) {
                    continue;
                }

                if (Data.getLabel(LabelType).equalsIgnoreCase(LabelName)) {
                    // If the label was deleted or if the user made this into an
                    // instance label, remove the label from the fixture data.
                    if (NewInfo == null
                            || (!NewInfo.hasValuesForFixtureType() && !NewInfo
                                    .hasValues(Data.fixtureID))) {
                        Data.setLabel(LabelType, ReplacementLabelName);

                        FS.appendDirtyState((byte) 6);
                        Model.getDirtyTracking().SetSceneDownloadNeeded();
                    }
                }
            }
        } catch (Exception Ex) {
            ExceptionHandling.ProcessSysIo(Ex, true);
        } finally {
            _Parent.resumeChangeProcessing();
        }
    }

    public void RenameLabel(FixtureTypeState type, PropertyGroup group,
            String OldName, String NewName) {
        try {
            _Parent.suspendChangeProcessing();
            
            // The reserved-name check throws inside the try, so it is reported through
            // ProcessSysIo like a backend failure, and nothing is renamed.
            if (SceneConstants.isReservedName(NewName)) {
                throw new RuntimeException("The new label name you entered is reserved.");
            }
            
            SystemIO.Current.Label_Rename(type.TypeName, group, OldName, NewName);
            // The cache entry for this type and group is invalidated rather than updated. Only the
            // scene data of fixtures carrying the old name, matched case-insensitively, is
            // rewritten below.
            getModel().getLabelCache().Controller_Invalidate(type.TypeName, group);

            for (FixtureState fixture : type.Fixtures) {
                FixtureData data = _Parent.getSceneManager().GetFixtureData(fixture);
                if (data != null) {
                    if (OldName.equalsIgnoreCase(data.getLabel(group))) {
                        data.setLabel(group, NewName);
                        
                    }

                    // TODO: should we set the dirty flag to display the rename?
                }
            }
        } catch (Exception Ex) {
            ExceptionHandling.ProcessSysIo(Ex, true);
        } finally {
            _Parent.resumeChangeProcessing();
        }
    }

    /**
     * The colour is set on the label object, pushed to the backend and the cache by LabelUpdater,
     * and then processChanges runs.
     */
    public void setColorSwatch(String FixtureTypeName, PropertyGroup Group,
            Label l, Color C) {
        LabelCache LabelCache = getModel().getLabelCache();

        l.setColorSwatch(C, false);
        new LabelUpdater(FixtureTypeName, Group, LabelCache).updateProperties(l);
        _Parent.processChanges();
    }
    
    /**
     * Keeps menu numbers unique within a type and group, because each number drives one button.
     * Example: assigning 3 to "Blue" while "Red" holds 3 first sets Red to null and updates it,
     * then sets Blue to 3. A null menuNumber clears this label without touching the others.
     */
    public void setMenuNumber(String fixtureTypeName, PropertyGroup group, Label l, Integer menuNumber) {
        LabelCache cache = getModel().getLabelCache();
        final LabelUpdater updater = new LabelUpdater(fixtureTypeName, group, cache);
        
        try {
            _Parent.suspendChangeProcessing();
            // Remove this label's menu number from all other labels. A menu number corresponds
            // to a button which corresponds to one label at a time.
            if (menuNumber != null) {
                for (Label test : cache.getLabels(fixtureTypeName, group)) {
                    // The reference comparison skips l itself, so it is not cleared before being
                    // reassigned.
                    if (test != l && menuNumber.equals(test.getMenuNumber())) {
                        test.setMenuNumber(null);
                        updater.updateProperties(test);
                    }
                }
            }
        
            l.setMenuNumber(menuNumber);
            updater.updateProperties(l);
        } finally {
            _Parent.resumeChangeProcessing();
        }
    }
    
    /**
     * Returns the first cached label whose menu number equals menuNumber, or null if there is
     * none. The null check is needed before the Integer is unboxed for the comparison.
     */
    public Label findForMenuNumber(String fixtureTypeName, PropertyGroup group, final int menuNumber) {
        LabelCache cache = getModel().getLabelCache();
        return Iterables2.firstOrDefault(
                cache.getLabels(fixtureTypeName, group), 
                new Predicate<Label>() {
                    @Override
                    public boolean apply(Label t) {
                        Integer test = t.getMenuNumber();
                        return test != null && test == menuNumber;
                    }
                });
    }
    
    /**
     * The event's instance ID is the menu number. On a click with clear pressed, the label bound
     * to that button loses its number. On a plain click the found label is passed to the action,
     * and it may be null. On a hold, the action's current label is bound to the button. Only click
     * and hold events are consumed.
     */
    public void processSoftMenuEvent(HardwareButtonEvent evt, String fixtureTypeName, PropertyGroup group, SoftMenuEventAction action) {
        int menuNumber = evt.getInstanceID();
        if (evt.isClick()) {
            Label found = findForMenuNumber(fixtureTypeName, group, menuNumber);
            if (evt.isClearPressed()) {
                if (found != null) {
                    setMenuNumber(fixtureTypeName, group, found, null);
                }
            } else {
                action.selectLabel(found);
            }
            evt.consume();
        } else if (evt.isHold()) {
            Label current = action.getCurrentForAssignment();
            if (current != null) {
                setMenuNumber(fixtureTypeName, group, current, menuNumber);
            }
            evt.consume();
        }
    }
    
    /**
     * Callback supplied by the caller of processSoftMenuEvent: selectLabel receives the label
     * bound to a clicked button, and getCurrentForAssignment names the label a held button should
     * take.
     */
    public static interface SoftMenuEventAction {
        void selectLabel(Label label);
        Label getCurrentForAssignment();
    }

    /**
     * Moves a label by swapping sort orders with each neighbour between source and destination,
     * bubble-style. Example: A1 B2 C3 D4 with A moved from index 0 to 2: B takes 1 and A holds 2,
     * then C takes 2 and A holds 3, giving B1 C2 A3 D4. Each neighbour is saved as it changes; the
     * moved label is saved once at the end.
     */
    public void changeLabelSortOrder(final String FixtureTypeName,
            final PropertyGroup Group, final String LabelName,
            Move Action) {

        try {
            _Parent.suspendChangeProcessing();
            // Runs first so that every non-system label has a sort order before the swaps.
            // Otherwise a null order would be swapped onto neighbours.
            initializeLabelSortOrder(FixtureTypeName, Group);

            LabelCache cache = getModel().getLabelCache();
            List<Label> labelsInOrder = LabelDisplaySorter.sort(
                    Label.excludeSystemLabels(cache.getLabels(FixtureTypeName, Group)));
            
            // Returns without changes if the name is not among the non-system labels, or if the
            // Move gives a negative destination.
            int SourceIndex = Iterables2.findIndex(labelsInOrder, Label.FindByName(LabelName));
            if (SourceIndex < 0) {
                return;
            }

            int DestIndex = Action.getDestIndex(SourceIndex, labelsInOrder.size());
            if (DestIndex < 0) {
                return;
            }

            Label Item = labelsInOrder.get(SourceIndex);

            int DirectionIncrement = (DestIndex > SourceIndex) ? 1 : -1;

            LabelUpdater Updater = new LabelUpdater(FixtureTypeName,
                    Group, cache);

            int CurrentIndex = SourceIndex + DirectionIncrement;
            while (CurrentIndex >= 0 && CurrentIndex < labelsInOrder.size()) {

                Label Other = labelsInOrder.get(CurrentIndex);
                Integer TempSortOrder = Other.getSortOrder();

                Other.setSortOrder(Item.getSortOrder());
                Updater.updateProperties(Other);

                Item.setSortOrder(TempSortOrder);

                if (CurrentIndex == DestIndex) {
                    break;
                }

                CurrentIndex += DirectionIncrement;
            }

            Updater.updateProperties(Item);
        } finally {
            _Parent.resumeChangeProcessing();
        }
    }

    /**
     * Fills in missing sort orders in display order. A label without one gets one more than the
     * order last seen, starting from 0, and a label that has one resets the counter to its value.
     * Example: sorted A(null), B(5), C(null) become A=1, B=5, C=6.
     */
    private void initializeLabelSortOrder(String FixtureTypeName,
            PropertyGroup Group) {

        LabelCache cache = getModel().getLabelCache();
        Iterable<Label> labels = Label.excludeSystemLabels(
                cache.getLabels(FixtureTypeName, Group));

        // The sort order of every label in this set must be
        // initialized in comparator order.
        LabelUpdater Updater = new LabelUpdater(FixtureTypeName, Group, cache);
        int SortOrder = 0;

        for (Label one : LabelDisplaySorter.sort(labels)) {
            if (one.getSortOrder() == null) {
                one.setSortOrder(SortOrder + 1);
                ++SortOrder;

                Updater.updateProperties(one);
            } else {
                SortOrder = one.getSortOrder();
            }
        }
        _Parent.processChanges();
    }

    /**
     * Binds a fixture type name, group and cache so that each label change is sent to the backend
     * and then reported to the cache.
     */
    private static class LabelUpdater {

        public LabelUpdater(String FixtureTypeName, PropertyGroup Group,
                LabelCache Cache) {
            this.FixtureTypeName = FixtureTypeName;
            this.Group = Group;
            this.Cache = Cache;
        }

        public void updateProperties(Label label) {
            try {
                SystemIO.Current.Label_SetProperties(FixtureTypeName, Group,
                        label.getName(), label.getProperties());
            } catch (Exception ex) {
                // Backend failures are reported through ProcessSysIo with false and are not
                // rethrown. The cache is still told about the change afterwards.
                ExceptionHandling.ProcessSysIo(ex, false);
            }

            Cache.labelChanged(FixtureTypeName, Group, label);
        }

        private final String FixtureTypeName;
        private final PropertyGroup Group;
        private final LabelCache Cache;
    }
}
