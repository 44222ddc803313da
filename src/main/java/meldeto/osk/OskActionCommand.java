package meldeto.osk;

/**
 * Indicates the type of action to take for this property.  Not all controls
 * support all actions.
 */
public enum OskActionCommand {

    /**
     * Passed to OnScreenKeyboardTarget.onOskActionCommand. Each target decides which values it
     * acts on.
     */
    MinAction,
    MaxAction,
    DefaultAction,
    ClearAction,
    NoChangeAction
}
