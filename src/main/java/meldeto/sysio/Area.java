/*
 * Names each playback area with a short code used in JSON and links it to an application submode;
 * QUICKLOOK has none. toJSONString writes the quoted code, and valueOfJson reads it back.
 */
package meldeto.sysio;

import meldeto.application.Application;

import org.json.JSONString;

/**
 * Identifies a playback area of an LPC-Pro unit.
 *
 */
public enum Area
        implements JSONString
{
    STACK("ST", Application.SubMode.STACK),
    SUBMASTERS("SM", Application.SubMode.SUBMASTER),
    QUICKLOOK("QL", null),
    CHASE("CH", Application.SubMode.CHASE),
    SUPERFADER("SF", Application.SubMode.SUPERFADER);

    private Area(String jsonName, Application.SubMode submode)
    {
        this.jsonName = jsonName;
        // Quoted once at construction so toJSONString returns a ready JSON string literal, e.g.
        // "ST" in quotes for STACK.
        this.jsonOutput = '"' + jsonName + '"';
        this.submode = submode;
    }

    public String getJsonName()
    {
        return jsonName;
    }

    public Application.SubMode getSubMode()
    {
        return submode;
    }

    @Override
    public String toJSONString()
    {
        return jsonOutput;
    }

    /**
     * Matches the short code first, ignoring case, e.g. "sf" gives SUPERFADER. Otherwise it falls
     * back to valueOf, which needs the exact constant name and throws for anything else.
     */
    public static Area valueOfJson(String jsonValue) {
        Area rv = null;
        for (Area value : values()) {
            if (value.jsonName.equalsIgnoreCase(jsonValue)) {
                rv = value;
                break;
            }
        }
        if (rv == null) {
            rv = valueOf(jsonValue);
        }
        return rv;
    }

    private final String jsonName;
    private final String jsonOutput;
    private final Application.SubMode submode;

}
