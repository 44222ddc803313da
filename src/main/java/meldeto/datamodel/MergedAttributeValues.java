/*
 * Combines attribute values from several labels and override lists into one view, marking an
 * attribute MIXED when the inputs disagree. Each Merge call builds one value per attribute: first
 * NO_CHANGE for every known attribute, then the label's values, then the overrides. It then folds
 * that into the running result through MergeValue. It also tracks which attributes were ever
 * overridden and the one label name each value came from, or null when sources differ.
 */
package meldeto.datamodel;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.AttributeValueProvider;
import meldeto.datamodel.scene.AttributeValues;
import meldeto.datamodel.scene.LabelAndValues;

public class MergedAttributeValues implements AttributeValueProvider
{
	/**
	 * Marker stored once inputs disagree; MergeValue never replaces it afterwards.
	 */
	public static final Integer MIXED = -1;
	public static final Integer NO_CHANGE = null;

	public MergedAttributeValues(Set<Attribute> Attributes)
	{
		_Values = new AttributeValues();
		_IsOverride = Maps.newHashMap();
		_SourceLabelNames = Maps.newHashMap();
		_Attributes = Attributes;
	}

	public void Merge(LabelAndValues FromLabel, Iterable<Map.Entry<Integer, Integer>> AttributeOverrides)
	{
		//
		// Apply all the values from this label.
		//
		Map<Integer, Integer> Values = Maps.newHashMap();

		//
		// Start with all the attributes to NoChange so we know that they get
		// processed below.
		//
		for(Attribute AT : _Attributes)
		{
			// Seeding every known attribute makes each Merge call feed each attribute to
			// MergeValue, so a label that lacks one counts as NO_CHANGE against labels that set
			// it.
			Values.put(AT.getKey(), NO_CHANGE);
		}
		
		if(FromLabel != null)
		{
			//
			// Replace with any actual values from the label.
			//
			for(Map.Entry<Integer, Integer> Item : FromLabel.getValues())
			{
				Integer Key = Item.getKey();
				Values.put(Key, Item.getValue());
				// The first label to supply a key becomes its source; a later label with a
				// different name, ignoring case, sets the source to null, and it stays null from
				// then on.
				if(!_SourceLabelNames.containsKey(Key))
				{
					_SourceLabelNames.put(Key, FromLabel.getLabelName());
				}
				else if(!FromLabel.getLabelName().equalsIgnoreCase(_SourceLabelNames.get(Key)))
				{
					_SourceLabelNames.put(Key, null);
				}
			}
		}

		//
		// If there are overrides, replace them.
		//
		if(AttributeOverrides != null)
		{
			for(Map.Entry<Integer, Integer> Item : AttributeOverrides)
			{
				Integer Key = Item.getKey();
				Values.put(Key, Item.getValue());
				// Overrides win over label values and clear the source name, since the value no
				// longer comes from one label.
				_IsOverride.put(Item.getKey(), true);
				_SourceLabelNames.put(Key, null);
			}
		}

		for(Map.Entry<Integer, Integer> Item : Values.entrySet())
		{
			MergeValue(Item.getKey(), Item.getValue());
		}
	}

	public void MergeValue(int AttributeKey, Integer Value)
	{
		if(!_Values.hasValue(AttributeKey))
		{
			_Values.setValue(AttributeKey, Value);
		}
		else
		{
			Integer Current = _Values.getValue(AttributeKey);
			
			// Worked cases: current 10 with value 10 stays 10; 10 with 20 becomes MIXED; NO_CHANGE
			// with 10 becomes MIXED; NO_CHANGE with NO_CHANGE stays NO_CHANGE.
			if(Current != MIXED)
			{
				if( (Value == NO_CHANGE) != (Current == NO_CHANGE))
				{
					//
					// One NoChange and the other not.
					//
					_Values.setValue(AttributeKey, MIXED);
				}
				else if(Current != null && Current.intValue() != Value.intValue())
				{
					_Values.setValue(AttributeKey, MIXED);
				}
			}
		}
	}

	@Override
	public Integer getValue(int AttributeKey)
	{
		return _Values.getValue(AttributeKey);
	}

	public boolean isOverride(int AttributeKey)
	{
		// Once an override touches a key, it stays flagged through later merges.
		return _IsOverride.containsKey(AttributeKey);
	}

	public String getSourceLabelName(int AttributeKey)
	{
		return _SourceLabelNames.get(AttributeKey);
	}

	private AttributeValues _Values;
	private Map<Integer, Boolean> _IsOverride;
	private Map<Integer, String> _SourceLabelNames;
	private final Set<Attribute> _Attributes;
}
