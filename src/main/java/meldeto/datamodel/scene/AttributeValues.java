/*
 * A mutable map from attribute key to value that can hold explicit null values and serves as an
 * AttributeValueProvider. The backing map is created lazily: the read methods treat a missing map
 * as empty, while setValue, addRange, iterator and getAll create it. Values are loaded from and
 * saved to a named JSON map through JsonMap, and entries holding null are left out when saving.
 */
package meldeto.datamodel.scene;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import meldeto.sysio.JsonMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributeValues implements Iterable<Entry<Integer, Integer>>, AttributeValueProvider
{
	/**
	 * Null until first needed. A key that holds null differs from an absent key: hasValue reports
	 * the first as present.
	 */
	private Map<Integer, Integer> _Values;

	public AttributeValues()
	{
	}

	public AttributeValues(JSONObject JSON, String MapName) throws JSONException
	{
		// A missing map name leaves the values empty instead of throwing.
		if (JSON.has(MapName))
		{
			_Values = JsonMap.Parse(JSON, MapName);
		}
	}

	public AttributeValues(AttributeValues Copy)
	{
		if (Copy._Values != null)
		{
			// A new map is created, so later edits to either object do not affect the other.
			_Values = Maps.newHashMap(Copy._Values);
		}
	}

	/**
	 * Later entries overwrite existing keys; a null Other is ignored and does not create the map.
	 */
	public void addRange(Iterable<Entry<Integer, Integer>> Other)
	{
		if (Other != null)
		{
			ensureValues();
			for (Entry<Integer, Integer> entry : Other)
			{
				_Values.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public void clear()
	{
		if (_Values != null)
			_Values.clear();
	}

	public boolean isEmpty()
	{
		return _Values == null || _Values.isEmpty();
	}

	private void ensureValues()
	{
		if (_Values == null)
		{
			_Values = new HashMap<>();
		}
	}

	@Override
	public Iterator<Entry<Integer, Integer>> iterator()
	{
		ensureValues();
		return _Values.entrySet().iterator();
	}

	/**
	 * Returns the live entry set, so removals made through it change this object.
	 */
	public Set<Entry<Integer, Integer>> getAll()
	{
		ensureValues();
		return _Values.entrySet();
	}

	public int size()
	{
		return _Values != null ? _Values.size() : 0;
	}
	/**
	 * Sets the value for the attribute and returns whether it actually changed.
	 * @param AttributeKey
	 * @param Value
	 * @return boolean, changed
	 */
	public boolean setValue(int AttributeKey, Integer Value)
	{
		ensureValues();

		boolean Changed = false;

		Integer Key = (Integer) AttributeKey;
		if (Value == null)
		{
			// A null is reported as a change when the key was absent or held a non-null value. For
			// example, setValue(4, null) on an empty map returns true and stores an explicit null,
			// and repeating the call returns false.
			if (_Values.containsKey(Key) == false || _Values.get(Key) != null)
				Changed = true;
		}
		else
		{
			// For example, with 10 stored, setting 10 returns false and setting 11 returns true.
			Changed = Value.equals(_Values.get(Key)) == false;
		}

		_Values.put(Key, Value);

		return Changed;
	}

	public boolean removeValue(int AttributeKey)
	{
		boolean rv = false;

		if (_Values != null)
		{
			// Also returns false when the key held an explicit null, even though that entry is
			// removed.
			rv = _Values.remove(AttributeKey) != null;
		}

		return rv;
	}

	public void removeNullValues()
	{
		if (_Values != null)
		{
			Iterator<Entry<Integer, Integer>> iter = _Values.entrySet().iterator();
			while (iter.hasNext())
			{
				Entry<Integer, Integer> entry = iter.next();
				if (entry.getValue() == null)
					iter.remove();
			}
		}
	}

	@Override
	public Integer getValue(int AttributeKey)
	{
		// Null means either no entry or an explicit null; hasValue tells the two apart.
		Integer rv = null;

		if (_Values != null)
			rv = _Values.get(AttributeKey);

		return rv;
	}

	public boolean hasValue(int AttributeKey)
	{
		return _Values != null ? _Values.containsKey(AttributeKey) : false;
	}

	public void ToJson(JSONObject JSON, String MapName)
	{
		// filterValues supplies a view without the null entries, so only real values are written;
		// nothing is written if the map was never created.
		if (_Values != null)
			JsonMap.ToJson(Maps.filterValues(_Values, s_IsAttributeValue), JSON, MapName);
	}
	
	// ******************** Predicates ********************

	private static final Predicate<Integer> s_IsAttributeValue = new Predicate<Integer>()
	{
		@Override
		public boolean apply(Integer value)
		{
			return value != null;
		}
	};
}
