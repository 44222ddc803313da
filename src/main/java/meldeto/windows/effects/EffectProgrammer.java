/*
 * Shows a dialog over the application window for creating or editing one effect, with a name
 * field, Save and Cancel buttons, a row of tab buttons and a fixture selector. The constructor
 * loads every existing effect name. initialize() then trims the current fixture selection to
 * fixtures the effect can use, registers this dialog as a selection listener and starts effect
 * editing on the controller. While the dialog is open, selection callbacks cancel unsupported
 * fixture types and give newly selected fixtures default parameters. Save validates and stores the
 * effect and records its name, which makes deactivate() add the effect while it stops editing;
 * otherwise deactivate() only stops editing.
 */
package meldeto.windows.effects;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.controls.TabManager;
import meldeto.controls.TextField;
import meldeto.datacontroller.DataController;
import meldeto.datacontroller.SelectionState;
import meldeto.datacontroller.SelectionStateListener;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.effects.Effect;
import meldeto.datamodel.effects.EffectGroup;
import meldeto.datamodel.effects.EffectType;
import meldeto.datamodel.effects.LabelListParameter;
import meldeto.datamodel.effects.Parameter;
import meldeto.fixtureselectview.FixtureSelect;
import meldeto.fixtureselectview.LtpFixtureGrid;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ChannelSelect;
import meldeto.uielements.Corners;
import meldeto.uielements.RoundedCornersBorder;
import meldeto.uielements.RoundedRectangleBorder;
import meldeto.util.Level;
import meldeto.util.Utilities;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Dialog for programming a new or existing effect
 */
public class EffectProgrammer
        extends TransparentPanelDialogBase
        implements SelectionChangeListener, SelectionStateListener {

    /**
     * Keys for the TabManager; toString supplies each tab button's caption, and the order of the
     * array built in initComponents decides which tab opens first.
     */
    private enum Tabs {

        LABEL_LIST("Label List"),
        PARAMETERS("Parameters"),
        SEQUENCING("Sequence");

        private final String title;

        private Tabs(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * The effect being edited, returned by getCurrentEffect; it is never replaced, so every tab,
     * selection callback and save works on this same object in place.
     */
    private final Effect effectData;
    private final EffectGroup effectGroup;
    /**
     * Built with CASE_INSENSITIVE_ORDER, so contains treats "Chase 1" and "chase 1" as the same
     * name; if loading the list fails the set stays empty and any name passes the uniqueness check
     * in save.
     */
    private final Set<String> allEffectNames;
    private final DataController _CurrentController;

    private FixtureSelect fixtureSelect;
    private TextField nameText;
    private JPanel noFixtureMessage;

    /**
     * Stays null until a save succeeds; deactivate uses a non-null value to choose
     * addEffectAndStopEditing over stopEffectEditing.
     */
    private String addEffectToSceneName;

    public EffectProgrammer(DataController controller, EffectGroup group, Effect editEffect) {
        super(Application.getWindow());
        _CurrentController = controller;
        effectGroup = group;
        allEffectNames = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);

        // A failure to list names is passed to ProcessSysIo with false, and the dialog still
        // opens.
        try {
            allEffectNames.addAll(SystemIO.Current.Effect_GetList());
        }
        catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }

        effectData = editEffect;
        // initComponents creates nameText, so it must run before the name is set below.
        initComponents();

        nameText.setText(editEffect.getName());
    }

    /**
     * New-effect constructor: delegates with a fresh Effect of the given type, which sets the name
     * to whatever that Effect holds, then overwrites it with a generated default.
     */
    public EffectProgrammer(DataController controller, EffectGroup group, EffectType newType) {
        this(controller, group, new Effect(newType));

        String defaultName = newType.getShortText();
        // Label-list effects are named after the group instead of the effect type, e.g. "<group>
        // List".
        if (newType == EffectType.LABEL_LIST) {
            defaultName = group.name() + " List";
        }

        // Utilities fills the %d in the pattern; the predicate accepts a candidate only if no
        // existing effect has that name, ignoring case.
        defaultName = Utilities.FindUniqueName(defaultName + " %d", new Predicate<String>() {

            @Override
            public boolean apply(String newName) {
                return !allEffectNames.contains(newName);
            }
        });

        nameText.setText(defaultName);
    }

    private void initComponents() {
        // Columns: a 10 px margin, the title, then a push gap before the name label, field and
        // button cells; rows: the header row, the tab-button row and a filling row for the tab
        // contents.
        setLayout(new MigLayout(
                "fill, insets 0 0, gap 0 0",
                "10[grow 0]push[][][][]",
                "5[grow 0]10[grow 0]0[fill]10"
        ));

        //** Title
        JLabel title = new JLabel(effectGroup.toString() + ": "
                + getCurrentEffect().getType().toString());
        StyleManager.Apply(title);
        title.setFont(Styles.dialogTitleFont);
        add(title, "growx 0, width 30%, aligny top");

        //** Name label
        JLabel nameTitle = new JLabel("Name:");
        StyleManager.Apply(nameTitle);
        add(nameTitle, "alignx right, gapright 15!");

        nameText = new TextField();
        StyleManager.Apply(nameText);
        nameText.setColumns(15);
        add(nameText, "gapright 45!");

        //** Buttons
        JButton saveButton = new JButton("Save");
        StyleManager.Apply(saveButton, ButtonClass.Normal);
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveButtonActionPerformed();
            }
        });
        // split 2 places Save and Cancel in one cell, and the shared sizegroup keeps the two
        // buttons the same size.
        add(saveButton, "sizegroup saveclose, height 0.4in!, split 2, alignx right");
        super.setDefaultButton(saveButton);

        JButton cancelButton = new JButton("Cancel");
        StyleManager.Apply(cancelButton, ButtonClass.Normal);
        // The shamrock style on Cancel matches hardwareButtonClicked, where the shamrock key also
        // cancels.
        StyleManager.ApplyShamrock(cancelButton);
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButtonActionPerformed();
            }
        });
        add(cancelButton, "sizegroup saveclose, height 0.4in, wrap");
        super.setCancelButton(cancelButton);

        //** Tab controls
        Tabs[] tabs;
        // Label-list effects get an extra Label List tab first, so it becomes the opening tab.
        if (getCurrentEffect().getType() == EffectType.LABEL_LIST) {
            tabs = new Tabs[]{Tabs.LABEL_LIST, Tabs.PARAMETERS, Tabs.SEQUENCING};
        }
        else {
            tabs = new Tabs[]{Tabs.PARAMETERS, Tabs.SEQUENCING};
        }

        TabManager<Tabs> tabManager = new TabManager<Tabs>();
        // The TabManager is added with MigLayout's external constraint, so the layout does not set
        // its bounds; it coordinates the tab buttons and contents added below.
        add(tabManager, "external");

        // When a TabControlBase tab activates, the fixture selector is shown only if that tab
        // needs it, and the no-fixture message is refreshed because it depends on that visibility.
        // This relies on fixtureSelect existing, which holds because the first activation comes
        // from setTab at the end of initComponents.
        tabManager.addTabActivationListener(new TabManager.TabActivationListener<Tabs>() {
            @Override
            public void tabActivating(Tabs tabKey, JComponent contents) {
                if (contents instanceof TabControlBase) {
                    TabControlBase tab = (TabControlBase)contents;
                    fixtureSelect.setVisible(tab.needsFixtureSelect());
                    updateNoFixtureMessage();
                }
            }

            @Override
            public void tabActivated(Tabs tabKey, JComponent contents) {
            }

            @Override
            public void tabDeactivating(Tabs tabKey, JComponent contents) {
            }

            @Override
            public void tabDeactivated(Tabs tabKey, JComponent contents) {
            }
        });

        // The split count covers each tab button plus the Remove Selected Fixtures button in one
        // row, e.g. three tabs give split 4.
        String tabButtonStyle = "sizegroup tabs, aligny bottom, width 15%, gapright 10, spanx, split "
                + (tabs.length + 1);
        // hidemode 3 makes hidden components take no space, so hiding fixtureSelect or the message
        // collapses their area.
        JPanel tabContents = new JPanel(new MigLayout(
                "fill, insets 5 10 5 10, hidemode 3",
                "[]",
                "[]5[]"
        ));
        tabContents.setFocusable(false);
        tabContents.setOpaque(true);
        tabContents.setBackground(StyleManager.getSelectedColor(ButtonClass.DetailsTab));
        tabContents.setBorder(new RoundedCornersBorder(
                Corners.NORTH_EAST, Corners.SOUTH_EAST, Corners.SOUTH_WEST));

        noFixtureMessage = new JPanel(new MigLayout("fill, inset 0 0"));
        noFixtureMessage.setOpaque(false);
        noFixtureMessage.setBackground(Styles.dialogBackground);
        RoundedRectangleBorder border = new RoundedRectangleBorder();
        border.setInnerColor(noFixtureMessage.getBackground());
        border.setLineColor(Styles.dialogBorder);
        border.setTransparent(true);
        noFixtureMessage.setBorder(border);
        JLabel message = new JLabel("Please select one or more fixtures.");
        StyleManager.Apply(message);
        message.setBackground(noFixtureMessage.getBackground());
        message.setOpaque(true);
        {
            Dimension size = message.getPreferredSize();
            size.width += 20;
            size.height += 20;
            message.setPreferredSize(size);
        }
        message.setHorizontalAlignment(SwingConstants.CENTER);
        message.setVerticalAlignment(SwingConstants.CENTER);
        noFixtureMessage.add(message, "grow");
        noFixtureMessage.setVisible(false);
        // Absolutely positioned, centred horizontally and 20 px from the top, so the message
        // overlays the panel instead of taking a grid cell.
        tabContents.add(noFixtureMessage, "pos 0.5al 20px");
        
        for (Tabs tab : tabs) {
            JButton button = new JButton(tab.toString());
            StyleManager.Apply(button, ButtonClass.DetailsTab);
            add(button, tabButtonStyle);

            // Each tab panel is built for the current group and effect type, given the panel's
            // background and added to the shared tabContents panel, then registered with its
            // button.
            JComponent contents = initTabContents(tab, effectGroup, getCurrentEffect().getType());
            contents.setBackground(tabContents.getBackground());
            tabContents.add(contents, "growx, growy");

            tabManager.addTab(tab, button, contents);
        }

        JButton removeFixturesButton = new JButton("Remove Selected Fixtures");
        StyleManager.Apply(removeFixturesButton, ButtonClass.Normal);
        removeFixturesButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelectedFixtures_ActionPerformed();
            }
        });
        add(removeFixturesButton, "gapleft push, height 0.4in!");

        //** Fixture selection
        fixtureSelect = new FixtureSelect(_CurrentController, false, ChannelSelect.ChannelType.SmallerNoLevel);
        fixtureSelect.setBackground(tabContents.getBackground());
        tabContents.add(fixtureSelect, "newline, growx, growy");
        fixtureSelect.showDetailsButtons(false);
        
        // This fixture grid should display fixtures that have effects applied to them.
        FixtureGridState gridState = new FixtureGridState();
        for (LtpFixtureGrid ltpGrid : fixtureSelect.getLtpFixtureGrids()) {
            ltpGrid.setFixtureStateProvider(gridState);
        }

        add(tabContents, "newline, growx, growy, spanx, gapright 10!");

        // Activating the first tab fires tabActivating, which sets the initial fixture selector
        // and message visibility.
        tabManager.setTab(tabs[0]);
    }

    /**
     * Builds one tab's panel. The Label List tab needs exactly one LabelListParameter among the
     * type's parameters; Iterables.getOnlyElement throws if there are none or several. Any Tabs
     * value without a case throws UnexpectedEnumerationException.
     */
    private JComponent initTabContents(Tabs which, EffectGroup group, EffectType type) {
        JPanel panel;

        switch (which) {
            case LABEL_LIST:
                panel = new LabelListTab(_CurrentController, group,
                        Iterables.getOnlyElement(Iterables.filter(type.getParameters(),
                                LabelListParameter.class)));
                break;
            case PARAMETERS:
                panel = new ParametersTab(_CurrentController, type.getParameters());
                break;
            case SEQUENCING:
                panel = new SequencingTab(_CurrentController);
                break;
            default:
                throw new UnexpectedEnumerationException(which);
        }

        panel.setFocusable(false);

        return panel;
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Sizes the dialog to the main window minus the transparent inset on each side, e.g.
        // 1280x800 with 10 px insets all round gives 1260x780.
        Dimension dim = Application.getWindow().getSize();
        Insets transparentInset = this.getTransparencyInset();
        if (transparentInset != null) {
            dim.height -= transparentInset.top + transparentInset.bottom;
            dim.width -= transparentInset.left + transparentInset.right;
        }
        setPreferredSize(dim);

        TheModel model = TheModel.getInstance();

        // Deselect any fixtures that don't support this effect group or effect type.
        List<FixtureState> fixturesToDeselect = Lists.newArrayList();
        // A new, empty effect adopts the current selection, dropping fixtures it cannot use; an
        // effect that already has fixtures is checked against every fixture in the model instead.
        if (getCurrentEffect().isEmpty()) {
            // No fixtures on effect yet; go with fixtures that are currently selected.
            for (FixtureState fixture : model.getActiveSelectedFixtures()) {
                if (isFixtureAllowed(fixture)) {
                    ensureFixtureSettings(fixture);
                }
                else {
                    fixturesToDeselect.add(fixture);
                }
            }
        }
        else {
            // Effect has fixtures on it; ensure fixture parameters all exist.
            for (FixtureState fixture : model.getAllFixtures().values()) {
                // Fixtures already in the effect get any missing settings; selected, displaying
                // fixtures not in the effect are queued for deselection, so the selection matches
                // the effect's fixtures.
                if (getCurrentEffect().hasFixtureParameters(fixture.FixtureID)) {
                    ensureFixtureSettings(fixture);
                }
                else if (fixture.isSelected() && fixture.Type.isDisplaying()) {
                    fixturesToDeselect.add(fixture);
                }
            }
        }
        // Deselection happens once, after the loops have finished reading the selection.
        _CurrentController.getSelectionState().setSelected(fixturesToDeselect, false);
        updateNoFixtureMessage();

        // Listeners are added only after the initial trimming, so the deselection above runs
        // before this dialog is registered for selection callbacks.
        model.addSelectionChangeListener(this);
        SelectionState.addSelectionStateListener(this);
        
        // Editing starts last and is ended by one of the two calls in deactivate.
        _CurrentController.Effects().startEffectEditing(effectGroup, effectData);
    }

    @Override
    protected void deactivate() {
        // Removes the listeners added in initialize, so a closed dialog no longer reacts to
        // selection changes.
        TheModel.getInstance().removeSelectionChangeListener(this);
        SelectionState.removeSelectionStateListener(this);
        
        // Commits any half-typed value in the focused text field before the effect is handed off
        // or editing stops.
        TextField.commitCurrentFocusOwner();
        
        if (addEffectToSceneName != null) {
            _CurrentController.Effects().addEffectAndStopEditing(getCurrentEffect().getName());
        }
        else {
            _CurrentController.Effects().stopEffectEditing();
        }
    }
    
    /**
     * Checks run in order: the effect must have data, the name must be non-empty, then the name
     * must be unique; each failure shows a message and leaves the dialog open.
     */
    private void saveButtonActionPerformed() {
        if (getCurrentEffect().isEmpty()) {
            Application.ShowMessageBox("No Effect Data",
                    "This effect has no data and cannot be saved.",
                    JOptionPane.ERROR_MESSAGE);
        }
        else if ((nameText.getText() == null) || nameText.getText().isEmpty()) {
            Application.ShowMessageBox("Please enter a name",
                    "Please enter a name for this effect.",
                    JOptionPane.ERROR_MESSAGE);
            nameText.requestFocusInWindow();
        }
        else {
            // Commits pending edits from the focused field into the effect before it is saved.
            TextField.commitCurrentFocusOwner();
            
            String existingName = getCurrentEffect().getName();
            String proposedName = nameText.getText();

            // Keeping the effect's own name is allowed even though the set contains it, e.g.
            // saving "Chase 1" as "CHASE 1"; any other name must be absent from the set, ignoring
            // case.
            if ((existingName != null && existingName.equalsIgnoreCase(proposedName))
                    || !allEffectNames.contains(proposedName)) {
                getCurrentEffect().setName(proposedName);

                try {
                    SystemIO.Current.Effect_Save(effectGroup, getCurrentEffect());
                    // Recorded before hiding so deactivate adds the saved effect instead of only
                    // stopping editing.
                    addEffectToSceneName = getCurrentEffect().getName();
                    setVisible(false);
                }
                catch (Exception ex) {
                    // On a save failure the error goes to ProcessSysIo with true, and the dialog
                    // stays open with the name already changed on the effect.
                    ExceptionHandling.ProcessSysIo(ex, true);
                }
            }
            else {
                Application.ShowMessageBox("Effect already exists",
                        "Another effect has already been created with this name.\n\n"
                        + "Please choose a unique name or edit the effect you want to replace.",
                        JOptionPane.ERROR_MESSAGE);
                nameText.requestFocusInWindow();
            }
        }
    }

    private void cancelButtonActionPerformed() {
        setVisible(false);
    }

    /**
     * After confirmation, drops the parameters of every active selected fixture, releases the
     * selection and reports the change to the effects controller.
     */
    private void removeSelectedFixtures_ActionPerformed() {
        if (Application.ConfirmOperation("Remove fixtures from effect",
                "Are you sure you want to remove the selected fixtures"
                + " from the current effect?", true)) {
            for (FixtureState fixture : TheModel.getInstance().getActiveSelectedFixtures()) {
                getCurrentEffect().removeFixtureParameters(fixture.FixtureID);
            }
            
            _CurrentController.getSelectionState().release();
            
            _CurrentController.Effects().effectHasChanged();
        }
    }

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt) {
        // A clicked, unconsumed shamrock key cancels once and is consumed so other handlers skip
        // it; the event is still passed to the base class.
        if (evt.getButton() == HardwareButton.KEY_SHAMROCK
                && evt.isClick() && !evt.isConsumed()) {
            cancelButtonActionPerformed();
            evt.consume();
        }
        super.hardwareButtonClicked(evt);
    }

    Effect getCurrentEffect() {
        return effectData;
    }

    /**
     * The Intensity group accepts every fixture type; other groups need the type to have at least
     * one attribute in the group's property group.
     */
    private boolean supportsCurrentEffectGroup(FixtureTypeState fixtureType) {
        return effectGroup == EffectGroup.Intensity
                || !fixtureType.GetAttributesForGroup(effectGroup.getPropertyGroup()).isEmpty();
    }

    /**
     * The message shows only while the fixture selector is visible and nothing is selected.
     */
    private void updateNoFixtureMessage() {
        noFixtureMessage.setVisible(fixtureSelect.isVisible()
                && TheModel.getInstance().getActiveSelectedFixtures().isEmpty());
    }

    /* MODEL METHODS */
    @Override
    public void selectionOrVisibilityChanged(ModelEventObject mod_evt) {
        // The message updates at once, but checking fixtures is queued on the event thread, so the
        // selection is changed only after the current notification has finished.
        updateNoFixtureMessage();

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                List<FixtureState> fixturesToDeselect = Lists.newArrayList();
                // Gives allowed selected fixtures their missing settings and collects the rest,
                // which are deselected together afterwards.
                for (FixtureState fs : TheModel.getInstance().getActiveSelectedFixtures()) {
                    if (isFixtureAllowed(fs)) {
                        ensureFixtureSettings(fs);
                    }
                    else {
                        fixturesToDeselect.add(fs);
                    }
                }
                if (!fixturesToDeselect.isEmpty()) {
                    _CurrentController.getSelectionState().setSelected(fixturesToDeselect, false);
                }
            }
        });
    }

    @Override
    public void fixtureDeselected(FixtureSelectionEvent evt) {
    }

    @Override
    public void fixtureDeselecting(FixtureSelectionEvent evt) {
        // Commits the focused field before a fixture leaves the selection, so its pending value is
        // not lost.
        TextField.commitCurrentFocusOwner();
    }
    
    /**
     * Fixture types already warned about during the current selection operation; created on first
     * use and cleared by fixtureSelectionStateComplete, so selecting twelve fixtures of one
     * unsupported type shows one message, not twelve.
     */
    private Set<FixtureTypeState> fixtureSelectingWarned = null;

    private boolean hasAlreadyWarned(FixtureTypeState fixtureType) {
        return fixtureSelectingWarned != null && fixtureSelectingWarned.contains(fixtureType);
    }

    private void setAlreadyWarned(FixtureTypeState fixtureType) {
        if (fixtureSelectingWarned == null) {
            fixtureSelectingWarned = Sets.newHashSet();
        }
        fixtureSelectingWarned.add(fixtureType);
    }

    private void clearAlreadyWarned() {
        fixtureSelectingWarned = null;
    }

    @Override
    public void fixtureSelecting(FixtureSelectionEvent evt) {
        // Vetoes the selection if the type lacks the group's attributes, otherwise if the effect
        // type rejects it; the group check comes first, so only one reason is reported.
        if (!supportsCurrentEffectGroup(evt.getFixture().Type)) {
            evt.setCancelled();
            if (!hasAlreadyWarned(evt.getFixture().Type)) {
                Application.ShowMessageBox("Fixture Type Not Supported",
                        String.format("The %s fixture type doesn't have any %s attributes",
                                evt.getFixture().Type.DisplayName, effectGroup),
                        JOptionPane.INFORMATION_MESSAGE);
                setAlreadyWarned(evt.getFixture().Type);
            }
        }
        else if (!getCurrentEffect().getType().isFixtureTypeSupported(evt.getFixture().Type)) {
            evt.setCancelled();
            if (!hasAlreadyWarned(evt.getFixture().Type)) {
                Application.ShowMessageBox("Fixture Type Not Supported",
                        String.format("The %s fixture type isn't supported by this effect type.",
                                evt.getFixture().Type.DisplayName),
                        JOptionPane.INFORMATION_MESSAGE);
                setAlreadyWarned(evt.getFixture().Type);
            }
        }
        else {
            // An accepted selection first commits the focused field, as in fixtureDeselecting.
            TextField.commitCurrentFocusOwner();
        }
    }

    @Override
    public void fixtureSelected(FixtureSelectionEvent evt) {
        // Every fixture that completes selection gets default parameters on the effect if it has
        // none.
        ensureFixtureSettings(evt.getFixture());
    }

    @Override
    public void fixtureTypeChanged(FixtureTypeEvent evt) {
    }

    @Override
    public void fixtureTypeChanging(FixtureTypeEvent evt) {
    }

    @Override
    public void fixtureSelectionStateComplete() {
        // Ends the current selection operation, so the next one may warn again about the same
        // types.
        clearAlreadyWarned();
    }

    /**
     * Combines both checks used by fixtureSelecting for the bulk paths in initialize and the
     * deferred selection handler.
     */
    private boolean isFixtureAllowed(FixtureState fs) {
        return supportsCurrentEffectGroup(fs.Type)
                && getCurrentEffect().getType().isFixtureTypeSupported(fs.Type);
    }

    /**
     * Adds default parameters and notifies the controller only when they were missing; a fixture
     * whose displayed intensity is zero is then set to full so it shows while editing.
     */
    private void ensureFixtureSettings(FixtureState fs) {
        if (ensureFixtureEffectParameters(fs.FixtureID, getCurrentEffect())) {
            _CurrentController.Effects().effectHasChanged();
        }
        if (fs.getDisplayIntensity().equals(Level.ZERO)) {
            // If the fixture isn't on, turn it on.
            _CurrentController.getIntensity().setLevel(fs, Level.MAX);
        }
    }

    /**
     * Returns true only when the fixture had no parameters and a new set was created, with each of
     * the effect type's parameters writing its default into it; existing parameters are never
     * touched.
     */
    private static boolean ensureFixtureEffectParameters(int fixtureID, Effect effect) {
        boolean changed = false;

        if (!effect.hasFixtureParameters(fixtureID)) {
            JSONObject fixtureParameters = effect.requireParameters(fixtureID);
            for (Parameter parameter : effect.getType().getParameters()) {
                parameter.setDefaultValue(fixtureParameters);
            }
            changed = true;
        }

        return changed;
    }

    /**
     * Feeds the fixture grids from the shared model: listeners and dirty state go straight to
     * TheModel and the fixture.
     */
    private class FixtureGridState implements LtpFixtureGrid.FixtureStateProvider {
        @Override
        public void addModelChangeListener(ModelChangeListener listener) {
            TheModel.getInstance().addModelChangeListener(listener);
        }

        @Override
        public void removeModelChangeListener(ModelChangeListener listener) {
            TheModel.getInstance().removeModelChangeListener(listener);
        }

        @Override
        public byte getDirtyState(FixtureState fixture) {
            return fixture.getDirtyState();
        }

        @Override
        public ChannelSelect.ChannelState getFixtureState(FixtureState fixture) {
            // Selection wins over membership: a selected fixture shows as Selected even if it is
            // in the effect, an unselected one as in or not in the effect by whether it has
            // parameters.
            ChannelSelect.ChannelState state;
            if (fixture.isSelected()) {
                state = ChannelSelect.ChannelState.Selected;
            }
            else if (getCurrentEffect().hasFixtureParameters(fixture.FixtureID)) {
                state = ChannelSelect.ChannelState.Unselected_InScene;
            }
            else {
                state = ChannelSelect.ChannelState.Unselected_NotInScene;
            }
            return state;
        }
    }
}
