/*
 * Builds sub-screens that show fixture selection and intensity controls, wired to one
 * DataController per screen. The controller is created before the components because FixtureSelect
 * and the intensity link need it. The subclass's createTopControls runs inside this constructor,
 * before subclass fields are initialised. On focus gain, a live screen pulls the manual scene from
 * SystemIO and then activates the controller; focus loss deactivates it, and deactivation releases
 * its menus.
 */
package meldeto.subscreens;

import java.awt.event.ActionEvent;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.ShortcutKeys;
import meldeto.controls.BottomMenu;
import meldeto.controls.IntensityControls;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneData;
import meldeto.fixtureselectview.FixtureSelect;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.IntensityDataSource;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ChannelSelect;
import meldeto.windows.details.DetailsWindow;

import net.miginfocom.swing.MigLayout;

public abstract class SubScreenWithFixtures extends SubScreen
{

    private FixtureSelect fixtureSelect;
    private IntensityControls intensityControls;
    protected final DataController _Controller;

    protected SubScreenWithFixtures(boolean AllowPreview, boolean isPreview)
    {
        // Preview screens get no intensity source and assign defaults to new fixtures, while live
        // screens use the manual scene's intensity and do not. For example, isPreview=true gives
        // (allowPreview, true, null, true).
        this(AllowPreview, isPreview, (isPreview ? null : IntensityDataSource.MANUAL_SCENE), isPreview);
    }

    protected SubScreenWithFixtures(boolean allowPreview, boolean isPreview, IntensityDataSource DataSource, boolean AssignDefaultsToNewFixtures)
    {
        super(allowPreview, isPreview);

        // initialize a data controller.
        _Controller = new DataController(Application.getWindow().getMenu(), DataSource, AssignDefaultsToNewFixtures);

        initComponents();
    }

    @Override
    public void screenGotFocus(BottomMenu Menu)
    {
        if (!_isPreview) // in nonedit mode, get scene right away
        {
            try
            {
                // The scene is fetched on every focus gain so that a live screen shows the current
                // manual scene; a failure is reported and focus handling still continues.
                setSceneData(SystemIO.Current.System_GetManualScene(), false);
            }
            catch (Exception ex)
            {
                ExceptionHandling.ProcessSysIo(ex, false);
            }
        }

        // This runs before the base class restores focus and registers for hardware buttons.
        _Controller.setActive(true);

        super.screenGotFocus(Menu);
    }

    @Override
    public void screenLostFocus()
    {
        _Controller.setActive(false);

        super.screenLostFocus();
    }

    @Override
    public void screenDeactivated()
    {
        _Controller.getMenuHandler().releaseMenus();

        super.screenDeactivated();
    }

    protected SceneData getSceneDataAndOutputIntensity()
    {
        return _Controller.getSceneManager().getCurrentSceneAndOutputIntensity();
    }

    protected void setSceneData(SceneData Scene, boolean NeedsDownload)
    {
        _Controller.getSceneManager().setCurrentScene(Scene, _isPreview, NeedsDownload);
    }

    protected IntensityControls getIntensityControls()
    {
        return intensityControls;
    }

    /**
     * This is called from the constructor, so it must not depend on subclass fields. It may return
     * null, which leaves the layout without a top row.
     */
    protected abstract JPanel createTopControls();

    private void initComponents()
    {
        fixtureSelect = new FixtureSelect(_Controller, true, ChannelSelect.ChannelType.Smaller);
        intensityControls = new IntensityControls();

        _Controller.getIntensity().addIntensityControl(intensityControls);
        setFocusCycleRoot(true);

        // -- Top Panel --
        JPanel top = createTopControls();

        // -- Layout --
        setLayout(new MigLayout("fill, gap 0 0, insets 0", "15[]",
                (top != null ? "[0:15:15, shrinkprio 1000]0[grow 0]4[200:400:]0" : "15[]0")));

        // With a top panel, the rows are a spacer of at most 15 pixels, a non-growing top row and
        // a bottom row at least 200 high. Without one, there is a 15-pixel gap and one row.
        if (top != null)
        {
            top.setFocusable(false);
            top.setBackground(getBackground());
            add(top, "newline, height 200::, growx, growy 0, wrap");
        }

        JPanel Bottom = new JPanel(new MigLayout("fill, insets 0"));
        Bottom.setFocusable(false);
        Bottom.add(intensityControls, "dock west, gapright 4");
        Bottom.add(fixtureSelect, "grow, gapright 4, gapbottom 4");

        // Child panels take this screen's background, which the base class set from the preview
        // flag.
        Bottom.setBackground(getBackground());
        fixtureSelect.setBackground(getBackground());
        intensityControls.setBackground(getBackground());

        add(Bottom, "grow");
        
        // Shamrock key opens the details window
        this.registerKeyboardAction(
            new AbstractAction() {
                
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    showDetailsWindowLater(null);
                }
            },
            KeyStroke.getKeyStroke(ShortcutKeys.Shamrock.getKeyCode(), 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        
    }
    
    /**
     * Lists the hardware buttons that open the details window; each one is mapped to a starting
     * property group by PropertyGroup.FromSoftMenuButton.
     */
    private static final EnumSet s_openDetailsButtons = EnumSet.of(
        HardwareButton.KEY_SHAMROCK,
        HardwareButton.SOFTMENU_BEAM,
        HardwareButton.SOFTMENU_COLOR,
        HardwareButton.SOFTMENU_POSITION);
    
    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt)
    {
        // Only unconsumed clicks count, so an event already handled opens no window. The event is
        // still passed to the base class afterwards, now marked consumed.
        if (evt.isClick() && !evt.isConsumed() && s_openDetailsButtons.contains(evt.getButton()))
        {
            PropertyGroup defaultGroup = PropertyGroup.FromSoftMenuButton(evt.getButton());            
            showDetailsWindowLater(defaultGroup);
            evt.consume();
        }
        super.hardwareButtonClicked(evt);
    }
    
    private void showDetailsWindowLater(final PropertyGroup defaultGroup)
    {
        // The window is opened later on the event thread. The screen may be hidden by then, so the
        // check runs inside the task, and nothing opens if the screen is no longer showing.
        SwingUtilities.invokeLater(new Runnable(){
            
            @Override
            public void run()
            {
                if(isShowing() && _Controller != null)
                {
                    DetailsWindow.showWindow(_Controller, defaultGroup);
                }
            }
        });
    }
}
