/*
 * Shows a modal dialog, sized to the application window, for editing fixture details, using one
 * instance that is created the first time it is needed. showWindow sets the controller, initial
 * fixture type and initial view, then calls showModal, and its finally block clears them, so a
 * non-null controller marks the window as open and further calls are ignored. initialize activates
 * the controller, the fixture pane and the details pane and registers for selection state events;
 * deactivate undoes each step and remembers the active fixture type for the next opening. The
 * Close button and the shamrock key hide the window, and the Record button and key run the record
 * action. Selection-state callbacks that fire before a change commit the focused text field.
 */
package meldeto.windows.details;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import meldeto.application.Application;
import meldeto.controls.TextField;
import meldeto.datacontroller.DataController;
import meldeto.datacontroller.SelectionState;
import meldeto.datacontroller.SelectionStateListener;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.windows.TransparentPanelDialogBase;
import meldeto.windows.record.RecordWindow;

import net.miginfocom.swing.MigLayout;

public class DetailsWindow extends TransparentPanelDialogBase implements SelectionStateListener {

    /**
     * One instance reused across openings; the per-opening fields below are set by showWindow.
     */
    private static DetailsWindow s_Singleton;
    private DataController _CurrentController;
    private String _initialFixtureType;
    /**
     * Static so it survives between openings; written in deactivate and read by
     * getDefaultFixtureTypeName.
     */
    private static String s_lastFixtureType;
    private PropertyGroup _initialView = null;
    private Action recordAction;
    private FixturePane _fixturePane;
    private DetailsPane _detailsPane;

    public static void showWindow(DataController Controller, PropertyGroup initialView) {
        TheModel Model = TheModel.getInstance();
        // Nothing is shown when the model has no fixture types, since the final fallback in
        // getDefaultFixtureTypeName calls first() on that set, which throws when it is empty.
        if (!Model.GetFixtureTypes().isEmpty()) {
            //choose the current fixture type if we can.
            String defaultFixtureType = getDefaultFixtureTypeName(Model);
            showWindow(defaultFixtureType, Controller, initialView);
        }
    }

    public static void showWindow(String FixtureType, DataController Controller) {
        showWindow(FixtureType, Controller, null);
    }

    public static void showWindow(String FixtureType, DataController Controller, PropertyGroup initialView) {
        if (s_Singleton == null) {
            s_Singleton = new DetailsWindow();
        }
        // A non-null controller means the window is already open, so the call returns without
        // effect. _initialView is not cleared afterwards, but every opening assigns it here.
        if (s_Singleton._CurrentController == null) {
            s_Singleton._initialFixtureType = FixtureType;
            s_Singleton._CurrentController = Controller;
            s_Singleton._initialView = initialView;
            try {
                // The finally block clears the per-opening state and the soft menu area whether
                // showModal returns or throws.
                s_Singleton.showModal(Application.getWindow());
            }
            finally {
                s_Singleton._initialFixtureType = null;
                s_Singleton._CurrentController = null;
                Application.setSoftMenuArea(null);
            }
        }
    }

    /**
     * Order of choice: the type of the most recently selected fixture, then the type active at the
     * last close if the model still resolves it, then the first type in the model.
     */
    private static String getDefaultFixtureTypeName(TheModel Model) {
        //First choice: current fixture
        String rv = null;
        FixtureState fixture = Model.getMostRecentlySelectedFixture();
        if (fixture != null) {
            rv = fixture.Type.TypeName;
        }
        //Second choice: the fixture type active when the window was last closed.
        if (rv == null && s_lastFixtureType != null) {
            try {
                // Any exception, including a NullPointerException when the lookup finds nothing,
                // is swallowed so that the last choice applies.
                rv = Model.GetFixtureType(s_lastFixtureType).TypeName;
            }
            catch (Exception ex) {
            }
        }
        //Final choice: first fixture type in the model
        if (rv == null) {
            rv = Model.GetFixtureTypes().first().TypeName;
        }
        return rv;
    }

    private DetailsWindow() {
        super(null);
        initComponents();
    }

    private void initComponents() {

        //Create the record action
        this.recordAction = new AbstractAction("Record") {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // The controller is switched off while the record window is open and switched back
                // on when showWindow returns.
                DetailsWindow.this._CurrentController.setActive(false);
                RecordWindow.showWindow();
                DetailsWindow.this._CurrentController.setActive(true);
            }

        };
        Action captureStageAction = new AbstractAction("Capture Stage") {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Relies on _CurrentController, which is set only while the window is open.
                DetailsWindow.this._CurrentController.getSceneManager().captureStage();
            }

        };
        int Insets = 10;
        // Ten-pixel outer and inner gaps around one filling column; the first row holds the
        // fixture pane and the second the details pane.
        setLayout(new MigLayout("fill, insets 0 0, gap 0 0", Insets + "[fill]" + Insets, Insets + "[]" + Insets + "[fill]" + Insets));
        {
            //Create the exit button
            JButton Exit = new JButton("Close");
            StyleManager.Apply(Exit, ButtonClass.Normal);
            StyleManager.ApplyShamrock(Exit);
            Exit.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    DetailsWindow.this.exitButtonActionPerformed();
                }

            });
            // Absolute position "pos 1al 0" pins the close button to the top right, outside the
            // cell flow, so it sits over the fixture pane's row.
            add(Exit, "pos 1al 0, height 0.4in");
            super.setCancelButton(Exit);

            //Add the fixture pane
            this._fixturePane = new FixturePane(Exit.getPreferredSize().width - 10 + 5);
            add(this._fixturePane, "wrap");
        }

        //Add the details pane
        this._detailsPane = new DetailsPane(recordAction, captureStageAction);
        add(this._detailsPane, "push");
    }

    @Override
    protected void initialize() {
        super.initialize();
        setPreferredSizeRespectingTransparency(Application.getWindow().getSize());
        // No component keeps keyboard focus when the dialog opens.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();

        // If any activation step throws, deactivate undoes what was set up, its own failure is
        // ignored, and the original exception is rethrown; the selection state listener is added
        // only after all three steps succeed.
        try {
            this._CurrentController.setActive(true);
            this._fixturePane.activate(this._CurrentController, this._initialFixtureType);
            this._detailsPane.activate(_CurrentController, this._initialView);
        }
        catch (RuntimeException ex) {
            try {
                deactivate();
            }
            catch (Exception ex2) {
                //eat it.
            }
            throw ex;
        }
        SelectionState.addSelectionStateListener(this);
    }

    @Override
    protected void deactivate() {
        // The active fixture type is remembered before the controller and panes are deactivated.
        FixtureTypeState Current = TheModel.getInstance().getActiveFixtureType(false);
        if (Current != null) {
            s_lastFixtureType = Current.TypeName;
        }
        this._CurrentController.setActive(false);
        this._fixturePane.deactivate();
        this._detailsPane.deactivate();
        SelectionState.removeSelectionStateListener(this);
    }

    private void exitButtonActionPerformed() {
        setVisible(false);
    }

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt) {
        // Only unconsumed clicks are handled here; every event is still passed to the base class
        // afterwards.
        if (evt.isClick() && !evt.isConsumed()) {
            if (evt.getButton() == HardwareButton.KEY_SHAMROCK) {
                exitButtonActionPerformed();
                evt.consume();
            }
            else if (evt.getButton() == HardwareButton.RECORD) {
                // The RECORD key runs the same action as the Record button.
                this.recordAction.actionPerformed(new ActionEvent(this, 1, ""));
                evt.consume();
            }
        }
        super.hardwareButtonClicked(evt);
    }

    @Override
    public void fixtureDeselected(FixtureSelectionEvent evt) {
    }

    @Override
    public void fixtureDeselecting(FixtureSelectionEvent evt) {
        // Pending text in the focused field is committed before the selection changes.
        TextField.commitCurrentFocusOwner();
    }

    @Override
    public void fixtureSelected(FixtureSelectionEvent evt) {
    }

    @Override
    public void fixtureSelecting(FixtureSelectionEvent evt) {
        TextField.commitCurrentFocusOwner();
    }

    @Override
    public void fixtureTypeChanged(FixtureTypeEvent evt) {
    }

    @Override
    public void fixtureTypeChanging(FixtureTypeEvent evt) {
        TextField.commitCurrentFocusOwner();
    }

    @Override
    public void fixtureSelectionStateComplete() {
    }

}
