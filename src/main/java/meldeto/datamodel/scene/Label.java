/*
 * A named set of attribute values keyed by fixture ID, where a null key holds the values for the
 * whole fixture type, plus a property map for color swatch, sort order and menu number. Labels
 * compare, hash and match by name, ignoring case. Property keys starting with ~ are transient:
 * they live in the map, but propertiesToJson drops them, so ToJson and the JSON constructor
 * round-trip only the name, the values and the other keys. Subclasses count as system labels and
 * excludeSystemLabels filters them out.
 */
package meldeto.datamodel.scene;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Label implements Comparable<Label>
{
   public static final String TRANSIENT_PROPERTY_PREFIX = "~";
   
   private final String Name;
   private final Map<Integer, AttributeValues> _AttributeValues = Maps.newHashMap();
   /**
    * Case-insensitive tree map, so Color and color name the same property.
    */
   private final Map<String, Object> properties = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);

   private static final String COLOR_PROPERTY = "Color";
   private static final String COLOR_PROPERTY_TRANSIENT = TRANSIENT_PROPERTY_PREFIX + COLOR_PROPERTY;
   private static final String SORT_ORDER_PROPERTY = "Order";
   private static final String MENU_PROPERTY = "Menu";

   public Label(String Name)
   {
      this.Name = Name;
   }

   public Label(JSONObject Json) throws JSONException
   {
      this(Json.getString("Name"));

      JSONArray ValueArray = Json.optJSONArray("Values");
      if (ValueArray != null)
      {
         for (int Index = 0; Index < ValueArray.length(); Index++)
         {
            JSONObject Item = ValueArray.getJSONObject(Index);
            // A missing FixtureID gives a null key, which marks type-wide values.
            Integer FixtureID = Item.optIntegerObject("FixtureID", null);
            _AttributeValues.put(FixtureID, new AttributeValues(Item, "Attributes"));
         }
      }

      JSONObject jProperties = Json.optJSONObject("Properties");
      if (jProperties != null)
      {
         for (Iterator<?> it = jProperties.keys(); it.hasNext();)
         {
            String Key = (String)it.next();
            // Values are stored as org.json returns them; a color string stays a String until
            // getColorSwatch converts it.
            properties.put(Key, jProperties.get(Key));
         }
      }
   }

   public String getName()
   {
      return Name;
   }

   public Map<String, Object> getProperties()
   {
      return properties;
   }

   public AttributeValues getValues(Integer FixtureID)
   {
      return _AttributeValues.get(FixtureID);
   }

   /**
    * Falls back to the type-wide entry under the null key when the fixture has none; returns null
    * if neither entry exists.
    */
   public AttributeValues getValuesForFixtureOrType(Integer FixtureID)
   {
      AttributeValues rv = _AttributeValues.get(FixtureID);
      if (rv == null)
         rv = _AttributeValues.get(null);
      return rv;
   }

   public Map<Integer, AttributeValues> getValues()
   {
      // Read-only view of the live map, so later setValues calls show through it.
      return Collections.unmodifiableMap(_AttributeValues);
   }

   public void setValues(Integer FixtureID, AttributeValues Values)
   {
      _AttributeValues.put(FixtureID, Values);
   }

   public void removeValues(Integer FixtureID)
   {
      _AttributeValues.remove(FixtureID);
   }

   /**
    * The int is boxed, so this never matches the null type-wide key; hasValuesForFixtureType
    * checks that key.
    */
   public boolean hasValues(int FixtureID)
   {
      return _AttributeValues.containsKey(FixtureID);
   }

   public boolean hasValuesForFixtureType()
   {
      return _AttributeValues.containsKey(null);
   }

   /**
    * Stops at the first match; an empty iterable gives false.
    */
   public boolean hasValuesForAny(Iterable<Integer> fixtureIDs)
   {
      boolean rv = false;
      for (Integer ID : fixtureIDs)
      {
         if (_AttributeValues.containsKey(ID))
         {
            rv = true;
            break;
         }
      }

      return rv;
   }

   /**
    * Stops at the first miss; an empty iterable gives true.
    */
   public boolean hasValuesForAll(Iterable<Integer> fixtureIDs)
   {
      boolean rv = true;
      for (Integer ID : fixtureIDs)
      {
         if (false == _AttributeValues.containsKey(ID))
         {
            rv = false;
            break;
         }
      }

      return rv;
   }

   public Color getColorSwatch()
   {
      Color rv = null;

      // The persisted Color key wins over the transient ~Color key, and only the first key found
      // is examined.
      for (String Property : new String[] { COLOR_PROPERTY, COLOR_PROPERTY_TRANSIENT })
      {
         if (!properties.containsKey(Property))
            continue;

         Object value = properties.get(Property);
         if (value instanceof String)
         {
            try
            {
               rv = new JsonColor((String)value);
            }
            catch (Exception ex)
            {
               rv = null;
            }

            // The parsed JsonColor replaces the string, so later calls skip parsing. A bad string
            // is replaced with null, so the key stays present and later calls return null without
            // trying the transient key.
            properties.put(Property, rv);
         }
         else
            rv = (Color)value;

         break;
      }

      return rv;
   }

   public void setColorSwatch(Color C, boolean isTransient)
   {
      if (C == null)
         properties.remove(!isTransient ? COLOR_PROPERTY : COLOR_PROPERTY_TRANSIENT);
      else
         properties.put(!isTransient ? COLOR_PROPERTY : COLOR_PROPERTY_TRANSIENT, new JsonColor(C));
   }

   public Integer getSortOrder()
   {
      // Expects an Integer under the key and returns null when the property is unset.
      return (Integer)properties.get(SORT_ORDER_PROPERTY);
   }

   public void setSortOrder(Integer value)
   {
      if (value == null)
         properties.remove(SORT_ORDER_PROPERTY);
      else
         properties.put(SORT_ORDER_PROPERTY, value);
   }

   public Integer getMenuNumber()
   {
      return (Integer)properties.get(MENU_PROPERTY);
   }

   public void setMenuNumber(Integer value)
   {
      if (value == null)
         properties.remove(MENU_PROPERTY);
      else
         properties.put(MENU_PROPERTY, value);
   }

   @Override
   public int compareTo(Label o)
   {
      // Case-insensitive, and equals and hashCode follow the same rule, so Name and NAME are equal
      // and hash alike.
      return Name.compareToIgnoreCase(o.Name);
   }

   @Override
   public boolean equals(Object obj)
   {
      // The cast selects the equals(Label) overload; any other type falls back to identity.
      if (obj instanceof Label)
         return equals((Label)obj);
      else
         return super.equals(obj);
   }

   public boolean equals(Label other)
   {
      return compareTo(other) == 0;
   }

   @Override
   public int hashCode()
   {
      return Name.toLowerCase().hashCode();
   }

   @Override
   public String toString()
   {
      return Name;
   }

   public void ToJson(JSONObject out) throws JSONException
   {
      out.put("Name", Name);
      JSONArray Values = new JSONArray();
      out.put("Values", Values);
      for (Map.Entry<Integer, AttributeValues> entry : _AttributeValues.entrySet())
      {
         JSONObject Item = new JSONObject();
         // For the null type-wide key, org.json's put removes the entry, so FixtureID is absent
         // and is read back as null.
         Item.put("FixtureID", entry.getKey());
         entry.getValue().ToJson(Item, "Attributes");
         Values.put(Item);
      }

      // Properties is written only when at least one non-transient key remains.
      if (!properties.isEmpty())
      {
         JSONObject propOut = propertiesToJson(properties);
         if (propOut.length() > 0)
            out.put("Properties", propOut);
      }
   }

   public static JSONObject propertiesToJson(Map<String,Object> Properties)
   {
      JSONObject propOut = new JSONObject();
      for (Map.Entry<String, Object> entry : Properties.entrySet())
      {
         // Keys starting with ~ are skipped.
         if (!entry.getKey().startsWith(Label.TRANSIENT_PROPERTY_PREFIX))
            propOut.put(entry.getKey(), entry.getValue());
      }
      return propOut;
   }

   public static Predicate<Label> FindByName(final String LabelName)
   {
      return new Predicate<Label>()
      {
         @Override
         public boolean apply(Label test)
         {
            return test.getName().equalsIgnoreCase(LabelName);
         }
      };
   }
   
   public static Iterable<Label> excludeSystemLabels(Iterable<Label> input)
   {
      return Iterables.filter(input, new Predicate<Label>(){
         @Override
         public boolean apply(Label item)
         {
            // Exact class match, so Label_Defaults, Label_NoChange and any other subclass are
            // dropped.
            return item.getClass() == Label.class; 
         }
      });
   }
}
