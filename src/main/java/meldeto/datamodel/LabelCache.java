/*
 * Caches, per fixture type and property group, the label sets read through SystemIO, and puts
 * labels whose names begin with the hidden prefix into a case-insensitive name set per fixture
 * type instead. getLabels fills the cache lazily and adds the group's defaults label and the
 * no-change label. updateLabel and removeLabel edit the cached set in place, while
 * Controller_Invalidate drops a group so the next read reloads it. Each change path reports
 * through onLabelsChanged to the dirty tracker. Static helpers compute and remember colour
 * swatches and filter labels by fixture data.
 */
package meldeto.datamodel;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import meldeto.application.ExceptionHandling;
import meldeto.datamodel.scene.AttributeValues;
import meldeto.datamodel.scene.ColorMapping;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.Label_NoChange;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.sysio.SystemIO;
import meldeto.util.Iterables2;

public class LabelCache
{
	/**
	 * Maps fixture type name to group to label set; a group missing from the inner map means it is
	 * not loaded yet.
	 */
	private Map<String, Map<PropertyGroup, Set<Label>>> _Cache;
	/**
	 * Hidden label names per fixture type, gathered from every group loaded; Controller_Invalidate
	 * leaves them in place, and only clearCache empties them.
	 */
	private Map<String, SortedSet<String>> _HiddenLabelNamesPerFixture;
	private final TheModel _ParentModel;
	private final DirtyTracking _DirtyTracking;
	/**
	 * Property key that marks a label whose swatch could not be computed; it carries the hidden
	 * prefix itself.
	 */
	private static final String CANNOT_CALCULATE_COLOR = LabelCache.HiddenLabelPrefix + "ColorCalculationFailed";

	//
	// Constructor
	//
	LabelCache(TheModel ParentModel, DirtyTracking Tracking)
	{
		_Cache = Maps.newHashMap();
		_HiddenLabelNamesPerFixture = Maps.newHashMap();
		_DirtyTracking = Tracking;
		_ParentModel = ParentModel;
	}

	void clearCache()
	{
		_Cache.clear();
		_HiddenLabelNamesPerFixture.clear();
		// Clearing is flagged as a label-list change like any other edit.
		onLabelsChanged();
	}

	public void Controller_Invalidate(String FixtureTypeName, PropertyGroup Group)
	{
		//
		// Force the cached label list for this group to be invalidated.
		//
		Map<PropertyGroup, Set<Label>> Grouped = _Cache.get(FixtureTypeName);
		// Flags a change only when a loaded group was actually dropped; an unknown type or an
		// unloaded group is a no-op.
		if(Grouped != null && Grouped.containsKey(Group))
		{
			Grouped.remove(Group);
			onLabelsChanged();
		}
	}

	//
	// Return the labels for the given fixture type and group.
	//
	public Set<Label> getLabels(String FixtureTypeName, PropertyGroup Group)
	{
		//
		// See if we already have this list cached.
		//
		Map<PropertyGroup, Set<Label>> Grouped = _Cache.get(FixtureTypeName);
		if(Grouped == null)
		{
			Grouped = Maps.newHashMap();
			// The inner map is created even if the load below fails, which is why
			// ensureLabelsLoaded checks its size rather than only its presence.
			_Cache.put(FixtureTypeName, Grouped);
		}

		Set<Label> rv = Grouped.get(Group);
		if(rv == null)
		{
			//
			// Go out to system IO.
			//
			try
			{
				Set<Label> unfiltered = SystemIO.Current.Label_GetList(FixtureTypeName, Group);
				SortedSet<String> HiddenNames = _HiddenLabelNamesPerFixture.get(FixtureTypeName);
				if(HiddenNames == null)
				{
					// Case-insensitive, so doesFixtureTypeHaveHiddenLabel matches a hidden name
					// whatever its letter case.
					HiddenNames = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
					_HiddenLabelNamesPerFixture.put(FixtureTypeName, HiddenNames);
				}
				Iterables.addAll(HiddenNames, Collections2.transform(Collections2.filter(unfiltered, IsHiddenLabel.INSTANCE), new Function<Label, String>()
				{
					@Override
					public String apply(Label l)
					{
						return l.getName();
					}
				}));
				// The result is a new mutable set held by the cache; updateLabel and removeLabel
				// change it directly.
				rv = Sets.newHashSet(Collections2.filter(unfiltered, Predicates.not(IsHiddenLabel.INSTANCE)));
				
				FixtureTypeState FT = _ParentModel.GetFixtureType(FixtureTypeName);
				// Each group's set also holds the fixture type's defaults label and the shared
				// no-change label, neither of which comes from SystemIO.
				rv.add(FT.GetDefaults(Group));

				rv.add(Label_NoChange.get());

				Grouped.put(Group, rv);
			}
			catch(Exception ex)
			{
				ExceptionHandling.ProcessSysIo(ex, false);
				// On failure the empty set is returned but not cached, so the next call tries
				// SystemIO again.
				rv = Sets.newHashSet();
			}
		}
		return rv;
	}

	public boolean doesFixtureTypeHaveHiddenLabel(String FixtureTypeName, String LabelName)
	{
		ensureLabelsLoaded(FixtureTypeName);
		SortedSet<String> HiddenNames = _HiddenLabelNamesPerFixture.get(FixtureTypeName);
		return HiddenNames != null && HiddenNames.contains(LabelName);
	}

	private void ensureLabelsLoaded(String FixtureTypeName)
	{
		//
		// Try to get the labels from cache.
		//
		Map<PropertyGroup, Set<Label>> Grouped = _Cache.get(FixtureTypeName);
		// A type counts as loaded only when every PropertyGroup has an entry; a group dropped by
		// Controller_Invalidate or a failed load makes this run again, and getLabels fetches only
		// the groups still missing.
		if(Grouped == null || Grouped.size() != PropertyGroup.values().length)
		{
			//
			// Load all the labels for this fixture type.
			//
			for(PropertyGroup group : PropertyGroup.values())
			{
				getLabels(FixtureTypeName, group);
			}
		}
	}

	public void updateLabel(String FixtureTypeName, PropertyGroup Group, Label NewLabel)
	{
		//
		// Get the labels for this group.
		//
		Set<Label> ForGroup = getLabels(FixtureTypeName, Group);

		//
		// If there already is a label with this name, then remove it.
		//
		Iterables2.removeFirst(ForGroup, Label.FindByName(NewLabel.getName()));

		//
		// Put this into the group.
		//
		ForGroup.add(NewLabel);

		onLabelsChanged();
	}

	public void removeLabel(String FixtureTypeName, PropertyGroup Group, String Name)
	{
		//
		// Get the labels for this group.
		//
		Set<Label> ForGroup = getLabels(FixtureTypeName, Group);

		//
		// If there is a label with this name, then remove it.
		//
		if(Iterables2.removeFirst(ForGroup, Label.FindByName(Name)))
		{
			onLabelsChanged();
		}
	}

	public void labelChanged(String FixtureTypeName, PropertyGroup Group, Label Label)
	{
		// The arguments are not used; any label edit just marks the label lists dirty.
		onLabelsChanged();
	}

	public static Color getColorSwatch(Label label, FixtureTypeState FixtureType)
	{
		Color Swatch = label.getColorSwatch();
		if(Swatch == null)
		{
			// A failed attempt is recorded on the label, so the calculation is not repeated on
			// every call.
			if(!label.getProperties().containsKey(CANNOT_CALCULATE_COLOR))
			{
				//
				// To calculate the swatch color, we need to work with an AV set.
				//
				AttributeValues Values = label.hasValuesForFixtureType()?
						label.getValues(null) :
						Iterables.get(label.getValues().entrySet(), 0).getValue();
				
				Swatch = ColorMapping.getColorFromAttributes(Values, FixtureType);
				if(Swatch == null)
				{
					label.getProperties().put(CANNOT_CALCULATE_COLOR, true);
				}
				else
				{
					// A computed swatch is stored on the label, so later calls return it at once.
					label.setColorSwatch(Swatch, true);
				}
			}
		}
		return Swatch;
	}

	private void onLabelsChanged()
	{
		_DirtyTracking.SetChangeFlag(ChangeAreas.LabelLists);
	}
	
	/**
	 * Accepts a label with fixture-type-wide values or with values for at least one of the given
	 * fixture IDs.
	 */
	public static class LabelHasDataForAny implements Predicate<Label>
	{
		private final Iterable<Integer> _FixtureIDs;
		
		public LabelHasDataForAny(Iterable<Integer> fixtureIDs)
		{
			_FixtureIDs = fixtureIDs;
		}
		
		@Override
		public boolean apply(Label test)
		{
			return test.hasValuesForFixtureType() || test.hasValuesForAny(_FixtureIDs);
		}
	}

	/**
	 * Like LabelHasDataForAny, but per-fixture values must cover every given ID.
	 */
	public static class LabelHasDataForAll implements Predicate<Label>
	{
		private final Iterable<Integer> _FixtureIDs;
		
		public LabelHasDataForAll(Iterable<Integer> fixtureIDs)
		{
			_FixtureIDs = fixtureIDs;
		}
		
		@Override
		public boolean apply(Label test)
		{
			return test.hasValuesForFixtureType() || test.hasValuesForAll(_FixtureIDs);
		}
	}

	private static enum IsHiddenLabel implements Predicate<Label>
	{
		INSTANCE;
		
		@Override
		public boolean apply(Label test)
		{
			// For example, a label named ~Base is hidden from the lists and kept only by name.
			return test.getName().startsWith(LabelCache.HiddenLabelPrefix);
		}
	}

	private static final String HiddenLabelPrefix = "~";
}
