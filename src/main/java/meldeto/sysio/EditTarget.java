package meldeto.sysio;

import meldeto.util.Formatting;

import org.json.JSONObject;

/**
 * Contains information LPCEdit needs in order to open a scene for editing.
 *
 */
public class EditTarget
{
    /**
     * Constructs a new target from a stack step.
     * @param Step The stack step
     * @return A new edit target
     */
    public static EditTarget FromStack(double Step)
    {
        JSONObject T = new JSONObject();
        // The title uses one decimal, e.g. step 3.14 gives "Cue 3.1".
        T.put("StackStep", Step);
        return new EditTarget(T, String.format("Cue %.1f", Step));
    }

    /**
     * Creates a new {@link EditTarget} for the indicated scene.
     * @param area
     * @param location
     * @param Step
     * @return A new {@link EditTarget}
     */
    public static EditTarget Create(Area area, Location location, int Step)
    {
        JSONObject T = new JSONObject();
        // The area is stored by its short JSON name, e.g. "SF", not by its constant name.
        T.put("Area", area.getJsonName());
        // Adds Number, and Page only when the location has one.
        location.toJson(T);
        T.put("Step", Step);
        return new EditTarget(T, Formatting.Location(area, location, Step));
    }

    /**
     * Retrieves the JSON representation of the target.
     * @return A JSON object suitable for passing to LPCEdit
     */
    JSONObject getJSON()
    {
        // Returns the stored object itself, so changes made by the caller alter this target.
        return _target;
    }

    /**
     * Gets the title for the target.
     * @return The title text
     */
    public String getTitle() {
        return _title;
    }

    /**
     * Private; targets are built only through FromStack and Create.
     */
    private EditTarget(JSONObject Target, String Title)
    {
        _target = Target;
        _title = Title;
    }

    private final JSONObject _target;
    private final String _title;
}
