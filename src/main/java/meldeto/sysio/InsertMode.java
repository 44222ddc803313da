package meldeto.sysio;

/**
 * Indicates the nature of a insertion from one stack area to the QuickLook area.
 *
 */
public enum InsertMode
{
    /**
     * Indicates that the insertion will be added at the first empty location in the stack.
     */
    APPEND,

    /**
     * Indicates that the insertion will push any existing steps down one.
     */
    INSERT_STEP,

    /**
     * Indicates that the insertion will push all following steps down one.
     */
    INSERT_LIST,

    /**
     * Indicates that the source scene will replace the target scene.
     */
    REPLACE,

    /**
     * Indicates that the user canceled the insertion.
     */
    UI_Cancel;
}
