/*
 * Holds one fader's shown state (level, title, page, step position and paging state) and reports
 * each real change to its parent FaderModel. Each setter compares the new value with the current
 * one. Only when they differ does it store the value, set the dirty flag and call the parent's
 * onFaderChanged. The dirty flag stays set until MarkClean. setValues wraps all six setters in the
 * parent's suspendEvents/resumeEvents, so their changes are merged into the model's pending range
 * instead of firing once per field. Items sort by fader number.
 */
package meldeto.subscreens.submaster.faderdisplay;

import meldeto.util.Level;

class FaderItem implements Comparable<FaderItem> {
    /**
     * Data model this fader belongs too
     */
    protected final FaderModel _Parent;
    private final int _Number;
    private Level _Level;
    protected String _Title;
    private boolean _Dirty;
    private int _Page;
    private int _CurrentStep;
    private int _StepCount;

    /**
     * Null until setPageState is first called; isPageHold and isPageLock both return false then.
     */
    private PageState _pageState;

    public enum PageState {
        Normal,
        Hold,
        Lock,
        /**
         * Counts as both hold and lock. FaderModel assigns it when a locked fader's current page
         * differs from its locked page.
         */
        Hold_LockPending,
    }

    protected FaderItem(int Number, FaderModel Parent) {
        _Parent = Parent;
        _Level = Level.ZERO;
        _Number = Number;
        _CurrentStep = 0;
        _StepCount = 0;
    }

    public int getNumber() {
        return _Number;
    }

    public Level getLevel() {
        return _Level;
    }

    public boolean isDirty() {
        return _Dirty;
    }

    public void setLevel(Level Level) {
        // Compares references, so a different Level object with the same value still counts as a
        // change and raises an event.
        if (_Level != Level) {
            _Level = Level;
            onDataChanged();
        }
    }

    public String getTitle() {
        return _Title;
    }

    public void setTitle(String Title) {
        // Null-safe comparison: null to null raises no event, and null replacing a title clears it
        // and raises one.
        if (Title == null) {
            if (_Title != null) {
                _Title = Title;
                onDataChanged();
            }
        } else {
            if ((_Title == null) || !_Title.equals(Title)) {
                _Title = Title;
                onDataChanged();
            }
        }
    }

    public int getPage() {
        return _Page;
    }

    public void setPage(int Page) {
        if (_Page != Page) {
            _Page = Page;
            onDataChanged();
        }
    }

    public int getCurrentStep() {
        return _CurrentStep;
    }

    public void setCurrentStep(int CurrentStep) {
        if (_CurrentStep != CurrentStep) {
            _CurrentStep = CurrentStep;
            onDataChanged();
        }
    }

    public int getStepCount() {
        return _StepCount;
    }

    public void setStepCount(int StepCount) {
        if (_StepCount != StepCount) {
            _StepCount = StepCount;
            onDataChanged();
        }
    }

    /**
     * Gets the page state for the fader.
     *
     * @return state of paging for the fader.
     */
    public PageState getPageState() {
        return _pageState;
    }

    /**
     * Returns true if the page is in a hold state.
     *
     * @return true if the page is in a hold state.
     */
    public boolean isPageHold() {
        // Hold_LockPending is included, so the renderer shows the hold icon for it as well.
        return _pageState == PageState.Hold || _pageState == PageState.Hold_LockPending;
    }

    /**
     * Returns true if the page is in a lock state.
     *
     * @return true if the page is in a lock state.
     */
    public boolean isPageLock() {
        // Hold_LockPending is included here too, so the renderer also draws the lock overlay for
        // it.
        return _pageState == PageState.Lock || _pageState == PageState.Hold_LockPending;
    }

    public void setPageState(PageState state) {
        if (_pageState != state) {
            _pageState = state;
            onDataChanged();
        }
    }

    protected void onDataChanged() {
        _Dirty = true;
        // The flag is set before notifying, because FaderDisplay checks isDirty while handling the
        // event.
        _Parent.onFaderChanged(this);

    }

    public void MarkClean() {
        _Dirty = false;
    }

    @Override
    public int compareTo(FaderItem o) {
        // Equal numbers compare as 0.
        return Integer.valueOf(getNumber()).compareTo(o.getNumber());
    }

    public void setValues(int Page, String Title, Level Level, int currentStep, int stepCount, PageState pageState) {
        // The finally block makes sure resumeEvents runs even if a setter throws; otherwise the
        // model's suspend count would stay raised and no later change would fire.
        try {
            _Parent.suspendEvents();
            setPage(Page);
            setTitle(Title);
            setLevel(Level);
            setCurrentStep(currentStep);
            setStepCount(stepCount);
            setPageState(pageState);
        } finally {
            _Parent.resumeEvents();
        }
    }
}
