/*
 * Callback contract for objects that follow a pageable target: pageValueChanged delivers the old
 * and new page values in an EventObject subclass, while pageConfigurationChanged carries only the
 * source, so receivers must query the target again for its new set of pages.
 */
package meldeto.controls;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Listener for page value and page configuration changes.
 */
public interface PageChangeListener extends EventListener {
    void pageValueChanged(PageValueChangedEventObject evt);

    void pageConfigurationChanged(EventObject evt);

    @SuppressWarnings("serial")
    public static class PageValueChangedEventObject extends EventObject {
        private final int oldPageValue;

        public int getNewPageValue() {
            return newPageValue;
        }

        private final int newPageValue;

        public int getOldPageValue() {
            return oldPageValue;
        }

        public PageValueChangedEventObject(Object source, int oldPageValue, int newPageValue) {
            super(source);
            this.oldPageValue = oldPageValue;
            this.newPageValue = newPageValue;
        }
    }
}
