/*
 * Shows the stack's steps as an editable table in link order and lets the user reorder, delete and
 * edit them, reading and writing step data through SystemIO.Current. Step numbers arrive from
 * Stack_GetLinkOrder or Stack_ChangeLinkOrder, refreshCueList wraps each one in a DataItem, and
 * each DataItem loads its step's fields the first time its row is read. Moves and deletes reach
 * SystemIO at once, while title and timing edits stay in the DataItems, survive list rebuilds, and
 * are written back only by Save & Exit. The numbers of deleted and saved steps are collected in
 * two sets that the caller can read once the dialog hides.
 */
package meldeto.subscreens.stack;

import com.google.common.base.Predicate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.controls.FlashMessage;
import meldeto.controls.Table;
import meldeto.controls.TextField;
import meldeto.controls.TimingCellEditor;
import meldeto.datamodel.DataModelBase;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.SystemIO;
import meldeto.uielements.RoundedCornersBorder;
import meldeto.uielements.StripedAlignedTableCellRenderer;
import meldeto.uielements.TypedTableModel;
import meldeto.util.Formatting;
import meldeto.util.Iterables2;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class CueListDialog extends TransparentPanelDialogBase
{
	private Table<CueListTableModel> cueListTable;
	private JButton deleteButton;
	private FlashMessage deleteMessage;
	private JButton linkBottomButton;
	private JButton linkDownButton;
	private JButton linkTopButton;
	private JButton linkUpButton;
	private JButton saveButton;
	private TimeLinePanel timeLinePanel;

	/**
	 * Number of the selected step. The selection listener keeps it in line with the table and
	 * stores 0 when no row is selected. initialize reads it to restore the selection, so a value
	 * given to setSelectedStep before initialize picks the first row shown.
	 */
	private double _SelectedStepNumber;
	/**
	 * Sorted sets of step numbers, so each number appears once however often it is deleted or
	 * saved. A step lands here only after its SystemIO call returned without throwing.
	 */
	private final TreeSet<Double> _deletedSteps = new TreeSet<Double>();
	private final TreeSet<Double> _modifiedSteps = new TreeSet<Double>();

	public double getSelectedStep()
	{
		return _SelectedStepNumber;
	}

	public void setSelectedStep(double StepNumber)
	{
		_SelectedStepNumber = StepNumber;
	}

	/**
	 * Membership is exact Double equality, unlike the 0.05 tolerance used to match rows, so the
	 * caller must pass the number exactly as SystemIO gave it.
	 */
	public boolean wasStepDeleted(double step)
	{
		return _deletedSteps.contains(step);
	}

	public boolean wasStepModified(double step)
	{
		return _modifiedSteps.contains(step);
	}

	/**
	 * Returns the set itself rather than a copy, so it reflects every later delete.
	 */
	public Iterable<Double> getDeletedSteps()
	{
		return _deletedSteps;
	}

	public Iterable<Double> getModifiedSteps()
	{
		return _modifiedSteps;
	}

	/**
	 * initComponents must run before initializeCueListTable, because the second configures the
	 * table, columns and header that the first creates.
	 */
	public CueListDialog(JFrame parent)
	{
		super(parent);
		setName("CueListDialog");
		initComponents();
		initializeCueListTable();
		setDefaultButton(saveButton);
	}

	/**
	 * Rebuilds the list from the stack's current link order each time, then restores the
	 * previously selected step, falling back to the first row when that step is gone.
	 */
	@Override
	protected void initialize()
	{
		super.initialize();
		refreshCueList();
		selectCueOrDefault(_SelectedStepNumber);
		// Reset buttons if no row selected
		if (cueListTable.getSelectedRowAsModelIndex() == -1)
		{
			// The selection listener is the only other code that sets these buttons, so when
			// nothing ends up selected, as with an empty stack, they are set here; index -1
			// disables all four move buttons.
			updateMoveButtons();
			deleteButton.setEnabled(false);
		}
	}

	/**
	 * Reloads the link order from SystemIO; on failure the error is reported and the table is left
	 * as it was.
	 */
	private void refreshCueList()
	{
		try
		{
			refreshCueList(SystemIO.Current.Stack_GetLinkOrder());
		}
		catch (Exception ex)
		{
			ExceptionHandling.ProcessSysIo(ex, true);
		}
	}

	/**
	 * Builds a fresh model in the given order and swaps it in. Rows whose old item had edits
	 * receive those edits, and other rows start unloaded and read their step when first displayed.
	 */
	private void refreshCueList(Iterable<Double> stepNumbersInLinkOrder)
	{
		// Ends any cell edit first so a value being typed reaches the old model before it is
		// replaced and carried over.
		cueListTable.commitOrRevertCurrentEdit();
		CueListTableModel existingModel = cueListTable.getModel();
		CueListTableModel model = new CueListTableModel();
		for (double step : stepNumbersInLinkOrder)
		{
			DataItem newItem = new DataItem(step);
			if (existingModel != null)
			{
				// Matching is by step number within 0.05, not by row, because rows shift after a
				// reorder.
				DataItem existing = existingModel.findValue(newItem.getNumber());
				if (existing != null && existing.hasChanges())
					newItem.copyLiveEditValuesFrom(existing);
			}
			model.add(newItem);
		}
		// The column setup survives this swap because initializeCueListTable turned off
		// auto-creation of columns from the model.
		cueListTable.setModel(model);
	}

	/**
	 * Selects the row whose step is within 0.05 of Number; if none matches, or nothing is selected
	 * afterwards, the first row is chosen. Example: with steps 1, 2 and 3 and Number 5, no row
	 * matches and row 0 (step 1) is selected.
	 */
	private void selectCueOrDefault(double Number)
	{
		CueListTableModel model = cueListTable.getModel();
		Integer row = model.findRowForCue(Number);
		if (row != null)
		{
			selectRow(row);
		}
		if (cueListTable.getSelectedRowAsModelIndex() < 0 && model.getRowCount() > 0)
		{
			selectRow(0); // select first cue.
		}
	}

	/**
	 * Uses the one index both to select and to scroll, so it relies on view rows matching model
	 * rows.
	 */
	private void selectRow(int rowOrModelIndex)
	{
		cueListTable.getSelectionModel().setSelectionInterval(rowOrModelIndex, rowOrModelIndex);
		cueListTable.scrollToRow(rowOrModelIndex);
	}

	/**
	 * Returns null when no row is selected; otherwise the item goes through getItemAtRow, which
	 * loads it before it is returned.
	 */
	private DataItem getSelectedItem()
	{
		DataItem rv = null;
		int Row = cueListTable.getSelectedRowAsModelIndex();
		if (Row > -1)
		{
			CueListTableModel model = cueListTable.getModel();
			rv = model.getItemAtRow(Row);
		}
		return rv;
	}

	/**
	 * Row 0 holds the stack's first step, which these buttons never move, and row 1 already sits
	 * right after it. So Up and Top need index 2 or more, while Down and Bottom need a middle row.
	 * Example: with 5 rows, index 1 enables only Down and Bottom, index 4 only Up and Top, and
	 * index -1 or 0 enables none.
	 */
	private void updateMoveButtons()
	{
		int index = cueListTable.getSelectedRowAsModelIndex();
		boolean CanMoveUp = index > 1;
		linkTopButton.setEnabled(CanMoveUp);
		linkUpButton.setEnabled(CanMoveUp);

		boolean CanMoveDown = index > 0 && index < cueListTable.getModel().getRowCount() - 1;
		linkBottomButton.setEnabled(CanMoveDown);
		linkDownButton.setEnabled(CanMoveDown);
	}

	/**
	 * Sends the move keyword for the selected step and rebuilds the table from the order SystemIO
	 * returns. The first row is refused here as well as by the disabled buttons.
	 */
	private void moveSelectedCue(String move)
	{
		DataItem item = getSelectedItem();
		if (item != null && cueListTable.getSelectedRowAsModelIndex() != 0)
		{
			try
			{
				double step = item.getNumber();
				refreshCueList(SystemIO.Current.Stack_ChangeLinkOrder(step, move));
			}
			catch (Exception ex)
			{
				ExceptionHandling.ProcessSysIo(ex, true);
				// Reload the list if the move failed
				refreshCueList();
			}
			// Reselects by step number, not by row, so the highlight follows the moved step to its
			// new position, also after a failed move.
			selectCueOrDefault(item.getNumber());
		}
	}

	/**
	 * The step is recorded as deleted only after Stack_DeleteStep returns; a failure is reported
	 * and leaves the set unchanged. The table is not refreshed here; the caller does that.
	 */
	private void deleteCue(DataItem item)
	{
		try
		{
			double step = item.getNumber();
			SystemIO.Current.Stack_DeleteStep(step);
			_deletedSteps.add(step);
		}
		catch (Exception ex)
		{
			ExceptionHandling.ProcessSysIo(ex, true);
		}
	}

	/**
	 * Lays out three rows. The first holds the order icon, the four move buttons and the
	 * scrollable table side by side, the second the timeline, and the third a strip with the
	 * delete notice and the Delete and Save & Exit buttons.
	 */
	private void initComponents()
	{
		setBackground(new Color(239, 237, 238));
		setBorder(BorderFactory.createCompoundBorder(new RoundedCornersBorder(), null));
		setMinimumSize(new Dimension(798, 601));
		setPreferredSize(new Dimension(810, 550));
		setLayout(new MigLayout("fill, insets 0 0, gap 0 0", "[]", "0[push]10[grow 0]10[grow 0]"));

		JLabel orderImage = new JLabel();
		orderImage.setIcon(new ImageIcon(ResourceManager.getResource("images/order.png"))); // NOI18N
		add(orderImage, "split 3, aligny 50%");

		JPanel orderButtons = initOrderButtons();
		orderButtons.setBackground(getBackground());
		add(orderButtons, "gap 5 5 0 0, aligny 50%");

		JScrollPane cueListScrollPanel = new JScrollPane();
		cueListTable = new Table<CueListTableModel>();
		cueListScrollPanel.setBorder(Styles.createInputFieldBorder());
		cueListScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		cueListScrollPanel.setPreferredSize(new Dimension(560, 220));
		// An empty model still yields all seven columns, since the column count comes from
		// Columns, so initializeCueListTable can configure them before any step is loaded.
		cueListTable.setModel(new CueListTableModel());
		cueListTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_NEXT_COLUMN);
		cueListTable.setFocusable(false);
		cueListScrollPanel.setViewportView(cueListTable);
		add(cueListScrollPanel, "growx, growy, gapright 15");

		timeLinePanel = new TimeLinePanel();
		add(timeLinePanel, "newline, gapleft 15, gapright 15");

		JPanel bottomPanel = new JPanel(new MigLayout("fill, insets 0 0, gap 0 0", "[push][]push[]push"));
		bottomPanel.setBackground(getBackground());

		deleteMessage = new FlashMessage();
		deleteMessage.setHorizontalAlignment(SwingConstants.RIGHT);
		deleteMessage.setText("Cue deleted.");
		deleteMessage.setPreferredSize(new Dimension(200, 39));
		bottomPanel.add(deleteMessage, "gapright 10");

		deleteButton = new JButton("Delete");
		StyleManager.Apply(deleteButton, ButtonClass.Normal);
		deleteButton.setMnemonic('D');
		deleteButton.setPreferredSize(new Dimension(102, 39));
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				deleteButtonActionPerformed(evt);
			}
		});
		bottomPanel.add(deleteButton, "sizegroup buttons");

		saveButton = new JButton("Save & Exit");
		StyleManager.Apply(saveButton, ButtonClass.Normal);
		saveButton.setMnemonic('S');
		saveButton.setPreferredSize(new Dimension(102, 39));
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				saveButtonActionPerformed(evt);
			}
		});
		bottomPanel.add(saveButton, "height 0.4in!, width 140, sizegroup buttons");
		add(bottomPanel, "newline, growx");
	}

	/**
	 * Builds the four move buttons in one column. Each shows its own normal, disabled and pressed
	 * image and calls moveSelectedCue with its keyword through its action handler.
	 */
	private JPanel initOrderButtons()
	{
		JPanel orderButtons = new JPanel(new MigLayout("fill, insets 0 0, gap 0 0", "[]", "0[]24[]24[]24[]0"));
		String orderButtonStyle = "";

		linkTopButton = new JButton();
		linkTopButton.setIcon(new ImageIcon(ResourceManager.getResource("images/move_top.png")));
		linkTopButton.setToolTipText("Move after first step");
		linkTopButton.setBorder(null);
		linkTopButton.setContentAreaFilled(false);
		linkTopButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/move_top_disabled.png")));
		linkTopButton.setFocusPainted(false);
		linkTopButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/move_top_selected.png")));
		linkTopButton.setRolloverEnabled(false);
		linkTopButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				linkTopButtonActionPerformed(evt);
			}
		});
		orderButtons.add(linkTopButton, orderButtonStyle);

		linkUpButton = new JButton();
		linkUpButton.setIcon(new ImageIcon(ResourceManager.getResource("images/move_up.png")));
		linkUpButton.setToolTipText("Move up");
		linkUpButton.setBorder(null);
		linkUpButton.setContentAreaFilled(false);
		linkUpButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/move_up_disabled.png")));
		linkUpButton.setFocusPainted(false);
		linkUpButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/move_up_selected.png")));
		linkUpButton.setRolloverEnabled(false);
		linkUpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				linkUpButtonActionPerformed(evt);
			}
		});
		orderButtons.add(linkUpButton, "newline, " + orderButtonStyle);

		linkDownButton = new JButton();
		linkDownButton.setIcon(new ImageIcon(ResourceManager.getResource("images/move_down.png")));
		linkDownButton.setToolTipText("Move down");
		linkDownButton.setBorder(null);
		linkDownButton.setContentAreaFilled(false);
		linkDownButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/move_down_disabled.png")));
		linkDownButton.setFocusPainted(false);
		linkDownButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/move_down_selected.png")));
		linkDownButton.setRolloverEnabled(false);
		linkDownButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				linkDownButtonActionPerformed(evt);
			}
		});
		orderButtons.add(linkDownButton, "newline, " + orderButtonStyle);

		linkBottomButton = new JButton();
		linkBottomButton.setIcon(new ImageIcon(ResourceManager.getResource("images/move_bottom.png")));
		linkBottomButton.setToolTipText("Move to last");
		linkBottomButton.setBorder(null);
		linkBottomButton.setContentAreaFilled(false);
		linkBottomButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/move_bottom_disabled.png")));
		linkBottomButton.setFocusPainted(false);
		linkBottomButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/move_bottom_selected.png")));
		linkBottomButton.setRolloverEnabled(false);
		linkBottomButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				linkBottomButtonActionPerformed(evt);
			}
		});
		orderButtons.add(linkBottomButton, "newline, " + orderButtonStyle);
		return orderButtons;
	}

	private void initializeCueListTable()
	{
		cueListTable.getTableHeader().setFocusable(false);
		cueListTable.setDefaultRenderer(Object.class, new StripedAlignedTableCellRenderer(SwingConstants.LEFT));
		Dimension HeaderSize = cueListTable.getTableHeader().getPreferredSize();
		HeaderSize.height = 30;
		cueListTable.getTableHeader().setPreferredSize(HeaderSize);

		StyleManager.Apply(cueListTable);
		cueListTable.setRowHeight(25);
		cueListTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		// With auto-creation off, the setModel calls in refreshCueList keep the columns below with
		// their renderers, editors and widths instead of rebuilding default ones.
		cueListTable.setAutoCreateColumnsFromModel(false);

		TableColumnModel ColModel = cueListTable.getColumnModel();

		// Initialize Cue # Column
		TableColumn cueNumberCol = ColModel.getColumn(Columns.IndexOf(Columns.CueNumber));
		cueNumberCol.setMinWidth(45);
		cueNumberCol.setPreferredWidth(45);
		cueNumberCol.setMaxWidth(100);
		cueNumberCol.setResizable(true);
		cueNumberCol.setCellRenderer(new StripedAlignedTableCellRenderer(SwingConstants.RIGHT)
		{
			@Override
			public Object formatValue(Object value)
			{
				// Cue numbers always exist as a primitive, so this cast needs no null check,
				// unlike the Link column.
				return Formatting.StackStep((Double) value);
			}
		});

		// Initialize Title Column
		TableColumn titleCol = ColModel.getColumn(Columns.IndexOf(Columns.Title));
		DefaultCellEditor titleEdit = new DefaultCellEditor(new TextField());
		// A click count of 0 lets any mouse click start editing the title.
		titleEdit.setClickCountToStart(0);
		titleCol.setCellEditor(titleEdit);

		// Initialize Fade/Wait Columns
		Columns[] TimingColumns = new Columns[] { Columns.UpFade, Columns.DownFade, Columns.Follow, Columns.Wait };
		for (Columns col : TimingColumns)
		{
			// Only the Follow column passes true for the zeroIsInfinite flag to Formatting.Timing;
			// the fades and Wait pass false.
			final boolean zeroIsInfinite = col == Columns.Follow;
			TableColumn timingCol = ColModel.getColumn(Columns.IndexOf(col));
			timingCol.setMinWidth(80);
			timingCol.setPreferredWidth(80);
			timingCol.setMaxWidth(120);
			timingCol.setResizable(true);
			timingCol.setCellRenderer(new StripedAlignedTableCellRenderer(SwingConstants.RIGHT)
			{
				@Override
				public Object formatValue(Object value)
				{
					// Values are held as double but formatted as float.
					return Formatting.Timing((float) (((Double) value).doubleValue()), zeroIsInfinite, false);
				}
			});
			timingCol.setCellEditor(new TimingCellEditor());
		}

		// Initialize Link Column
		TableColumn linkCol = ColModel.getColumn(Columns.IndexOf(Columns.Link));
		linkCol.setMinWidth(45);
		linkCol.setPreferredWidth(45);
		linkCol.setMaxWidth(100);
		linkCol.setResizable(true);
		linkCol.setCellRenderer(new StripedAlignedTableCellRenderer(SwingConstants.RIGHT)
		{
			@Override
			public Object formatValue(Object value)
			{
				// Link is null when the step has no next step, and the renderer then passes null
				// through instead of formatting it.
				return value != null ? Formatting.StackStep(((Double) value).doubleValue()) : null;
			}
		});

		cueListTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				cueListTable_SelectionChanged(e);
			}
		});
	}

	private void cueListTable_SelectionChanged(ListSelectionEvent e)
	{
		// Ignores intermediate events while a selection is still changing, so the timeline is
		// redrawn once per final selection.
		if (e.getValueIsAdjusting() == false)
		{
			DataItem item = getSelectedItem();
			// When nothing is selected this stores 0, which initialize later looks up as a step
			// number.
			_SelectedStepNumber = item != null ? item.getNumber() : 0;
			timeLinePanel.drawCueListGraphic(item);
			deleteButton.setEnabled(item != null);
			updateMoveButtons();
		}
	}

	/**
	 * Asks for confirmation, deletes at once through SystemIO, then rebuilds the list and keeps
	 * the selection at the same row position.
	 */
	private void deleteButtonActionPerformed(ActionEvent evt)
	{
		DataItem item = getSelectedItem();
		if (item != null && Application.ConfirmOperation("Delete Cue?", "Are you sure you want to delete the selected cue?\n\nThis operation cannot be undone.", true))
		{
			deleteCue(item);
			// refresh
			int Index = cueListTable.getSelectedRowAsModelIndex();
			refreshCueList();
			// Make sure we don't keep index past end
			if (Index >= cueListTable.getModel().getRowCount())
			{
				Index = cueListTable.getModel().getRowCount() - 1;
			}
			selectRow(Index);
			deleteMessage.display();
		}
	}

	/**
	 * Ends any open cell edit so the value being typed is included, then writes all edits and
	 * hides the dialog. Moves and deletes were already applied when they were made.
	 */
	private void saveButtonActionPerformed(ActionEvent evt)
	{
		cueListTable.commitOrRevertCurrentEdit();
		saveInlineEdits();
		setVisible(false); // Save and close
	}

	/**
	 * Top sends SECOND, which places the step right after the first step that cannot move, as its
	 * tooltip says.
	 */
	private void linkTopButtonActionPerformed(ActionEvent evt)
	{
		moveSelectedCue("SECOND");
	}

	private void linkUpButtonActionPerformed(ActionEvent evt)
	{
		moveSelectedCue("UP");
	}

	private void linkDownButtonActionPerformed(ActionEvent evt)
	{
		moveSelectedCue("DOWN");
	}

	private void linkBottomButtonActionPerformed(ActionEvent evt)
	{
		moveSelectedCue("LAST");
	}

	/**
	 * Applies any inline edits to the scene data.
	 */
	private void saveInlineEdits()
	{
		// Only items marked changed are written. Each one re-reads the stored step, so keys this
		// dialog does not edit, such as NextStep, keep their stored values.
		CueListTableModel model = cueListTable.getModel();
		for (DataItem data : model.getItems())
		{
			if (data.hasChanges())
			{
				try
				{
					JSONObject scene = SystemIO.Current.Stack_GetStep(data.getNumber());
					// optBoolean yields false when IsEmpty is absent, so only steps that report
					// IsEmpty as true are skipped, and those are not counted as modified.
					if (!scene.optBoolean("IsEmpty"))
					{
						data.pushLiveEditValuesTo(scene);
						SystemIO.Current.Stack_SetStep(scene);
						_modifiedSteps.add(data.getNumber());
					}
				}
				catch (Exception ex)
				{
					// Each failure is wrapped with the step number and reported, and the loop goes
					// on to the remaining steps.
					Exception wrap = new Exception("Failed to save stack step: " + data.getNumber(), ex);
					ExceptionHandling.ProcessSysIo(wrap, true);
				}
			}
		}
	}

	/**
	 * Constant order is the table's column order, since every model column index is an ordinal.
	 * Reordering the constants therefore reorders the columns and also changes the order in which
	 * copyLiveEditValuesFrom applies values.
	 */
	private enum Columns
	{
		/**
		 * CueNumber and Link are read-only. Constants without header text use their own name, so
		 * the Title, Follow and Wait headers read as those names.
		 */
		CueNumber("Cue#", true), Title, UpFade("Up Fade"), DownFade("Down Fade"), Follow, Wait, Link(null, true);

		private final String _HeaderText;
		private final boolean _readOnly;

		Columns()
		{
			this(null);
		}

		Columns(String HeaderText)
		{
			this(HeaderText, false);
		}

		Columns(String HeaderText, boolean readonly)
		{
			_HeaderText = HeaderText;
			_readOnly = readonly;
		}

		public boolean isReadOnly()
		{
			return _readOnly;
		}

		public String getHeaderText()
		{
			return _HeaderText != null ? _HeaderText : toString();
		}

		/**
		 * Gives the same value as ordinal() by scanning values(); only a null argument yields -1.
		 * Example: Follow is the fifth constant, so IndexOf(Follow) is 4.
		 */
		public static int IndexOf(Columns Value)
		{
			int rv = -1;
			int Index = 0;
			for (Columns Item : values())
			{
				if (Value == Item)
				{
					rv = Index;
					break;
				}
				++Index;
			}
			return rv;
		}
	}

	/**
	 * Maps each row to a DataItem and each column index to a Columns constant by ordinal.
	 */
	private static class CueListTableModel extends TypedTableModel<DataItem>
	{
		@Override
		public DataItem getItemAtRow(int modelRow)
		{
			// Every row access loads the item if needed, so the first render of a row costs one
			// Stack_GetStep call, and a failed load is tried again on the next access.
			DataItem rv = super.getItemAtRow(modelRow);
			rv.ensureLoaded();
			return rv;
		}

		@Override
		public int getColumnCount()
		{
			return Columns.values().length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return getItemAtRow(rowIndex).getValue(Columns.values()[columnIndex]);
		}

		@Override
		public String getColumnName(int column)
		{
			return Columns.values()[column].getHeaderText();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			Class<?> rv;
			switch (Columns.values()[columnIndex])
			{
				case CueNumber:
				case DownFade:
				case UpFade:
				case Follow:
				case Link:
				case Wait:
					rv = Double.class;
					break;
				// Title is the only column whose class is left to the base class.
				default:
					rv = super.getColumnClass(columnIndex);
					break;
			}
			return rv;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// DataItem.setValue throws for CueNumber, so edits must be kept from reaching it for
			// that column.
			return !Columns.values()[columnIndex].isReadOnly();
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			getItemAtRow(rowIndex).setValue(Columns.values()[columnIndex], aValue);
		}

		private DataItem findValue(double cueNumber)
		{
			return Iterables2.firstOrDefault(getItems(), new Predicate<DataItem>()
			{
				@Override
				public boolean apply(DataItem t)
				{
					// Step numbers are compared within 0.05 to absorb double rounding; steps are
					// at least 0.1 apart.
					return Math.abs(t.getNumber() - cueNumber) < .05;
				}
			});
		}

		/**
		 * Returns the row of the first step within 0.05 of Number, or null when none matches;
		 * callers then fall back to another row.
		 */
		private Integer findRowForCue(final double Number)
		{
			int rv = Iterables2.findIndex(getItems(), new Predicate<DataItem>()
			{
				@Override
				public boolean apply(DataItem t)
				{
					return Math.abs(t.getNumber() - Number) < .05;
				}
			});
			return rv >= 0 ? rv : null;
		}
	}

	/**
	 * Holds one step's values as the table shows and edits them. It starts with only its number,
	 * fills the other fields from SystemIO on first load, and keeps edits in memory until they are
	 * saved.
	 */
	protected static class DataItem extends DataModelBase
	{
		private final double _Number;
		/**
		 * Stays false after a failed load, so the next access tries again.
		 */
		private boolean _isLoaded;
		private String _Title;
		private double _Follow;
		private double _Wait;
		private double _UpFade;
		private double _DownFade;
		/**
		 * Boxed so that a step without a next step can hold null.
		 */
		private Double _Link;
		private boolean _hasChanges;

		public double getNumber()
		{
			return _Number;
		}

		public double getFollow()
		{
			return _Follow;
		}

		public double getWait()
		{
			return _Wait;
		}

		public double getUpFade()
		{
			return _UpFade;
		}

		public double getDownFade()
		{
			return _DownFade;
		}

		Object getValue(Columns which)
		{
			Object rv;
			switch (which)
			{
				case CueNumber:
					rv = _Number;
					break;
				case DownFade:
					rv = _DownFade;
					break;
				case UpFade:
					rv = _UpFade;
					break;
				case Follow:
					rv = _Follow;
					break;
				case Link:
					rv = _Link;
					break;
				case Wait:
					rv = _Wait;
					break;
				case Title:
					rv = _Title;
					break;
				default:
					throw new UnexpectedEnumerationException(which);
			}
			return rv;
		}

		public DataItem(double stepNumber)
		{
			_Number = stepNumber;
		}

		public void ensureLoaded()
		{
			if (!_isLoaded)
			{
				try
				{
					JSONObject step = SystemIO.Current.Stack_GetStep(_Number);
					_Title = step.optString("Title", "");
					// getDouble throws when a timing key is missing. The error is reported without
					// marking the item loaded, and fields read before the failure keep their new
					// values.
					_Follow = step.getDouble("FollowTime");
					_Wait = step.getDouble("WaitTime");
					_UpFade = step.getDouble("UpFade");
					_DownFade = step.getDouble("DownFade");
					if (step.has("NextStep") && !step.isNull("NextStep")) // Next step may be missing or null
						_Link = step.getDouble("NextStep");
					else
						_Link = null;
					_isLoaded = true;
				}
				catch (Exception ex)
				{
					ExceptionHandling.ProcessSysIo(ex, false);
				}
			}
		}

		/**
		 * Stores one edited column, fires a property change only if the value really changed, and
		 * marks the item changed either way. Example: setting UpFade to 2.5 also sets DownFade to
		 * 2.5 through the recursive call, which stops there because DownFade does not recurse.
		 */
		void setValue(Columns which, Object value)
		{
			Object oldValue = getValue(which);
			switch (which)
			{
				case DownFade:
					_DownFade = convertDouble(value);
					break;
				case UpFade:
					_UpFade = convertDouble(value);
					break;
				case Follow:
					_Follow = convertDouble(value);
					break;
				case Link:
					_Link = (Double) value;
					break;
				case Wait:
					_Wait = convertDouble(value);
					break;
				case Title:
					_Title = (String) value;
					break;
				default:
					throw new UnexpectedEnumerationException(which);
			}
			Object newValue = getValue(which);
			firePropertyChangeIfValuesChanged(which.name(), oldValue, newValue);
			// Set even when the new value equals the old one, so any edit marks the row for saving
			// and for carrying over on rebuilds.
			_hasChanges = true;

			if (which == Columns.UpFade)
				setValue(Columns.DownFade, _UpFade);
		}

		/**
		 * The value must be a non-null Double; null would throw on unboxing.
		 */
		private double convertDouble(Object value)
		{
			return (Double) value;
		}

		public boolean hasChanges()
		{
			return _hasChanges;
		}

		/**
		 * Writes the same keys ensureLoaded reads except NextStep, so link order changes only
		 * through Stack_ChangeLinkOrder.
		 */
		private void pushLiveEditValuesTo(JSONObject dest)
		{
			dest.put("Title", _Title);
			dest.put("FollowTime", _Follow);
			dest.put("WaitTime", _Wait);
			dest.put("UpFade", _UpFade);
			dest.put("DownFade", _DownFade);
		}

		private void copyLiveEditValuesFrom(DataItem source)
		{
			// The stored step is read first, so Link shows the step's next step after a move.
			ensureLoaded();
			// Copying runs in Columns order, so UpFade first overwrites DownFade, and DownFade is
			// then set from the source, which keeps the source's own down fade. Setting the
			// editable columns also marks this item changed, so its edits carry on through further
			// rebuilds.
			for (Columns c : Columns.values())
				if (!c.isReadOnly())
					setValue(c, source.getValue(c));
			// Marking the item loaded after copying stops a later ensureLoaded, even after a
			// failed load above, from replacing the copied edits with stored values.
			_isLoaded = true;
		}
	}
}
