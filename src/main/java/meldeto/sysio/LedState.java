package meldeto.sysio;

/**
 * Represents the absolute state of an LED.
 *
 */
public enum LedState
{
    /**
     * Three absolute states; BLINK is a state of its own, separate from ON and OFF.
     */
    ON,
    OFF,
    BLINK
}
