package meldeto.subscreens.submaster.playbackproperties;

import com.google.common.base.Predicate;

import java.util.Comparator;

import meldeto.application.UnexpectedEnumerationException;
import meldeto.util.Comparison;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relevant data for a single step in a playback.
 */
class DataItem
{
    /**
     * Constructs a new object for the specified data.
     * @param stepNumber
     * @param scene
     * @throws org.json.JSONException
     */
    public DataItem(
            int stepNumber,
            JSONObject scene)
            throws JSONException
    {
        _step = stepNumber;
        _scene = scene;
    }

    /**
     * Gets the step number this state is for.
     * @return The step number
     */
    public int getStep()
    {
        return _step;
    }

    /**
     * Gets the JSON object containing the current state.
     * @return The scene
     */
    public JSONObject getScene()
    {
        return _scene;
    }

    Object getValue(Columns which)
    {
        Object rv;
        if (which.getTimingType() != null) {
            // A scene without this timing key reads as 0.0. The value is always a Double.
            rv = _scene.optDouble(which.getTimingType().getJsonName(), 0);
        } else if (which == Columns.StepNumber) {
            // Only StepNumber gets here; it is returned as an Integer.
            rv = _step;
        } else {
            throw new UnexpectedEnumerationException(which);
        }
        return rv;
    }

    void setValue(Columns which, Object value)
    {
        if (which.getTimingType() != null) {
            // The value must be a Double. Any other type throws ClassCastException, and null
            // throws NullPointerException.
            double in = convertDouble(value);

            // Don't expect to have multiple decimal digits of precision.
            final double precision = 0.1;

            // When the intensity up fade changes, the down fade changes with it.
            if (Math.abs(in - convertDouble(getValue(which))) > precision / 2) {
                // A difference of 0.05 or less, e.g. 2.0 to 2.05, counts as no change. Nothing is
                // written and hasChanges keeps its current value.
                _hasChanges = true;
                _scene.put(which.getTimingType().getJsonName(), in);
                if (which == Columns.UpFade) {
                    // Passes the same value to the down fade. The call recurses only one level,
                    // since DownFade is not UpFade. The down fade is written only if it differs by
                    // more than 0.05.
                    setValue(Columns.DownFade, value);
                }
            }
        } else {
            // StepNumber cannot be set; the table keeps it read-only.
            throw new UnexpectedEnumerationException(which);
        }
    }

    private double convertDouble(Object value)
    {
        return (Double) value;
    }

    /**
     * Indicates whether the state has been modified.
     * @return True if there are changes; false otherwise
     */
    public boolean hasChanges()
    {
        return _hasChanges;
    }

    public static class FindStep implements Predicate<DataItem> {

        public FindStep(int step)
        {
            _stepNumber = step;
        }

        @Override
        public boolean apply(DataItem t)
        {
            return t.getStep() == _stepNumber;
        }

        private final int _stepNumber;
    }

    /**
     * Single stateless instance that orders items by ascending step number.
     */
    public enum StepOrder implements Comparator<DataItem> {

        Instance;

        @Override
        public int compare(DataItem o1, DataItem o2) {
            return Comparison.Compare(o1._step, o2._step);
        }
    }

    private final int _step;
    private final JSONObject _scene;
    /**
     * Nothing in this class clears the flag, so once set it stays true.
     */
    private boolean _hasChanges;
}
