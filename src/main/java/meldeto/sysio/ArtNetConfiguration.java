/*
 * Holds Art-Net settings: a network string, an optional subnet, and a map from line letters to
 * subnets. The package-private constructor reads these from JSON, and toJson writes them back. The
 * line map goes through JsonMap's flat key-value array.
 */
package meldeto.sysio;

import com.google.common.collect.Maps;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtNetConfiguration {
    public ArtNetConfiguration()
    {
    }

    ArtNetConfiguration(JSONObject data) throws JSONException {
        subnet = data.optIntegerObject("Subnet", null);
        network = data.optString("Network");
        // Without a LineMap entry the field keeps its empty default map, so lookups and edits
        // still work.
        if(data.has("LineMap"))
            lineMap = JsonMap.Parse(data, "LineMap");
    }

    public String getNetwork()
    {
        return network;
    }

    public void setNetwork(String network)
    {
        this.network = network;
    }


    public Integer getSubnet()
    {
        return subnet;
    }

    public void setSubnet(Integer subnet)
    {
        this.subnet = subnet;
    }
    
    /**
     * Keys are upper-cased one-letter strings, so 'a' and 'A' address the same line.
     */
    private String getLineKey(char Line)
    {
        return Character.toString(Character.toUpperCase(Line));
    }
    
    public Integer getLineMapping(char Line)
    {
        // Returns null when the line has no mapping.
        return lineMap.get(getLineKey(Line));
    }
    
    public void setLineMapping(char Line, Integer Subnet)
    {
        String Key = getLineKey(Line);
        // A null subnet removes the line's mapping rather than storing null.
        if(Subnet == null)
            lineMap.remove(Key);
        else
            lineMap.put(Key, Subnet);
    }
    
    public void toJson(JSONObject out)
    {
        out.put("Subnet", subnet);
        out.put("Network", network);
        JsonMap.ToJson(lineMap, out, "LineMap");
    }
    
    private Map<String, Integer> lineMap = Maps.newHashMap();
    private Integer subnet;
    private String network;
}
