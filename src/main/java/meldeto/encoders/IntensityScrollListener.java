package meldeto.encoders;

import java.util.EventListener;

/**
 * Receives scrolling events made from the Intensity hardware encoder.
 */
public interface IntensityScrollListener
    extends EventListener
{
    /**
     * Called on the event dispatch thread with the encoder's raw change amount.
     */
    public void intensityScroll (int changeAmount);
}
