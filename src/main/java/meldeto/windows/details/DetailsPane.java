/*
 * Builds the lower half of the details window: a row of Color, Beam and Position tab buttons with
 * Capture Stage and Record buttons, and below them either the color-beam-position editor or a
 * prompt to select a fixture. activate registers the pane for model selection events and hardware
 * buttons, and deactivate removes both, so the two must be called in pairs. Tab clicks, the
 * editor's group-change requests and soft-menu-area hardware buttons all go through setView, which
 * selects a tab, shows the panel that fits the current selection and records the current group.
 * validateViewVisibility enables only tabs whose group has attributes in the active fixture type,
 * and calls setView again when the shown panel no longer matches. The soft menu button passes
 * label lookup and assignment for the current group to the controller's Labels through the inner
 * SoftMenuAction.
 */
package meldeto.windows.details;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import meldeto.application.Application;
import meldeto.controls.CustomNumericField;
import meldeto.datacontroller.DataController;
import meldeto.datacontroller.Labels;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.HardwareButtonProcessor;
import meldeto.realtime.RealTimeUpdates;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.uielements.Corners;
import meldeto.uielements.RoundedCornersBorder;

import net.miginfocom.swing.MigLayout;

class DetailsPane extends JPanel implements SelectionChangeListener, HardwareButtonProcessor {

    public DetailsPane(Action recordButtonAction, Action captureStageAction) {
        initComponents(recordButtonAction, captureStageAction);
    }

    private void initComponents(Action recordButtonAction, Action captureStageAction) {

        setOpaque(true);
        // The first row holds the buttons at natural height and the second row grows to take the
        // rest; hidemode 2 gives a hidden component zero size and zero gaps, so whichever content
        // panel is hidden takes no space.
        setLayout(new MigLayout("fill, insets 0 0, gap 0 0, hidemode 2", "", "[]0[grow]"));

        {
            //Add tabs
            this.tabButtons = Lists.newArrayList();
            // Tabs are named with the enum constant names so that the name and action command can
            // be turned back into a PropertyGroup with valueOf here, in setView and in
            // validateViewVisibility.
            String[] TabNames = new String[]{PropertyGroup.Color.name(), PropertyGroup.Beam.name(), PropertyGroup.Position.name()};
            // The split count on the first tab puts all three tabs into one cell, and the shared
            // sizegroup gives them a common size.
            String TabButtonStyle = "sizegroup tabs, aligny bottom, width 15%, gapright 10, split " + TabNames.length;
            for (String Name : TabNames) {
                JButton Tab = new JButton(Name);
                StyleManager.Apply(Tab, ButtonClass.DetailsTab);
                Tab.setName(Name);
                Tab.setActionCommand(Name);
                Tab.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // setView's result is dropped here; a disabled JButton fires no action
                        // events, so clicks only arrive for enabled tabs.
                        setView(PropertyGroup.valueOf(e.getActionCommand()));
                    }

                });
                add(Tab, TabButtonStyle);
                this.tabButtons.add(Tab);
            }
        }

        {
            JButton captureStage = new JButton("Capture Stage");
            StyleManager.Apply(captureStage);
            // setAction takes the button text from the action's name and routes clicks to the
            // action the window passed in.
            captureStage.setAction(captureStageAction);
            add(captureStage, "alignx right, height 0.4in, width 160, gapright 15");
        }
        
        {
            //Add the record button
            JButton recordButton = new JButton("Record");
            StyleManager.Apply(recordButton);
            recordButton.setAction(recordButtonAction);
            add(recordButton, "alignx right, height 0.4in, width 150, gapright 15");
        }
        
        //Create the "no fixture selected" label
        this.noSelection = new JPanel(new MigLayout("fill, insets 5"));
        JLabel Temp = new JLabel("Please select a fixture from the list above.");
        StyleManager.Apply(Temp);
        // Centres the prompt horizontally and places it a quarter of the way down the panel.
        noSelection.add(Temp, "pos 0.5al 0.25al");

        //Create the color-beam-position edit panel
        this.CBF_Host = new ColorBeamPositionEditPanel();
        // The editor's group change requests are answered with setView's result, which is false
        // when the target tab is disabled.
        this.CBF_Host.setChangeGroupHandler(new ColorBeamPositionEditPanel.GroupChangeHandler() {

            @Override
            public boolean ChangeGroup(PropertyGroup group) {
                return setView(group);
            }

        });

        //Add the panels to the list
        boolean IsFirst = true;
        // Both content panels share the second row and start hidden; setView later makes at most
        // one visible, and only the first gets "newline" so that it starts the row.
        for (JPanel Panel : new JPanel[]{CBF_Host, noSelection}) {
            Panel.setFocusable(false);
            Panel.setOpaque(true);
            Panel.setBackground(StyleManager.getSelectedColor(ButtonClass.DetailsTab));
            Panel.setBorder(new RoundedCornersBorder(Corners.NORTH_EAST, Corners.SOUTH_EAST, Corners.SOUTH_WEST));
            Panel.setVisible(false);
            add(Panel, "grow, span, split, gap 0" + (IsFirst ? ", newline" : ""));
            IsFirst = false;
        }
    }

    /**
     * The last group shown; used as the default view on activate and as the group for soft menu
     * label lookups and assignments.
     */
    private PropertyGroup _currentGroup = PropertyGroup.Color;
    private DataController _controller;

    /**
     * The controller is stored first because SoftMenuAction and hardwareButtonClicked read it; the
     * editor is activated before setView, which calls into it. Tab enable states at the setView
     * call are those left by the previous validation, so validateViewVisibility then refreshes
     * them and may switch the view again.
     */
    void activate(DataController Controller, PropertyGroup initialView) {
        this._controller = Controller;
        TheModel.getInstance().addSelectionChangeListener(this);
        this.CBF_Host.activate(Controller);
        setView(initialView != null ? initialView : this._currentGroup);
        validateViewVisibility(TheModel.getInstance());
        RealTimeUpdates.addHardwareButtonListener(this);
    }

    void deactivate() {
        TheModel.getInstance().removeSelectionChangeListener(this);
        this.CBF_Host.deactivate();
        RealTimeUpdates.removeHardwareButtonListener(this);
    }

    /**
     * Iterables.find throws when no tab name matches Group. Returns true only when the target tab
     * is enabled. If it is disabled and every tab is disabled, the editor is hidden; if some other
     * tab is enabled, nothing changes and false is returned.
     */
    public boolean setView(final PropertyGroup Group) {
        AbstractButton Target = Iterables.find(this.tabButtons, new Predicate<AbstractButton>() {

            @Override
            public boolean apply(AbstractButton Button) {
                return Button.getName().equalsIgnoreCase(Group.name());
            }

        });
        boolean ReturnValue = false;
        if (Target.isEnabled()) {
            ReturnValue = true;
            for (AbstractButton Button : this.tabButtons) {
                // Leaves exactly one tab selected, the target.
                Button.setSelected(Button == Target);
            }
            // The editor is shown only while fixtures are selected; otherwise the prompt replaces
            // it.
            if (!TheModel.getInstance().getActiveSelectedFixtures().isEmpty()) {
                this.CBF_Host.setVisible(true);
                this.noSelection.setVisible(false);
                this.CBF_Host.setView(Group);
            }
            else {
                this.noSelection.setVisible(true);
                this.CBF_Host.setVisible(false);
            }
            // The soft menu area follows the group even when only the prompt is shown.
            Application.setSoftMenuArea(Group);
            this._currentGroup = Group;
        }
        else if (Iterables.all(this.tabButtons, new Predicate<AbstractButton>() {

            @Override
            public boolean apply(AbstractButton Button) {
                return !Button.isEnabled();
            }

        })
                ) {
            //No tabs at all are available.  Remove the selected property group panel
            this.CBF_Host.setVisible(false);
            // With every tab disabled and a selection present, both content panels end up hidden.
            this.noSelection.setVisible(TheModel.getInstance().getActiveSelectedFixtures().isEmpty());

        }
        return ReturnValue;
    }

    @Override
    public void selectionOrVisibilityChanged(ModelEventObject evt) {
        validateViewVisibility(evt.getModel());
    }

    private void validateViewVisibility(TheModel Model) {
        FixtureTypeState Active = Model.getActiveFixtureType(false);
        boolean DisabledTabSelected = false;
        if (Active != null) {
            // Maps each group to its tab by parsing button names; a name that is not a
            // PropertyGroup constant is skipped by the empty catch.
            Map<PropertyGroup, AbstractButton> GroupButtons = Maps.newHashMap();
            for (AbstractButton Button : this.tabButtons) {
                try {
                    GroupButtons.put(PropertyGroup.valueOf(Button.getName()), Button);
                }
                catch (IllegalArgumentException iae) {
                }
            }
            for (PropertyGroup G : PropertyGroup.values()) {
                // A group counts as valid when the active fixture type has at least one attribute
                // in it.
                boolean IsValid = !Active.GetAttributesForGroup(G).isEmpty();
                GroupButtons.get(G).setEnabled(IsValid);
                if (!IsValid && GroupButtons.get(G).isSelected()) {
                    DisabledTabSelected = true;
                }
            }
        }
        boolean HasSelection = !Model.getActiveSelectedFixtures().isEmpty();
        
        // Nothing needs doing when the editor's visibility matches the selection, the prompt is
        // its opposite, and no disabled tab is selected. For example, clearing the selection while
        // the editor is shown gives HasSelection false against a visible editor, so the view is
        // rebuilt.
        if (HasSelection == this.CBF_Host.isVisible() &&
                HasSelection != this.noSelection.isVisible() &&
                !DisabledTabSelected) {
            //do nothing
        }
        else {
            // Prefers the selected enabled tab, else the first enabled tab in tab order, else
            // Color. Example: Color selected but disabled, Beam and Position enabled gives Beam.
            // With no tab enabled, Color is passed and setView takes its all-disabled branch.
            String ViewName = null;
            for (AbstractButton Button : this.tabButtons) {
                if (Button.isSelected() && Button.isEnabled()) {
                    ViewName = Button.getName();
                    break;
                }
                else if (ViewName == null && Button.isEnabled()) {
                    ViewName = Button.getName();
                }
            }
            this.setView(ViewName != null ? PropertyGroup.valueOf(ViewName) : PropertyGroup.Color);
        }
    }

    private class SoftMenuAction implements Labels.SoftMenuEventAction {

        @Override
        public Label getCurrentForAssignment() {
            // "No Change" is dropped from the names for the selected fixtures, and exactly one
            // remaining name is required (non-empty and at most one); otherwise the user hears a
            // beep and null is returned.
            SortedSet<String> Names = DetailsPane.this._controller.Labels().GetLabelsForSelected(DetailsPane.this._currentGroup);
            Names.remove("No Change");
            Label rv = null;
            if (!Names.isEmpty() && Names.size() <= 1) {
                TheModel Model = TheModel.getInstance();
                FixtureTypeState ActiveType = Model.getActiveFixtureType(true);
                // Iterables.find throws when the label cache for the active type and group has no
                // label with that name.
                rv = Iterables.find(Model.getLabelCache().getLabels(ActiveType.TypeName, DetailsPane.this._currentGroup), Label.FindByName(Names.first()));
            }
            else {
                Application.beep();
            }
            return rv;
        }

        @Override
        public void selectLabel(Label l) {
            if (l != null) {
                TheModel.getInstance();
                // Any value typed but not yet committed in the focused numeric field is committed
                // before the label is set.
                CustomNumericField.commitCurrentFocusOwner();
                DetailsPane.this._controller.Labels().SetLabelForSelected(DetailsPane.this._currentGroup, l, true);
            }
        }

        

    };

    /**
     * One instance serves every soft menu event; it reads the pane's current controller and group
     * at call time.
     */
    private final SoftMenuAction _softMenuAction = new SoftMenuAction();
    private List<AbstractButton> tabButtons;
    private JPanel noSelection;
    private ColorBeamPositionEditPanel CBF_Host;

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt) {
        // Soft-menu-area buttons switch tabs on click and the click is consumed even when no group
        // maps to the button; non-click events pass on unconsumed.
        if (evt.getButton().isSoftMenuArea()) {
            if (evt.isClick()) {
                PropertyGroup G = PropertyGroup.FromSoftMenuButton(evt.getButton());
                if (G != null) {
                    this.setView(G);
                }
                evt.consume();
            }
        }
        else if (evt.getButton() == HardwareButton.SOFTMENU) {
            FixtureTypeState ActiveType = TheModel.getInstance().getActiveFixtureType(false);
            // SOFTMENU events are handled only when there is an active fixture type; otherwise
            // they stay unconsumed for other listeners.
            if (ActiveType != null) {
                this._controller.Labels().processSoftMenuEvent(evt, ActiveType.TypeName, this._currentGroup, _softMenuAction);
                evt.consume();
            }
        }
    }

}
