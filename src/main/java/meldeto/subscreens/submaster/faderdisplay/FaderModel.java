package meldeto.subscreens.submaster.faderdisplay;

import java.util.EventListener;
import java.util.HashSet;

import javax.swing.event.EventListenerList;

import meldeto.application.ExceptionHandling;
import meldeto.application.PageLockManager;
import meldeto.sysio.Location;
import meldeto.util.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data for all fader numbers of a specific Fader area ( submaster / quicklook / superfader )
 * Item Number 0 is always null.  This is so we can use the fader number as an index into the array.
 */
class FaderModel {

    /**
     * The data in this model.
     */
    protected FaderItem[] _Data;

    /**
     * Mgr to lock a fader to a page.
     */
    private final PageLockManager _pageLockManager;

    /**
     * Create the fader model for the specified area.
     *
     * @param ItemCount       number of faders in the model
     * @param pageLockManager manager for locked pages
     */
    protected FaderModel(int ItemCount, PageLockManager pageLockManager) {
        _pageLockManager = pageLockManager;
        // One extra slot lets fader numbers index the array directly. For example, ItemCount 24
        // gives length 25, with items at 1..24 and slot 0 null.
        _Data = new FaderItem[ItemCount + 1];
        for (int Number = 1; Number <= ItemCount; Number++) {
            _Data[Number] = new FaderItem(Number, this);
        }
    }

    /**
     * Get the data for the specified fader number
     *
     * @param Number fader number to get
     * @return data for the fader number, or null if the number is out of range
     */
    public FaderItem getFaderItem(int Number) {
        FaderItem rv = null;
        // Only the upper bound is checked. Number 0 returns null, and a negative number is out of
        // range for the array.
        if (Number < _Data.length) {
            rv = _Data[Number];
        }
        return rv;
    }

    /**
     * Get the number of faders this model contains
     *
     * @return number of faders this model contains
     */
    public int getFaderCount() {
        return _Data.length - 1;
    }


    /**
     * Process fader items received in an update.
     *
     * @param Data        fader data as received
     * @param clearMissing true if any missing faders should be reset to default state.
     */
    public void processUpdate(JSONObject Data, boolean clearMissing) {
        // Suspended for the whole update, so listeners get a single event covering the lowest to
        // highest changed number.
        suspendEvents();
        try {
            int currentPage = Data.optInt("CurrentPage", 0);

            HashSet<Integer> updatedNumbers = new HashSet<Integer>(_Data.length);
            JSONArray updateItems = Data.optJSONArray("Array");
            // A missing "Array" is treated as an empty list.
            for (int i = 0; updateItems != null && i < updateItems.length(); i++) {
                // A malformed entry, including a missing "Level", is reported and skipped. The
                // remaining entries are still processed.
                try {
                    JSONObject UpdateData = updateItems.getJSONObject(i);
                    Location location = new Location(UpdateData);
                    FaderItem Item = getFaderItem(location.getNumber());
                    if (Item != null) {
                        int page = location.getPageOrDefault(0);
                        String title;
                        // IsEmpty overrides any title with the placeholder text.
                        if (UpdateData.optBoolean("IsEmpty", false)) {
                            title = FaderDisplay.emptyTitle;
                        } else {
                            title = UpdateData.optString("Title", null);
                        }
                        int l = UpdateData.getInt("Level");

                        FaderItem.PageState pageState = FaderItem.PageState.Normal;
                        Integer lockedPage = _pageLockManager.getLockedPage(location.getNumber());
                        // A locked fader shows Lock when it is on its locked page, otherwise
                        // Hold_LockPending. An unlocked fader shows Hold when its page differs
                        // from the current page.
                        if (lockedPage != null) {
                            pageState = (page == lockedPage.intValue() ? FaderItem.PageState.Lock : FaderItem.PageState.Hold_LockPending);
                        } else {
                            if (page != currentPage) {
                                pageState = FaderItem.PageState.Hold;
                            }
                        }

                        Item.setValues(page, title, Level.fromValue(l), UpdateData.optInt("Step", 0), UpdateData.optInt("StepCount", 0), pageState);
                        updatedNumbers.add(location.getNumber());
                    }
                } catch (JSONException ex) {
                    ExceptionHandling.ProcessSysIo(ex, false);
                }
            }
            // The set holds only numbers that matched an item, with duplicates counted once. The
            // reset loop is skipped when every fader was updated.
            if (clearMissing && updatedNumbers.size() < getFaderCount()) {
                for (int Index = 1; Index <= getFaderCount(); Index++) {
                    FaderItem item = _Data[Index];
                    if (item != null && !updatedNumbers.contains(item.getNumber())) {
                        Integer lockedPage = _pageLockManager.getLockedPage(item.getNumber());
                        if (lockedPage != null) {
                            // Faders missing from the update lose title, level and steps. Locked
                            // ones stay on their locked page.
                            item.setValues(lockedPage, null, Level.fromPercent(0), 0, 0, FaderItem.PageState.Lock);
                        } else {
                            item.setValues(currentPage, null, Level.fromPercent(0), 0, 0, FaderItem.PageState.Normal);
                        }
                    }
                }
            }
        } finally {
            resumeEvents();
        }
    }

    void onFaderChanged(FaderItem Data) {
        // While suspended, changes are merged into a pending range instead of fired.
        if (_suspendCount <= 0) {
            fireModelChange(Data.getNumber(), Data.getNumber());
        } else {
            logPendingModelChangeEvent(Data.getNumber());
        }
    }

    protected void fireModelChange(int minChangedNumber, int maxChangedNumber) {
        for (ModelChangeListener listener : _changeListeners.getListeners(ModelChangeListener.class)) {
            listener.FaderModelChanged(minChangedNumber, maxChangedNumber);
        }
    }

    private EventListenerList _changeListeners = new EventListenerList();

    private int _suspendCount = 0;

    private int _firstChangedNumber = -1;
    private int _lastChangedNumber = -1;

    /**
     * Keeps only the min and max, so changes at 3 and 9 become one event for 3..9.
     */
    private void logPendingModelChangeEvent(int itemNumber) {
        if (_firstChangedNumber == -1) {
            _firstChangedNumber = itemNumber;
            _lastChangedNumber = itemNumber;
        } else {
            _firstChangedNumber = Math.min(_firstChangedNumber, itemNumber);
            _lastChangedNumber = Math.max(_lastChangedNumber, itemNumber);
        }
    }

    /**
     * Calls nest, for example setValues inside processUpdate. Only the outermost resume can fire.
     */
    protected void suspendEvents() {
        _suspendCount++;
    }

    protected void resumeEvents() {
        _suspendCount--;
        // Fires only when a change was logged while suspended.
        if (_suspendCount == 0 && _firstChangedNumber > -1) {
            fireModelChange(_firstChangedNumber, _lastChangedNumber);
            _firstChangedNumber = -1;
            _lastChangedNumber = -1;
        }
    }

    public interface ModelChangeListener extends EventListener {
        public void FaderModelChanged(int minChangedNumber, int maxChangedNumber);
    }

    public void addModelChangeListener(ModelChangeListener listener) {
        _changeListeners.add(ModelChangeListener.class, listener);
    }

    public void removeModelChangeListener(ModelChangeListener listener) {
        _changeListeners.remove(ModelChangeListener.class, listener);
    }

}
