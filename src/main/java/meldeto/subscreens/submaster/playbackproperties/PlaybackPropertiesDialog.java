/*
 * Builds a full-screen dialog for editing one playback at a given area and location: its title,
 * looping, maximum loop count, chase mode and chase rate, plus its list of steps. Steps are read
 * from SystemIO into a table, where timing cells can be edited in place, rows can be reordered
 * with four move buttons, and single steps can be marked for deletion. Property controls write
 * straight into the shared SceneProperties object as each edit commits, and Save sends everything
 * to SystemIO in a fixed order. "Delete Entire Playback" acts at once instead. After the dialog
 * closes, callers ask which steps were deleted or modified.
 */
package meldeto.subscreens.submaster.playbackproperties;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.controls.ComboBox;
import meldeto.controls.IntegerField;
import meldeto.controls.Table;
import meldeto.controls.TextField;
import meldeto.controls.TimingCellEditor;
import meldeto.osk.Offset;
import meldeto.subscreens.submaster.SceneProperties;
import meldeto.sysio.Area;
import meldeto.sysio.InsertMode;
import meldeto.sysio.Location;
import meldeto.sysio.SystemIO;
import meldeto.util.Formatting;
import meldeto.util.Iterables2;
import meldeto.util.Utilities;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackPropertiesDialog extends TransparentPanelDialogBase
{
  /**
   * Columns and their renderers are set up once. refreshStepList later swaps in a new model, and
   * the columns survive because auto-creation of columns is turned off.
   */
  private Table<TableModel> stepTable;
  private JButton deleteStepButton;
  private meldeto.controls.FlashMessage deleteMessage;
  private JButton linkBottomButton;
  private JButton linkDownButton;
  private JButton linkTopButton;
  private JButton linkUpButton;
  private JButton saveButton;
  /**
   * Holds the original step number, not a row index. 0 means no step is selected. The selection
   * listener keeps it in sync with the table.
   */
  private int _SelectedStepNumber;
  /**
   * Rows taken out of the table. Single deletions only reach SystemIO when Save runs
   * commitDeletions; "delete all" fills this list after the playback is already deleted.
   */
  private final List<DataItem> _deletedSteps = new ArrayList<>();
  /**
   * Step numbers touched by an inline edit or a reorder. A TreeSet ignores duplicates, so a step
   * added twice is counted once.
   */
  private final Set<Integer> _modifiedSteps = new TreeSet<>();
  private final Area _area;
  private final Location _location;
  /**
   * Number of steps fetched by refreshStepList, starting at 1. When it is 0 the delete-all button
   * is left out and the save button reads "Exit".
   */
  private final int _stepCount;
  private final SceneProperties _propertySource;
  
  public PlaybackPropertiesDialog(Area area, Location location, int stepCount, SceneProperties properties, Integer initialStep)
  {
    super(null);
    _area = area;
    _location = location;
    _stepCount = stepCount;
    _propertySource = properties;
    // A null initial step becomes 0. selectStepOrDefault then falls back to the first row.
    _SelectedStepNumber = initialStep != null ? initialStep : 0;
    
    // initComponents creates stepTable, so it must run before initializeStepTable, which
    // configures that table's columns and listener.
    initComponents();
    initializeStepTable();
    
    setDefaultButton(saveButton);
  }

  public int getSelectedStep()
  {
    return _SelectedStepNumber;
  }
  
  /**
   * initialize reads this value to pick the starting row. Once rows are selected, the selection
   * listener overwrites it.
   */
  public void setSelectedStep(int stepNumber)
  {
    _SelectedStepNumber = stepNumber;
  }
  
  /**
   * Matches the given step against the items in _deletedSteps using the DataItem.FindStep
   * predicate.
   */
  public boolean wasStepDeleted(int step)
  {
    return Iterables2.containsIf(_deletedSteps, new DataItem.FindStep(step));
  }

  public boolean wasStepModified(int step)
  {
    return _modifiedSteps.contains(step);
  }

  public boolean wereStepsDeleted()
  {
    return !_deletedSteps.isEmpty();
  }
  
  /**
   * True after any inline edit was saved, any reorder changed a position, or any row was deleted.
   */
  public boolean wereStepsModifiedOrDeleted()
  {
    return !_deletedSteps.isEmpty() || !_modifiedSteps.isEmpty();
  }
  
  @Override
  protected void initialize()
  {
    super.initialize();

    //Force the dialog to be full screen.
    setPreferredSizeRespectingTransparency(Application.getWindow().getSize());
    
    // The table is filled here, not in the constructor, so selection happens only after the rows
    // exist.
    refreshStepList();
    selectStepOrDefault(_SelectedStepNumber);
    // With an empty table no row gets selected, so the selection listener never updates the
    // buttons. Here updateMoveButtons sees index -1 and a row count of 0, so -1 < -1 is false and
    // all four move buttons are disabled.
    if (stepTable.getSelectedRowAsModelIndex() == -1)
    {
      //no row selected
      updateMoveButtons();
      deleteStepButton.setEnabled(false);
    }
  }

  private void refreshStepList()
  {
    // Cancels an open cell edit so it cannot be committed against the model that is about to be
    // replaced.
    if (stepTable.isEditing())
      stepTable.getCellEditor().cancelCellEditing();

    TableModel newModel = new TableModel();
    
    try
    {
      // Step numbers run from 1 to _stepCount. For example, a _stepCount of 3 fetches steps 1, 2
      // and 3.
      for (int stepNumber = 1; stepNumber <= _stepCount; stepNumber++)
      {
        try
        {
          JSONObject step = SystemIO.Current.Scenes_GetStep(_area, _location, stepNumber);
          newModel.add(new DataItem(stepNumber, step));
        }
        catch (JSONException ex)
        {
          // A JSON error on one step is reported and that step is skipped; the loop carries on
          // with the next number.
          ExceptionHandling.ProcessSysIo(ex, true);
        }
      }
    }
    catch (Exception ex)
    {
      // Any other exception ends the loop early. The rows read so far are still installed below.
      ExceptionHandling.ProcessSysIo(ex, true);
    }
    
    // Columns are not rebuilt here, because auto-creation was turned off, so the timing renderers
    // and editors stay in place.
    stepTable.setModel(newModel);
  }

  /**
   * Looks for a row whose original step number equals the one given. If none matches and the table
   * has rows, row 0 is chosen; an empty table is left with no selection.
   */
  private void selectStepOrDefault(int step)
  {
    TableModel model = (TableModel)stepTable.getModel();

    for (int row = 0; row < model.getRowCount(); row++)
    {
      DataItem di = model.getItemAtRow(row);
      if (di.getStep() == step)
      {
        selectRow(row);
        break;
      }
    }

    if (stepTable.getSelectedRowAsModelIndex() < 0 && model.getRowCount() > 0)
      selectRow(0);
  }

  /**
   * The same index is used both to set the selection and to scroll, so the row is brought into
   * view.
   */
  private void selectRow(int rowOrModelIndex)
  {
    stepTable.getSelectionModel().setSelectionInterval(rowOrModelIndex, rowOrModelIndex);

    stepTable.scrollToRow(rowOrModelIndex);
  }

  /**
   * Returns null when no row is selected.
   */
  private DataItem getSelectedItem()
  {
    DataItem rv = null;

    int row = stepTable.getSelectedRowAsModelIndex();
    if (row > -1)
    {
      TableModel model = (TableModel)stepTable.getModel();
      rv = model.getItemAtRow(row);
    }

    return rv;
  }

  /**
   * With 3 rows, index 0 disables Top and Up but leaves Down and Bottom on. Index 2 reverses that.
   * Index 1 enables all four.
   */
  private void updateMoveButtons()
  {
    int index = stepTable.getSelectedRowAsModelIndex();
    boolean canMoveUp = index > 0;
    linkTopButton.setEnabled(canMoveUp);
    linkUpButton.setEnabled(canMoveUp);

    boolean canMoveDown = index < stepTable.getModel().getRowCount() - 1;
    linkBottomButton.setEnabled(canMoveDown);
    linkDownButton.setEnabled(canMoveDown);
  }

  private enum MoveAction { Top, Bottom, Up, Down }

  /**
   * Relies on updateMoveButtons disabling the buttons at the edges. Up is never offered at row 0
   * and Down never at the last row, so destIndex always stays within the table.
   */
  private void moveSelectedStep(MoveAction move)
  {
    final int sourceIndex = stepTable.getSelectedRowAsModelIndex();
    final TableModel model = (TableModel)stepTable.getModel();

    int destIndex;
    switch (move)
    {
      case Top:
        destIndex = 0;
        break;
      case Bottom:
        destIndex = model.getRowCount() - 1;
        break;
      case Down:
        destIndex = sourceIndex + 1;
        break;
      case Up:
        destIndex = sourceIndex - 1;
        break;
      default:
        throw new UnexpectedEnumerationException(move);
    }

    // Moving a row does not change its DataItem's step number. saveStepOrder later works out the
    // new order by comparing table positions with the original numbers.
    model.moveRow(sourceIndex, destIndex);
    // Re-selecting the moved row fires the selection listener, which refreshes the move buttons
    // for its new position.
    stepTable.getSelectionModel().setSelectionInterval(destIndex, destIndex);
  }
  
  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {
    setFocusCycleRoot(true);
    setFocusTraversalPolicy(new meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy(this));
    setFocusTraversalPolicyProvider(true);
    setBackground(new java.awt.Color(239, 237, 238));
    setBorder(BorderFactory.createCompoundBorder(
      new meldeto.uielements.RoundedCornersBorder(), null
    ));
    setMinimumSize(new java.awt.Dimension(798, 601));
    setPreferredSize(new java.awt.Dimension(810, 550));
    // Column constraints use four rows: title, parameters, the growing row with the order buttons
    // and the table, and the bottom buttons.
    setLayout(new net.miginfocom.swing.MigLayout(
      "fill, insets 0 0, gap 0 0",
      "[]",
      "0[grow 0]5[grow 0]10[push]10[grow 0]"
    ));

    JLabel title = new JLabel(Formatting.Location(_area, _location));
    meldeto.styles.StyleManager.Apply(title);
    add(title, "alignx 50%, wrap");

    JPanel params = createParametersEdit();
    params.setBackground(getBackground());
    add(params, "growx, wrap");

    JLabel orderImage = new JLabel();
    orderImage.setFocusable(false);
    orderImage.setIcon(new ImageIcon(ResourceManager.getResource("images/order.png")));
    // "split 3" puts the order image, the move buttons and the table scroll pane in one cell.
    add(orderImage, "split 3, aligny 50%");

    JPanel orderButtons = initOrderButtons();
    orderButtons.setBackground(getBackground());
    add(orderButtons, "gap 5 5 0 0, aligny 50%");
    
    JScrollPane stepTableScrollPane = new JScrollPane();
    stepTableScrollPane.setBorder(meldeto.styles.Styles.createInputFieldBorder());
    stepTableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    stepTableScrollPane.setPreferredSize(new java.awt.Dimension(560, 220));
    Utilities.MakeJScrollPaneUnfocusable(stepTableScrollPane);
    
    stepTable = new Table();
    stepTable.setModel(new TableModel());
    stepTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
    stepTable.setFocusable(false);
    stepTableScrollPane.setViewportView(stepTable);
    add(stepTableScrollPane, "growx, growy, gapright 15");
    
    //bottom button panel
    JPanel bottomPanel = new JPanel(new MigLayout("fill, insets 0 0, gap 0 0","[push][]push[]push"));
    bottomPanel.setBackground(getBackground());
    bottomPanel.setFocusable(false);
    
    deleteMessage = new meldeto.controls.FlashMessage();
    deleteMessage.setHorizontalAlignment(JLabel.RIGHT);
    deleteMessage.setText("Step deleted.");
    deleteMessage.setPreferredSize(new java.awt.Dimension(200, 39));
    bottomPanel.add(deleteMessage, "gapright 10");
    
    deleteStepButton = new JButton("Delete Step");
    meldeto.styles.StyleManager.Apply(deleteStepButton, meldeto.styles.ButtonClass.Normal);
    deleteStepButton.setMnemonic('D');
    deleteStepButton.setPreferredSize(new java.awt.Dimension(102, 39));
    deleteStepButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        deleteStepButtonActionPerformed(evt);
      }
    });
    bottomPanel.add(deleteStepButton, "sizegroup buttons");
    
    // Deleting the whole playback is only offered when steps were loaded.
    if (_stepCount > 0)
    {
      JButton deleteAll = new JButton("Delete Entire Playback");
      meldeto.styles.StyleManager.Apply(deleteAll, meldeto.styles.ButtonClass.Normal);
      deleteAll.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          deleteAllActionPerformed();
        }
      });
      bottomPanel.add(deleteAll, "sizegroup buttons");
    }
    
    saveButton = new JButton(_stepCount > 0 ? "Save & Exit" : "Exit");
    meldeto.styles.StyleManager.Apply(saveButton, meldeto.styles.ButtonClass.Normal);
    saveButton.setMnemonic('S');
    saveButton.setPreferredSize(new java.awt.Dimension(102, 39));
    saveButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        saveButtonActionPerformed(evt);
      }
    });
    // "sizegroup buttons" gives the delete, delete-all and save buttons the same size.
    bottomPanel.add(saveButton, "height 0.4in!, width 140, sizegroup buttons");
    
    add(bottomPanel, "newline, growx");
  }

  private JPanel createParametersEdit()
  {
    JPanel rv = new JPanel(new MigLayout(
            "fill, insets 0 0, gap 0 0",
            "[align right]5[]push",
            "[grow]5[grow]5[grow]"));
    rv.setFocusable(false);
    JLabel label = new JLabel("Title:");
    meldeto.styles.StyleManager.Apply(label);
    rv.add(label, "");
    
    TextField title = new TextField();
    meldeto.styles.StyleManager.Apply(title);
    rv.add(title, "width 250");
    title.setText(_propertySource.getTitle());
    // The title is written to the shared properties only when the field commits an edit, not on
    // every keystroke.
    title.addEditCommitListener(new TextField.EditCommitListener() {
      @Override
      public void editCommitted(EventObject evt)
      {
        _propertySource.setTitle(((TextField)evt.getSource()).getText());
      }
    });

    // Created before the loop checkbox so that the checkbox listener can capture it and enable or
    // disable it.
    final IntegerField loopCount = new IntegerField("Max Loops");
    label = new JLabel("Loop at end:");
    meldeto.styles.StyleManager.Apply(label);
    rv.add(label, "newline");
    
    final JCheckBox loop = new JCheckBox("", _propertySource.getLoops());
    meldeto.styles.StyleManager.Apply(loop);
    rv.add(loop, "");
    loop.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        // Turning looping off disables the loop count field but keeps its stored value.
        boolean loops = ((JCheckBox)e.getSource()).isSelected();
        _propertySource.setLoops(loops);
        loopCount.setEnabled(loops);
      }
    });
    
    label = new JLabel("Max Loop Count:");
    meldeto.styles.StyleManager.Apply(label);
    rv.add(label, "newline");
    meldeto.styles.StyleManager.Apply(loopCount);
    // An empty field is allowed. Non-empty values are limited to 1 through
    // Capabilities.MAX_LOOP_COUNT.
    loopCount.setAllowNull(true);
    loopCount.setMaximumValue(Capabilities.MAX_LOOP_COUNT);
    loopCount.setMinimumValue(1);
    loopCount.setIntValue(_propertySource.getMaxLoopCount());
    loopCount.addPropertyChangeListener("value", new java.beans.PropertyChangeListener() {
      @Override
      public void propertyChange(java.beans.PropertyChangeEvent evt)
      {
        _propertySource.setMaxLoopCount(((IntegerField)evt.getSource()).getIntValue());
      }
    });
    // Matches the field's starting state to the checkbox, because the checkbox listener only runs
    // on user action.
    loopCount.setEnabled(loop.isSelected());
    rv.add(loopCount, "");

    
    //Auto Chase panel - float the label over the panel border.
    label = new JLabel("Auto Chase");
    meldeto.styles.StyleManager.Apply(label);
    label.setBackground(getBackground());
    label.setOpaque(true);
    label.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
    // Positions the label absolutely against the panel with id "box": it is centred horizontally,
    // x = box.x + (box.w - label.w)/2, and its vertical middle sits on the box's top edge.
    // Together with the opaque background this lets the text cover the border line.
    rv.add(label, "id autochase, pos (box.x + (box.w - autochase.w)/2) (box.y - autochase.h/2)");
    
    JPanel chasePanel = new JPanel();
    chasePanel.setBorder(BorderFactory.createLineBorder(meldeto.styles.Styles.groupBorder, 2));
    chasePanel.setFocusable(false);
    chasePanel.setOpaque(true);
    chasePanel.setBackground(getBackground());
    chasePanel.setLayout(new MigLayout(
            "fill, insets 15 10 10 10, gap 5 5"
      ));
    // Placed in column 2 of row 0 and spanning all three parameter rows, to the right of the title
    // and loop fields.
    rv.add(chasePanel, "cell 2 0, gaptop 10, id box, spany 3, aligny 50%");
    
    // Created before the mode combo so that the combo listener can capture it and enable or
    // disable it.
    final IntegerField chaseRate = new IntegerField("Rate BPM");
    label = new JLabel("Mode:");
    meldeto.styles.StyleManager.Apply(label);
    chasePanel.add(label, "");
    
    final ComboBox chaseMode = new ComboBox("Chase Mode");
    chaseMode.setFont(meldeto.styles.Styles.textBoxFont);
    DefaultComboBoxModel model = new DefaultComboBoxModel(new Object[] { "Disabled", "Enabled",
      "Run Backwards"});
    chaseMode.setModel(model);
    // The list index matches the combo index: 0 Disabled/None, 1 Enabled/Forwards, 2 Run
    // Backwards/Reverse. The two lists must stay in the same order.
    final List<SceneProperties.ChaseMode> modeOrder = Lists.newArrayList(
      SceneProperties.ChaseMode.None,
      SceneProperties.ChaseMode.Forwards,
      SceneProperties.ChaseMode.Reverse);
    chaseMode.setSelectedIndex(modeOrder.indexOf(_propertySource.getChaseMode()));
    chaseMode.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        ComboBox chaseMode = (ComboBox)e.getSource();
        _propertySource.setChaseMode(modeOrder.get(chaseMode.getSelectedIndex()));
        // Index 0 means chasing is disabled, so the rate field only stays enabled for Forwards or
        // Reverse.
        chaseRate.setEnabled(chaseMode.getSelectedIndex() > 0);
      }
    });
    chasePanel.add(chaseMode, "height .4in, wrap");
    
    label = new JLabel("Rate:");
    meldeto.styles.StyleManager.Apply(label);
    chasePanel.add(label, "");
    
    // Sets the starting enabled state from the chosen mode, because the combo listener only runs
    // on later changes.
    chaseRate.setEnabled(chaseMode.getSelectedIndex() > 0);
    chaseRate.setAllowNull(true);
    chaseRate.setOskButtonOffset(new Offset().FromBottom(6));
    chaseRate.setMaximumValue(Capabilities.getMaxChaseRateBpm());
    chaseRate.setMinimumValue(Capabilities.getMinChaseRateBpm());
    chaseRate.setIntValue(_propertySource.getChaseRateBpm());
    chaseRate.addPropertyChangeListener("value", new java.beans.PropertyChangeListener() {
      @Override
      public void propertyChange(java.beans.PropertyChangeEvent evt)
      {
        _propertySource.setChaseRateBpm(((IntegerField)evt.getSource()).getIntValue());
      }
    });
    chasePanel.add(chaseRate, "split 2");
    label = new JLabel("BPM");
    meldeto.styles.StyleManager.Apply(label);
    chasePanel.add(label, "gapleft 15");
    
    return rv;
  }

  private JPanel initOrderButtons()
  {
    JPanel orderButtons = new JPanel(new net.miginfocom.swing.MigLayout(
            "fill, insets 0 0, gap 0 0",
            "[]",
            "0[]24[]24[]24[]0"));
    orderButtons.setFocusable(false);
    final String orderButtonStyle = "";

    linkTopButton = new JButton();
    linkTopButton.setFocusable(false);
    linkTopButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_top.png"))); // NOI18N
    linkTopButton.setToolTipText("Move after first step");
    linkTopButton.setBorder(null);
    linkTopButton.setContentAreaFilled(false);
    linkTopButton.setDisabledIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_top_disabled.png"))); // NOI18N
    linkTopButton.setFocusPainted(false);
    linkTopButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_top_selected.png"))); // NOI18N
    linkTopButton.setRolloverEnabled(false);
    linkTopButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        moveSelectedStep(MoveAction.Top);
      }
    });
    orderButtons.add(linkTopButton, orderButtonStyle);

    linkUpButton = new JButton();
    linkUpButton.setFocusable(false);
    linkUpButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_up.png"))); // NOI18N
    linkUpButton.setToolTipText("Move up");
    linkUpButton.setBorder(null);
    linkUpButton.setContentAreaFilled(false);
    linkUpButton.setDisabledIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_up_disabled.png"))); // NOI18N
    linkUpButton.setFocusPainted(false);
    linkUpButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_up_selected.png"))); // NOI18N
    linkUpButton.setRolloverEnabled(false);
    linkUpButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        moveSelectedStep(MoveAction.Up);
      }
    });
    orderButtons.add(linkUpButton, "newline, " + orderButtonStyle);

    linkDownButton = new JButton();
    linkDownButton.setFocusable(false);
    linkDownButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_down.png"))); // NOI18N
    linkDownButton.setToolTipText("Move down");
    linkDownButton.setBorder(null);
    linkDownButton.setContentAreaFilled(false);
    linkDownButton.setDisabledIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_down_disabled.png"))); // NOI18N
    linkDownButton.setFocusPainted(false);
    linkDownButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_down_selected.png"))); // NOI18N
    linkDownButton.setRolloverEnabled(false);
    linkDownButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        moveSelectedStep(MoveAction.Down);
      }
    });
    orderButtons.add(linkDownButton, "newline, " + orderButtonStyle);

    linkBottomButton = new JButton();
    linkBottomButton.setFocusable(false);
    linkBottomButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_bottom.png"))); // NOI18N
    linkBottomButton.setToolTipText("Move to last");
    linkBottomButton.setBorder(null);
    linkBottomButton.setContentAreaFilled(false);
    linkBottomButton.setDisabledIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_bottom_disabled.png"))); // NOI18N
    linkBottomButton.setFocusPainted(false);
    linkBottomButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/move_bottom_selected.png"))); // NOI18N
    linkBottomButton.setRolloverEnabled(false);
    linkBottomButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        moveSelectedStep(MoveAction.Bottom);
      }
    });
    orderButtons.add(linkBottomButton, "newline, " + orderButtonStyle);

    return orderButtons;
  }

  private void initializeStepTable()
  {
    stepTable.getTableHeader().setFocusable(false);
    stepTable.setDefaultRenderer(Object.class, new meldeto.uielements.StripedAlignedTableCellRenderer(SwingConstants.LEFT));

    //Increase the header height.
    Dimension headerSize = stepTable.getTableHeader().getPreferredSize();
    headerSize.height = 30;
    stepTable.getTableHeader().setPreferredSize(headerSize);

    meldeto.styles.StyleManager.Apply(stepTable);
    stepTable.setRowHeight(25);
    stepTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Keeps the columns configured below when refreshStepList installs a new model.
    stepTable.setAutoCreateColumnsFromModel(false);

    TableColumnModel columnModel = stepTable.getColumnModel();
    TableColumn stepCol = columnModel.getColumn(Columns.IndexOf(Columns.StepNumber));
    stepCol.setMinWidth(45);
    stepCol.setPreferredWidth(45);
    stepCol.setMaxWidth(100);
    stepCol.setResizable(true);
    stepCol.setCellRenderer(new meldeto.uielements.StripedAlignedTableCellRenderer(SwingConstants.RIGHT));

    // Every column that reports a timing type gets the same width limits, a right-aligned
    // formatted renderer and a TimingCellEditor.
    for (Columns col : Columns.values())
    {
      if (col.getTimingType() != null)
      {
        // Only in the Follow column does a value of zero format as infinite.
        final boolean zeroIsInfinite = col == Columns.Follow;

        TableColumn timingCol = columnModel.getColumn(Columns.IndexOf(col));
        timingCol.setMinWidth(80);
        timingCol.setPreferredWidth(80);
        timingCol.setMaxWidth(120);
        timingCol.setResizable(true);
        timingCol.setCellRenderer(new meldeto.uielements.StripedAlignedTableCellRenderer(SwingConstants.RIGHT) {
          @Override
          public Object formatValue(Object value)
          {
            // The renderer expects each timing cell to hold a Double and narrows it to float for
            // formatting.
            return Formatting.Timing((float)(double)(Double)value, zeroIsInfinite, false);
          }
        });
        timingCol.setCellEditor(new TimingCellEditor());
      }
    }

    stepTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
        stepTable_SelectionChanged(e);
      }
    });
  }

  private void stepTable_SelectionChanged(ListSelectionEvent e)
  {
    // Changes still in progress are ignored, so the buttons and the selected step update once per
    // finished selection.
    if (!e.getValueIsAdjusting())
    {//Only react to 'done' selection events.
      DataItem item = getSelectedItem();
      _SelectedStepNumber = item != null ? item.getStep() : 0;
      deleteStepButton.setEnabled(item != null);
      updateMoveButtons();
    }
  }
  
  private void deleteStepButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    DataItem item = getSelectedItem();
    if (item != null)
    {
      if (Application.ConfirmOperation("Delete Step?", "Are you sure you want to delete " +
        "the selected step?\n\nThis operation cannot be undone.", true))
      {
        // Ends any cell edit before removing the row, so the edit cannot land on a different row.
        stepTable.commitOrRevertCurrentEdit();
        int index = stepTable.getSelectedRowAsModelIndex();

        // The deletion is only recorded here. SystemIO sees it when Save runs commitDeletions.
        _deletedSteps.add(item);
        ((TableModel)stepTable.getModel()).removeRow(index);
        
        //Find a sensible place to select.
        if (index >= stepTable.getModel().getRowCount())
          index = ((TableModel)stepTable.getModel()).getRowCount() - 1;

        selectRow(index);

        deleteMessage.display();
      }
    }
  }
  
  private void deleteAllActionPerformed()
  {
    if (Application.ConfirmOperation("Delete Everything?",
      "Are you sure you want to delete this entire playback including all steps?\n\nThis operation cannot be undone.",
      true))
    {
      try
      {
        // Runs at once, not at Save, and the dialog then closes without running the Save steps.
        SystemIO.Current.Scenes_DeleteEntireLook(_area, _location);
        // Replaces the deleted list with every row still in the table, so wasStepDeleted reports
        // those steps afterwards.
        _deletedSteps.clear();
        Iterables.addAll(_deletedSteps, ((TableModel)stepTable.getModel()).getItems());
        setVisible(false);
      }
      catch(Exception ex)
      {
        // On failure the error is reported and the dialog stays open with the table unchanged.
        Exception wrap = new Exception("Failed to delete playback.", ex);
        ExceptionHandling.ProcessSysIo(wrap, true);
      }
    }
  }
  
  private void saveButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    // Commits the focused text field and any open table edit first, so pending values reach the
    // properties and the model before saving.
    TextField.commitCurrentFocusOwner();
    stepTable.commitOrRevertCurrentEdit();

    // The order matters. Inline edits are sent by original step number before deletions and
    // reordering go out. A failure in one stage is reported but does not stop later stages, and
    // the dialog closes either way.
    saveInlineEdits();
    commitDeletions();
    saveStepOrder();
    saveProperties();
    
    setVisible(false);
  }
  
  private void saveInlineEdits()
  {
    TableModel model = (TableModel)stepTable.getModel();
    // Each changed row is written back with REPLACE at its original step number, before
    // commitDeletions and saveStepOrder run.
    for (DataItem data : model.getItems())
    {
      if (data.hasChanges())
      {
        try
        {
          SystemIO.Current.Scenes_SetStep(_area, _location, data.getStep(), InsertMode.REPLACE, data.getScene());
          _modifiedSteps.add(data.getStep());
        }
        catch (Exception ex)
        {
          // A failed step is reported and left out of _modifiedSteps, and the loop moves on to the
          // next row.
          Exception wrap = new Exception("Failed to save step: " + data.getStep(), ex);
          ExceptionHandling.ProcessSysIo(wrap, true);
        }
      }
    }
  }

  private void commitDeletions()
  {
    if (!_deletedSteps.isEmpty())
    {
      // Builds a view that maps each deleted item to its original step number. All of them are
      // sent in a single call.
      Iterable<Integer> stepNumbers = Iterables.transform(_deletedSteps, new Function<DataItem, Integer>() {
        @Override
        public Integer apply(DataItem f)
        {
          return f.getStep();
        }
      });

      try
      {
        SystemIO.Current.Scenes_DeleteSteps(_area, _location, stepNumbers);
      }
      catch(Exception ex)
      {
        Exception wrap = new Exception("Failed to delete steps", ex);
        ExceptionHandling.ProcessSysIo(wrap, true);
      }
    }
  }

  private void saveStepOrder()
  {
    Iterable<DataItem> items = ((TableModel)stepTable.getModel()).getItems();

    // Sorts the remaining rows with DataItem.StepOrder. Each item's 1-based table position is then
    // recorded in that sorted sequence.
    List<DataItem> originalOrder = Ordering.from(DataItem.StepOrder.Instance).sortedCopy(items);
    List<Integer> newStepOrder = Lists.newArrayList();

    DataItem[] array = Iterables.toArray(items, DataItem.class);

    boolean hasChanges = false;
    // The counter is the item's position among the remaining steps, so gaps left by deletions
    // alone do not count as a change.
    int currentStepNumber = 1;
    for (DataItem data : originalOrder)
    {
      // For steps 1, 2 and 3 shown as [3, 1, 2], the sorted items give newStepOrder [2, 3, 1], and
      // every entry differs from its counter of 1, 2, 3. After only deleting step 2 of 4, the
      // table [1, 3, 4] gives [1, 2, 3], which equals the counter, so no reorder is sent.
      int step = Iterables2.findIndex(array, data) + 1;

      newStepOrder.add(step);
      if (step != currentStepNumber)
      {
        // Records both the step's new position and its original number as modified.
        _modifiedSteps.add(step);
        _modifiedSteps.add(data.getStep());
        hasChanges = true;
      }
      currentStepNumber++;
    }

    if (hasChanges)
    {
      try
      {
        SystemIO.Current.Scenes_ReorderSteps(_area, _location, newStepOrder);
      }
      catch(Exception ex)
      {
        Exception wrap = new Exception("Failed to reorder steps", ex);
        ExceptionHandling.ProcessSysIo(wrap, true);
      }
    }
  }

  private void saveProperties()
  {
    // Properties are skipped when no rows remain, and also when nothing changed.
    if (((TableModel)stepTable.getModel()).getRowCount() > 0 && _propertySource.hasChanges())
    {
      try
      {
        SystemIO.Current.Scenes_SetProperties(_area, _location, _propertySource.ToJson());
        // The change flag is cleared only after a successful send. On failure it stays set, and
        // the error is reported.
        _propertySource.setHasChanges(false);
      }
      catch(Exception ex)
      {
        Exception wrap = new Exception("Failed to save properties", ex);
        ExceptionHandling.ProcessSysIo(wrap, true);
      }
    }
  }
}
