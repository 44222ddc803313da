/*
 * Holds one fixture's stored scene state: an intensity level, one label name per property group
 * and a set of attribute override values. It can be loaded from JSON, saved back with ToJson under
 * the same keys, or deep-copied. The three labels are read and written through a PropertyGroup
 * switch. getAttributeOverrides builds per-group views over the single shared override set, using
 * the attribute keys that the model reports for this fixture's type. IsEmpty tells whether
 * anything beyond the defaults is stored.
 */
package meldeto.datamodel.scene;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.HashMap;

import meldeto.application.UnexpectedEnumerationException;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.TheModel;
import meldeto.util.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FixtureData
{
   public final int fixtureID;
   private String colorLabel = "";
   private String beamLabel = "";
   private String positionLabel = "";
   private Level intensity;
   /**
    * Single store of overrides for every group; each per-group view below is built over this one
    * object.
    */
   private AttributeValues _AttributeOverrides;
   /**
    * Lazily built cache holding one view per group. It is neither serialized nor copied, so a copy
    * builds fresh views over its own overrides.
    */
   private HashMap<PropertyGroup, AttributeValuesForGroup> _GroupedAttributeOverrides;

   public FixtureData(int fixtureID)
   {
      this(fixtureID, false);
   }

   /**
    * FromDeserialize skips creating the override set because the JSON constructor builds it from
    * the Attributes key right afterwards.
    */
   private FixtureData(int FixtureID, boolean FromDeserialize)
   {
      fixtureID = FixtureID;
      intensity = Level.ZERO;
      if (!FromDeserialize)
         _AttributeOverrides = new AttributeValues();
   }

   public FixtureData(JSONObject Json) throws JSONException
   {
      this(Json.getInt("FixtureID"), true);
      // Missing keys fall back to intensity 0 and empty labels.
      intensity = Level.fromValue(Json.optInt("Intensity", 0));
      colorLabel = Json.optString("Color", "");
      beamLabel = Json.optString("Beam", "");
      positionLabel = Json.optString("Position", "");
      _AttributeOverrides = new AttributeValues(Json, "Attributes");
   }

   public FixtureData(FixtureData Copy)
   {
      fixtureID = Copy.fixtureID;
      colorLabel = Copy.colorLabel;
      beamLabel = Copy.beamLabel;
      positionLabel = Copy.positionLabel;
      intensity = Copy.intensity;
      _AttributeOverrides = new AttributeValues(Copy._AttributeOverrides);
   }

   public String getLabel(PropertyGroup Group)
   {
      String rv;
      switch (Group)
      {
      case Color:
         rv = colorLabel;
         break;

      case Beam:
         rv = beamLabel;
         break;

      case Position:
         rv = positionLabel;
         break;

      default:
         throw new UnexpectedEnumerationException(Group);
      }

      return rv;
   }

   public void setLabel(PropertyGroup Group, String Label)
   {
      switch (Group)
      {
      case Color:
         colorLabel = Label;
         break;

      case Beam:
         beamLabel = Label;
         break;

      case Position:
         positionLabel = Label;
         break;

      default:
         throw new UnexpectedEnumerationException(Group);
      }
   }

   public AttributeValuesForGroup getAttributeOverrides(final PropertyGroup Group)
   {
      if (_GroupedAttributeOverrides == null)
         _GroupedAttributeOverrides = Maps.newHashMap();

      if (!_GroupedAttributeOverrides.containsKey(Group))
      {
         // The fixture's type in the model decides which attribute keys belong to the group; this
         // runs only on the first request for each group and the view is reused after that.
         FixtureTypeState Type = TheModel.getInstance().GetFixtureTypeForFixtureID(fixtureID);
         // Iterables.transform gives a lazy view that maps each Attribute of the group to its
         // integer key.
         Iterable<Integer> AttributeKeys = Iterables.transform(Type.GetAttributesForGroup(Group), new Function<Attribute, Integer>()
         {
            @Override
            public Integer apply(Attribute A)
            {
               return A.getKey();
            }
         });

         _GroupedAttributeOverrides.put(Group, new AttributeValuesForGroup(_AttributeOverrides, AttributeKeys));
      }

      return _GroupedAttributeOverrides.get(Group);
   }

   public Level getIntensity()
   {
      return intensity;
   }

   public boolean setIntensity(Level intensity)
   {
      boolean rv = false;
      // Returns true only when the new Level is a different instance from the stored one, which
      // tells the caller the value changed.
      if (intensity != this.intensity)
      {
         this.intensity = intensity;
         rv = true;
      }

      return rv;
   }

   public void ToJson(JSONObject Json)
   {
      Json.put("FixtureID", fixtureID);
      Json.put("Intensity", intensity.getValue());
      Json.put("Color", colorLabel);
      Json.put("Beam", beamLabel);
      Json.put("Position", positionLabel);
      // Overrides are written under the Attributes key, the same key the JSON constructor reads.
      _AttributeOverrides.ToJson(Json, "Attributes");
   }

   public boolean IsEmpty()
   {
      // Labels count as empty when null or zero-length, since setLabel accepts null; intensity
      // must be exactly Level.ZERO.
      return (intensity == Level.ZERO) && _AttributeOverrides.isEmpty()
               && (colorLabel == null || colorLabel.length() == 0) && (beamLabel == null || beamLabel.length() == 0)
               && (positionLabel == null || positionLabel.length() == 0);
   }
}
