/*
 * Carries a raw channel level array and per-fixture LTP intensity levels, built from bytes or from
 * JSON, which SceneData.setIntensity applies to a scene.
 */
package meldeto.datamodel.scene;

import java.util.HashMap;
import java.util.Map;

import meldeto.sysio.JsonMap;
import meldeto.sysio.SystemIO;
import meldeto.util.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IntensityData
{
   /**
    * Stored as given; it is an empty array when the JSON has no ChannelData.
    */
   private final byte[] _ChannelLevels;
   private final HashMap<Integer, Level> _LtpIntensity;

   public IntensityData(byte[] ChannelLevels)
   {
      _ChannelLevels = ChannelLevels;
      _LtpIntensity = new HashMap<>();
   }

   public IntensityData(JSONObject Data) throws JSONException
   {
      String ChannelData = Data.optString("ChannelData", null);
      if (ChannelData != null)
         _ChannelLevels = SystemIO.FromBase64(ChannelData);
      else
         _ChannelLevels = new byte[0];

      _LtpIntensity = new HashMap<Integer, Level>();
      HashMap<Integer, Integer> jsonLtpIntensity = JsonMap.Parse(Data, "LtpIntensity");
      for (Map.Entry<Integer, Integer> entry : jsonLtpIntensity.entrySet())
      {
         int Value = entry.getValue();
         // Values above 255 are scaled down by dropping the low byte, e.g. 65280 becomes 255 and
         // 1000 becomes 3; values up to 255 pass through unchanged.
         if (Value > 255)
            Value >>= 8;
         _LtpIntensity.put(entry.getKey(), Level.fromValue(Value));
      }
   }

   public byte[] getChannelLevels()
   {
      return _ChannelLevels;
   }

   /**
    * Returns null for fixtures with no entry, which SceneData.setIntensity treats as leaving that
    * fixture unchanged.
    */
   public Level getLtpIntensity(int FixtureID)
   {
      return _LtpIntensity.get(FixtureID);
   }
}
