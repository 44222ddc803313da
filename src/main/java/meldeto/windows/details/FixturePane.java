/*
 * Builds the details pane with a paged row of tabs, one per fixture type in the model, above a
 * panel that holds a small level slider, a paged strip of FixtureDisplay components for the active
 * type, and four action buttons. The event handlers and selection methods use the controller
 * stored by activate, so they only work between activate and deactivate. Choosing a tab reloads
 * the tabs if the model's fixture revision has advanced, records the type in the controller's
 * selection state and rebuilds the fixture strip. Pressing, dragging and releasing over the strip
 * selects a contiguous run of displays by component index, highlighting the run with a drag
 * overlay while the pointer moves.
 */
package meldeto.windows.details;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import meldeto.controls.DynamicPageableHostPanel;
import meldeto.controls.HorizontalPagePanel;
import meldeto.controls.LevelSlider;
import meldeto.controls.PageManager;
import meldeto.controls.Pageable;
import meldeto.controls.TextField;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.TheModel;
import meldeto.styles.ButtonClass;
import meldeto.styles.ColorGroup;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.uielements.Corners;
import meldeto.uielements.RoundedCornersBorder;
import meldeto.util.IntegerRange;
import meldeto.util.Iterables2;
import meldeto.util.Utilities;

import net.miginfocom.swing.MigLayout;

/**
 * Pane displayed in the Details Window that shows all of the fixtures of the active type.
 */
class FixturePane extends JPanel
{

  /**
   * Fixed pixel height given to every generated fixture-type tab, matching the 35-high tab row and
   * More button.
   */
  private static final int TAB_HEIGHT = 35;
  // <editor-fold defaultstate="collapsed" desc="Fields">
  private final int _TopRightPadding;
  /**
   * Model fixture revision seen when the tabs were last built; ensureFixtureTypesLoaded rebuilds
   * the tabs whenever the model reports a higher number.
   */
  private int _FixtureRevisionNumber = 0;
  /**
   * Set by activate and set to null by deactivate; every button and drag handler dereferences it.
   */
  private DataController _CurrentController;
  /**
   * Component index of the fixture display under the left-button press, or null when no press is
   * in progress or the press hit no display; drag and release only act when it is set.
   */
  private Integer _PressedIndex;
  /**
   * Far end of the range currently drawn with a drag overlay, or null when no overlay is shown.
   */
  private Integer _EndDragIndex;

  // </editor-fold>

  public FixturePane(int TopRightPadding)
  {
    _TopRightPadding = TopRightPadding;
    // All child components and the fields declared below are created here, so this must run before
    // any other method uses them.
    initComponents();
  }

  private ArrayList<JButton> fixtureTypeTabButtons;
  private LevelSlider _slider;
  private HorizontalPagePanel fixtureTypeArea;
  private JPanel fixtureArea;

  // <editor-fold defaultstate="collapsed" desc="Utility Methods">
  private void setSelectedFixtureType(String TypeName)
  {
    // Reload first so the buttons being matched reflect the model's current fixture types.
    ensureFixtureTypesLoaded();
    for (JButton Button : fixtureTypeTabButtons)
    {
      // Buttons are matched on their name, which holds the type's TypeName rather than the
      // displayed text, ignoring case.
      boolean IsSelected = Button.getName().equalsIgnoreCase(TypeName);
      Button.setSelected(IsSelected);
      if (IsSelected)
      {
        // Pages the tab row so the selected tab is on the visible page.
        fixtureTypeArea.ensureVisible(Button);
      }
    }
    _CurrentController.getSelectionState().setActiveFixtureType(TypeName);
    refreshFixtures();
  }

  private void ensureFixtureTypesLoaded()
  {
    TheModel Model = TheModel.getInstance();
    // Rebuild when there are no tabs yet or the model has moved on; e.g. last seen 3 and model at
    // 4 rebuilds and stores 4, while model still at 3 keeps the existing tabs.
    if (fixtureTypeTabButtons.isEmpty() || Model.getFixtureRevisionNumber() > _FixtureRevisionNumber)
    {
      _FixtureRevisionNumber = Model.getFixtureRevisionNumber();

      // The container and the button list are cleared together so they stay in step.
      fixtureTypeArea.removeAll();
      fixtureTypeTabButtons.clear();

      for (FixtureTypeState FixtureType : Model.GetFixtureTypes())
      {
        JButton Button = new JButton(FixtureType.DisplayName);
        fixtureTypeArea.add(Button);

        // Name and action command both carry the TypeName: setSelectedFixtureType matches on the
        // name, and the listener below passes the command back in.
        Button.setName(FixtureType.TypeName);
        Button.setActionCommand(FixtureType.TypeName);
        StyleManager.Apply(Button, ButtonClass.DetailsTab);
        // Keeps the width the style produced but forces the shared tab height.
        Button.setPreferredSize(new Dimension(Button.getPreferredSize().width, TAB_HEIGHT));

        Button.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            setSelectedFixtureType(e.getActionCommand());
          }
        });

        fixtureTypeTabButtons.add(Button);
      }
    }
  }

  private void refreshFixtures()
  {
    // Rebuilding from scratch keeps each display's component index equal to its position in
    // Type.Fixtures, which the drag handlers rely on through getComponent(Index).
    fixtureArea.removeAll();

    TheModel Model = TheModel.getInstance();
    FixtureTypeState Type = Model.getActiveFixtureType(true);
    for (FixtureState State : Type.Fixtures)
    {
      FixtureDisplay FD = new FixtureDisplay(State);
      FD.setFocusable(false);
      fixtureArea.add(FD);
    }
    // Child list changed, so the layout must be recomputed.
    fixtureArea.revalidate();
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Package Methods">
  void activate(DataController Controller, String InitialFixtureType)
  {
    // The controller must be stored first, because setSelectedFixtureType writes the active type
    // into its selection state.
    _CurrentController = Controller;
    ensureFixtureTypesLoaded();
    setSelectedFixtureType(InitialFixtureType);
    refreshFixtures();
    // Registers this pane's slider with the controller's intensity; deactivate removes the same
    // slider.
    _CurrentController.getIntensity().addIntensitySlider(_slider, true);
  }

  void deactivate()
  {
    // Undoes activate in reverse, and must run before the controller reference is dropped.
    _CurrentController.getIntensity().removeIntensitySlider(_slider);
    _CurrentController.getSelectionState().clearActiveFixtureType();
    _CurrentController = null;
  }
  // </editor-fold>

  private void initComponents()
  {
    int PAGE_BUTTON_WIDTH = 40;
    int PAGE_BUTTON_GAP = 3;

    this.setFocusable(false);
    this.setFocusTraversalPolicyProvider(false);
    this.setLayout(new MigLayout("fill, insets 0 0, gap 0 0", "", ""));

    DynamicPageableHostPanel tabRow = new DynamicPageableHostPanel(new MigLayout("fill, hidemode 3, insets 0 0, gap 0 0"));

    fixtureTypeArea = new HorizontalPagePanel(5);
    fixtureTypeArea.setFocusTraversalPolicyProvider(false);
    fixtureTypeArea.setFocusable(false);
    fixtureTypeTabButtons = new ArrayList<JButton>();
    tabRow.add(fixtureTypeArea, "grow");
    // Links the host's paging controls to the tab area so they page it.
    tabRow.SetTarget(fixtureTypeArea);

    JButton More = new JButton("More");
    StyleManager.Apply(More, ButtonClass.DetailsTab);
    tabRow.add(More, "growx 0, align left bottom, gapleft 5, height 35");

    tabRow.AddPagingControl(More);

    // The tab row only pages forward, so the "previous" button is never shown
    PageManager TabPM = new PageManager();
    TabPM.setTarget(fixtureTypeArea);
    // Passed only because registerButtons takes a previous button; it is never added to any
    // container.
    JButton FakePrevious = new JButton();
    TabPM.registerButtons(FakePrevious, More, true);
    tabRow.add(TabPM);

    // Leaves _TopRightPadding pixels free to the right of the tab row.
    this.add(tabRow, "height 35, growx, gapright " + _TopRightPadding);

    JPanel tabContentsPanel = new JPanel(new MigLayout("fill, insets 5, gap 0 0", "[grow 0]5[]5[grow 0]5"));
    tabContentsPanel.setFocusable(false);
    tabContentsPanel.setBackground(StyleManager.getSelectedColor(ButtonClass.DetailsTab));
    // The top-left corner stays square where the content panel meets the tab row.
    tabContentsPanel.setBorder(new RoundedCornersBorder(Corners.NORTH_EAST, Corners.SOUTH_EAST, Corners.SOUTH_WEST));
    // The content panel has a fixed height of 252.
    this.add(tabContentsPanel, "newline, growx, height 252!");

    _slider = new LevelSlider(LevelSlider.SliderTypes.Small);
    _slider.setFocusable(false);

    // Spans both rows so the slider sits beside the fixture strip and the button row.
    tabContentsPanel.add(_slider, "spany 2, aligny top");

    // Four zero-gap columns: left page button, row labels, fixture strip, right page button.
    DynamicPageableHostPanel middleContents = new DynamicPageableHostPanel(new MigLayout("hidemode 2, insets 0 0, gap 0 0", "0[]0[]0[]0[]0", ""));
    middleContents.setBackground(Styles.details_Info_Background);
    middleContents.setOpaque(true);

    JButton Left = new JButton("<");
    StyleManager.Apply(Left, ButtonClass.Details_HorizontalPageButton);
    Left.setVisible(false);
    middleContents.add(Left, "width 40!, growy, gapright 3");
    middleContents.AddPagingControl(Left);

    String[] RowLabels = new String[]
    {
      "LEVEL",
      "COLOR",
      "BEAM",
      "POSITION"
    };

    // The split puts all four labels in one cell stacked vertically, each a fixed 33 pixels high
    // and sized together.
    String RowLabelStyle = "split " + RowLabels.length + ", flowy, aligny top, sizegroup rowlabel, " + "height " + 33 + "!, gapbottom 0!";
    boolean IsEven = false;
    boolean IsFirst = true;
    for (String RowLabel : RowLabels)
    {
      JLabel temp = new JLabel(RowLabel);
      StyleManager.Apply(temp);
      temp.setVerticalAlignment(SwingConstants.CENTER);
      temp.setFont(Styles.details_Info_Label);
      temp.setBorder(new EmptyBorder(0, 0, 0, 10));

      // Colours alternate starting with odd: LEVEL odd, COLOR even, BEAM odd, POSITION even.
      ColorGroup Current = IsEven ? Styles.details_Info_RowEven : Styles.details_Info_RowOdd;

      temp.setBackground(Current.getBackColor());
      // Only made opaque when the group has a background, otherwise the middle panel's colour
      // shows through.
      if (Current.getBackColor() != null)
      {
        temp.setOpaque(true);
      }
      
      temp.setForeground(Current.getForeColor());
      String Style = RowLabelStyle;
      if (IsFirst)
      {
        // Only the first label gets a top gap equal to FixtureDisplay's name height, pushing the
        // whole stacked label column down by that amount.
        Style = "gaptop " + FixtureDisplay.getFixtureNameHeight() + "px, " + Style;
        IsFirst = false;
      }
      middleContents.add(temp, Style);

      IsEven = !IsEven;
    }

    fixtureArea = new HorizontalPagePanel(0);
    fixtureArea.setFocusCycleRoot(false);
    fixtureArea.setFocusable(false);
    fixtureArea.setBackground(middleContents.getBackground());
    fixtureArea.setOpaque(true);
    // Press and release arrive here; drag events need the separate motion listener added below.
    fixtureArea.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e)
      {
        fixtureArea_mousePressed(e);
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        fixtureArea_mouseReleased(e);
      }
    });

    fixtureArea.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseDragged(MouseEvent e)
      {
        fixtureArea_mouseDragged(e);
      }
    });

    middleContents.add(fixtureArea, "grow");
    middleContents.SetTarget((Pageable)fixtureArea);

    JButton Right = new JButton(">");
    StyleManager.Apply(Right, ButtonClass.Details_HorizontalPageButton);
    Right.setVisible(false);
    middleContents.add(Right, "width 40!, growy, gapleft 3");
    middleContents.AddPagingControl(Right);

    PageManager PM = new PageManager();
    PM.setTarget((Pageable)fixtureArea);
    // PageManager drives the strip with the hidden left and right buttons created above.
    PM.registerButtons(Left, Right, true);
    middleContents.add(PM);

    tabContentsPanel.add(middleContents, "grow, aligny top, wrap");

    // Splitting one cell four ways puts the action buttons side by side, right-aligned and 0.4
    // inch high.
    String ButtonStyle = "split 4, gapleft 10px, alignx right, sizegroup buttons, height 0.4in!, growx 0";

    JButton temp = new JButton("Select All");
    StyleManager.Apply(temp);
    temp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        selectAll_clicked();
      }
    });
    tabContentsPanel.add(temp, ButtonStyle);

    temp = new JButton("Release All");
    StyleManager.Apply(temp);
    temp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        releaseAll_clicked();
      }
    });
    tabContentsPanel.add(temp, ButtonStyle);

    temp = new JButton("Clear Selected");
    StyleManager.Apply(temp);
    temp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        clear_clicked();
      }
    });
    tabContentsPanel.add(temp, ButtonStyle);

    temp = new JButton("Apply Defaults");
    StyleManager.Apply(temp);
    temp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        applyDefaults_clicked();
      }
    });
    tabContentsPanel.add(temp, ButtonStyle);
  }

  // <editor-fold defaultstate="collapsed" desc="Event Handlers">
  private void selectAll_clicked()
  {
    // Selects every fixture of the active type; releaseAll_clicked passes false to deselect them.
    _CurrentController.getSelectionState().setSelectionForActiveType(true);
  }

  private void releaseAll_clicked()
  {
    _CurrentController.getSelectionState().setSelectionForActiveType(false);
  }

  private void clear_clicked()
  {
    // Commits any edit still pending in the focused text field before the scene manager changes
    // the selected fixtures.
    TextField.commitCurrentFocusOwner();
    _CurrentController.getSceneManager().clearSelectedFixtures();
  }

  private void applyDefaults_clicked()
  {
    TextField.commitCurrentFocusOwner();
    _CurrentController.getSceneManager().defaultSelectedFixtures();
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Drag/Click Handlers">
  private void fixtureArea_mousePressed(MouseEvent e)
  {
    // Only the left button starts a range; a press that maps to no display leaves _PressedIndex
    // null, so no drag follows.
    if (e.getButton() == MouseEvent.BUTTON1)
    {
      _PressedIndex = findClosestFixtureDisplayIndex(e.getPoint());
    }
  }

  private void fixtureArea_mouseDragged(MouseEvent e)
  {
    if (_PressedIndex != null)
    {
      Integer current = findClosestFixtureDisplayIndex(e.getPoint());
      // Redraw only when the index under the pointer differs from the drawn end, null included;
      // e.g. end 4 with the pointer still on 4 does nothing.
      if (current == null ? _EndDragIndex != null : !current.equals(_EndDragIndex))
      {
        // The old overlay is removed before the new range is drawn so no stale highlight remains.
        clearDragOverlay();

        // Back on the pressed display or over no display means no range, so the end is reset and
        // nothing is highlighted.
        if (current != null && !current.equals(_PressedIndex))
        {
          _EndDragIndex = current;

          for (int Index : new IntegerRange(_PressedIndex, _EndDragIndex))
          {
            FixtureDisplay fd = (FixtureDisplay)fixtureArea.getComponent(Index);
            fd.showDragOverlay(true);
          }
        }
        else
        {
          _EndDragIndex = null;
        }
      }
    }
  }

  private void fixtureArea_mouseReleased(MouseEvent e)
  {
    // Releases of other buttons are ignored and leave any press in progress untouched.
    if (e.getButton() == MouseEvent.BUTTON1)
    {
      if (_PressedIndex != null)
      {
        clearDragOverlay();

        Integer ReleasedIndex = findClosestFixtureDisplayIndex(e.getPoint());
        List<FixtureState> All = Lists.newArrayList();
        // Collects the fixture states across the range from press to release and reports them in a
        // single fixturesClicked call.
        for (int Index : new IntegerRange(_PressedIndex, ReleasedIndex))
        {
          FixtureDisplay fd = (FixtureDisplay)fixtureArea.getComponent(Index);
          All.add(fd.getFixtureState());
        }

        _CurrentController.getSelectionState().fixturesClicked(All.toArray(new FixtureState[All.size()]));

        // Both indices are cleared so the next press starts a new range.
        _PressedIndex = null;
        _EndDragIndex = null;
      }
    }
  }

  private void clearDragOverlay()
  {
    // Nothing is drawn unless both ends are known, so there is nothing to clear.
    if (_PressedIndex != null && _EndDragIndex != null)
    {
      for (int Index : new IntegerRange(_PressedIndex, _EndDragIndex))
      {
        FixtureDisplay fd = (FixtureDisplay)fixtureArea.getComponent(Index);
        fd.showDragOverlay(false);
      }
    }
  }

  private Integer findClosestFixtureDisplayIndex(Point p)
  {
    // The point is clamped into the strip so a drag past an edge maps to the edge display; e.g. x
    // of -20 becomes 0 and x past the width becomes width-1.
    Component c = fixtureArea.findComponentAt(Utilities.RangeLimit(p.x, 0, fixtureArea.getWidth() - 1), Utilities.RangeLimit(p.y, 0, fixtureArea.getHeight() - 1));
    Integer rv = null;

    // Empty space after the last fixture maps to the last fixture on the page
    if (c == fixtureArea)
    {
      c = Iterables.getLast(((HorizontalPagePanel)fixtureArea).getComponentsOnActivePage());
    }

    if (c instanceof FixtureDisplay)
    {
      // The index is taken over all components, not just the visible page, so it matches the
      // indices used with getComponent.
      rv = Iterables2.findIndex(fixtureArea.getComponents(), c);
    }

    // Null when the point lands on anything that is not a FixtureDisplay.
    return rv;
  }
  // </editor-fold>
}
