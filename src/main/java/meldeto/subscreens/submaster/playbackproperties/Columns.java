/*
 * Defines the columns of the playback step table in display order. TableModel indexes
 * Columns.values() by column number, so the declaration order is the column order. Each timing
 * column carries a TimingType, and that type's user name becomes the column header. StepNumber has
 * no timing type and is the only read-only column.
 */
package meldeto.subscreens.submaster.playbackproperties;

import meldeto.datamodel.scene.TimingType;

enum Columns {
    /**
     * A null timing makes getTimingType return null for this column. DataItem and TableModel use
     * that to route it to the step number instead of a JSON timing value.
     */
    StepNumber(null, "Step") {

        @Override
        public boolean isReadOnly()
        {
            return true;
        }
    },
    UpFade(TimingType.INTENSITY_UP_FADE),
    DownFade(TimingType.INTENSITY_DOWN_FADE),
    Follow(TimingType.FOLLOW),
    Wait(TimingType.WAIT),
    ColorFade(TimingType.COLOR_FADE),
    ColorWait(TimingType.COLOR_WAIT),
    BeamFade(TimingType.BEAM_FADE),
    BeamWait(TimingType.BEAM_WAIT),
    PositionFade(TimingType.POSITION_FADE),
    PositionWait(TimingType.POSITION_WAIT);

    private Columns(TimingType timing)
    {
        // Calls getUserName on the timing, so this constructor needs a non-null timing. StepNumber
        // uses the two-argument form instead.
        this(timing, timing.getUserName());
    }

    private Columns(
            TimingType timing,
            String HeaderText)
    {
        _timingType = timing;
        _HeaderText = HeaderText;
    }

    public boolean isReadOnly()
    {
        return false;
    }

    /**
     * Gets the text to use as the main label for the column header.
     * @return The column header text
     */
    public String getHeaderText()
    {
        // Falls back to the constant's name when no header text is set.
        return _HeaderText != null ? _HeaderText : toString();
    }

    public TimingType getTimingType()
    {
        return _timingType;
    }

    /**
     * Linear search over values(). For any non-null value the result equals its ordinal, e.g.
     * UpFade gives 1; a null value gives -1.
     */
    public static int IndexOf(Columns Value)
    {
        int rv = -1;
        int Index = 0;
        for (Columns Item : Columns.values()) {
            if (Value == Item) {
                rv = Index;
                break;
            }
            ++Index;
        }
        return rv;
    }
    private final String _HeaderText;
    private final TimingType _timingType;
}
