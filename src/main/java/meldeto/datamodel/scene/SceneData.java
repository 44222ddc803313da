/*
 * Holds one scene: a byte level per channel, sized to the system channel count; a map of
 * per-fixture FixtureData keyed by fixture ID; and a lazily created set of effect names. A scene
 * can be built empty, as a deep copy, or from JSON, and ToJson writes it back using the same
 * ChannelData, LtpData and Effects keys. setIntensity overlays an IntensityData onto the channel
 * levels and onto the intensity of fixtures already in the map.
 */
package meldeto.datamodel.scene;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import meldeto.application.Capabilities;
import meldeto.sysio.SystemIO;
import meldeto.util.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SceneData
{
   private byte[] _ChannelData;
   private HashMap<Integer, FixtureData> _LtpData;
   /**
    * Null until first needed; getEffects creates it as a case-insensitive sorted set, and
    * hasEffects checks it without creating it.
    */
   private SortedSet<String> _Effects;

   public SceneData()
   {
      _ChannelData = new byte[Capabilities.getNumberOfChannels()];
      _LtpData = new HashMap<>();
   }

   public SceneData(SceneData Copy)
   {
      // copyOf truncates or zero-pads to the current channel count, so the copy always has exactly
      // that length.
      _ChannelData = Arrays.copyOf(Copy._ChannelData, Capabilities.getNumberOfChannels());
      _LtpData = Maps.newHashMapWithExpectedSize(Copy._LtpData.size());
      for (FixtureData FD : Copy._LtpData.values())
         _LtpData.put(FD.fixtureID, new FixtureData(FD));

      if (Copy.hasEffects())
         getEffects().addAll(Copy.getEffects());
   }

   public SceneData(JSONObject Data) throws JSONException
   {
      // this() first sizes the channel array and creates the map, so a scene without ChannelData
      // has every channel at zero.
      this();

      String ChannelData = Data.optString("ChannelData", null);
      if (ChannelData != null)
      {
         byte[] TempChannels = SystemIO.FromBase64(ChannelData);
         if (TempChannels != null)
            setChannelLevels(TempChannels);
      }

      JSONArray LtpData = Data.optJSONArray("LtpData");
      if (LtpData != null)
      {
         for (int Index = 0; Index < LtpData.length(); Index++)
         {
            FixtureData FD = new FixtureData(LtpData.getJSONObject(Index));
            _LtpData.put(FD.fixtureID, FD);
         }
      }

      JSONArray Effects = Data.optJSONArray("Effects");
      if (Effects != null)
      {
         for (int Index = 0; Index < Effects.length(); Index++)
            getEffects().add(Effects.getString(Index));
      }
   }

   public byte[] getChannelLevels()
   {
      return _ChannelData;
   }

   public boolean hasEffects()
   {
      return _Effects != null && !_Effects.isEmpty();
   }

   public SortedSet<String> getEffects()
   {
      if (_Effects == null)
         _Effects = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);

      return _Effects;
   }

   public void setChannelLevels(byte[] value)
   {
      // Shorter arrays are zero-padded up to the channel count
      if (value != null && value.length < Capabilities.getNumberOfChannels())
      {
         byte[] Temp = new byte[Capabilities.getNumberOfChannels()];
         System.arraycopy(value, 0, Temp, 0, value.length);
         value = Temp;
      }

      _ChannelData = value;
   }

   public FixtureData getLtpFixture(int fixtureID)
   {
      return _LtpData.get(fixtureID);
   }

   public void setLtpFixture(int fixtureID, FixtureData Data)
   {
      _LtpData.put(fixtureID, Data);
   }

   public Map<Integer, FixtureData> getFixtureData()
   {
      // Live map, so changes made through it affect this scene.
      return _LtpData;
   }
   
   public void ToJson(JSONObject out) throws JSONException
   {
      if (_ChannelData != null)
         SystemIO.SetChannelData(out, _ChannelData);

      for (FixtureData FD : _LtpData.values())
      {
         JSONObject Temp = new JSONObject();
         FD.ToJson(Temp);
         // append makes LtpData an array even for a single fixture; with no fixtures the key is
         // left out, which matches the optJSONArray check on load.
         out.append("LtpData", Temp);
      }

      if (hasEffects())
      {
         for (String effect : getEffects())
            out.append("Effects", effect);
      }
   }

   public void setIntensity(IntensityData data)
   {
      // Channel levels are replaced, not merged. Intensity changes only for fixtures in this scene
      // that have an entry in data; the rest keep their level.
      setChannelLevels(data.getChannelLevels());
      for (FixtureData FD : _LtpData.values())
      {
         Level value = data.getLtpIntensity(FD.fixtureID);
         if (value != null)
            FD.setIntensity(value);
      }
   }
}
