package meldeto.util;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Value object representation of a byte (8-bit) Level. Instances
 * are cached.
 */
public class Level {

    // NOTE: We use "int" to represent the byte-ranged value
    // because we want calculations on it to be unsigned.

    /**
     * The maximum value allowed for Level (255)
     */
    private final static short MAX_VALUE = 255;

    /**
     * Cache of created Level instances, indexed by value
     */
    private static final Level[] s_Created = new Level[MAX_VALUE + 1];

    /**
     * Using for getting Level objects from byte instances. These
     * are stored separately from s_Created, because Level objects
     * that originate from byte instances are recorded even if they
     * are not created by a value in the 0-255 range (i.e. those
     * values are stored/represented internally as negatives).
     */
    private static Map<Byte, Level> s_ByByte = Maps.newHashMap();

    /**
     * These must stay below s_Created, because static fields initialize in order and fromValue
     * reads that array.
     */
    public static final Level ZERO = Level.fromValue(0);
    public static final Level MAX = Level.fromValue(MAX_VALUE);

    private final int _Value;
    /**
     * -1 marks a percentage not yet computed, since valid percentages are 0-100.
     */
    private int _AsPercent = -1;
    private String _AsPercentString = null;

    private Level(int Value) {
        this._Value = Value;
    }

    public int getPercent() {
        // lazy initialize
        if (_AsPercent < 0) {
            _AsPercent = valueToPercent(_Value);
        }
        return _AsPercent;
    }

    public int getValue() {
        return _Value;
    }

    public byte getValueAsByte() {
        return (byte)_Value;
    }

    public String toPercentString() {
        // lazy initialize
        if (_AsPercentString == null) {
            _AsPercentString = String.format("%d%%", getPercent());
        }
        return _AsPercentString;
    }

    @Override
    public String toString() {
        return String.format("%d / %s", _Value, toPercentString());
    }

    /**
     * Throws IllegalArgumentException if Value is not a valid Level value.
     */
    public static Level fromValue(int Value) {
        Level rv;
        if (Value < 0 || Value > MAX_VALUE) {
            throw new IllegalArgumentException("Invalid Value. Must be between 0 and 255 (inclusive).");
        } else {
            // Each value is created once and reused, so Levels with the same value from the
            // factory methods are the same instance.
            rv = s_Created[Value];
            if (rv == null) {
                rv = new Level(Value);
                s_Created[Value] = rv;
            }
        }
        return rv;
    }

    /**
     * Gets a Level representation of the given 8-bit byte value.
     */
    public static Level fromValue(byte Value) {
        Level rv = s_ByByte.get(Value);
        if (rv == null) {
            // NOTE: converts to unsigned representation
            rv = fromValue(convertSignedByte(Value));
            // The map holds at most 256 entries, one per byte value.
            s_ByByte.put(Value, rv);
        }
        return rv;
    }

    public static Level fromPercent(int Percentage) {
        // A percentage outside 0-100 maps outside 0-255 and makes fromValue throw; e.g. 101 maps
        // to 258.
        return fromValue(percentToValue(Percentage));
    }

    /**
     * Adjusts the given Level by up to +/-100%, automatically capping
     * at 0 or 100%
     */
    public static Level adjustValue(Level level, int adjustByPercent) {
        // The result snaps to the percent grid, so even an adjustment of 0 can change the value:
        // 100 is 39% and comes back as 99.
        int newPercent = level.getPercent() + adjustByPercent;
        if (newPercent > 100) {
            newPercent = 100;
        } else if (newPercent < 0) {
            newPercent = 0;
        }
        return Level.fromPercent(newPercent);
    }

    /**
     * Adjusts the given Level by up to +/-100%, automatically capping
     * at 0 or 100%
     */
    public static byte adjustValue(byte value, int adjustByPercent) {
        return adjustValue(Level.fromValue(value), adjustByPercent).getValueAsByte();
    }

    public static byte Max(byte One, byte Two) {
        // Compares as unsigned, so (byte)-1, which is 255, wins over 127. Ties return the first
        // argument.
        return convertSignedByte(One) >= convertSignedByte(Two) ? One : Two;
    }

    public static Level Max(Level Left, Level Right) {
        return Left._Value >= Right._Value ? Left : Right;
    }

    /**
     * Returns the Highest Takes Precedent value between one or
     * more levels (using "Max" pairwise comparison internally)
     */
    public static Level Htp(Level Left, Level Right) {
        return Max(Left, Right);
    }

    /**
     * Returns the Highest Takes Precedent value between one or
     * more levels (using "Max" pairwise comparison internally)
     */
    public static Level Htp(Level Left, int Right) {
        return Max(Left, Level.fromValue(Right));
    }

    /**
     * Returns the Highest Takes Precedent value between one or
     * more levels (using "Max" pairwise comparison internally)
     */
    public static Level Htp(Level Left, byte Right) {
        return Max(Left, Level.fromValue(Right));
    }

    /**
     * Returns the Highest Takes Precedent value between one or
     * more levels (using "Max" pairwise comparison internally)
     */
    public static Level Htp(Level One, Level Two, Level Three) {
        return Max(Max(One, Two), Three);
    }

    private static int valueToPercent(int value) {
        assert value >= 0 && value <= MAX_VALUE;
        // E.g. 128 gives 50.2, which rounds to 50. The assert is checked only when assertions are
        // enabled.
        return (int)Math.round(((float)value / 255.0) * 100.0);
    }

    private static int percentToValue(int percent) {
        assert percent >= 0 && percent <= 100;
        // E.g. 50 gives 127.5, which rounds to 128. So 128 survives a round trip through percent,
        // but 1 goes to 0% and comes back as 0.
        return (int)Math.round(((float)percent / 100.0) * 255.0);
    }

    private static int convertSignedByte(byte value) {
        return 0xFF & value;
    }

}
