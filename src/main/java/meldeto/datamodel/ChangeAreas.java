package meldeto.datamodel;

/**
 * Represent some area of the model that has changed and needs additional processing at some point.
 */
public enum ChangeAreas {

    /**
     * Set when channel selection or the conventionals-active state changes.
     */
    HtpSelectionOrVisibility,
    LtpSelectionOrVisibility,
    LabelLists,
    SelectedEffectList,
    /**
     * Set whenever any per-channel or per-fixture dirty flag is set or appended.
     */
    DirtyFlags

}
