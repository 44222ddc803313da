/*
 * Adds a position-grid tab beside a "Labels" tab in a CBP_ControlsBase panel, letting users set
 * pan and tilt for selected fixtures of the active type. Moving the grid writes pan and/or tilt
 * overrides for the selected fixtures through the controller, according to the mode button chosen.
 * While the grid tab is active and this instance drives the grid, it registers model listeners,
 * caches the active type's pan and tilt attributes and plots one point per selected fixture that
 * has both values. When an outside grid listener is passed in, that listener replaces this one and
 * model-driven redrawing is turned off.
 */
package meldeto.windows.details;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import meldeto.controls.PositionGrid;
import meldeto.controls.labellist.LabelListProvider;
import meldeto.controls.labellist.LabelListProvider_FromModel;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.FixtureData;
import meldeto.datamodel.scene.LabelAndValues;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneData;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;

import net.miginfocom.swing.MigLayout;

/**
 * Control panel that can be used to change the Pan and Tilt attributes.
 */
public class PositionControls extends CBP_ControlsBase implements ModelChangeListener, SelectionChangeListener, PositionGrid.PositionChangeListener
{
  /**
   * Used both as the tab label handed to the base class and as the key matched in initTabContents
   * and the tab hooks.
   */
  private static final String PositionGridTabName = "Position Grid";
  private ButtonGroup modeButtons;
  private DataController currentController;
  private PositionGrid positionGrid;
  private Attribute currentPanAttribute;
  private Attribute currentTiltAttribute;
  
  /**
   * True when this instance listens to the grid and redraws it; false when an external listener
   * handles grid moves.
   */
  private final boolean updatePositionGrid;

  public PositionControls()
  {
    // Default labels come from the model's Position property group.
    this(new LabelListProvider_FromModel(PropertyGroup.Position));
  }
  
  public PositionControls(LabelListProvider labelProvider)
  {
    // With no external grid listener this instance handles grid moves and redraws itself.
    this(labelProvider, null, null);
  }

  public PositionControls(LabelListProvider labelProvider, PositionGrid.PositionChangeListener positionGridListener, Integer MaxPageButtons)
  {
    super(new String[]
    {
      "Labels",
      PositionGridTabName
    }, labelProvider, MaxPageButtons);
    
    // positionGrid must already exist here, which requires the base constructor to have built the
    // grid tab through initTabContents.
    if (positionGridListener != null)
    {
      positionGrid.removePositionChangeListener(this);
      positionGrid.addPositionChangeListener(positionGridListener);
      updatePositionGrid = false;
    }
    else
    {
      updatePositionGrid = true;
    }
  }

  @Override
  protected JComponent initTabContents(String TabName)
  {
    // Returns null for any tab name other than the grid tab.
    JComponent rv = null;
    if (TabName.equalsIgnoreCase(PositionGridTabName))
    {
      rv = initPositionGrid();
    }
    return rv;
  }

  private JComponent initPositionGrid()
  {
    int GRID_GAP = 10;

    // The row constraint leaves a 10-pixel gap after each row of mode buttons.
    final JPanel rv = new JPanel(new MigLayout("", "", "[]" + GRID_GAP));

    positionGrid = new PositionGrid();
    positionGrid.addPositionChangeListener(this);

    positionGrid.setLocation(10, 10);
    // External keeps the grid at bounds set by hand, and the PosGrid id lets the buttons refer to
    // its right edge.
    rv.add(positionGrid, "external, id PosGrid");

    rv.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e)
      {
        // The grid fills the panel less 10 pixels each side; e.g. a 400x300 panel gives a 380x280
        // grid.
        positionGrid.setSize(rv.getWidth() - (GRID_GAP * 2), rv.getHeight() - (GRID_GAP * 2));
        rv.invalidate();
        rv.validate();
      }
    });

    modeButtons = new ButtonGroup();

    // Buttons sit 10 pixels right of the grid's right edge and wrap so they stack vertically.
    String ButtonStyle = "x PosGrid.x2+" + GRID_GAP + ", height 0.4in!, aligny top, sizegroup modebtn, wrap";

    ActionListener modeButtonListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        ModeButton_actionPerformed(evt);
      }
    };

    JButton Temp = new JButton("Pan & Tilt");
    modeButtons.add(Temp);
    Temp.addActionListener(modeButtonListener);
    // The action command holds the Mode constant's name, which getCurrentGridMode turns back into
    // a Mode with valueOf.
    Temp.setActionCommand(Mode.Both.name());
    StyleManager.Apply(Temp, ButtonClass.Normal);
    rv.add(Temp, ButtonStyle);
    // Starting with Pan & Tilt selected means the group always has a selection for
    // getCurrentGridMode to read.
    modeButtons.setSelected(Temp.getModel(), true);

    Temp = new JButton("Pan Only");
    modeButtons.add(Temp);
    Temp.addActionListener(modeButtonListener);
    Temp.setActionCommand(Mode.PanOnly.name());
    StyleManager.Apply(Temp, ButtonClass.Normal);
    rv.add(Temp, ButtonStyle);

    Temp = new JButton("Tilt Only");
    modeButtons.add(Temp);
    Temp.addActionListener(modeButtonListener);
    Temp.setActionCommand(Mode.TiltOnly.name());
    StyleManager.Apply(Temp, ButtonClass.Normal);
    rv.add(Temp, ButtonStyle);

    return rv;
  }

  @Override
  void setController(DataController Controller)
  {
    currentController = Controller;
    super.setController(Controller);
  }

  public Mode getCurrentGridMode()
  {
    return Mode.valueOf(modeButtons.getSelection().getActionCommand());
  }

  public PositionGrid getPositionGrid()
  {
    return positionGrid;
  }

  @Override
  public void tabActivating(String tabKey, JComponent contents)
  {
    if (tabKey.equals(PositionGridTabName) && updatePositionGrid)
    {
      // Attributes are cached before drawing because updateDisplay reads them; listeners stay
      // registered only while the tab is shown.
      addModelListeners();
      cacheAttributes();
      updateDisplay();
    }
    super.tabActivating(tabKey, contents);
  }

  @Override
  public void tabDeactivating(String tabKey, JComponent contents)
  {
    if (tabKey.equals(PositionGridTabName) && updatePositionGrid)
    {
      clearModelListeners();
    }
    super.tabDeactivating(tabKey, contents);
  }

  private void ModeButton_actionPerformed(ActionEvent evt)
  {
    AbstractButton Button = (AbstractButton)evt.getSource();
    // Marks the clicked button selected in the group, which deselects the previously chosen mode.
    modeButtons.setSelected(Button.getModel(), true);
  }

  @Override
  public void positionChanged(PositionGrid.PositionChangeArgs Args)
  {
    Mode currentMode = getCurrentGridMode();

    // Pan is written unless the mode is TiltOnly and tilt unless it is PanOnly; in PanOnly mode
    // only the pan override changes.
    if (currentPanAttribute != null && currentMode != Mode.TiltOnly)
    {
      currentController.Attributes().SetAttributeOverrideForSelected(PropertyGroup.Position, currentPanAttribute, Args.getPan());
    }

    if (currentTiltAttribute != null && currentMode != Mode.PanOnly)
    {
      currentController.Attributes().SetAttributeOverrideForSelected(PropertyGroup.Position, currentTiltAttribute, Args.getTilt());
    }
  }

  private void updateDisplay()
  {
    TheModel Model = TheModel.getInstance();
    SceneData Scene = Model.getCurrentScene();

    // Points are rebuilt from scratch on every update.
    positionGrid.clearPoints();
    FixtureTypeState Type = Model.getActiveFixtureType(false);
    if (Type != null)
    {
      for (FixtureState FS : Model.getActiveSelectedFixtures())
      {
        FixtureData Data = Scene.getLtpFixture(FS.FixtureID);
        // Selected fixtures with no data in the current scene are skipped.
        if (Data != null)
        {
          Integer Pan = null;
          Integer Tilt = null;

          LabelAndValues LabelValues = currentController.Labels().getLabelValues(Type, Data, PropertyGroup.Position);

          if (currentPanAttribute != null)
          {
            // The fixture's own override wins; the label value for the Position group is the
            // fallback.
            Pan = Data.getAttributeOverrides(PropertyGroup.Position).getValue(currentPanAttribute.getKey());
            if (Pan == null && LabelValues != null)
            {
              Pan = LabelValues.getValues().getValue(currentPanAttribute.getKey());
            }
          }

          if (currentTiltAttribute != null)
          {
            Tilt = Data.getAttributeOverrides(PropertyGroup.Position).getValue(currentTiltAttribute.getKey());
            if (Tilt == null && LabelValues != null)
            {
              Tilt = LabelValues.getValues().getValue(currentTiltAttribute.getKey());
            }
          }

          // A fixture missing either value is not plotted.
          if (Pan != null && Tilt != null)
          {
            positionGrid.addPoint(Pan, Tilt);
          }
        }
      }
    }
  }

  @Override
  public void modelChanged(ModelEventObject evt)
  {
    updateDisplay();
  }

  @Override
  public void selectionOrVisibilityChanged(ModelEventObject evt)
  {
    // A selection change can change the active type, so the attributes are recached before
    // redrawing.
    cacheAttributes();
    updateDisplay();
  }

  private void cacheAttributes()
  {
    // Both are reset so that with no active type they stay null, which stops grid writes in
    // positionChanged and plotting in updateDisplay.
    currentPanAttribute = null;
    currentTiltAttribute = null;

    TheModel Model = TheModel.getInstance();
    FixtureTypeState FT = Model.getActiveFixtureType(false);
    if (FT != null)
    {
      currentPanAttribute = FT.getPanAttribute();
      currentTiltAttribute = FT.getTiltAttribute();
    }
  }

  public static enum Mode
  {
    PanOnly,
    TiltOnly,
    Both
  }
}
