/*
 * Shows two combo boxes, one for a chase pattern and one for a step within it, and sends each
 * selection change to registered listeners as an ActionEvent whose command is PATTERN or STEP. The
 * pattern list comes from SystemIO chase details, padded with empty entries up to the CHASE
 * capability count. Each entry carries the chase's JSON, so the step list can be rebuilt from its
 * StepCount. Picking a pattern tells listeners first and rebuilds the step list afterwards; a step
 * requested in between is held in _pendingStepSelection and applied after the rebuild.
 */
package meldeto.subscreens.chase;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.event.EventListenerList;

import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.controls.ComboBox;
import meldeto.controls.NumericKeySelectionManager;
import meldeto.osk.KeyboardMode;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.util.Formatting;
import meldeto.util.ListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChaseSelector extends javax.swing.JPanel {

    /** Creates new form ChaseSelector */
    public ChaseSelector() {
        initComponents();
    }
    
    public boolean getShowSystemChases() {
        return _showSystemChases;
    }
    
    public void setShowSystemChases(boolean showSystemChases) {
        _showSystemChases = showSystemChases;
    }
    
    public boolean getSelectNewStepByDefault() {
        return _selectNewStepByDefault;
    }
    
    public void setSelectNewStepByDefault(boolean selectNewStepByDefault) {
        _selectNewStepByDefault = selectNewStepByDefault;
    }
    
    public boolean getShowChaseTitles() {
        return _showChaseTitles;
    }
    
    /**
     * Only the flag and the pattern box width change here: 200 pixels leaves room for titles, and
     * 120 fits bare numbers. Item texts keep their old form until the pattern model is rebuilt,
     * for example by refreshPatternModel.
     */
    public void setShowChaseTitles(boolean show) {
        _showChaseTitles = show;

        // Set selector preferred size based on props. set:
        Dimension prefsize = patternBox.getPreferredSize();
        prefsize.width = (show ? 200 : 120);
        patternBox.setPreferredSize(prefsize);
    }
    
    public int getPatternMaximumRowCount() {
        return patternBox.getMaximumRowCount();
    }
    
    public void setPatternMaximumRowCount(int MaxRowCount) {
        patternBox.setMaximumRowCount(MaxRowCount);
    }
    
    /**
     * Value of the step list's "<New (n)>" entry; real steps are numbered from 1, so -1 never
     * clashes with one.
     */
    private final int NEW_STEP = -1;
    /**
     * Action commands sent to selection listeners, so a listener can tell a pattern change from a
     * step change.
     */
    public static final String PatternSelectedCommand = "PATTERN";
    public static final String StepSelectedCommand = "STEP";
    
    /**
     * Lays out two rows on an absolute layout: right-aligned labels 100 pixels wide at x 0 and
     * boxes at x 110, with the pattern row at y 0 and the step row at y 40.
     */
    private void initComponents() {

        patternBox = new ComboBox();
        patternLabel = new javax.swing.JLabel();
        stepLabel = new javax.swing.JLabel();
        stepBox = new ComboBox();

        setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(this));

        setFocusTraversalPolicyProvider(true);
        setMinimumSize(new java.awt.Dimension(230, 20));
        setPreferredSize(new java.awt.Dimension(310, 72));
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        patternBox.setBorder(null);
        patternBox.setMaximumRowCount(24);
        patternBox.setFont(Styles.textBoxFont);
        patternBox.setKeySelectionManager(new NumericKeySelectionManager());
        patternBox.setName("Pattern");
        patternBox.setOskMode(KeyboardMode.Numeric);
        // Starts at 120 to match the default of showChaseTitles being false; setShowChaseTitles
        // widens it to 200.
        Dimension prefSize = patternBox.getPreferredSize();
        prefSize.width = 120;
        patternBox.setPreferredSize(prefSize);

        patternBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                patternBoxActionPerformed(evt);
            }
        });
        add(patternBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 0, -1, -1));

        patternLabel.setFont(Styles.labelFont);
        patternLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        patternLabel.setText("Pattern:");
        
        patternLabel.setFocusable(false);
        add(patternLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 100, -1));

        stepLabel.setFont(Styles.labelFont);
        stepLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        stepLabel.setText("Step:");
        
        stepLabel.setFocusable(false);
        add(stepLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 40, 100, -1));

        stepBox.setBorder(null);
        stepBox.setFont(Styles.textBoxFont);
        stepBox.setKeySelectionManager(new NumericKeySelectionManager());
        stepBox.setName("Step");
        stepBox.setOskMode(KeyboardMode.Numeric);

        stepBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stepBoxActionPerformed(evt);
            }
        });
        add(stepBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 40, 120, -1));

    }

    private void patternBoxActionPerformed(ActionEvent evt) {
        try {
            // Listeners run while the step box still holds the old chase's steps, so this flag
            // makes any setCurrentStep they call store its step instead of selecting in the stale
            // list.
            _stepRefreshPending = true;
            fireSelectionChanged(PatternSelectedCommand);
        }
        finally {
            // Reset in finally so a throwing listener cannot leave later setCurrentStep calls
            // deferred; the exception still skips the rebuild below.
            _stepRefreshPending = false;
        }
        // Rebuilds the steps of the newly selected chase and applies, then clears, any deferred
        // step.
        this.refreshStepListAndSelect();
    }
    
    private void stepBoxActionPerformed(ActionEvent evt) {
        fireSelectionChanged(StepSelectedCommand);
    }
    
    /**
     * A fresh event is built for each listener with this panel as its source; nothing is sent
     * while _suppressSelectionChanged is set.
     */
    private void fireSelectionChanged(String Command) {
        if (!_suppressSelectionChanged) {
            for (ActionListener listener : _selectionChangedListeners.getListeners(ActionListener.class)) {
                listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Command));
            }
        }
    }
    
    public synchronized void addSelectionChangedListener(ActionListener listener) {
        _selectionChangedListeners.add(ActionListener.class, listener);
    }
    
    public synchronized void removeSelectionChangedListener(ActionListener listener) {
        _selectionChangedListeners.remove(ActionListener.class, listener);
    }
    
    private EventListenerList _selectionChangedListeners = new EventListenerList();
    private boolean _suppressSelectionChanged;
    private boolean _showSystemChases = true;
    private boolean _selectNewStepByDefault = true;
    private boolean _showChaseTitles = false;
    
    /**
     * The current pattern and step are saved only when the list already has items; otherwise the
     * first pattern gets selected. The step is parked in _pendingStepSelection so a step rebuild
     * triggered by the reselection restores it, and it is cleared afterwards so it cannot carry
     * over into a later pattern change.
     */
    public void refreshPatternListAndSelect() {
        // Save current selection
        Integer SavedSelection = null;
        
        if (patternBox.getModel().getSize() > 0) {
            SavedSelection = getCurrentPattern();
            _pendingStepSelection = getCurrentStep();
        }
        
        refreshPatternListAndSelect(SavedSelection);
        _pendingStepSelection = null;
    }
    
    /**
     * A null pattern selects the first entry, while a pattern number not in the list clears the
     * selection, because findListItem returns null.
     */
    public void refreshPatternListAndSelect(Integer selectPattern) {
        refreshPatternModel();
        
        if (selectPattern != null) {
            setCurrentPattern(selectPattern);
        }
        else {
            patternBox.setSelectedIndex(0);
        }            
    }
    
    public void refreshPatternModel() {
        try {
            // Always stores JSON values, which findListItem, getCurrentChase and updateChase
            // depend on. On failure the error goes to ExceptionHandling and the old model stays.
            patternBox.setModel(createPatternListModel(getShowChaseTitles(), getShowSystemChases(), true));
        }
        catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }
    
    /**
     * Maps each pattern number to its chase JSON; if two entries share a Pattern, the later one
     * wins.
     */
    private static HashMap<Integer, JSONObject> loadExistingChases() throws Exception {
        HashMap<Integer, JSONObject> existingChases = new HashMap<Integer, JSONObject>();
        JSONArray chases = SystemIO.Current.Chase_GetDetails();
        
        for (int index = 0; index < chases.length(); index++) {
            JSONObject chase = chases.getJSONObject(index);
            int Pattern = chase.getInt("Pattern");
            existingChases.put(Pattern, chase);
        }
        
        return existingChases;
    }
    
    /**
     * Lists the patterns from 1 to the CHASE capability count in ascending order. Numbers with no
     * stored details get a placeholder with StepCount 0 and IsSystem false, so the step list of an
     * empty slot is only "<New (1)>". Details for numbers above the count are dropped. With
     * listValueAsJson false the values are Integer pattern numbers, which this panel's own lookups
     * cannot read.
     */
    public static DefaultComboBoxModel createPatternListModel(boolean showChaseTitles, boolean showSystemChases, boolean listValueAsJson) throws Exception  {
        HashMap<Integer, JSONObject> existingChases = loadExistingChases();
        
        DefaultComboBoxModel rv = new DefaultComboBoxModel();
        
        for (int Pattern = 1; Pattern <= Capabilities.getCount(Area.CHASE); Pattern++) {
            JSONObject chase;
            
            if (existingChases.containsKey(Pattern)) {
                chase = existingChases.get(Pattern);
            }
            else {
                chase = new JSONObject();
                chase.put("Pattern", Pattern);
                chase.put("StepCount", 0);
                chase.put("IsSystem", false);
            }
            
            if (showSystemChases || !chase.optBoolean("IsSystem", false)) {
                String Text = formatChaseListItem(showChaseTitles, chase);

                if (listValueAsJson) {
                    rv.addElement(new ListItem<JSONObject>(chase, Text));
                }
                else {
                    rv.addElement(new ListItem<Integer>(Pattern, Text));
                }
            }
        }
        
        // DefaultComboBoxModel selects the first element added, so this clears it and leaves no
        // pattern selected until the caller picks one.
        rv.setSelectedItem(null);
        
        return rv;
    }
    
    /**
     * Without titles the text is the formatted chase number. With titles it is "[System]" for
     * system chases and otherwise the Title, which is "" when absent. A missing Pattern or
     * IsSystem raises a JSONException, which is rethrown unchecked.
     */
    private static String formatChaseListItem(boolean showChaseTitles, JSONObject chase) {
        try {
            if ((!showChaseTitles)) {
                return Formatting.ChaseNumber(chase.getInt("Pattern"), chase.getBoolean("IsSystem"));
            }
            else {
                return Formatting.ChaseDescription(chase.getInt("Pattern"), chase.getBoolean("IsSystem") ? "[System]" : chase.optString("Title"));
            }
        }
        catch (org.json.JSONException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public void updateCurrentChase() {
        try {
            JSONObject chase = SystemIO.Current.Chase_GetDetails(getCurrentPattern());
            updateChase(chase.getInt("Pattern"), chase.optString("Title"), chase.getInt("StepCount"));
        }
        catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }
    }
    
    /**
     * Does nothing when the pattern is not listed, for example a system chase hidden because
     * showSystemChases is off. A null StepCount updates only the title.
     */
    public void updateChase(int Pattern, String Title, Integer StepCount) {
        ListItem<JSONObject> item = findListItem(Pattern);
        
        if (item != null) {
            JSONObject chase = item.getValue();
            chase.put("Title", Title);
            
            if (StepCount != null) {
                chase.put("StepCount", (int) StepCount);
            }
            
            // The step rebuild reads StepCount from the selected item, so it sees the count just
            // written. The current step is kept if it still exists. For example, step 4 after the
            // chase shrinks to 2 steps falls back to New when selectNewStepByDefault is set.
            // Listeners are silenced, so this reselection sends no STEP event.
            if (getCurrentPattern() == Pattern) {
                // Update step list to make sure numbers reflect any step adds/deletes:
                try {
                    _suppressSelectionChanged = true;
                    refreshStepListAndSelect(getCurrentStep());
                }
                finally {
                    _suppressSelectionChanged = false;
                }
            }

            // Set last so the text uses the Title just stored.
            item.setText(formatChaseListItem(getShowChaseTitles(), chase));
        }
    }

    
    /*** Steps ***/

    private boolean _stepRefreshPending = false;
    private Integer _pendingStepSelection = null;
    
    private void refreshStepListAndSelect() {
        refreshStepListAndSelect(_pendingStepSelection);
        _pendingStepSelection = null;  // clear it once it is used
    }
    
    /**
     * For StepCount 3 on a user chase the list is 1, 2, 3, <New (4)>, and system chases get no New
     * entry. The requested step is used if it is NEW_STEP or no larger than StepCount. Otherwise
     * New is chosen when selectNewStepByDefault holds and the chase is not a system chase, else
     * the first entry.
     */
    private void refreshStepListAndSelect(Integer SelectStep) {
        boolean IsSystem = isCurrentChaseSystem();
        int stepCount = getCurrentChase().optInt("StepCount", 0);
        DefaultComboBoxModel steps = new DefaultComboBoxModel();
        
        for (int i = 1; i <= stepCount; i ++) {
            steps.addElement(new ListItem<Integer>(i, Integer.toString(i)));
        }
        
        if (!IsSystem) {
            steps.addElement(new ListItem<Integer>(NEW_STEP, String.format("<New (%d)>", stepCount + 1)));
        }
        
        stepBox.setModel(steps);
        
        if (SelectStep != null && (SelectStep == NEW_STEP || SelectStep <= stepCount)) {
            setCurrentStep(SelectStep);
        }
        else {
            if (getSelectNewStepByDefault() && !this.isCurrentChaseSystem()) {
                setCurrentStepNew();
            }
            else {
                stepBox.setSelectedIndex(0);
            }
        }
    }
    
    /*** Pattern ***/

    public int getCurrentPattern() {
        // A missing Pattern in the selected item's JSON turns into an unchecked exception, so
        // callers need no checked handling.
        try {
            return getCurrentChase().getInt("Pattern");
        }
        catch (org.json.JSONException jex) {
            throw new RuntimeException(jex);
        }
    }
    
    public void setCurrentPattern(int Pattern) {
        patternBox.getModel().setSelectedItem(findListItem(Pattern));
    }
    
    private ListItem<JSONObject> findListItem(int Pattern) {
        ListItem<JSONObject> rv = null;
        
        ComboBoxModel model = patternBox.getModel();
        ArrayList<ListItem<JSONObject>> items = ListItem.getAll(model);

        for (ListItem<JSONObject> item : items) {
            if (item.getValue().optInt("Pattern", 0) == Pattern) {
                rv = item;
                break;
            }
        }

        return rv;
    }

    /**
     * False when nothing is selected, as right after refreshPatternModel, whose new model starts
     * with no selection.
     */
    public boolean hasSelection() {
        return (patternBox.getSelectedIndex() >= 0);
    }
    
    private JSONObject getCurrentChase() {
        return (JSONObject)ListItem.getSelectedValue(patternBox);
    }

    public boolean isCurrentChaseSystem() {
        return getCurrentChase().optBoolean("IsSystem", false);
    }
    
    /*** Step ***/
    
    public int getCurrentStep() {
        return (Integer)ListItem.getSelectedValue(stepBox);
    }

    /**
     * While a pattern change is notifying listeners, the step is only stored, to be applied after
     * the rebuild. Otherwise a step missing from the list falls back to New if present, else to
     * the first entry.
     */
    public void setCurrentStep(int Step) {
        if (_stepRefreshPending) {
            _pendingStepSelection = Step;
        }
        else {
            int Index = ListItem.getIndexByValue(stepBox, Step);

            if (Index >= 0) {
                stepBox.setSelectedIndex(Index);
            }
            else if (ListItem.getIndexByValue(stepBox, NEW_STEP) >= 0) {
                ListItem.setSelectedValue(stepBox, NEW_STEP);
            }
            else {
                stepBox.setSelectedIndex(0);
            }
        }
    }
    
    public void setCurrentStepNew() {
        setCurrentStep(NEW_STEP);
    }
    
    public boolean isCurrentStepNew() {
        return getCurrentStep() == NEW_STEP;
    }
    
    /**
     * Positions include the New entry, so from the last numbered step of a user chase there is
     * still a next step: New.
     */
    public boolean hasPreviousStep() {
        return stepBox.getSelectedIndex() > 0;
    }
    
    public boolean hasNextStep() {
        return stepBox.getSelectedIndex() < stepBox.getModel().getSize() - 1;
    }
    
    public void movePreviousStep() {
        if (stepBox.getSelectedIndex() > 0) {
            stepBox.setSelectedIndex(stepBox.getSelectedIndex() - 1);
        }
    }
    
    public void moveNextStep() {
        if (stepBox.getSelectedIndex() < stepBox.getModel().getSize() - 1) {
            stepBox.setSelectedIndex(stepBox.getSelectedIndex() + 1);
        }
    }
    
    /**
     * Entries are in ascending pattern order, so this yields the lowest non-system pattern number,
     * or 0 when none is listed.
     */
    public int getFirstUserChase() {
        int rv = 0;

        ComboBoxModel model = patternBox.getModel();
        ArrayList<ListItem<JSONObject>> items = ListItem.getAll(model);

        for (ListItem<JSONObject> item : items) {
            JSONObject chase = item.getValue();
            
            if (!chase.optBoolean("IsSystem", false)) {
                rv = chase.optInt("Pattern");
                break;
            }
        }

        return rv;
    }
    
    protected ComboBox patternBox;
    protected JLabel patternLabel;
    protected ComboBox stepBox;
    protected JLabel stepLabel;
}
