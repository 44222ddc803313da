/*
 * Builds and runs the application's main full-window frame: a black header bar with window, park,
 * work-light, stopwatch and shutdown controls, a row of mode tabs and sub-mode buttons, a
 * sub-screen area and a bottom menu. Mode changes are made through Application, which then calls
 * updateForModeChange, and that method picks and instantiates the SubScreen class to show.
 * Hardware console buttons arrive through hardwareButtonClicked and are routed to the same
 * Application mode calls as the on-screen buttons. Model, park-status and system-reconfigure
 * listeners are registered when the window opens and removed when it closes. Pop-up panel dialogs
 * report through the PanelDialogNotify callbacks, so the current sub-screen is deactivated while
 * any dialog is on top.
 */
package meldeto.windows;

import java.awt.Color;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.EnumSet;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import meldeto.application.Application;
import meldeto.application.Application.Mode;
import meldeto.application.Application.SubMode;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.BottomMenu;
import meldeto.controls.SubScreenContainer;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.TheModel;
import meldeto.mldb.MovingLightDatabase;
import meldeto.networking.TestDriver;
import meldeto.osk.OnScreenKeyboard;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.HardwareButtonProcessor;
import meldeto.realtime.RealTimeUpdates;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.subscreens.NotYetImplemented;
import meldeto.subscreens.SubScreen;
import meldeto.subscreens.chase.PreviewScreen;
import meldeto.subscreens.chase.RunScreen;
import meldeto.subscreens.run.ManualScreen;
import meldeto.subscreens.setup.SetupScreen;
import meldeto.subscreens.stack.MainScreen;
import meldeto.subscreens.superfaders.Run;
import meldeto.sysio.Area;
import meldeto.sysio.SystemIO;
import meldeto.uielements.Corners;
import meldeto.uielements.DragResizer;
import meldeto.uielements.ImageButtonUI;
import meldeto.uielements.RoundedCornersBorder;
import meldeto.util.Formatting;
import meldeto.util.Utilities;
import meldeto.windows.effects.SelectEffects;
import meldeto.windows.record.RecordWindow;

import net.miginfocom.swing.MigLayout;

/**
 * Top-level frame that acts as the hardware button listener, the panel dialog observer and the
 * model listener at once, so each of those sources drives the same header buttons and screen
 * container.
 */
public class MainWindow extends TopLevelWindow implements HardwareButtonProcessor, PanelDialogBase.PanelDialogNotify, ModelChangeListener {

    /**
     * Repeating Swing timer for the header stopwatch; it runs on the event thread, so its ticks
     * never race with button handlers that read or reset the elapsed time.
     */
    private final Timer stopWatchTimer;
    /**
     * Wall-clock time of the last stopwatch tick; it must be set to "now" before the timer starts,
     * or the first tick would add the whole time since the previous run.
     */
    private long _stopWatchLastTickTimeMS = 0;
    /**
     * Stopwatch total in milliseconds, summed from the real gaps between ticks rather than from
     * tick counts, so late ticks do not make it lose time.
     */
    private long _stopWatchElapsedTimeMS = 0;
    /**
     * Setup menu screen name waiting for the next SetupScreen to be created; setCurrentScreen
     * applies it once and then clears it.
     */
    private String _pendingSetupMenuScreen = null;
    /**
     * Kept in a field so the same listener instance can be both added when the window opens and
     * removed when it closes.
     */
    private ActionListener _parkStatusChangedListener;
    private OnScreenKeyboard _Osk;

    /**
     * Creates new form MainWindow
     */
    public MainWindow() {
        // Must run first: every button and label field used below and in the listeners is created
        // here.
        initComponents();

        // One on-screen keyboard is bound to this frame and handed out through
        // getOnScreenKeyboard.
        _Osk = new OnScreenKeyboard(this);
        // Container-order traversal makes the hardware LEFT and RIGHT buttons step focus in the
        // order components were added to their containers.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().setDefaultFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy());

        // On the embedded console the frame covers the first screen device exactly; on a desktop
        // it is centred and sized from the packed preferred size.
        if (Application.isEmbedded()) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gs[] = ge.getScreenDevices();
            GraphicsConfiguration monitor1 = gs[0].getDefaultConfiguration();

            // Size and location come from the device bounds, so a first monitor at 1280 x 800 with
            // origin 0,0 gives a frame of 1280 x 800 at 0,0.
            setSize(monitor1.getBounds().getSize());
            setLocation(monitor1.getBounds().getLocation());

        } else {
            setLocationRelativeTo(null); // Center window on desktop

            // Preferred height is 768, so on a desktop whose screen is 768 pixels high or less the
            // window starts maximized instead of overflowing the screen.
            if (MainWindow.this.getPreferredSize().height >= MainWindow.this.getToolkit().getScreenSize().height) {
                MainWindow.this.setExtendedState(Frame.MAXIMIZED_BOTH);
            }
        }

        // Ticks every 500 ms; each tick adds the real time since the last tick, so a tick
        // delivered at 620 ms adds 620, not 500.
        stopWatchTimer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                long now = System.currentTimeMillis();
                _stopWatchElapsedTimeMS += now - _stopWatchLastTickTimeMS;
                _stopWatchLastTickTimeMS = now;
                updateStopWatch();
            }
        });
        // First tick comes 100 ms after start, so the display updates almost at once when the
        // stopwatch is started.
        stopWatchTimer.setInitialDelay(100);

        // Park status can change outside this window; this listener only refreshes the visibility
        // of the park button.
        _parkStatusChangedListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateParkStatus();
            }
        };

        // Replaces the sample text set in the header builder with the real elapsed time, which is
        // zero here.
        updateStopWatch();

        // The preview buttons live in the bottom menu, so they are wired here after initComponents
        // has created it.
        bottomMenu.getPreviewButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                previewButtonActionPerformed(evt);
            }
        });

        bottomMenu.getExitPreviewButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                exitPreviewButtonActionPerformed(evt);
            }
        });

        //--dev
        getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The debug key stroke, active anywhere in the focused window, toggles the
                // development button; showing or hiding it also switches development mode through
                // the component listener added in initHeaderPanel.
                DevButton.setVisible(!DevButton.isVisible()); //...to show the development button.
            }
        }, Application.getDebugKeyStroke(), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Window icon used by the desktop task bar; it is loaded through ResourceManager like
        // every other image here.
        ImageIcon icon = new ImageIcon(ResourceManager.getResource("images/application_icon.png"));
        setIconImage(icon.getImage());

        // Hardware buttons are routed to hardwareButtonClicked from construction onward, before
        // the window has opened.
        RealTimeUpdates.addHardwareButtonListener(this);
    }

    /**
     * Gives other classes the bottom menu that is also attached to the screen container.
     */
    public BottomMenu getMenu() {
        return bottomMenu;
    }

    /**
     * Called with the new mode and sub-mode; syncs tab and button states, then swaps the
     * sub-screen only when its class must change or when entering Setup.
     */
    public void updateForModeChange(Mode mode, SubMode submode) {
        // Run and Setup tabs are not in a mutually exclusive state here; each is set from the
        // mode, so RECORD mode leaves both tabs unselected.
        setupButton.setSelected(mode == Mode.SETUP);
        // Preview shows the Run tab with the preview tab image; returning to Run puts back the
        // normal selected tab image, which is the one the Setup tab also uses.
        if (mode == Mode.RUN || mode == Mode.PREVIEW) {
            //--if returning to RUN mode, be sure to reset the selected tab's icon too.
            runButton.setSelectedIcon(mode == Mode.PREVIEW ? Styles.getPreviewTabImage() : setupButton.getSelectedIcon());
            runButton.setSelected(true);
        } else {
            runButton.setSelected(false);
        }
        // Record cannot be opened from Setup; hardware RECORD goes through this same button, so it
        // follows this state as well.
        recordButton.setEnabled(mode != Mode.SETUP);

        //--submode buttons
        if (mode == Mode.SETUP) {
            // In Setup every sub-mode button is cleared and disabled, because Setup has only one
            // screen.
            for (AbstractButton b : new AbstractButton[]{stageButton, cueButton, submasterButton, chaseButton, superFaderButton}) {
                b.setSelected(false);
                b.setEnabled(false);
            }
        } else {
            // Stage is enabled only in RUN; the other sub-modes stay usable in PREVIEW and RECORD.
            stageButton.setEnabled(mode == Mode.RUN);
            cueButton.setEnabled(true);
            chaseButton.setEnabled(true);
            submasterButton.setEnabled(true);
            superFaderButton.setEnabled(true);

            // Exactly one of these is selected when the sub-mode matches one of the five; any
            // other sub-mode leaves all five unselected.
            stageButton.setSelected(submode == SubMode.STAGE);
            cueButton.setSelected(submode == SubMode.STACK);
            submasterButton.setSelected(submode == SubMode.SUBMASTER);
            chaseButton.setSelected(submode == SubMode.CHASE);
            superFaderButton.setSelected(submode == SubMode.SUPERFADER);
        }

        //--load the appropriate (new) screen, if not already there.
        Class Type = getTopPanelType(mode, submode);
        // A mode and sub-mode pair with no mapped screen falls back to the placeholder screen
        // class.
        if (Type == null) {
            Type = NotYetImplemented.class;
        }

        // A new screen is created if none is showing or the current one is of another class; Setup
        // always gets a fresh instance, so re-entering Setup rebuilds it and lets a pending menu
        // screen name be applied.
        if (screenContainer.getCurrent() == null || !Type.isInstance(screenContainer.getCurrent()) || mode == Mode.SETUP) {
            setCurrentScreen(Type);
        }
    }

    /**
     * Instantiates the given class by reflection and shows it in the container; the class must be
     * a SubScreen with a public no-argument constructor.
     */
    private void setCurrentScreen(Class Type) {
        // Guard against passing a non-screen class; it throws rather than showing nothing.
        if (!SubScreen.class.isAssignableFrom(Type)) {
            throw new RuntimeException("Screen classes must derive from SubScreen");
        }

        // Stays null when construction fails, in which case the current screen is left in place.
        SubScreen New = null;
        try {
            // Any construction failure, such as a missing no-argument constructor, is logged and
            // reported rather than thrown to the caller.
            New = (SubScreen) Type.newInstance();
        } catch (Exception ex) {
            ExceptionHandling.LogAndReport(ex);
        }

        if (New != null) {
            // The pending name is consumed only by a SetupScreen, so a name stored before
            // switching to Setup survives any non-Setup screens created in between.
            if (_pendingSetupMenuScreen != null && New instanceof SetupScreen) {
                ((SetupScreen) New).setMenuScreen(_pendingSetupMenuScreen);
                _pendingSetupMenuScreen = null;
            }

            // The effects selector is not offered while the Setup screen is showing.
            effectsButton.setEnabled(!(New instanceof SetupScreen));
            // The container owns the screen from here on; the true flag is passed through to its
            // showScreen.
            screenContainer.showScreen(New, true);
        }
    }

    /**
     * Returns the single on-screen keyboard created in the constructor; it is never null after
     * construction.
     */
    public OnScreenKeyboard getOnScreenKeyboard() {
        return _Osk;
    }

    /**
     * Maps a mode and sub-mode to the SubScreen class to show, or null when there is no mapping; a
     * null result becomes the placeholder screen in updateForModeChange.
     */
    private Class getTopPanelType(Mode mode, SubMode submode) {
        Class rv = null;
        switch (mode) {
            // RECORD falls through to RUN, so recording shows the same run screens as the RUN
            // mode.
            case RECORD:
            case RUN:
                switch (submode) {
                    case CHASE:
                        rv = RunScreen.class;
                        break;

                    case STACK:
                        rv = MainScreen.AsNonPreview.class;
                        break;

                    case SUBMASTER:
                        // Fully qualified because the chase RunScreen is imported under the short
                        // name.
                        rv = meldeto.subscreens.submaster.RunScreen.class;
                        break;

                    case SUPERFADER:
                        rv = Run.class;
                        break;

                    case STAGE:
                        rv = ManualScreen.class;
                        break;
                }
                break;

            // Preview mode maps each sub-mode to its preview screen class.
            case PREVIEW:
                switch (submode) {
                    case CHASE:
                        rv = PreviewScreen.class;
                        break;

                    case STACK:
                        // The stack preview class is chosen by MainScreen rather than named
                        // directly here.
                        rv = MainScreen.getPreviewClass();
                        break;

                    case SUBMASTER:
                        rv = meldeto.subscreens.submaster.PreviewScreen.class;
                        break;

                    case SUPERFADER:
                        rv = meldeto.subscreens.superfaders.Preview.class;
                        break;

                    // Stage has no preview screen; asking for it turns preview off through
                    // Application and returns null for this call.
                    case STAGE:
                        Application.ChangePreview(false);
                        break;
                }
                break;

            // Setup ignores the sub-mode entirely.
            case SETUP:
                rv = SetupScreen.class;
                break;
        }

        // Null when the mode has no case here or the sub-mode is not matched.
        return rv;
    }
    /**
     * Milliseconds in one hour: 60 x 60 x 1000 = 3,600,000.
     */
    private final long HourScale = (long) (60.0 * 60 * 1000);

    /**
     * Writes the elapsed stopwatch time into the header button, as hours and minutes from one hour
     * up and as rounded seconds below that.
     */
    private void updateStopWatch() {
        String Text;
        // Switch to the hour format at exactly one hour, so 3,600,000 ms shows as "1 hrs 0 min".
        if (_stopWatchElapsedTimeMS >= HourScale) {
            // Whole hours by flooring: 3,900,000 ms / 3,600,000 = 1.083, giving 1.
            int Hours = (int) Math.floor(_stopWatchElapsedTimeMS / (HourScale * 1.0));
            // Remaining whole minutes: (3,900,000 - 3,600,000) / 60,000 = 5, so the text is "1 hrs
            // 5 min"; leftover seconds are dropped.
            int Minutes = (int) (_stopWatchElapsedTimeMS - (Hours * HourScale)) / (60 * 1000);
            Text = String.format("%d hrs %d min", Hours, Minutes);
        } else {
            // Below one hour the milliseconds are rounded to whole seconds, e.g. 65,400 ms becomes
            // 65, before formatting.
            float Seconds = (float) Math.round(_stopWatchElapsedTimeMS / 1000.0);
            Text = Formatting.Timing(Seconds, false, false);
        }

        // Text only; the running state is shown by the toggle button's selected icon.
        stopwatchButton.setText(Text);
    }
    /**
     * One button UI shared by all sub-mode buttons, created on first use by createSubModeButton.
     */
    private ImageButtonUI _subModeButtonUI;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Closing the frame ends the process, after the closing handler has asked for a system
        // shutdown.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Leprecon LPC");
        setName("MainWindow"); // NOI18N
        setBackground(new java.awt.Color(255, 255, 255));
        setMinimumSize(new java.awt.Dimension(1000, 735));
        setPreferredSize(new java.awt.Dimension(1024, 768));
        // The frame has no system title bar; the header panel provides dragging, double-click
        // maximize and the window buttons instead.
        setUndecorated(true);

        //--On desktop, allow window to be resized by dragging edge.
        if (!Application.isEmbedded()) {
            // Creates the edge-drag resizing on desktops; the number is passed through to
            // DragResizer.Create.
            DragResizer.Create(this, 6);
        }

        // Open, close and closing events drive listener registration, cleanup and system shutdown
        // in the form handlers below.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }

            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }

            // Both the window close request and the shutdown button lead to PerformSystemShutdown.
            public void windowClosing(WindowEvent e) {
                formWindowClosing(e);
            }
        });
        // Content grid: three columns with 6 px side margins that shrink to 0 first, and six rows
        // of top margin, 40 px header, 40 to 67 px button row, 500 px or more screen area, 38 px
        // bottom menu and bottom margin.
        java.awt.Container ContentPane = getContentPane();
        ContentPane.setBackground(new java.awt.Color(255, 255, 255));
        // High shrink priorities on the margins mean the window gives up the 6 px borders before
        // it squeezes the header, buttons or screen area.
        ContentPane.setLayout(new net.miginfocom.swing.MigLayout("fill, insets 0 0, gap 0! 0!", "[0:6:6, shrinkprio 1000][500:1012, fill][0:6:6, shrinkprio 1000]", "[0:6:6, shrinkprio 1000][40!]0[40:67:67, shrinkprio 900]0[500:611:, fill]0[38!][0:6:6, shrinkprio 1000]"));

        // Header components are created in initHeaderPanel; it also assigns the header field
        // references used by later handlers.
        JPanel headerPanel = initHeaderPanel();
        // Each row skips the left margin column so it lands in the centre column.
        ContentPane.add(headerPanel, "newline, skip 1, height 40!, wrap");

        //--
        JPanel buttonRow = new JPanel(new net.miginfocom.swing.MigLayout("insets 0 0, fill", "[]10[]10[shrink 0]0::30:push[shrink 0]15:::push[]", "0:6:6[]"));
        // Button row: mode tabs, Record, Effects, then the sub-mode group pushed toward the right.
        buttonRow.setBackground(getBackground());
        // Tabs sit on the bottom of the row at a fixed 101 x 35 size so they meet the screen area
        // below.
        String TabConstraints = "aligny bottom, width 101!, height 35!";

        // The group ties the Run and Setup tabs together; updateForModeChange still sets their
        // selection directly from the mode.
        ButtonGroup modeButtonGroup = new ButtonGroup();

        // Each tab only asks Application for a mode change; the visible tab state comes back
        // through updateForModeChange.
        runButton = createModeTabButton("Run");
        modeButtonGroup.add(runButton);
        runButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runButtonActionPerformed(evt);
            }
        });
        buttonRow.add(runButton, TabConstraints);

        setupButton = createModeTabButton("Setup");
        modeButtonGroup.add(setupButton);
        setupButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setupButtonActionPerformed(evt);
            }
        });
        buttonRow.add(setupButton, TabConstraints);

        // Record opens the record window, but not while any panel dialog is open.
        recordButton = createSubModeButton("Record");
        recordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Keeps the record window from opening on top of an open panel dialog.
                if (!PanelDialogBase.hasOpenDialogs()) {
                    RecordWindow.showWindow();
                }
            }
        });
        buttonRow.add(recordButton, "aligny top");

        // Effects uses its own image UI instead of the shared sub-mode one, so the shared icons
        // are cleared first.
        effectsButton = createSubModeButton("Effects");
        effectsButton.setIcon(null);
        effectsButton.setPressedIcon(null);
        // The button's images come from this UI; the running-effects icon is later set in
        // modelChanged.
        effectsButton.setUI(new ImageButtonUI("images/effects_btn_unselected.png", "images/effects_btn_selected.png", new Dimension(20, 20)));
        ImageIcon Background = new ImageIcon(ResourceManager.getResource("images/effects_btn_unselected.png"));
        // Minimum size is the unselected background image's size, so the button never shrinks
        // below its artwork.
        effectsButton.setMinimumSize(new Dimension(Background.getIconWidth(), Background.getIconHeight()));
        effectsButton.setIconTextGap(4);
        effectsButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        effectsButton.setRolloverEnabled(false);
        effectsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                effectsButtonActionPerformed(evt);
            }
        });
        buttonRow.add(effectsButton, "aligny top");

        // The sub-mode buttons share one size group so they get equal widths; hidemode 3 lets a
        // hidden button take no space at all.
        JPanel submodeGroup = new JPanel(new net.miginfocom.swing.MigLayout("insets 0 0, fill, hidemode 3", "0[grow, shrink, sg]4:6:6", "0[]"));
        submodeGroup.setBackground(getBackground());

        // Each sub-mode button is at least 80 px wide.
        String submodeButtonConstraints = "width 80::";
        stageButton = createSubModeButton("Stage");
        stageButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                stageButtonActionPerformed(evt);
            }
        });
        submodeGroup.add(stageButton, submodeButtonConstraints);

        cueButton = createSubModeButton("Cue");
        cueButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cueButtonActionPerformed(evt);
            }
        });
        submodeGroup.add(cueButton, submodeButtonConstraints);

        // The super fader title comes from Capabilities; visibility is set later by
        // updateBoardStateDisplay.
        superFaderButton = createSubModeButton(Capabilities.getAreaTitle(Area.SUPERFADER, true));
        superFaderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                superFaderButtonActionPerformed(evt);
            }
        });
        submodeGroup.add(superFaderButton, submodeButtonConstraints);

        // Placeholder text; updateBoardStateDisplay replaces it with the submaster area title when
        // the window opens.
        submasterButton = createSubModeButton("**Set Later**");
        submasterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                submasterButtonActionPerformed(evt);
            }
        });
        submodeGroup.add(submasterButton, submodeButtonConstraints);

        chaseButton = createSubModeButton("Chase");
        chaseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                chaseButtonActionPerformed(evt);
            }
        });
        submodeGroup.add(chaseButton, submodeButtonConstraints);

        // The whole sub-mode group aligns to the top of the button row, level with Record and
        // Effects.
        buttonRow.add(submodeGroup, "aligny top");
        // growy lets the button row take the spare height its 40 to 67 px row allows.
        ContentPane.add(buttonRow, "skip 1, growy, wrap");

        // Created here rather than in the field declarations, so they exist before they are
        // configured and added to the grid.
        screenContainer = new SubScreenContainer();
        bottomMenu = new BottomMenu();

        screenContainer.setBackground(new Color(204, 255, 204));
        // Only the top right corner is rounded; the top left meets the tabs.
        RoundedCornersBorder RCB = new RoundedCornersBorder();
        RCB.setCorners(EnumSet.of(Corners.NORTH_EAST));
        screenContainer.setBorder(RCB);
        // Keyboard focus traversal, and so hardware LEFT and RIGHT, cycles within the current
        // screen.
        screenContainer.setFocusCycleRoot(true);
        // The container is given the bottom menu so screens can reach it.
        screenContainer.setMenu(bottomMenu);
        ContentPane.add(screenContainer, "skip 1, wrap");

        // Bottom menu goes in the last content row, below the screen area.
        ContentPane.add(bottomMenu, "skip 1, ");

        // Packing applies the 1024 x 768 preferred size, which the constructor then uses to choose
        // between centring and maximizing.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Builds the black header bar with its images, labels and buttons, wires the mouse gestures
     * for moving and maximizing, and assigns the header field references.
     */
    private JPanel initHeaderPanel() {
        JPanel headerPanel = new JPanel();
        headerPanel.setBackground(new java.awt.Color(0, 0, 0));
        headerPanel.setForeground(new java.awt.Color(255, 255, 255));
        headerPanel.setPreferredSize(new java.awt.Dimension(1011, 40));
        // Press, release and click on the bare header implement window dragging, double-click
        // maximize and the right-click toggle of the development button.
        headerPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                headerPanelMousePressed(evt);
            }

            public void mouseReleased(MouseEvent e) {
                headerPanelMouseReleased(e);
            }

            public void mouseClicked(MouseEvent e) {
                headerPanelMouseClicked(e);
            }
        });
        // Dragging is tracked separately because drag events come through the motion listener.
        headerPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                headerPanel_MouseDragged(evt);
            }
        });
        // Header columns: margin, left image, logo, offline flag, park, work light, development,
        // stopwatch and reset, pushed window buttons, shutdown, right image, margin.
        headerPanel.setLayout(new net.miginfocom.swing.MigLayout("insets 0, aligny center", "[0:11:11][]15[]25[]10[]10[]80[][]push[][][0:11:11]", "[]"));

        // The left end image is a plain opaque label; shrinkprio 200 lets it shrink before the
        // buttons do.
        final JLabel topLeftImage = new JLabel();

        topLeftImage.setIcon(new ImageIcon(ResourceManager.getResource("images/header_left.png"))); // NOI18N
        topLeftImage.setFocusable(false);
        topLeftImage.setIconTextGap(0);

        // Takes the frame background, which is white, so the image edge blends with the window
        // around it.
        topLeftImage.setBackground(getBackground());
        topLeftImage.setOpaque(true);

        headerPanel.add(topLeftImage, "growx 0, growy, shrinkprio 200");

        // Icon buttons in the header are fixed at 32 x 32.
        String NormalButtonConstraints = "width 32!, height 32!";
        logoLabel = new javax.swing.JLabel();
        logoLabel.setBackground(new java.awt.Color(0, 0, 0));
        logoLabel.setFont(Styles.softwareNameFont); // NOI18N
        logoLabel.setForeground(new java.awt.Color(255, 255, 255));
        logoLabel.setIcon(new ImageIcon(ResourceManager.getResource("images/logo.png"))); // NOI18N
        // Set again by updateBoardStateDisplay, because the product and model can change when the
        // hardware is reconfigured.
        logoLabel.setText(Application.getProductAndModel());
        logoLabel.setIconTextGap(8);
        headerPanel.add(logoLabel);

        // Shown by updateBoardStateDisplay only while the application is not connected to
        // hardware.
        offlineIndicator = new JLabel("*Offline*");
        StyleManager.Apply(offlineIndicator);
        offlineIndicator.setFont(Styles.softwareNameFont);
        offlineIndicator.setForeground(Color.YELLOW);
        headerPanel.add(offlineIndicator, "");

        // Hidden until updateParkStatus finds parked values; clicking it opens the Park page in
        // Setup.
        parkButton = new javax.swing.JButton();
        parkButton.setBackground(new java.awt.Color(0, 0, 0));
        parkButton.setForeground(new java.awt.Color(255, 255, 255));
        parkButton.setIcon(new ImageIcon(ResourceManager.getResource("images/park_icon.png")));
        parkButton.setToolTipText("Park");
        parkButton.setBorderPainted(false);
        parkButton.setContentAreaFilled(false);
        parkButton.setDefaultCapable(false);
        parkButton.setFocusPainted(false);
        parkButton.setFocusable(false);
        // Starts hidden; the window-open handler calls updateParkStatus to decide.
        parkButton.setVisible(false);
        parkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                parkButtonActionPerformed(evt);
            }
        });
        headerPanel.add(parkButton, NormalButtonConstraints);

        // Opens the work light intensity dialog; it has no field because nothing else needs to
        // reach it.
        JButton workLightIntensityButton = new javax.swing.JButton();
        workLightIntensityButton.setBackground(new java.awt.Color(0, 0, 0));
        workLightIntensityButton.setForeground(new java.awt.Color(255, 255, 255));
        workLightIntensityButton.setIcon(new ImageIcon(ResourceManager.getResource("images/littlite_icon.png")));
        workLightIntensityButton.setToolTipText("Littlite Intensity");
        workLightIntensityButton.setBorderPainted(false);
        workLightIntensityButton.setContentAreaFilled(false);
        workLightIntensityButton.setDefaultCapable(false);
        workLightIntensityButton.setFocusPainted(false);
        workLightIntensityButton.setFocusable(false);
        workLightIntensityButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                workLightIntensityButtonActionPerformed(evt);
            }
        });
        headerPanel.add(workLightIntensityButton, NormalButtonConstraints);

        // Development button; its visibility is the development mode flag, kept in step by the
        // shown and hidden listeners below.
        DevButton = new javax.swing.JButton();
        DevButton.setText("Development");
        DevButton.setDefaultCapable(false);

        // Starts visible only when the application is already in development mode.
        DevButton.setVisible(Application.isDevelopmentMode());

        DevButton.setFocusable(false);
        DevButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DevButtonActionPerformed(evt);
            }
        });
        // Showing or hiding the button sets development mode, so every path that toggles its
        // visibility also switches the mode.
        DevButton.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                DevButtonShown(e);
            }

            public void componentHidden(ComponentEvent e) {
                DevButtonHidden(e);
            }
        });

        headerPanel.add(DevButton, "aligny center");

        // Toggle button: the selected icon marks a running stopwatch, and each click starts or
        // stops the timer.
        stopwatchButton = new javax.swing.JToggleButton();
        stopwatchButton.setBackground(new java.awt.Color(0, 0, 0));
        stopwatchButton.setFont(Styles.stopwatchTimeFont); // NOI18N
        stopwatchButton.setForeground(Color.white);
        stopwatchButton.setIcon(new ImageIcon(ResourceManager.getResource("images/stopwatch.png")));
        // Sample text only; the constructor replaces it through updateStopWatch.
        stopwatchButton.setText("10 hrs 45 min");
        stopwatchButton.setBorderPainted(false);
        stopwatchButton.setContentAreaFilled(false);
        stopwatchButton.setFocusPainted(false);
        stopwatchButton.setFocusable(false);
        stopwatchButton.setHideActionText(true);
        stopwatchButton.setHorizontalAlignment(SwingConstants.RIGHT);
        stopwatchButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        stopwatchButton.setIconTextGap(8);
        stopwatchButton.setMargin(new java.awt.Insets(2, 5, 2, 5));
        stopwatchButton.setRequestFocusEnabled(false);
        stopwatchButton.setRolloverEnabled(false);
        // The running icon appears while the toggle is selected, which follows each click.
        stopwatchButton.setSelectedIcon(new ImageIcon(ResourceManager.getResource("images/stopwatch_running.png")));
        stopwatchButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopwatchButtonActionPerformed(evt);
            }
        });
        headerPanel.add(stopwatchButton);

        // Reset appears only while the stopwatch is stopped with time on it.
        stopWatchReset = new JButton();
        stopWatchReset.setBackground(Color.black);
        stopWatchReset.setFont(Styles.labelFont);
        stopWatchReset.setForeground(Color.white);
        stopWatchReset.setText("RESET");
        stopWatchReset.setBorderPainted(false);
        stopWatchReset.setContentAreaFilled(false);
        stopWatchReset.setDefaultCapable(false);
        stopWatchReset.setFocusPainted(false);
        stopWatchReset.setFocusable(false);
        stopWatchReset.setHorizontalAlignment(SwingConstants.LEFT);
        stopWatchReset.setHorizontalTextPosition(SwingConstants.RIGHT);
        stopWatchReset.setMargin(new java.awt.Insets(2, 2, 2, 5));
        // Hidden at start because the elapsed time starts at zero.
        stopWatchReset.setVisible(false);
        stopWatchReset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopWatchResetActionPerformed(evt);
            }
        });
        headerPanel.add(stopWatchReset);

        // Minimize, restore and maximize exist only on a desktop; the embedded console is always
        // full screen.
        if (!Application.isEmbedded()) {
            // hidemode 3 makes a hidden restore or maximize button take no space, so the pair
            // looks like one button.
            final String style = NormalButtonConstraints + ", hidemode 3";

            JButton minimize = new javax.swing.JButton();
            StyleManager.ApplyIconButton(minimize, "images/header_minimize.png");
            minimize.setToolTipText("Minimize");
            minimize.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainWindow.this.setExtendedState(Frame.ICONIFIED);
                }
            });
            // split 2 puts minimize and the next button in one cell.
            headerPanel.add(minimize, style + ", split 2");

            final JButton restore = new javax.swing.JButton();
            StyleManager.ApplyIconButton(restore, "images/header_restore.png");
            restore.setToolTipText("Restore window size");
            restore.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainWindow.this.setExtendedState(Frame.NORMAL);
                }
            });
            headerPanel.add(restore, style);

            final JButton maximize = new javax.swing.JButton();
            StyleManager.ApplyIconButton(maximize, "images/header_maximize.png");
            maximize.setToolTipText("Maximize");
            maximize.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MainWindow.this.setExtendedState(Frame.MAXIMIZED_BOTH);
                }
            });
            headerPanel.add(maximize, style);

            // After each window state change, exactly one of maximize and restore is shown,
            // matching the new state.
            addWindowStateListener(new WindowStateListener() {
                @Override
                public void windowStateChanged(WindowEvent e) {
                    // Bit test, so a state that includes MAXIMIZED_BOTH along with other flags
                    // still counts as maximized.
                    boolean IsMaximized = (MainWindow.this.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
                    maximize.setVisible(!IsMaximized);
                    restore.setVisible(IsMaximized);
                }
            });
            // Sets the starting visibility, because no state event fires for the initial state.
            boolean IsMaximized = (MainWindow.this.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
            maximize.setVisible(!IsMaximized);
            restore.setVisible(IsMaximized);
        }

        // Shutdown asks for confirmation and then runs PerformSystemShutdown.
        JButton shutdownButton = new javax.swing.JButton();
        shutdownButton.setBackground(new java.awt.Color(0, 0, 0));
        shutdownButton.setForeground(new java.awt.Color(255, 255, 255));
        shutdownButton.setIcon(new ImageIcon(ResourceManager.getResource("images/exit_icon.png")));
        shutdownButton.setBorderPainted(false);
        shutdownButton.setContentAreaFilled(false);
        shutdownButton.setDefaultCapable(false);
        shutdownButton.setFocusPainted(false);
        shutdownButton.setFocusable(false);
        shutdownButton.setToolTipText("Shutdown the system");
        shutdownButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                shutdownButtonActionPerformed(evt);
            }
        });
        // Embedded builds skip one cell because the window buttons cell is missing, keeping
        // shutdown in its column.
        headerPanel.add(shutdownButton, NormalButtonConstraints + (Application.isEmbedded() ? ", skip 1" : ""));

        final javax.swing.JLabel topRightImage = new javax.swing.JLabel();

        topRightImage.setIcon(new ImageIcon(ResourceManager.getResource("images/header_right.png")));
        topRightImage.setFocusable(false);
        topRightImage.setIconTextGap(0);
        topRightImage.setBackground(getBackground());
        topRightImage.setOpaque(true);
        // Right end image, shrinking like the left one.
        headerPanel.add(topRightImage, "growx 0, growy, shrinkprio 200");

        // Returned for initComponents to place in the header row.
        return headerPanel;
    }

    /**
     * Makes a header-style sub-mode button that shares one ImageButtonUI, with the given text
     * centred over the image.
     */
    private JButton createSubModeButton(String Text) {
        // Lazily creates the shared UI on the first call.
        if (_subModeButtonUI == null) {
            _subModeButtonUI = new ImageButtonUI("images/header_btn_unselected.png", "images/header_btn_selected.png", new Dimension(16, 16));
        }

        JButton rv = new JButton();

        // Every sub-mode button gets the same UI instance, so its images are loaded once.
        rv.setUI(_subModeButtonUI);
        rv.setBackground(new java.awt.Color(255, 255, 255));
        rv.setFont(Styles.headerButtonLabelsFont);
        rv.setForeground(new java.awt.Color(255, 255, 255));
        rv.setText(Text);
        rv.setBorder(null);
        rv.setBorderPainted(false);
        rv.setContentAreaFilled(false);
        rv.setFocusPainted(false);
        rv.setHorizontalTextPosition(SwingConstants.CENTER);
        rv.setIconTextGap(0);
        // Preferred size equals the UI's source image size, so each button starts at the artwork
        // size before the layout applies its minimum width.
        rv.setPreferredSize(_subModeButtonUI.getSourceSize());
        rv.setMargin(new java.awt.Insets(0, 0, 0, 0));

        return rv;
    }

    /**
     * Makes a Run or Setup tab whose unselected and selected images swap with the button's
     * selected state.
     */
    private JButton createModeTabButton(String Text) {
        JButton rv = new JButton();

        rv.setBackground(new Color(255, 255, 0));
        rv.setFont(Styles.tabLabelsFont); // NOI18N
        rv.setForeground(new java.awt.Color(255, 255, 255));
        rv.setIcon(new ImageIcon(ResourceManager.getResource("images/tab_unselected.png"))); // NOI18N
        rv.setText(Text);
        rv.setBorderPainted(false);
        rv.setContentAreaFilled(false);
        rv.setFocusPainted(false);
        rv.setFocusable(false);
        rv.setHorizontalTextPosition(SwingConstants.CENTER);
        rv.setIconTextGap(0);
        rv.setMargin(new Insets(0, 0, 0, 0));
        // updateForModeChange may replace the Run tab's selected icon for Preview and restore this
        // one afterwards.
        rv.setSelectedIcon(new ImageIcon(ResourceManager.getResource("images/tab_selected.png")));

        return rv;
    }

    /**
     * Builds the development pop-up menu on first use; later calls reuse it.
     */
    private void ensureDevMenu() {
        // Built once; the check keeps repeated clicks on the development button from rebuilding
        // it.
        if (DevMenu == null) {
            DevMenu = new javax.swing.JPopupMenu();

            // Each item calls a handler below or acts inline.
            JMenuItem DevMenu_LaunchTestApp = new JMenuItem();
            DevMenu_LaunchTestApp.setText("Launch Test App"); //NOI18N
            DevMenu_LaunchTestApp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    DevMenu_LaunchTestAppActionPerformed(evt);
                }
            });
            DevMenu.add(DevMenu_LaunchTestApp);

            JMenuItem DevMenu_Log = new JMenuItem();
            DevMenu_Log.setText("Show Log");
            DevMenu_Log.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    DevMenu_LogActionPerformed(evt);
                }
            });
            DevMenu.add(DevMenu_Log);

            // Opens a small always-on-top frame showing this window's width x height and updating
            // it on every resize.
            JMenuItem showSize = new JMenuItem();
            showSize.setText("Show Window Size"); //NOI18N
            showSize.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    final MainWindow mw = MainWindow.this;

                    JFrame window = new JFrame("Window size");
                    window.setSize(new Dimension(200, 200));
                    window.setLocation(mw.getLocation());
                    window.setAlwaysOnTop(true);
                    window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                    final JLabel size = new JLabel(String.format("%d x %d", mw.getWidth(), mw.getHeight()));
                    window.setLayout(new MigLayout("fill", "[fill]", "[fill]"));
                    window.add(size);
                    // Live size updates come from this listener on the main window.
                    final ComponentListener listener = new ComponentAdapter() {
                        @Override
                        public void componentResized(ComponentEvent e) {
                            size.setText(String.format("%d x %d", mw.getWidth(), mw.getHeight()));
                            super.componentResized(e);
                        }
                    };
                    mw.addComponentListener(listener);

                    // Removing the listener on close stops the disposed frame from being updated.
                    window.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            mw.removeComponentListener(listener);
                            super.windowClosing(e);
                        }
                    });
                    window.setVisible(true);
                }
            });
            DevMenu.add(showSize);

            // Check box: selected suspends timer-driven RT updates, cleared resumes them.
            JCheckBoxMenuItem DevMenu_SuspendRTUpdates = new JCheckBoxMenuItem();
            DevMenu_SuspendRTUpdates.setText("Suspend All RT Updates");
            DevMenu_SuspendRTUpdates.setToolTipText("Disables all timer driven updates from the RT (button clicks, channel values, etc.)");
            DevMenu_SuspendRTUpdates.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The handler reads the check box state from the event source.
                    DevMenu_SuspendRTUpdatesActionPerformed(evt);
                }
            });
            DevMenu.add(DevMenu_SuspendRTUpdates);

            // Prompts for a new RT update rate in milliseconds.
            JMenuItem DevMenu_SetUpdateRate = new JMenuItem();
            DevMenu_SetUpdateRate.setText("Set RT Update Rate"); //NOI18N
            DevMenu_SetUpdateRate.setActionCommand("setUpdateRate"); //NOI18N
            DevMenu_SetUpdateRate.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    DevMenu_SetUpdateRateActionPerformed(evt);
                }
            });
            DevMenu.add(DevMenu_SetUpdateRate);

            JMenuItem writeErrorReport = new JMenuItem("Write Error Report");
            writeErrorReport.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ExceptionHandling.promptAndSaveErrorReportToFile();
                }
            });
            DevMenu.add(writeErrorReport);

            // Runs the same listener as the RT reconfigure event, so it triggers
            // handleSystemReconfigure by hand.
            JMenuItem ReconfigureHardware = new JMenuItem("Reconfigure hardware");
            ReconfigureHardware.setActionCommand("setUpdateRate");
            // Shares the field listener, so this item behaves exactly like a real reconfigure
            // notification.
            ReconfigureHardware.addActionListener(_SystemReconfigured);
            DevMenu.add(ReconfigureHardware);

            // The moving light database window is offered only on a desktop.
            if (!Application.isEmbedded()) {
                JMenuItem mldb = new JMenuItem("Moving Light DB");
                mldb.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JFrame dlg = new MovingLightDatabase();
                        dlg.setVisible(true);
                    }
                });
                DevMenu.add(mldb);
            }

            // Hides and disposes this window.
            JMenuItem DevMenu_ExitMainWindow = new JMenuItem();
            DevMenu_ExitMainWindow.setText("Exit Main Application"); //NOI18N
            DevMenu_ExitMainWindow.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    DevMenu_ExitMainWindowActionPerformed(evt);
                }
            });
            DevMenu.add(DevMenu_ExitMainWindow);

            // Hides the development button, which also turns development mode off through its
            // hidden listener.
            JMenuItem DevMenu_ExitDevMode = new JMenuItem();
            DevMenu_ExitDevMode.setText("Exit Dev Mode"); //NOI18N
            DevMenu_ExitDevMode.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    DevMenu_ExitDevModeActionPerformed(evt);
                }
            });
            DevMenu.add(DevMenu_ExitDevMode);
        }
    }
    //<editor-fold defaultstate="collapsed" desc=" Support buttons controllers ">

    private void effectsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Stays null unless the current screen is a preview screen that gives an edit location
        // title.
        String LocationTitle = null;
        // Only preview screens know which location they are editing.
        if (screenContainer.getCurrent() instanceof meldeto.subscreens.PreviewScreen) {
            LocationTitle = ((meldeto.subscreens.PreviewScreen) screenContainer.getCurrent()).getEditLocationTitle();
        }

        // With no title from the screen, the effects selector opens for "Stage".
        SelectEffects.showWindow(LocationTitle != null ? LocationTitle : "Stage");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" ModeSelectButton controllers ">
    private void stageButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Sub-mode buttons only request the change; the false flag marks on-screen use, while the
        // hardware path passes true.
        Application.ChangeSubMode(SubMode.STAGE, false);
    }

    private void cueButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Application.ChangeSubMode(SubMode.STACK, false);
    }

    private void submasterButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Application.ChangeSubMode(SubMode.SUBMASTER, false);
    }

    private void superFaderButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Application.ChangeSubMode(SubMode.SUPERFADER, false);
    }

    private void chaseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Application.ChangeSubMode(SubMode.CHASE, false);
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc=" ModeTabButton controllers ">
    private void runButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Tabs only request the mode; Application answers through updateForModeChange, which sets
        // the tab state.
        Application.ChangeMode(Mode.RUN);
    }

    private void setupButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Application.ChangeMode(Mode.SETUP);
    }
    //</editor-fold>

    private void DevButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The menu is built on first use, so this must come before show.
        ensureDevMenu();
        // Drops the menu just below the development button.
        DevMenu.show(DevButton, 0, DevButton.getHeight());
    }

    /**
     * Hiding the development button, by any path, turns development mode off.
     */
    private void DevButtonHidden(ComponentEvent evt) {
        // Called from the hidden listener added in initHeaderPanel.
        Application.setDevelopmentMode(false);
    }

    /**
     * Showing the button turns development mode on.
     */
    private void DevButtonShown(ComponentEvent evt) {
        Application.setDevelopmentMode(true);
    }

    /**
     * Uses the button's hidden event to switch development mode off.
     */
    private void DevMenu_ExitDevModeActionPerformed(java.awt.event.ActionEvent evt) {
        DevButton.setVisible(false);
    }

    private void DevMenu_LaunchTestAppActionPerformed(java.awt.event.ActionEvent evt) {
        JFrame Test = new TestDriver();
        Test.setVisible(true);
    }

    /**
     * Toggles RT updates to match the check box that sent the event.
     */
    private void DevMenu_SuspendRTUpdatesActionPerformed(java.awt.event.ActionEvent evt) {
        // The source is the check box menu item, which is an AbstractButton.
        if (((AbstractButton) evt.getSource()).isSelected()) {
            RealTimeUpdates.SuspendUpdates();
        } else {
            RealTimeUpdates.ResumeUpdates();
        }
    }

    /**
     * Hides and disposes the frame; the window-closed handler then drops the listeners.
     */
    private void DevMenu_ExitMainWindowActionPerformed(java.awt.event.ActionEvent evt) {
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Opens the log window as its own frame.
     */
    private void DevMenu_LogActionPerformed(java.awt.event.ActionEvent evt) {
        JFrame Window = new LogDisplay();
        Window.setVisible(true);
    }

    /**
     * One listener instance, so it can be registered on open, removed on close and reused by the
     * development menu.
     */
    private ActionListener _SystemReconfigured = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            handleSystemReconfigure();
        }
    };

    /**
     * Runs once the frame is first shown: refreshes the header, resumes RT updates and registers
     * the listeners that formWindowClosed removes.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        // Replaces placeholder titles and the offline flag from the current hardware state.
        updateBoardStateDisplay();

        // RT updates resume only once the window is showing; closing suspends them again.
        RealTimeUpdates.ResumeUpdates();
        Application.addParkStatusChangedListener(_parkStatusChangedListener);
        TheModel.getInstance().addModelChangeListener(this);
        // A synthetic model event sets the effects button state at once, without waiting for the
        // first real change.
        modelChanged(new ModelEventObject(TheModel.getInstance()));
        updateParkStatus();
        // Hardware reconfigure notifications call handleSystemReconfigure through the shared
        // listener.
        RealTimeUpdates.addSystemReconfiguredListener(_SystemReconfigured);
        // A null soft-menu area makes hardwareButtonClicked turn SOFTMENU presses into function
        // keys.
        Application.setSoftMenuArea(null);					//-- get the soft-menu function key button events from the RT
    }//GEN-LAST:event_formWindowOpened

    /**
     * Any close request asks for a system shutdown first.
     */
    private void formWindowClosing(WindowEvent evt) {
        PerformSystemShutdown();
    }
    /**
     * Undoes the registrations made in formWindowOpened, so the model and RT stop calling into a
     * closed window.
     */
    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        // Timer-driven RT updates stop with the window.
        RealTimeUpdates.SuspendUpdates();
        Application.removeParkStatusChangedListener(_parkStatusChangedListener);
        TheModel.getInstance().removeModelChangeListener(this);
        RealTimeUpdates.removeSystemReconfiguredListener(_SystemReconfigured);
    }//GEN-LAST:event_formWindowClosed

    //<editor-fold defaultstate="collapsed" desc=" Stopwatch h/w ">
    private void stopwatchButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Each click flips the timer; the toggle button's own selection changes the icon at the
        // same time.
        if (stopWatchTimer.isRunning()) {
            stopWatchTimer.stop();
            // After stopping, reset is shown only if some time has built up.
            stopWatchReset.setVisible(_stopWatchElapsedTimeMS > 0);
        } else {
            // Sets the reference time before restarting, so the first tick adds only the time
            // since this click.
            _stopWatchLastTickTimeMS = System.currentTimeMillis();
            stopWatchTimer.restart();
            stopWatchReset.setVisible(false);
        }
    }

    /**
     * Clears the total and the display, then hides reset again.
     */
    private void stopWatchResetActionPerformed(java.awt.event.ActionEvent evt) {
        _stopWatchElapsedTimeMS = 0;
        updateStopWatch();
        stopWatchReset.setVisible(false);
    }

    /**
     * Opens the Park page of Setup, switching to Setup mode first when needed.
     */
    private void parkButtonActionPerformed(java.awt.event.ActionEvent evt) {
        navigateToSetupMenuScreen("Park");
    }
    //</editor-fold>

    private void shutdownButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Confirmation dialog; a refusal leaves everything as it was.
        if (Application.ConfirmOperation("Shutdown?", "Are you sure you want to shutdown the system?", true)) {
            PerformSystemShutdown();
        }
    }

    /**
     * Requests a system shutdown and closes the window when it succeeds.
     */
    private void PerformSystemShutdown() {
        // System_ShutDown reports through its boolean; the window closes only on true.
        try {
            // A false result keeps the window open.
            if (SystemIO.Current.System_ShutDown()) {
                setVisible(false);			//-- close the application
                dispose();
            }

        } catch (Exception Ex) {
            // System errors are reported; the true flag is passed through to ProcessSysIo.
            ExceptionHandling.ProcessSysIo(Ex, true);

            // After a failure a desktop build still closes, while the embedded console stays open.
            if (!Application.isEmbedded()) {
                //-- Running on desktop - close the application
                setVisible(false);
                dispose();
            }
        }
    }
    // <editor-fold defaultstate="collapsed" desc=" window moving/resizing/maximize gestures ">

    private Point _headerPressedLocation;
    /**
     * True between a left press and its release on the header; dragging moves the window only
     * while this is set.
     */
    private boolean _headerLeftMouseDown;
    private Point _windowStartLocation;

    /**
     * Moves the window by how far the mouse has moved since the left press on the header.
     */
    private void headerPanel_MouseDragged(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_headerPanel_MouseDragged
        // No moving on the embedded console or while the window is maximized.
        if (!Application.isEmbedded() && (getExtendedState() & Frame.MAXIMIZED_BOTH) != Frame.MAXIMIZED_BOTH) {
            Point currentLocation = evt.getLocationOnScreen();
            // Drags without a left press on the header are ignored.
            if (_headerPressedLocation != null && _headerLeftMouseDown) {
                int XDiff = currentLocation.x - _headerPressedLocation.x;
                int YDiff = currentLocation.y - _headerPressedLocation.y;

                // Screen-relative offsets: pressed at 500,20 with the window at 100,50, a drag to
                // 530,60 moves it to 130,90.
                setLocation(_windowStartLocation.x + XDiff, _windowStartLocation.y + YDiff);
            }
        }
    }//GEN-LAST:event_headerPanel_MouseDragged

    /**
     * Records where a left press began and where the window was, as the base for dragging.
     */
    private void headerPanelMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_headerPanelMousePressed
        // Only the left button starts a drag.
        if (Utilities.IsForLeftButton(evt)) {
            _headerPressedLocation = evt.getLocationOnScreen();
            // Both points are in screen coordinates, so moving the window during the drag does not
            // change the offsets.
            _windowStartLocation = getLocationOnScreen();
            _headerLeftMouseDown = true;
        }
    }//GEN-LAST:event_headerPanelMousePressed

    /**
     * Ends a drag when the left button is released.
     */
    private void headerPanelMouseReleased(MouseEvent evt) {

        if (Utilities.IsForLeftButton(evt)) {
            _headerLeftMouseDown = false;
        }
    }

    /**
     * Left double-click toggles maximize on a desktop; a right click during a left press toggles
     * the development button.
     */
    private void headerPanelMouseClicked(MouseEvent evt) {
        // Needs exactly two clicks; a triple click does nothing.
        if (!Application.isEmbedded() && Utilities.IsForLeftButton(evt) && evt.getClickCount() == 2) {
            // Any state other than exactly MAXIMIZED_BOTH maximizes, so an iconified or
            // half-maximized window also goes to full size.
            if (getExtendedState() != Frame.MAXIMIZED_BOTH) {
                setExtendedState(Frame.MAXIMIZED_BOTH);
            } else {
                setExtendedState(Frame.NORMAL);
            }
        } else if (Utilities.IsForRightButton(evt) && _headerLeftMouseDown) {
            // Both buttons at once act as a hidden gesture for the development button, which also
            // flips development mode.
            DevButton.setVisible(!DevButton.isVisible());
        }
    }
    //</editor-fold>

    private void DevMenu_SetUpdateRateActionPerformed(java.awt.event.ActionEvent evt) {
        // Starts with the current rate; cancelling returns null.
        String Value = JOptionPane.showInputDialog(this, "Set RealTime update rate in milliseconds:", RealTimeUpdates.getUpdateRateMS());
        // A cancelled dialog leaves the rate unchanged.
        if (Value != null) {
            try {
                // Non-numeric input throws and is ignored, leaving the rate as it was.
                RealTimeUpdates.setUpdateRateMS(Integer.parseInt(Value));
            } catch (Exception ex) {
                //	Not a valid number... ignore
            }
        }
    }

    /**
     * Opens the work light intensity dialog modally, owned by this window.
     */
    private void workLightIntensityButtonActionPerformed(java.awt.event.ActionEvent evt) {
        WorkLightIntensity dlg = new WorkLightIntensity(this);
        dlg.showModal();
    }

    /**
     * Shows the given Setup menu page now if Setup is showing, or else stores it and switches to
     * Setup so the new SetupScreen opens on it.
     */
    private void navigateToSetupMenuScreen(String Name) {
        // Already in Setup: switch the page directly.
        if (screenContainer.getCurrent() instanceof SetupScreen) {
            SetupScreen SS = (SetupScreen) screenContainer.getCurrent();
            SS.setMenuScreen(Name);
        } else {
            // Consumed by setCurrentScreen when Setup mode creates the next SetupScreen.
            _pendingSetupMenuScreen = Name;
            Application.ChangeMode(Mode.SETUP);
        }
    }

    /**
     * Enters preview from the bottom menu, ignored while a panel dialog is open.
     */
    private void previewButtonActionPerformed(ActionEvent evt) {
        // Same guard as Record: no mode change under an open dialog.
        if (!PanelDialogBase.hasOpenDialogs()) {
            Application.ChangePreview(true);
        }
    }

    /**
     * Leaves preview from the bottom menu, with the same open-dialog guard.
     */
    private void exitPreviewButtonActionPerformed(ActionEvent evt) {
        if (!PanelDialogBase.hasOpenDialogs()) {
            Application.ChangePreview(false);
        }
    }

    /**
     * Routes console button clicks to mode, sub-mode, focus and soft-menu actions, and consumes
     * each event it handles.
     */
    public void hardwareButtonClicked(HardwareButtonEvent evt) {
        // Only click events are acted on; other button events pass through untouched.
        if (evt.isClick()) {
            // Starts as true; unhandled cases clear it so the event stays available to other
            // listeners.
            boolean Handled = true;
            switch (evt.getButton()) {
                case RUN:
                    // RUN held with the shamrock modifier goes to preview instead of run.
                    if (evt.isShamrockPressed()) {
                        Application.ChangeMode(Mode.PREVIEW);
                    } else {
                        Application.ChangeMode(Mode.RUN);
                    }
                    break;

                case RECORD:
                    // Goes through the on-screen button so the open-dialog guard and its enabled
                    // state also apply to the hardware key.
                    recordButton.doClick();
                    break;

                case SETUP:
                    Application.ChangeMode(Mode.SETUP);
                    break;

                case PREVIEW:
                    Application.ChangeMode(Mode.PREVIEW);
                    break;

                case STACK:
                    // Hardware sub-mode changes pass true, unlike the on-screen buttons.
                    Application.ChangeSubMode(SubMode.STACK, true);
                    break;

                case SUBMASTER:
                    Application.ChangeSubMode(SubMode.SUBMASTER, true);
                    break;

                case CHASE:
                    Application.ChangeSubMode(SubMode.CHASE, true);
                    break;

                case STAGE:
                    Application.ChangeSubMode(SubMode.STAGE, true);
                    break;

                case SUPERFADER:
                    Application.ChangeSubMode(SubMode.SUPERFADER, true);
                    break;

                case LEFT:
                    // LEFT and RIGHT move keyboard focus in container order, set up in the
                    // constructor.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
                    break;

                case RIGHT:
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                    break;

                case SOFTMENU:
                    // With no soft-menu area set, presses become function keys; otherwise the
                    // active area owns them.
                    if (Application.getSoftMenuArea() == null) {
                        RealTimeUpdates.getButtonDispatcher().dispatchSoftMenuAsFunctionKey(this, evt.getInstanceID());
                    } else {
                        Handled = false;	//Let somebody else handle this one.
                    }
                    break;

                default:
                    Handled = false;
                    break;
            }

            // Consuming marks the event handled for whoever dispatches it.
            if (Handled) {
                evt.consume();
            }
        }
    }

    /**
     * Called before a panel dialog activates; only the first dialog deactivates the current
     * screen.
     */
    public void onPanelDialogPreActivated(boolean OtherDialogsAreActive) {
        if (!OtherDialogsAreActive) {
            //We're about to show a dialog as the "top" dialog
            screenContainer.onParentDeactivated();
        }
    }

    /**
     * Called after a panel dialog deactivates; the screen is reactivated only when no dialogs
     * remain.
     */
    public void onPanelDialogPostDeactivated(boolean OtherDialogsAreActive) {
        if (!OtherDialogsAreActive) {
            //The last pop-up dialog has deactivated
            screenContainer.onParentReactivated();
        }
    }

    /**
     * The park button is shown only while the system reports parked values.
     */
    private void updateParkStatus() {
        // Queried from SystemIO each time the park listener fires or the window opens.
        parkButton.setVisible(SystemIO.Current.Park_HasValues());
    }

    /**
     * Responds to a hardware reconfigure: refreshes capabilities, downloads all data when they
     * changed, force-closes dialogs, rebuilds the current screen and updates the header.
     */
    private void handleSystemReconfigure() {
        try {
            // A full download runs only when updateCapabilities reports true.
            if (Application.updateCapabilities()) {
                try {
                    // Download errors are reported without stopping the rest of the reconfigure.
                    SystemIO.Current.System_DownloadAll();
                } catch (Exception ex1) {
                    // The false flag is passed through to ProcessSysIo, unlike the shutdown path.
                    ExceptionHandling.ProcessSysIo(ex1, false);
                }
            }

            // When dialogs were force-closed, the current screen is recreated as a new instance of
            // the same class.
            if (PanelDialogBase.cancelAllOpenDialogs()) {
                //All open dialogs force closed without warning.
                if (screenContainer.getCurrent() != null) {
                    //and now, reset the currently active screen
                    setCurrentScreen(screenContainer.getCurrent().getClass());
                }
            }

            //Clean up/initialize the Record Window.
            RecordWindow.systemReconfigured();

        } catch (Exception ex) {
            // Any other failure is logged, and the header is still refreshed below.
            ExceptionHandling.LogAndReport(ex);
        }

        // Runs even after a failure, so titles and the offline flag follow the new state.
        updateBoardStateDisplay();
    }

    /**
     * Refreshes the header and sub-mode button labels from the current hardware and capabilities;
     * called on open and after each reconfigure.
     */
    private void updateBoardStateDisplay() {
        logoLabel.setText(Application.getProductAndModel());
        // The offline flag is visible exactly while there is no hardware connection.
        offlineIndicator.setVisible(!Application.isConnectedToHardware());
        // Area titles can change with the hardware, so these labels are set here rather than in
        // the builder.
        submasterButton.setText(Capabilities.getAreaTitle(Area.SUBMASTERS, false));
        cueButton.setText(Capabilities.getAreaTitle(Area.STACK, false));
        // Super fader hides when not supported; its group's hidemode closes the gap.
        superFaderButton.setVisible(Capabilities.isSupported(Area.SUPERFADER));
    }
    /**
     * Last seen effects state of the current scene; modelChanged acts only when it differs.
     */
    private boolean hasEffects = false;
    /**
     * Animated running-effects icon, loaded the first time effects appear and reused after.
     */
    private ImageIcon effectsRunning;
    // <editor-fold defaultstate="collapsed" desc=" Variables declaration ">
    private javax.swing.JButton DevButton;
    /**
     * Built on first use by ensureDevMenu.
     */
    private javax.swing.JPopupMenu DevMenu;
    private BottomMenu bottomMenu;
    private javax.swing.JButton chaseButton;
    private javax.swing.JButton cueButton;
    private javax.swing.JLabel logoLabel;
    private javax.swing.JButton parkButton;
    private javax.swing.JButton recordButton;
    private javax.swing.JButton runButton;
    /**
     * Holds the current sub-screen; its getCurrent value drives the checks in mode changes,
     * effects and reconfigure.
     */
    private SubScreenContainer screenContainer;
    private javax.swing.JButton setupButton;
    private javax.swing.JButton stageButton;
    private javax.swing.JButton superFaderButton;
    private JButton stopWatchReset;
    /**
     * Selected while the stopwatch runs, as toggled by the user.
     */
    private javax.swing.JToggleButton stopwatchButton;
    private javax.swing.JButton submasterButton;
    private javax.swing.JButton effectsButton;
    /**
     * Visible only while not connected to hardware.
     */
    private JLabel offlineIndicator;
    // End of variables declaration//GEN-END:variables
// </editor-fold>

    public void modelChanged(ModelEventObject evt) {
        // Called on every model change and once on window open; sets the effects button's
        // visibility and its animated icon.
        TheModel model = evt.getModel();

        // Effects are offered only when at least one fixture type is defined.
        effectsButton.setVisible(!model.GetFixtureTypes().isEmpty());

        // Acts only on a change, so repeated events with the same state do not reset the icon.
        if (model.getCurrentScene().hasEffects() != hasEffects) {
            // Flipping the flag makes it equal to the scene's current state.
            hasEffects = !hasEffects;

            if (hasEffects) {
                // Created on first need; after that the false branch always finds it non-null,
                // because the flag can only become false after having been true.
                if (effectsRunning == null) {
                    effectsRunning = new ImageIcon(ResourceManager.getResource("images/effects_running.gif"));
                }
                effectsButton.setIcon(effectsRunning);
                // The button as image observer repaints on each animation frame, so the GIF
                // animates on the button.
                effectsRunning.setImageObserver(effectsButton);
            } else {
                effectsButton.setIcon(null);
                // Detaching the observer stops animation repaints for the button while effects are
                // off.
                effectsRunning.setImageObserver(null);
            }

        }
    }

}
