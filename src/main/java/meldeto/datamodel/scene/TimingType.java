/*
 * Enumerates the timing kinds a scene can carry, each pairing a JSON key with a display label and
 * a flag that limits it to areas supporting steps. isSupported combines that flag with the area's
 * capability. The two static lookups map a property group to its matching fade or wait timing.
 */
package meldeto.datamodel.scene;

import meldeto.application.Capabilities;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.sysio.Area;

public enum TimingType
{
    WAIT ("WaitTime", "Wait Time", true),
    FOLLOW ("FollowTime", "Follow Time", true),
    INTENSITY_UP_FADE ("UpFade", "Up Fade", false),
    INTENSITY_DOWN_FADE ("DownFade", "Down Fade", false),
    COLOR_FADE ("ColorFade", "Color Fade", false),
    COLOR_WAIT ("ColorWaitTime", "Color Wait", false),
    BEAM_FADE ("BeamFade", "Beam Fade", false),
    BEAM_WAIT ("BeamWaitTime", "Beam Wait", false),
    POSITION_FADE ("PositionFade", "Position Fade", false),
    POSITION_WAIT ("PositionWaitTime", "Position Wait", false),
    ;

    private final String     jsonName;
    private final String     userName;
    /**
     * True only for WAIT and FOLLOW, so those two are offered only in areas where steps are
     * supported.
     */
    private final boolean    _multiStepOnly;

    private TimingType (String jsonName, String userName, boolean multiStepOnly)
    {
        this.jsonName = jsonName;
        this.userName = userName;
        this._multiStepOnly = multiStepOnly;
    }

    public String  getUserName()
    {
        return userName;
    }

    public String getJsonName()
    {
        return jsonName;
    }

    public boolean isSupported (Area area)
    {
        // Short-circuits, so a type without the flag is supported in every area and the capability
        // query is never made for it.
        return !_multiStepOnly  ||  Capabilities.getSupportsSteps (area);
    }

    /**
     * Maps the Beam, Color and Position groups to their fade timing. Any other group value throws
     * UnexpectedEnumerationException rather than returning null.
     */
    public static TimingType getPropertyFADE (PropertyGroup Group)
    {
        TimingType rv;

        switch (Group)
        {
        case Beam:
            rv = BEAM_FADE;
            break;
        case Color:
            rv = COLOR_FADE;
            break;
        case Position:
            rv = POSITION_FADE;
            break;
        default:
            throw new UnexpectedEnumerationException(Group);
        }

        return rv;
    }

    /**
     * Mirrors getPropertyFADE for the wait timings: Beam, Color and Position map to their wait
     * types, and any other group throws.
     */
    public static TimingType getPropertyWAIT (PropertyGroup Group)
    {
        TimingType rv;

        switch (Group)
        {
        case Beam:
            rv = BEAM_WAIT;
            break;
        case Color:
            rv = COLOR_WAIT;
            break;
        case Position:
            rv = POSITION_WAIT;
            break;
        default:
            throw new UnexpectedEnumerationException(Group);
        }

        return rv;
    }
}
