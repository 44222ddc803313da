/*
 * Declares a level control that can be set, made read-only and observed. Registered listeners are
 * told either the new absolute Level or an integer incremental change, each together with the
 * control that changed.
 */
package meldeto.datacontroller;

import meldeto.util.Level;

public interface IntensityControl {

    /* IntensityControl members */
    void setReadOnly(boolean aReadOnly);

    boolean IsActiveFixtureSubsetOnly();

    void removeIntensityControlListener(IntensityControlListener Listener);

    void setLevel(Level aLevel);

    void addIntensityControlListener(final IntensityControlListener Listener);
    
    public interface IntensityControlListener {

        void levelChanged(IntensityControl Changed, Level newLevel);

        void incrementalAdjustment(IntensityControl Changed, int levelChange);
    }

}
