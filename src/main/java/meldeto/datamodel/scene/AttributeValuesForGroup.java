/*
 * Restricts a shared AttributeValues to a fixed set of attribute keys. Every read and write goes
 * straight to the underlying object, so changes show up there and in any other view of it. Each
 * method that takes a key throws IllegalArgumentException for a key outside the set, and iteration
 * filters out foreign entries.
 */
package meldeto.datamodel.scene;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class AttributeValuesForGroup implements Iterable<Entry<Integer, Integer>>
{
	private final AttributeValues _Underlying;
	private final Set<Integer> _AttributeKeys;

	AttributeValuesForGroup(AttributeValues Underlying, Iterable<Integer> ForAttributeKeys)
	{
		_Underlying = Underlying;
		// The keys are copied, so later changes to the source iterable do not alter the group.
		_AttributeKeys = Sets.newHashSet(ForAttributeKeys);
	}

	public boolean setValue(int AttributeKey, Integer Value)
	{
		ValidateAttributeKey(AttributeKey);
		return _Underlying.setValue(AttributeKey, Value);
	}

	public boolean removeValue(int AttributeKey)
	{
		ValidateAttributeKey(AttributeKey);
		return _Underlying.removeValue(AttributeKey);
	}

	public void clear()
	{
		// Removes only this group's keys and leaves the other groups' entries in the shared
		// object.
		for (int AttributeKey : _AttributeKeys)
			_Underlying.removeValue(AttributeKey);
	}

	public int size()
	{
		int rv = 0;
		// Counts keys that have an entry, including explicit null values.
		for (int AttributeKey : _AttributeKeys)
		{
			if (_Underlying.hasValue(AttributeKey))
				rv++;
		}

		return rv;
	}

	public void replaceValues(Iterable<Entry<Integer, Integer>> values)
	{
		// Clearing first makes group keys missing from values end up removed; a foreign key throws
		// partway through, after the earlier entries are already written.
		clear();
		for (Entry<Integer, Integer> entry : values)
		{
			ValidateAttributeKey(entry.getKey());
			_Underlying.setValue(entry.getKey(), entry.getValue());
		}
	}

	public Integer getValue(int AttributeKey)
	{
		ValidateAttributeKey(AttributeKey);
		return _Underlying.getValue(AttributeKey);
	}

	public boolean hasValue(int AttributeKey)
	{
		ValidateAttributeKey(AttributeKey);
		return _Underlying.hasValue(AttributeKey);
	}

	public boolean hasValuesForAll(AttributeValues values)
	{
		// An empty values object gives true, and a key outside the group throws through hasValue
		// instead of returning false.
		boolean rv = true;
		for (Entry<Integer, Integer> pair : values.getAll())
		{
			if (hasValue(pair.getKey()) == false)
			{
				rv = false;
				break;
			}
		}

		return rv;
	}

	@Override
	public Iterator<Entry<Integer, Integer>> iterator()
	{
		// A filtered live view of the underlying entries; getAll creates the backing map if it is
		// missing.
		return Sets.filter(_Underlying.getAll(), new IsValidAttributeKey()).iterator();
	}

	private void ValidateAttributeKey(int AttributeKey)
	{
		if (_AttributeKeys.contains(AttributeKey) == false)
			throw new IllegalArgumentException("Attribute doesn't belong to this group");
	}

	private class IsValidAttributeKey implements Predicate<Entry<Integer, Integer>>
	{
		@Override
		public boolean apply(Entry<Integer, Integer> entry)
		{
			return _AttributeKeys.contains(entry.getKey());
		}
	}
}
