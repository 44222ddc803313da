package meldeto.controls;

import java.awt.Dimension;
import java.util.ArrayList;

/**
 * Interface for a pageable section of a form or page.
 */
public interface Pageable {
    /**
     * Gets the current page value recognised by this object (such
     * as a zero based index).
     *
     * @return
     */
    int getPageValue();

    /**
     * Sets the current page to <code>value</code>
     *
     * @param value
     */
    void setPageValue(int value);

    /**
     * Gets the pages that are available for this object
     *
     * @return
     */
    ArrayList<ButtonConfiguration> getButtonConfiguration();

    /**
     * Add a new page change listener
     *
     * @param Listener
     */
    void addPageChangeListener(PageChangeListener Listener);

    /**
     * Remove an existing page change listener
     *
     * @param Listener
     */
    void removePageChangeListener(PageChangeListener Listener);

    boolean IsPagingRequired(Dimension gridSize);


    /**
     * Structure which defines user interface button captions and
     * their associated page values.
     */
    public static class ButtonConfiguration {
        /**
         * Passed as the first format argument to PageManager.formatButtonText.
         */
        public String Text;
        /**
         * The value passed to setPageValue when the button is pressed. Previous/next mode expects
         * these in ascending order, and Integer.MIN_VALUE marks the More button.
         */
        public int PageValue;
    }

}
