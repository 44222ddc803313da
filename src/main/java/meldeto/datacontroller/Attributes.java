/*
 * Edits per-fixture attribute overrides within one property group for the active selected
 * fixtures. The editing methods change each fixture's overrides, mark the fixture's data dirty,
 * flag a scene download, and call the parent's processChanges once after the loop. When a coarse
 * attribute has a 16-bit pair, the fine attribute is seeded with the merged selection value, or
 * with its default when that value is missing or mixed, so both halves end up overridden.
 * Read-only helpers report whether overrides exist and merge label values with overrides across
 * the selection.
 */
package meldeto.datacontroller;

import java.util.Map;

import meldeto.datamodel.DirtyTracking;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.MergedAttributeValues;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.AttributeValues;
import meldeto.datamodel.scene.AttributeValuesForGroup;
import meldeto.datamodel.scene.FixtureData;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.LabelAndValues;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneData;

/**
 * Code to manipulate data related to Attributes.
 */
public class Attributes extends Base {

    /**
     * Package-private; instances are created by DataController.
     */
    Attributes(DataController parent) {
        super(parent);
    }

    /**
     * Override an Attribute for the currently selected fixtures.
     */
    public void SetAttributeOverrideForSelected(PropertyGroup Group, Attribute Attr, Integer NewValue) {
        TheModel Model = getModel();

        for (FixtureState FS : Model.getActiveSelectedFixtures()) {
            // Unlike the removal methods, which skip fixtures with no LTP data, the result here is
            // used without a null check.
            FixtureData Data = _Parent.getSceneManager().RequireFixtureData(FS);
            AttributeValuesForGroup ValuesGrouped = Data.getAttributeOverrides(Group);
            // Follow-up work runs only when setValue reports a change, so writing the same value
            // again leaves the dirty flags untouched.
            if (ValuesGrouped.setValue(Attr.getKey(), NewValue)) {
                Attribute _16BitPair = Attr.get16BitPairAttribute();
                if (_16BitPair != null) {
                    if (NewValue == null) {
                        // null the fine adjust - over-writing coarse with null will get it sent to console automatically
                        ValuesGrouped.setValue(_16BitPair.getKey(), NewValue);
                    } else {
                        // The fine value is seeded only if this fixture has no fine override yet;
                        // an existing fine override is kept.
                        if (!ValuesGrouped.hasValue(_16BitPair.getKey())) {
                            // The merge covers the whole selection at this moment, including
                            // fixtures already updated earlier in this loop.
                            MergedAttributeValues values = getMergedAttributeValuesForSelection(Group);
                            Integer CurrentValue = values.getValue(_16BitPair.getKey());
                            // For example, if the selected fixtures hold different fine values,
                            // the merge yields MIXED and the pair's default value is written
                            // instead.
                            int OverrideValue = ((CurrentValue == null || CurrentValue == MergedAttributeValues.MIXED)
                                ? _16BitPair.getDefaultValue()
                                : CurrentValue.intValue());
                            ValuesGrouped.setValue(_16BitPair.getKey(), OverrideValue);
                        }
                    }
                }
                FS.appendDirtyState(DirtyTracking.DirtyFlag_Data);
                Model.getDirtyTracking().SetSceneDownloadNeeded();
            }
        }

        // Runs once after every selected fixture has been handled, and also when nothing is
        // selected.
        _Parent.processChanges();
    }

    /**
     * Adjust relative value by certain amount, return new value or MIXED if
     * there is a mixed bag, or null if no fixtures were adjusted.
     * If adjusted value > max or < min, sets value to max/min
     */
    public Integer AdjustAttributeValueForSelected(PropertyGroup Group, Attribute Attr, int relativeAmount) {    	
    	
        TheModel Model = getModel();

        Integer rv = null;
        for (FixtureState FS : Model.getActiveSelectedFixtures()) {
            FixtureData Data = _Parent.getSceneManager().RequireFixtureData(FS);
            AttributeValuesForGroup ValuesGrouped = Data.getAttributeOverrides(Group);

            // The starting value comes from this fixture's override, else from the label currently
            // applied to it, else from the attribute default. For example: no override, a label
            // value of 100 and an amount of +10 give 110.
            Integer NewValue = ValuesGrouped.getValue(Attr.getKey());
            if (NewValue == null) {
                // retrieve labels currently set for given attribute
            	LabelAndValues LabelValues = _Parent.Labels().getLabelValues(FS.Type, Data, Group);
                if (LabelValues != null) {
                	NewValue = LabelValues.getValues().getValue(Attr.getKey());
                } else NewValue = null;
                // if no current override or label value for this attribute, use default value 
                if(NewValue == null) {
                	NewValue = Attr.getDefaultValue();
                }
            }

            // adjust by given amount
            NewValue += relativeAmount;

            // check if out of range, if so, set to max/min
            if(NewValue > Attr.getMaxValue()) {
            	// Clamped to the attribute range. For example, 250 + 10 with a maximum of 255
            	// becomes 255, and a value already at 255 stays there.
            	NewValue = Attr.getMaxValue();
            } else if(NewValue < Attr.getMinValue()) {
            	NewValue = Attr.getMinValue();
            }
 
            // A value that was already clamped and unchanged makes setValue return false, so the
            // fixture is not marked dirty. NewValue is never null here, so no null branch is
            // needed for the pair.
            if (ValuesGrouped.setValue(Attr.getKey(), NewValue)) {
                if (Attr.get16BitPairAttribute() != null) {
                    Attribute _16BitPair = Attr.get16BitPairAttribute();
                    if (!ValuesGrouped.hasValue(_16BitPair.getKey())) {
                    	MergedAttributeValues values = getMergedAttributeValuesForSelection(Group);
                        Integer CurrentValue = values.getValue(_16BitPair.getKey());
                        int OverrideValue = ((CurrentValue == null || CurrentValue == MergedAttributeValues.MIXED)
                            ? _16BitPair.getDefaultValue()
                            : CurrentValue.intValue());
                        ValuesGrouped.setValue(_16BitPair.getKey(), OverrideValue);
                    }                	
                }
                FS.appendDirtyState(DirtyTracking.DirtyFlag_Data);
                Model.getDirtyTracking().SetSceneDownloadNeeded();
            }
            
            // The first fixture's value is taken as the result; the first differing value switches
            // it to MIXED, where it stays. With no selected fixtures the result stays null.
            if (rv == null) {
                rv = NewValue;
            } else if (rv != MergedAttributeValues.MIXED) {
                if (!rv.equals(NewValue)) {
                	rv = MergedAttributeValues.MIXED;
                }
            }
        }

        _Parent.processChanges();

        return rv;
    }

    public void replaceAttributeOverridesForSelected(PropertyGroup Group, AttributeValues Values) {
        TheModel Model = getModel();

        for (FixtureState FS : Model.getActiveSelectedFixtures()) {
            FixtureData Data = _Parent.getSceneManager().RequireFixtureData(FS);
            // Replaces the group's overrides wholesale. Every selected fixture is marked dirty
            // whether or not its values actually differed.
            Data.getAttributeOverrides(Group).replaceValues(Values);
            FS.appendDirtyState(DirtyTracking.DirtyFlag_Data);
            Model.getDirtyTracking().SetSceneDownloadNeeded();
        }

        _Parent.processChanges();
    }

    /**
     * Removes the override of an Attribute (and its 16-bit pair, if any) for the currently selected fixtures.
     */
    public void RemoveAttributeOverrideForSelected(PropertyGroup Group, Attribute Attr) {
        TheModel Model = getModel();
        SceneData Scene = Model.getCurrentScene();

        for (FixtureState FS : Model.getActiveSelectedFixtures()) {
            // Reads LTP data straight from the current scene; fixtures without it are skipped.
            FixtureData Data = Scene.getLtpFixture(FS.FixtureID);
            if (Data == null) {
                continue;
            }

            Data.getAttributeOverrides(Group).removeValue(Attr.getKey());
            if (Attr.get16BitPairAttribute() != null) {
                Data.getAttributeOverrides(Group).removeValue(Attr.get16BitPairAttribute().getKey());
            }

            FS.appendDirtyState(DirtyTracking.DirtyFlag_Data);
        }

        // The download is flagged once, even when nothing was removed or no fixture is selected.
        Model.getDirtyTracking().SetSceneDownloadNeeded();
        _Parent.processChanges();
    }

    /**
     * Removes from this fixture's overrides in LabelType every attribute key the label defines for
     * the fixture or its type. Returns true if any key was removed. Only dirty flags are set;
     * processChanges is left to the caller.
     */
    boolean removeConflictingOverrides(FixtureData Data, PropertyGroup LabelType, Label label) {
        boolean hasChanges = false;
        AttributeValues labelValues = label.getValuesForFixtureOrType(Data.fixtureID);
        if (labelValues != null) {
            AttributeValuesForGroup Overrides = Data.getAttributeOverrides(LabelType);
            if (Overrides.size() > 0) {
                for (Map.Entry<Integer, Integer> pair : labelValues.getAll()) {
                    int AttributeKey = pair.getKey().intValue();
                    if (Overrides.removeValue(AttributeKey)) {
                        hasChanges = true;
                    }
                }
            }
        }

        if (hasChanges) {
            TheModel Model = getModel();
            // Looks up the fixture state by ID among all fixtures, since only the fixture data is
            // passed in.
            Model.getAllFixtures().get(Data.fixtureID).appendDirtyState(DirtyTracking.DirtyFlag_Data);
            Model.getDirtyTracking().SetSceneDownloadNeeded();
        }

        return hasChanges;
    }

    public void clearAttributeOverridesForSelected(PropertyGroup Group) {
        TheModel Model = getModel();

        for (FixtureState FS : Model.getActiveSelectedFixtures()) {
            // GetFixtureData may give null here, and such fixtures are skipped.
            FixtureData Data = _Parent.getSceneManager().GetFixtureData(FS);
            if (Data == null) {
                continue;
            }
            AttributeValuesForGroup Values = Data.getAttributeOverrides(Group);
            // Dirty flags are set only when there were overrides to clear.
            if (Values.size() > 0) {
                Values.clear();
                FS.appendDirtyState(DirtyTracking.DirtyFlag_Data);
                Model.getDirtyTracking().SetSceneDownloadNeeded();
            }
        }

        _Parent.processChanges();
    }


    public boolean hasAttributeOverrides(FixtureState fixture, PropertyGroup Group) {
        boolean rv = false;

        // False when the fixture has no fixture data.
        FixtureData Data = _Parent.getSceneManager().GetFixtureData(fixture);
        if (Data != null) {
            AttributeValuesForGroup Values = Data.getAttributeOverrides(Group);
            rv = (Values.size() > 0);
        }

        return rv;
    }

    /**
     * True as soon as any single selected fixture overrides every attribute the label sets for it;
     * not every fixture has to.
     */
    public boolean selectionHasFullAttributeOverrides(PropertyGroup LabelType, Label label) {
        boolean rv = false;

        TheModel Model = getModel();
        SceneData Scene = Model.getCurrentScene();
        for (FixtureState FS : Model.getActiveSelectedFixtures()) {
            FixtureData Data = Scene.getLtpFixture(FS.FixtureID);
            if (Data == null) {
                continue;
            }

            AttributeValues labelValues = label.getValuesForFixtureOrType(FS.FixtureID);
            if (labelValues != null) {
                if (Data.getAttributeOverrides(LabelType).hasValuesForAll(labelValues)) {
                    rv = true;
                    break;
                }
            }
        }

        return rv;
    }

    public MergedAttributeValues getMergedAttributeValuesForSelection(PropertyGroup Group) {
        MergedAttributeValues rv = null;

        TheModel Model = getModel();
        // Returns null when there is no active fixture type.
        FixtureTypeState Type = Model.getActiveFixtureType(false);
        if (Type != null) {
            rv = new MergedAttributeValues(Type.GetAttributesForGroup(Group));

            for (FixtureState FS : Model.getActiveSelectedFixtures()) {
                FixtureData Data = Model.getCurrentScene().getLtpFixture(FS.FixtureID);
                if (Data != null) {
                    LabelAndValues LabelValues = _Parent.Labels().getLabelValues(Type, Data, Group);
                    AttributeValuesForGroup AttributeOverrides = Data.getAttributeOverrides(Group);

                    // Combines label values and overrides for each selected fixture that has LTP
                    // data, over the attributes the type defines for the group.
                    rv.Merge(LabelValues, AttributeOverrides);
                }
            }
        }

        return rv;

    }
}
