/*
 * Runs the setup screen that places show fixtures at DMX addresses. The left column holds either
 * an add panel or an edit panel. The add panel has a manufacturer combo and a fixture type list
 * that can open and close groups; the edit panel works on one fixture. The right side switches
 * through a CardLayout between a paged grid for one DMX line and a sortable table of every
 * fixture. refreshFixtures reloads the shared fixtures and fixtureRanges lists from SystemIO, and
 * both the table model and the grid read them. editFixture, addFixtureType, currentDmxLine and the
 * hover state set by dmxGrid_cellHovered decide what clicks, drops and the help text do.
 */
package meldeto.subscreens.setup;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.controls.ComboBox;
import meldeto.controls.DynamicPageableHostPanel;
import meldeto.controls.ListBox;
import meldeto.controls.PageManager;
import meldeto.controls.Table;
import meldeto.controls.dmxgrid.BubbleRange;
import meldeto.controls.dmxgrid.DmxGrid;
import meldeto.controls.dmxgrid.Range;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.subscreens.setup.fixturetype.FixtureTypeEdit;
import meldeto.sysio.SystemIO;
import meldeto.uielements.Corners;
import meldeto.uielements.RoundedCornersBorder;
import meldeto.util.DmxAddress;
import meldeto.util.ListItem;
import meldeto.windows.PanelDialogBase;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////
////// Code for the dmx fixture assignment sub-screen	///////
/////////////////////////////////////////////////////////////

public class DmxAssignment extends meldeto.subscreens.SubScreen {
	/**
	 * Group parent whose children are currently inserted into the fixture type list model right
	 * after it; null when no group is open.
	 */
	private FixtureListItem _openGroup;
	/**
	 * Model index of _openGroup when it was opened; closeGroup derives the child row range from
	 * it, so it is only meaningful while _openGroup is non-null.
	 */
	private int groupIndex;

	/** 
	 * Create the panel.
	 */
	public DmxAssignment() {
		super(false, false);
		
		initComponents();
	}
	
	private void initComponents(){
		
		// Column 0 (180 px) is shared by the add and edit panels, both placed in cell 0 0 over two
		// rows; hidemode 1 gives whichever is hidden zero size. Column 1 holds the tab buttons on
		// a 53 px row and the tab contents below.
		setLayout(new MigLayout("fill, insets 0 20 17 20, hidemode 1", "[180!]28![]push[]", "[53!]0[]"));
		
		////////////////////////
		///////Add Panel
		////////////////////////
		
		addFixturePanel = new JPanel(new MigLayout("fill, insets 0 0 0 0", "[180!, fill]", "[20!][33!]0[]5![165!]"));
		addFixturePanel.setBackground(getBackground());
		addFixturePanel.setFocusable(false);
		
		JLabel AddNew = new JLabel("Add New:");
		StyleManager.Apply(AddNew);
		addFixturePanel.add(AddNew, "grow");
		
		manufacturerList = new ComboBox("Manuf.");
		manufacturerList.setMaximumRowCount(15);
		// Each manufacturer selection rebuilds the fixture type list from that manufacturer's
		// fixture array.
		manufacturerList.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(final java.awt.event.ActionEvent e){
				manufacturerList_selectionChanged(e);
			}
		});
		
		addFixturePanel.add(manufacturerList, "cell 0 1, growx, height 32!, width 180!, aligny top");
		
		fixtureTypeList = new ListBox("Fixture");
		fixtureTypeList.setFixedCellHeight(Styles.listItemHeight);
		fixtureTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Dragging a fixture type onto the grid is received by DmxGridTransferHandler, which opens
		// the add dialog at the drop address.
		fixtureTypeList.setDragEnabled(true);
		// A left double-click adds the selected type without touching the grid; see
		// fixtureTypeList_mouseClicked.
		fixtureTypeList.addMouseListener(new MouseAdapter(){
			public void mouseClicked(final MouseEvent e){
				fixtureTypeList_mouseClicked(e);
			}
		});
		fixtureTypeList.addListSelectionListener(new javax.swing.event.ListSelectionListener(){
			public void valueChanged(final ListSelectionEvent e){
				fixtureTypeList_selectionChanged(e);
			}
		});
		final JScrollPane scrollPanel1 = new JScrollPane(fixtureTypeList);
		scrollPanel1.setFocusable(false);
		scrollPanel1.setBorder(null);
		scrollPanel1.getViewport().setFocusable(false);
		scrollPanel1.getHorizontalScrollBar().setFocusable(false);
		scrollPanel1.getVerticalScrollBar().setFocusable(false);
		StyleManager.Apply(fixtureTypeList);
		
		addFixturePanel.add(scrollPanel1, "cell 0 2, push, grow");
	
		helpText = StyleManager.createHelpText(true);
		addFixturePanel.add(helpText, "cell 0 3, grow");
		
		// The add panel spans both rows so its type list can use the full height under the tabs.
		add(addFixturePanel, "spany 2, grow");
		
		////////////////////////
		///////Edit Panel
		////////////////////////
		
		editFixturePanel = new JPanel(new MigLayout("fillx, insets 0 0 0 0, gapy 5!, hidemode 3", "[fill]2![fill]", ""));
		editFixturePanel.setFocusable(false);
		editFixturePanel.setBackground(getBackground());
		
		JLabel tempLabel = new JLabel("Edit Fixture:");
		StyleManager.Apply(tempLabel);
		editFixturePanel.add(tempLabel, "grow, span 2, wrap");
		
		editFields = new FixtureEditFields(false, true);
		editFields.setBackground(getBackground());
		editFixturePanel.add(editFields, "span 2, wrap");
		
		final JButton Save = new JButton("Save");
		StyleManager.Apply(Save);
		Save.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(final java.awt.event.ActionEvent e){
				save_actionPerformed(e);
			}
		});
		editFixturePanel.add(Save, "sizegroup editbuttons, gaptop 10, height 40!");
		// Save is the default button, so the default-button key saves the edit fields.
		setDefaultButton(Save);
		
		final JButton Cancel = new JButton("Cancel");
		StyleManager.Apply(Cancel);
		Cancel.addActionListener(new java.awt.event.ActionListener() {
			@Override public void actionPerformed(final java.awt.event.ActionEvent e) {
				cancel_actionPerformed(e);
			}
		});
		editFixturePanel.add(Cancel, "sizegroup editbuttons, height 40!, wrap");
		
		deleteFixture = new JButton("Delete");
		StyleManager.Apply(deleteFixture);
		deleteFixture.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(final java.awt.event.ActionEvent e){
				delete_actionPerformed(e);
			}
		});
		editFixturePanel.add(deleteFixture, "sizegroup editbuttons, gaptop 20!, span 2, alignx center, height 40!, growx 0");
		
		// Shares cell 0 0 with the add panel; editFixture() and addFixtureMode() keep exactly one
		// of the two visible.
		add(editFixturePanel, "cell 0 0, spany 2, growx, top");
		// Starts visible, but screenActivated calls addFixtureMode, which hides it again.
		editFixturePanel.setVisible(true);
		
		////////////////////////
		///////Fixture List/Grid
		////////////////////////
		
		//Tabs
		final String TabButtonStyle = "cell 1 0, sizegroup tabs, aligny bottom";
		// One tab per DMX line, labelled from 'A' upward; for example LineIndex 2 gives "Line C",
		// and 'C' is what the listener passes to changeTab.
		dmxLineButtons = new ArrayList<>();
		for(int LineIndex = 0; LineIndex < Capabilities.getNumberOfDmxLines(); ++LineIndex){
			final char LineValue = (char)('A' + LineIndex);
			final JButton Line = new JButton("Line " + LineValue);
			add(Line, TabButtonStyle);
			StyleManager.Apply(Line, ButtonClass.SetupTab);
			Line.setMargin(new Insets(2, 8, 2, 8));
			Line.addActionListener(new java.awt.event.ActionListener(){
				public void actionPerformed(final java.awt.event.ActionEvent e){
					changeTab(LineValue);
				}
			});
			dmxLineButtons.add(Line);
		}
		// The list tab passes null to changeTab; a null currentDmxLine means list view throughout
		// this class.
		listViewTab = new JButton("List");
		StyleManager.Apply(listViewTab, ButtonClass.SetupTab);
		listViewTab.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(final java.awt.event.ActionEvent e){
				changeTab(null);
			}
		});
		add(listViewTab, TabButtonStyle);

		
		undoFixtureAdd = new JButton("Undo Fixture Add");
		StyleManager.Apply(undoFixtureAdd, ButtonClass.Normal);
		undoFixtureAdd.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(final java.awt.event.ActionEvent e){
				undoFixtureAdd_actionPerformed(e);
			}
		});
		// The undo stack is static, so entries from an earlier instance of this screen keep the
		// button enabled.
		undoFixtureAdd.setEnabled(!s_undoStack.isEmpty());
		// split 2 puts this button and "Edit Fixture Types" in the same cell.
		add(undoFixtureAdd, "split 2, aligny 50%, height 39!");
		
		final JButton editFixtureTypes = new JButton("Edit Fixture Types");
		StyleManager.Apply(editFixtureTypes, ButtonClass.Normal);
		editFixtureTypes.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(final java.awt.event.ActionEvent e){
				editFixtureTypes_actionPerformed(e);
			}
		});
		add(editFixtureTypes, "aligny 50%, height 39!, wrap");
		
		////////////////////////
		///////Panel container
		////////////////////////
		
		tabContentsPanel = new JPanel();
		tabContentsPanel.setFocusable(false);
		// Holds the "LIST" and "GRID" cards; changeTab shows one of them according to
		// currentDmxLine.
		tabContentsPanel.setLayout(new CardLayout());
		tabContentsPanel.setBackground(Styles.listBackground);
		tabContentsPanel.setBorder(new RoundedCornersBorder(Corners.NORTH_EAST, Corners.SOUTH_EAST, Corners.SOUTH_WEST));
		add(tabContentsPanel, "spanx 2, grow, push");
		
		////////////////////////
		///////List panel contents
		////////////////////////
		
		listViewContents = new JPanel(new MigLayout("fill, hidemode 3, wrap 1, insets 0", "", ""));
		listViewContents.setFocusable(false);
		
		// Text is set to "Add <type name>" when a type is selected; the button is shown only while
		// addFixtureType is non-null.
		listViewAddFixture = new JButton();
		StyleManager.Apply(listViewAddFixture, ButtonClass.Normal);
		listViewAddFixture.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(final java.awt.event.ActionEvent e){
				listViewAddFixture_actionPerformed(e);
			}
		});
		listViewContents.add(listViewAddFixture, "alignx center, grow 0 0, height 39!");
	
		listTable = new Table<>();
		listTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		listTable.setModel(new FixtureTableModel());
		// The table is sorted, so view rows differ from rows in fixtures; every lookup goes
		// through convertRowIndexToModel or convertRowIndexToView.
		listTable.setAutoCreateRowSorter(true);
		// Sorts ascending on column 0, which is Start Address because Columns declares it first.
		listTable.getRowSorter().toggleSortOrder(0);
		listTable.setCellSelectionEnabled(false);
		listTable.setRowSelectionAllowed(true);
		listTable.setColumnSelectionAllowed(false);
		listTable.setFocusable(false);
		listTable.getTableHeader().setFocusable(false);
		
		listTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer(){
			@Override public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column){
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Wraps the default border with 5 px of left padding so text does not touch the
				// cell edge.
				this.setBorder(BorderFactory.createCompoundBorder(this.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));
				return this;
			}
		});
		final Dimension HeaderSize = listTable.getTableHeader().getPreferredSize();
		HeaderSize.height = 30;
		listTable.getTableHeader().setPreferredSize(HeaderSize);
		StyleManager.Apply(listTable);
		listTable.setRowHeight(40);
		listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		TableColumnModel ColModel = listTable.getColumnModel();
		// Column positions match Columns declaration order because the model builds its columns
		// from Columns.values().
		TableColumn startAddressCol = ColModel.getColumn(Columns.IndexOf(Columns.StartAddress));
		startAddressCol.setMinWidth(100);
		startAddressCol.setPreferredWidth(100);
		startAddressCol.setMaxWidth(120);
		startAddressCol.setResizable(true);
		TableColumn boardChannelCol = ColModel.getColumn(Columns.IndexOf(Columns.BoardChannel));
		boardChannelCol.setMinWidth(100);
		boardChannelCol.setPreferredWidth(100);
		boardChannelCol.setMaxWidth(120);
		boardChannelCol.setResizable(true);
		final DefaultTableCellRenderer RightAlignedRenderer = new DefaultTableCellRenderer();
		RightAlignedRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		boardChannelCol.setCellRenderer(RightAlignedRenderer);
		
		// Selecting a row opens that fixture in the edit panel unless changeTab is selecting it
		// programmatically.
		listTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener(){
			public void valueChanged(final javax.swing.event.ListSelectionEvent e){
				listTable_selectionChanged(e);
			}
		});

		final JScrollPane pane = new JScrollPane(listTable);
		pane.setBorder(null);
		pane.setFocusable(false);
		pane.getViewport().setFocusable(false);
		listViewContents.add(pane, "grow");
		
		tabContentsPanel.add(listViewContents, "LIST");
		
		////////////////////////
		///////Dmx Grid Panel
		////////////////////////

		final DynamicPageableHostPanel GridViewContents = 
				new DynamicPageableHostPanel(new MigLayout("fill, hidemode 3, insets 0", "[]", "[fill]"));
		
		GridViewContents.setFocusable(false);
		// The three page buttons are registered with the PageManager, which pages dmxGrid;
		// GridViewContents also gets the page panel as its paging control.
		final PageManager Pager = new PageManager();
		dmxGrid = new DmxGrid();
		dmxGrid.setFocusable(false);
		dmxGrid.setSize(647, 457);
		// Drops from the fixture type list are tested and handled by DmxGridTransferHandler.
		dmxGrid.setTransferHandler(new DmxGridTransferHandler());
		// Hover sets _CurrentGridHoverState and the preview range; click then acts on that state,
		// so the two handlers depend on each other.
		dmxGrid.addChangeListener(new meldeto.controls.dmxgrid.DmxGridEventListener(){

			@Override public void cellHovered(final CellHoverEventObject evt) {
				dmxGrid_cellHovered(evt);
			}

			@Override public void cellClicked(final CellEventObject evt) {
				dmxGrid_cellClicked(evt);
			}
		});
		JPanel pagePanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", ""));
		pagePanel.setFocusable(false);
		tempLabel = new JLabel("Page:");
		StyleManager.Apply(tempLabel);
		pagePanel.add(tempLabel, "wrap");
		for(int Count = 0; Count < 3; ++Count){
			JButton PageButton = new JButton();
			StyleManager.Apply(PageButton, ButtonClass.Normal);
			PageButton.setText("0");
			pagePanel.add(PageButton, "sizegroup page, wrap, grow, height 39!");
			Pager.registerButton(PageButton);
		}
		Pager.setTarget(dmxGrid);
		GridViewContents.SetTarget(dmxGrid);
		GridViewContents.AddPagingControl(pagePanel);
		GridViewContents.add(dmxGrid, "growx, split 3");
		GridViewContents.add(Pager, "growx 0");
		GridViewContents.add(pagePanel, "growx 0, gapleft 5!");
		
		tabContentsPanel.add(GridViewContents, "GRID");
	}
	
	/**
	 * Reloads manufacturers and fixtures, then shows line A in add mode. refreshFixtures clears
	 * editFixture, so changeTab never restores a stale edit selection here.
	 */
	@Override public void screenActivated() {
		super.screenActivated();
		
		final int ManfacturerCount = refreshManufacturers();
		refreshFixtures();
		changeTab('A');
		addFixtureMode();
		// The count is zero both when the library is empty and when the SystemIO call fails before
		// adding any manufacturer.
		if(ManfacturerCount == 0)
			Application.ShowMessageBox("Library Failed to Load", "No library has been installed, so no fixtures are available.\n\nPlease install a Library Update (on the Updates screen).", 0);
	}
	
	/**
	 * The placeholder item carries an empty JSONArray, so choosing it leaves the type list empty.
	 * If parsing fails part way, the items added so far are still shown.
	 */
	private void manufacturerList_selectionChanged(final java.awt.event.ActionEvent e){
		final DefaultListModel model = new DefaultListModel();
		try { JSONArray fixtureTypes = (JSONArray)ListItem.getSelectedValue(manufacturerList);
			for(int index = 0; index < fixtureTypes.length(); ++index){
				JSONObject fixture = fixtureTypes.getJSONObject(index);
				FixtureListItem.AddToModel(fixture, model);
			}
		} catch (JSONException ex){ ExceptionHandling.Log(ex);}
		
		fixtureTypeList.setModel(model);
	}

	/**
	 * Adjusting events are ignored. addFixtureType is cleared first, so selecting a group parent
	 * or nothing hides the Add button. For a type item, closing another open group removes rows
	 * above it. JList then shifts the selection and fires a nested selection event, which does the
	 * work instead.
	 */
	private void fixtureTypeList_selectionChanged(final ListSelectionEvent e){
		if(!e.getValueIsAdjusting()){
			FixtureListItem item = (FixtureListItem) fixtureTypeList.getSelectedValue();
			addFixtureType = null;
			boolean alreadyHandled = false;
			if(item != null) {
				if(item.isGroupParent()){
					openGroup(item);
				} else if(item.getTypeName() != null) {
					int currentIndex = fixtureTypeList.getSelectedIndex();
					if(checkForGroupClose(item))
						;
					// Example: a group at row 2 with children in rows 3 to 5 is open and row 8 is
					// selected. Closing removes three rows, the selection moves to row 5, the
					// nested event loads the type, and this call stops because 8 differs from 5.
					if(currentIndex != fixtureTypeList.getSelectedIndex())
						alreadyHandled = true;
					
					if(!alreadyHandled)
					{
						// A failed lookup is reported and leaves addFixtureType null, so the Add
						// button stays hidden.
						try { addFixtureType = SystemIO.Current.FixtureType_GetInfo(item.getTypeName());
						}catch (final Exception Ex){
							ExceptionHandling.ProcessSysIo(Ex, true);
						}
					}
				}
			}
			if(!alreadyHandled){
				if(addFixtureType != null)
					listViewAddFixture.setText("Add " + addFixtureType.optString("DisplayName"));
				listViewAddFixture.setVisible(addFixtureType != null);
				updateHelpText();
			}
		}
	}
	
	/**
	 * Only one group is open at a time: any other open group is closed first, then this group's
	 * children are inserted directly after it. Example: parent at row 4 with two children puts
	 * them at rows 5 and 6.
	 */
	private void openGroup(FixtureListItem item) {
		if(item != _openGroup) {
			closeGroup();
			// A selection event fired while closeGroup removed rows may already have opened this
			// group.
			if(item == _openGroup)
				return;
			
			DefaultListModel model = (DefaultListModel) fixtureTypeList.getModel();
			// The parent's index is read after closeGroup, because removing an earlier group's
			// children moves the parent up.
			groupIndex = model.indexOf(item);
			int childIndex = groupIndex + 1;
			for(FixtureListItem child : item.getChildren()) {
				model.insertElementAt(child, childIndex);
				++childIndex;
			}
			
			_openGroup = item;
		}
	}
	
	/**
	 * Removes the inclusive child row range; for example groupIndex 4 with two children gives
	 * removeRange(5, 6). Groups are only created when a child is added, so the range is never
	 * empty.
	 */
	private void closeGroup() {
		if(_openGroup != null) {
			DefaultListModel model = (DefaultListModel) fixtureTypeList.getModel();
			int childStartIndex = groupIndex + 1;
			int childEndIndex = childStartIndex + _openGroup.getChildren().size() - 1;
			// _openGroup is cleared before the rows are removed, so selection events fired by the
			// removal see no open group.
			_openGroup = null;
			model.removeRange(childStartIndex, childEndIndex);
		}
	}

	/**
	 * Closes the open group only when the selected item is neither its parent nor one of its
	 * children, and reports whether it did.
	 */
	private boolean checkForGroupClose(FixtureListItem item) {
		boolean rv = false;
		if(_openGroup != null && item != _openGroup && !_openGroup.getChildren().contains(item)) {
			closeGroup();
			rv = true;
		}
		return rv;
	}
	
	/**
	 * In grid view the search for space starts at channel 1 of the current line; in list view it
	 * starts at address 1. launchAddFixtureDialog moves forward to the first free address.
	 */
	private void fixtureTypeList_mouseClicked(final MouseEvent e){
		if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
			launchAddFixtureDialog(currentDmxLine != null ? new DmxAddress(currentDmxLine.charValue(), 1) : new DmxAddress(1));
	}
	
	private void listTable_selectionChanged(final ListSelectionEvent e){
		// _ignoreListSelectionChange is set while changeTab selects the edited fixture's row, so
		// that selection does not restart the edit and reload the fields.
		if(!e.getValueIsAdjusting() && !_ignoreListSelectionChange){
			final int Row = listTable.getSelectedRow();
			if (Row > -1)
				editFixture(fixtures.get(listTable.convertRowIndexToModel(Row)));
		}
	}
	
	private void listViewAddFixture_actionPerformed(final java.awt.event.ActionEvent e){
		launchAddFixtureDialog(new DmxAddress(1));
	}
	
	private void save_actionPerformed(final java.awt.event.ActionEvent e){
		// The DMX check receives the fixture's own ID and channel count, so the fixture's current
		// addresses do not count as occupied.
		if (editFields.validateInput() && editFields.validateDmxAddress(editFixture.optInt("FixtureID"), editFixture.optInt("ChannelCount"))){
			// Copies the fields into editFixture before saving; if the save throws, the screen
			// stays in edit mode with the changed values.
			editFields.getData(editFixture);
			try { saveFixture(editFixture);
				addFixtureMode();
				refreshFixtures();
			}catch (final Exception ex){
				ExceptionHandling.ProcessSysIo(ex, true);
			}
		}
	}
	
	private void cancel_actionPerformed(final java.awt.event.ActionEvent e){
		addFixtureMode();
	}
	
	/**
	 * After a confirmed delete the fixtures are reloaded. In list view, the same view row is
	 * selected again, clamped to the last row, which opens that fixture for edit. Example:
	 * deleting row 5 of 6 leaves 5 rows, so row 4 is selected.
	 */
	private void delete_actionPerformed(final java.awt.event.ActionEvent e){
		if (Application.ConfirmOperation("Delete Fixture?", "Are you sure you want to remove this fixture from the show?\n\nThis will remove ALL data associated with this fixture.", true)){
			// A failed delete is reported, but the refresh and return to add mode still happen.
			try { SystemIO.Current.Fixture_DeleteFixture(editFixture.getInt("FixtureID"));
			}catch (final Exception ex){
				ExceptionHandling.ProcessSysIo(ex, true);
			}
			int tableSelectedRow = listTable.getSelectedRow();
			refreshFixtures();
			addFixtureMode();
			if(currentDmxLine == null && tableSelectedRow > -1 && listTable.getRowCount() > 0){
				if(tableSelectedRow >= listTable.getRowCount())
					tableSelectedRow = listTable.getRowCount() - 1;
				listTable.getSelectionModel().setSelectionInterval(tableSelectedRow, tableSelectedRow);
			}
		}
	}
	
	/**
	 * The dialog is modal, so the manufacturer list is reloaded only after it closes, picking up
	 * edited fixture types.
	 */
	private void editFixtureTypes_actionPerformed(final java.awt.event.ActionEvent e){
		final FixtureTypeEdit dlg = new FixtureTypeEdit();
		dlg.showModal();
		refreshManufacturers();
	}

	/**
	 * Records one add-dialog result: the type's display name and the IDs of every fixture it
	 * created. The IDs are copied into a new list.
	 */
	private static class UndoInfo{
		private final String fixtureName;
		private final List<Integer> fixtureIDs;
		public UndoInfo(final String fixtureName, final Iterable<Integer> fixtureIDs){
			this.fixtureName = fixtureName;
			this.fixtureIDs = Lists.newArrayList(fixtureIDs);
		}
		public List<Integer> getFixtureIDs(){ return fixtureIDs; }
		public String getFixtureName(){ return fixtureName; }
	}
	/**
	 * Static, so it is shared by every instance of this screen; entries are appended and the
	 * newest is last.
	 */
	private static final List<UndoInfo> s_undoStack = Lists.newArrayList();
	private void initializeUndo(final String DisplayName, final Iterable<Integer> fixtureIDs){
		s_undoStack.add(new UndoInfo(DisplayName, fixtureIDs));
		undoFixtureAdd.setEnabled(true);
	}
	
	/**
	 * The button is enabled only while the stack is non-empty, which getLast needs. The entry is
	 * removed only after confirmation. Each ID is deleted on its own, so a failure on one is
	 * reported and the remaining IDs are still deleted.
	 */
	private void undoFixtureAdd_actionPerformed(final java.awt.event.ActionEvent e){
		final UndoInfo Undo = Iterables.getLast(s_undoStack);
		
		final String Message = String.format("Are you sure you want to undo the previous fixture add operation?\n\n" + 
				"This will delete %d \"%s\" fixture(s)\nand ALL data associated with them.",
				Iterables.size(Undo.fixtureIDs), Undo.fixtureName);
		if(Application.ConfirmOperation("Undo Fixture Add?", Message, true)){
			for(final int FixtureID : Undo.getFixtureIDs()){
				try { SystemIO.Current.Fixture_DeleteFixture(FixtureID);
				} catch (final Exception ex) {
					ExceptionHandling.ProcessSysIo(ex, true);
				}
			}
			refreshFixtures();
			addFixtureMode();
			s_undoStack.remove(Undo);
			undoFixtureAdd.setEnabled(!s_undoStack.isEmpty());
		}
	}
	
	//////////////////////////////////////
	// Enumerations
	//////////////////////////////////////
	
	private enum GridHoverState{
		EditMove,
		AddNew,
		SelectForEdit,
		Disallowed,
		None
	}
	
	//////////////////////////////////////
	// Controls state
	//////////////////////////////////////
	
	private GridHoverState _CurrentGridHoverState = GridHoverState.None;
	
	/////////////////////////
	// Controls
	/////////////////////////
	
	private Character currentDmxLine;
	/**
	 * Button at index i is the tab for line 'A' + i; changeTab relies on this to mark the selected
	 * tab.
	 */
	private ArrayList<JButton> dmxLineButtons;
	
	private FixtureEditFields editFields;
	private ListBox fixtureTypeList;
	private JLabel helpText;
	
	private JButton listViewTab;
	private JPanel listViewContents;
	private ComboBox manufacturerList;
	private JPanel tabContentsPanel;
	private JPanel addFixturePanel;
	private JPanel editFixturePanel;
	private JButton listViewAddFixture;
	private JButton deleteFixture;
	private JButton undoFixtureAdd;
	private DmxGrid dmxGrid;
	private Table<FixtureTableModel> listTable;
	
	/**
	 * Fixture being edited, or null in add mode. It is one of the objects in fixtures, which
	 * changeTab relies on to find its table row.
	 */
	private JSONObject editFixture;
	/**
	 * FixtureType_GetInfo result for the selected type; null when no type item is selected or the
	 * lookup failed.
	 */
	private JSONObject addFixtureType;

	/**
	 * Acts on the state set by the last hover. The clicked fixture comes from the BubbleRange
	 * extra data attached in refreshFixtures.
	 */
	private void dmxGrid_cellClicked(final meldeto.controls.dmxgrid.DmxGridEventListener.CellEventObject evt) {
		JSONObject clickedFixture = null;
		if(evt.getActiveRange() instanceof BubbleRange && ((BubbleRange)evt.getActiveRange()).getExtraData() instanceof JSONObject)
			clickedFixture = (JSONObject) ((BubbleRange)evt.getActiveRange()).getExtraData();

		switch(_CurrentGridHoverState){
			case AddNew:
				launchAddFixtureDialog(new DmxAddress(currentDmxLine.charValue(), evt.getCellIndex()));
				break;
			case EditMove:
				if(editFixture != null){
					final int FixtureID = editFixture.optInt("FixtureID");
					// The new start address combines the current line with the clicked cell index.
					editFixture.put("StartAddress", new DmxAddress(currentDmxLine.charValue(), evt.getCellIndex()).getFullAddress());
					try {
						saveFixture(editFixture);
						// refreshFixtures rebuilds every fixture object and nulls editFixture, so
						// the moved fixture is found again by ID.
						refreshFixtures();
						final JSONObject Re_edit = findFixture(FixtureID);
						// If the edit fields still differ from the reloaded record, editing
						// continues on the new object with only the address field updated.
						// Otherwise edit mode ends and the cell under the cursor counts as a
						// fixture to select.
						if(Re_edit != null && editFields.hasChanges(Re_edit, true)){
							editFields.setSelectedDmxAddress(new DmxAddress(Re_edit.getInt("StartAddress")));
							editFixture = Re_edit;
							setBubbleRangeState(FixtureID, true);
						}else{
							setBubbleRangeState(FixtureID, false);
							addFixtureMode();
							_CurrentGridHoverState = GridHoverState.SelectForEdit;
						}
					}catch(final Exception ex){
						ExceptionHandling.ProcessSysIo(ex, true);
					}
				}
				break;
			case SelectForEdit:
				if(clickedFixture != null)
					editFixture(clickedFixture);
				break;
			default:
		}
	}
	
	/**
	 * The state is recomputed on every hover, starting from None. Over an empty cell or during a
	 * drag: edit mode gives EditMove if the edited fixture fits there, excluding its own
	 * addresses. Add mode gives AddNew if the empty run holds the type's channels, otherwise
	 * Disallowed; for example 6 channels over a 4-cell gap is Disallowed. With no type selected
	 * the state stays None. Over any other fixture the state is SelectForEdit.
	 */
	private void dmxGrid_cellHovered(final meldeto.controls.dmxgrid.DmxGridEventListener.CellHoverEventObject evt) {
		_CurrentGridHoverState = GridHoverState.None;
		final DmxAddress ThisAddress = new DmxAddress(currentDmxLine.charValue(), evt.getCellIndex());
		int ChannelCount = 0;
		if(evt.isEmptyRange() || evt.getTransferrable() != null){
			if(isEditMode()){
				if(SystemIO.isDmxAddressAvailable(ThisAddress, editFixture.optInt("ChannelCount"), editFixture.optInt("FixtureID"))){
					_CurrentGridHoverState = GridHoverState.EditMove;
					ChannelCount = editFixture.optInt("ChannelCount");
				}else
					_CurrentGridHoverState = GridHoverState.Disallowed;
			}else if (addFixtureType != null){
				if(evt.getEmptyCellCount() >= addFixtureType.optInt("ChannelCount")){
					_CurrentGridHoverState = GridHoverState.AddNew;
					ChannelCount = addFixtureType.optInt("ChannelCount");
				}else
					_CurrentGridHoverState = GridHoverState.Disallowed;
			}
		}else if(isEditMode() && editFixture.optInt("FixtureID") == evt.getActiveRange().getUniqueID()){
			// Hovering the edited fixture itself allows a move only from a cell after its start,
			// shifting it within or past its own range.
			if(evt.getCellIndex() > evt.getActiveRange().getLineStartAddress() && SystemIO.isDmxAddressAvailable(ThisAddress, editFixture.optInt("ChannelCount"), editFixture.optInt("FixtureID"))){
				_CurrentGridHoverState = GridHoverState.EditMove;
				ChannelCount = editFixture.optInt("ChannelCount");
			}
		}else
			_CurrentGridHoverState = GridHoverState.SelectForEdit;
		
		// Hovers are allowed by default; Disallowed and None turn this off below.
		evt.setAllowed(true);
		switch(_CurrentGridHoverState){
			case AddNew:
				// Ranges of more than 3 channels get the longer "Add Here" label.
				evt.setHoverRangeDisplay(new BubbleRange(ThisAddress, ChannelCount, -1, ChannelCount > 3 ? "Add Here" : "Add", Styles.dmxGrid_AddNewRange));
				break;
			case EditMove:
				evt.setHoverRangeDisplay(new BubbleRange(ThisAddress, ChannelCount, -1, "Move Here", Styles.dmxGrid_EditMoveRange));
				break;
			case SelectForEdit:
				// Ranges given to the grid are built in refreshFixtures as BubbleRanges, so the
				// cast holds; the fixture keeps its address, length and text and is only
				// recoloured.
				final BubbleRange Current = (BubbleRange)evt.getActiveRange();
				evt.setHoverRangeDisplay(new BubbleRange(Current.getDmxAddress(), Current.getChannelCount(), -1, Current.getText(), Styles.dmxGrid_SelectForEditRange));
				break;
			case Disallowed:
				// Only an empty run gets the disallowed overlay, sized to its empty cells.
				if(evt.isEmptyRange())
					evt.setHoverRangeDisplay(new BubbleRange(ThisAddress, evt.getEmptyCellCount(), -1, "", Styles.dmxGrid_DisallowedRange));
				evt.setAllowed(false);
				break;
			default:
				evt.setAllowed(false);
		}
	}
	
	/**
	 * Does nothing while another dialog is open or no type is selected. Otherwise it asks SystemIO
	 * for the first address from StartAddress that fits the type's channel count. A failure or
	 * null result shows the out-of-space message. A completed dialog pushes an undo entry for the
	 * new fixture IDs and reloads the fixtures.
	 */
	private void launchAddFixtureDialog(DmxAddress StartAddress){
		if(!PanelDialogBase.hasOpenDialogs() && addFixtureType != null){
			try {
				StartAddress = SystemIO.Current.Fixture_FindAvailableDmx(StartAddress, addFixtureType.getInt("ChannelCount"), null);
			}catch (final Exception Ex){
				ExceptionHandling.ProcessSysIo(Ex, true);
				StartAddress = null;
			}
			
			if(StartAddress != null){
				final AddFixtureDialog dialog = new AddFixtureDialog(Application.getWindow(), addFixtureType, StartAddress);
				dialog.showModal();
				if(!dialog.isCancelled()){
					initializeUndo(addFixtureType.optString("DisplayName"), dialog.getNewFixtureIDs());
					refreshFixtures();
				}
			}else{
				Application.ShowMessageBox("Out of Dmx Space", "There isn't enough space available to add this fixture.", 0);
			}
		}
	}
	
	/**
	 * Skipped while the help label is hidden. The HTML lists the type's name, channel count and
	 * notes, then tells the user how to add in the current view.
	 */
	private void updateHelpText() {
		if(helpText.isVisible()){
			if(addFixtureType == null)
				helpText.setText("<html>Select a manufacturer then a fixture type to add a new fixture.<br /><br />" +
						"To edit a fixture, select it on the right.</html>");
			else{
				final StringBuilder text = new StringBuilder();
				text.append("<html>").append("<b>").append(addFixtureType.optString("DisplayName")).append("</b><br />")
					.append("Channels: ").append(addFixtureType.optInt("ChannelCount")).append("<br />");
				
				String Notes = addFixtureType.optString("Notes");
				if(Notes != null){
					// Each run of CR/LF characters becomes one line break; for example "a\r\nb"
					// becomes "a<br />b".
					Notes = Notes.replaceAll("[\r\n]+", "<br />");
					text.append(Notes);
				}					
				text.append("<br /><hr />");
				if(currentDmxLine == null)
					text.append("To add this fixture, click the &quot;Add&quot; button on the right.");
				else
					text.append("To add this fixture, click on an available start address in the grid.");
				text.append("</html>");
				helpText.setText(text.toString());
			}
		}
	}
	
	/**
	 * Switches cards, resets the grid to page 0, shows the ranges for the new line and marks the
	 * matching tab. The tab index is the line letter minus 'A', so 'C' selects index 2 and null
	 * selects none.
	 */
	private void changeTab(final Character DmxLine) {
		currentDmxLine = DmxLine;
			
		final CardLayout Card = (CardLayout) tabContentsPanel.getLayout();
		Card.show(tabContentsPanel, (currentDmxLine == null ? "LIST" : "GRID"));
		dmxGrid.setPageIndex(0);
		refreshDmxGrid();
		updateHelpText();
		
		listViewTab.setSelected(currentDmxLine == null);
			
		final int LineIndex = currentDmxLine == null ? -1 : (currentDmxLine.charValue() - 'A');
		for(int ButtonIndex = 0; ButtonIndex < dmxLineButtons.size(); ++ButtonIndex)
			dmxLineButtons.get(ButtonIndex).setSelected(ButtonIndex == LineIndex);
		
		// In edit mode the edited fixture is kept in sight: list view selects and scrolls to its
		// sorted row, and grid view scrolls to it only if it sits on this line.
		if(isEditMode()){
			if(currentDmxLine == null){
				// editFixture is one of the objects in fixtures, so indexOf gives its model row,
				// which is then converted to the sorted view row.
				final int Index = listTable.convertRowIndexToView(fixtures.indexOf(editFixture));
				try {
					_ignoreListSelectionChange = true;
					listTable.getSelectionModel().setSelectionInterval(Index, Index);
				}finally{
					_ignoreListSelectionChange = false;
				}
				listTable.scrollToRow(Index);
			}else{
				final DmxAddress Address = new DmxAddress(editFixture.optInt("StartAddress"));
				if(Address.getLine() == currentDmxLine.charValue())
					dmxGrid.ensureIndexVisible(Address.getRelativeAddress());
			}
		}
	}
	
	/**
	 * LTP and HTP fixtures use different SystemIO calls. LTP sends the pan/tilt inversion and an
	 * optional board channel; HTP sends its channel count. A missing required key throws
	 * JSONException before any call.
	 */
	private void saveFixture(final JSONObject Fixture) throws Exception{
		if(Fixture.getBoolean("IsLtp"))
			SystemIO.Current.Fixture_SaveFixtureLtp(
				Fixture.getInt("FixtureID"), 
				Fixture.getString("Name"), 
				new DmxAddress(Fixture.getInt("StartAddress")), 
				Fixture.getBoolean("InvertPan"), 
				Fixture.getBoolean("InvertTilt"), 
				Fixture.optIntegerObject("BoardChannel", null));
		else
			SystemIO.Current.Fixture_SaveFixtureHtp(
				Fixture.getInt("FixtureID"), 
				Fixture.getString("Name"), 
				new DmxAddress(Fixture.getInt("StartAddress")), 
				Fixture.getInt("ChannelCount"));
	}
	
	/**
	 * Item 0 is a placeholder with an empty fixture array. The returned count excludes it, and if
	 * loading fails it covers only the manufacturers added before the failure.
	 */
	private int refreshManufacturers(){
		final DefaultComboBoxModel Manufacturers = new DefaultComboBoxModel();
		Manufacturers.addElement(new ListItem<JSONArray>(new JSONArray(), "Select Manufacturer..."));
		int ManufacturerCount = 0;
		try {
			JSONArray ItemsByManuf = SystemIO.Current.FixtureType_GetFullList();
			for(int index = 0; index < ItemsByManuf.length(); ++index){
				JSONObject Manuf = ItemsByManuf.getJSONObject(index);
				Manufacturers.addElement(new ListItem<JSONArray>(Manuf.getJSONArray("Fixtures"), Manuf.getString("Name")));
				++ManufacturerCount;
			}
		}catch(final Exception ex){
			ExceptionHandling.ProcessSysIo(ex, false);
		}
		manufacturerList.setModel(Manufacturers);
		// Resets the selection to the placeholder, so the fixture type list is left empty until a
		// manufacturer is chosen.
		manufacturerList.setSelectedIndex(0);
		return ManufacturerCount;
	}
	
	/**
	 * Rebuilds fixtures from a new SystemIO list and builds one grid range per fixture. If the
	 * fetch throws, the old lists are kept. Otherwise editFixture is nulled, so callers in edit
	 * mode must restore or leave it.
	 */
	private void refreshFixtures(){
		try {
			final JSONObject data = SystemIO.Current.Fixture_GetList(true);
			fixtures.clear();
			fixtureRanges.clear();
			editFixture = null;
			
			JSONArray Htp = data.getJSONArray("Fixtures_Htp");
			for(int index = 0; index < Htp.length(); ++index){
				JSONObject item = Htp.getJSONObject(index);
				// HTP entries are marked non-LTP and given a fixed type label for the table.
				item.put("IsLtp", false);
				item.put("TypeDisplayName", "Generic Dimmer");
				fixtures.add(item);
			}
			
			JSONArray Ltp = data.getJSONArray("Fixtures_Ltp");
			for(int index = 0; index < Ltp.length(); ++index){
				JSONObject item = Ltp.getJSONObject(index);
				item.put("IsLtp", true);
				fixtures.add(item);
			}
			
			for(final JSONObject fixture : fixtures){
				final int FixtureID = fixture.optInt("FixtureID");
				// Each range uses the fixture ID as its unique ID, defaults to 1 channel and
				// carries the fixture JSON as extra data for clicks.
				final BubbleRange range = new BubbleRange(
					new DmxAddress(fixture.optInt("StartAddress")), 
					fixture.optInt("ChannelCount", 1), 
					FixtureID, fixture.optString("Name"), 
					Styles.dmxGrid_NormalRange);
				range.setExtraData(fixture);
				fixtureRanges.add(range);
			}
			
			listTable.getModel().fireTableDataChanged();
			refreshDmxGrid();
		}catch(final Exception ex){
			ExceptionHandling.ProcessSysIo(ex, false);
		}
	}
	
	/**
	 * Only ranges on the current line go to the grid; list view passes an empty list.
	 */
	private void refreshDmxGrid(){
		final ArrayList<Range> currentLineRanges = new ArrayList<>();
		if(currentDmxLine != null){
			for(final BubbleRange R : fixtureRanges){
				if(R.getLine() == currentDmxLine.charValue())
					currentLineRanges.add(R);
			}
		}
		dmxGrid.setRanges(currentLineRanges);
	}
	
	/**
	 * Clearing the type selection fires the list handler, which nulls addFixtureType, so the user
	 * must pick the type again after editing. The previous fixture's range is recoloured before
	 * the new one is highlighted.
	 */
	private void editFixture(final JSONObject fixture){
		cancelFixtureEdit(false);
		addFixturePanel.setVisible(false);
		fixtureTypeList.clearSelection();
		editFixturePanel.setVisible(true);
		editFields.setData(fixture);
		editFixture = fixture;
		setBubbleRangeState(editFixture.optInt("FixtureID"), true);
		listViewAddFixture.setVisible(false);
		editFields.requestFocusInWindow();
	}
	
	/**
	 * Restores the normal colour of the edited fixture's range. Clearing the table selection fires
	 * the table listener with no row selected, which does nothing.
	 */
	private void cancelFixtureEdit(final boolean clearListTableSelection){
		if(editFixture != null)
			setBubbleRangeState(editFixture.optInt("FixtureID"), false);
		
		editFixture = null;
		if(clearListTableSelection)
			listTable.getSelectionModel().clearSelection();
	}
	
	/**
	 * Both conditions are needed: after refreshFixtures nulls editFixture, the edit panel can
	 * still be visible for a moment.
	 */
	private boolean isEditMode(){
		return editFixture != null && editFixturePanel.isVisible(); 
	}
	
	/**
	 * Recolours the first range with this fixture ID, which the grid also shows; it does nothing
	 * if no range has that ID.
	 */
	private void setBubbleRangeState(final int FixtureID, final boolean Selected){
		BubbleRange foundRange = null;
		for(final BubbleRange test : fixtureRanges){
			if(test.getUniqueID() == FixtureID){
				foundRange = test;
				break;
			}
		}
		if(foundRange != null)
			foundRange.setColors(Selected ? Styles.dmxGrid_EdittingRange : Styles.dmxGrid_NormalRange);
	}
	
	/**
	 * Ends any edit, clears the table selection and shows the add panel; the Add button follows
	 * the current addFixtureType.
	 */
	private void addFixtureMode(){
		cancelFixtureEdit(true);
		addFixturePanel.setVisible(true);
		editFixturePanel.setVisible(false);
		listViewAddFixture.setVisible(addFixtureType != null);
		updateHelpText();
	}
	
 	/**
 	 * Linear search by ID; returns null when no fixture has that ID.
 	 */
 	private JSONObject findFixture(final int FixtureID){
		JSONObject rv = null;
		for(final JSONObject test : fixtures){
			if(test.optInt("FixtureID") == FixtureID){
				rv = test;
				break;
			}
		}		
		return rv;
	}
		
	//////////////////////////////////////
	// Fixture list table stuff
	//////////////////////////////////////
	
	private static enum Columns{
		/**
		 * Declaration order sets the table's column order and the initial sort column.
		 */
		StartAddress("Start Address"),
		Name,
		Type,
		BoardChannel("Int. Channel");
		private final String _HeaderText;
		private Columns(){this(null);}
		private Columns(final String HeaderText){_HeaderText = HeaderText;}
		/**
		 * Constants without explicit text use their constant name as the header.
		 */
		public String getHeaderText() { return _HeaderText != null ? _HeaderText : this.toString();	}
		
		/**
		 * Returns the constant's position in values(), which is the table column index; returns -1
		 * only when Value is null.
		 */
		public static int IndexOf(final Columns Value){
			int rv = -1;
			int Index = 0;
			for(final Columns Item : Columns.values()){
				if(Value == Item){
					rv = Index;
					break;
				}
				++Index;
			}
			return rv;
		}
	};
	
	/**
	 * Reads the fixtures list directly, so refreshFixtures must call fireTableDataChanged after
	 * changing it. rowIndex here is a model row.
	 */
	private class FixtureTableModel extends AbstractTableModel{
		@Override public int getColumnCount() {
			return Columns.values().length;
		}

		@Override public int getRowCount() {
			return fixtures.size();
		}

		@Override public Object getValueAt(final int rowIndex, final int columnIndex) {
			return getValue(fixtures.get(rowIndex), Columns.values()[columnIndex]);
		}
		
		private Object getValue(final JSONObject fixture, final Columns which){
			Object rv;
			switch(which){
				case Name: rv = fixture.optString("Name"); break;
				// The address is shown as formatted text from DmxAddress.toString.
				case StartAddress: rv = DmxAddress.toString(fixture.optInt("StartAddress")); break;
				case Type: rv = fixture.optString("TypeDisplayName"); break;
				// Only LTP fixtures have a board channel; HTP rows, and LTP rows without one, show
				// an empty cell.
				case BoardChannel: rv = fixture.optBoolean("IsLtp") ? fixture.optIntegerObject("BoardChannel", null) : null; break;
				default: throw new UnexpectedEnumerationException(which);
			}
			return rv;
		}
		
		@Override public String getColumnName(final int column){
			return Columns.values()[column].getHeaderText();
		}

		@Override public Class<?> getColumnClass(final int columnIndex) {
			Class<?> rv;
			switch(Columns.values()[columnIndex]){
				// Declaring Integer makes the row sorter compare board channels as numbers.
				case BoardChannel: rv = Integer.class; break;
				default: rv = super.getColumnClass(columnIndex);
			}
	    	return rv;
	    }
	}

	/**
	 * All fixtures of the show, HTP first then LTP, in table model order.
	 */
	private ArrayList<JSONObject> fixtures = new ArrayList<>();
	/**
	 * One range per fixture, used for the grid and for edit highlighting by fixture ID.
	 */
	private ArrayList<BubbleRange> fixtureRanges = new ArrayList<>();
	private boolean _ignoreListSelectionChange = false;
	
	//////////////////////////////////////
	// Drag and drop for adding fixtures
	//////////////////////////////////////
	
	private class DmxGridTransferHandler extends TransferHandler implements DropTargetListener{
		
		/**
		 * Only drops are accepted; dmxGrid decides whether the drop point fits and shows the hover
		 * preview. The handler also registers itself as a DropTargetListener on the component's
		 * DropTarget, moving to a new target when it changes, so that dragExit can clear the
		 * preview.
		 */
		@Override public boolean canImport(final TransferHandler.TransferSupport support){
			boolean rv = false;
			if(support.isDrop()){
				final TransferHandler.DropLocation D = support.getDropLocation();
				rv = dmxGrid.testDropAndShowHover(D.getDropPoint(), support.getTransferable());
				
				final DropTarget DT = support.getComponent().getDropTarget();
				if(DT != _CurrentDropTarget){
					try{
						if(_CurrentDropTarget != null){
							_CurrentDropTarget.removeDropTargetListener(this);
							_CurrentDropTarget = null;
						}
						DT.addDropTargetListener(this);
						_CurrentDropTarget = DT;
					}catch(final TooManyListenersException ignore){}
				}
			}
			return rv;
		}
		
		/**
		 * The drop point becomes a cell on the current line. The add dialog uses the type selected
		 * in the fixture type list, which the drag started from. The method reports success even
		 * if no fixture is added.
		 */
		@Override public boolean importData(final TransferHandler.TransferSupport support){
			final int Address = dmxGrid.getAddressForPoint(support.getDropLocation().getDropPoint());
			launchAddFixtureDialog(new DmxAddress(currentDmxLine.charValue(), Address));
			return true;
		}

		@Override public void dragEnter(final DropTargetDragEvent dtde) {}

		@Override public void dragExit(final DropTargetEvent dte) {
			// Removes the grid's drag preview when the drag leaves the grid.
			dmxGrid.cancelDrag();
		}

		@Override public void dragOver(final DropTargetDragEvent dtde) {
			
		}

		@Override public void drop(final DropTargetDropEvent dtde) {
			
		}

		@Override public void dropActionChanged(final DropTargetDragEvent dtde) {}
		
		/**
		 * DropTarget this handler currently listens to; canImport moves the listener when the
		 * component's target changes.
		 */
		private DropTarget _CurrentDropTarget;
	}
	
	/**
	 * A list entry of one of three kinds: a plain fixture type, a group parent with a null type
	 * name and a children list, or a child shown with a prefixed name. Children enter the list
	 * model only while their group is open.
	 */
	private static class FixtureListItem{
		private static final String childDisplayPrefix = "  -> ";
		
		private final String _typeName;
		private String _displayName;
		private String _groupName;
		private List<FixtureListItem> _children;
		
		public FixtureListItem(String typeName, String displayName) { 
			_typeName = typeName; 
			_displayName = displayName; 
		}
		
		public List<FixtureListItem> getChildren() { return _children; }
		
		/**
		 * Only parents created in AddToModel have a children list.
		 */
		private boolean isGroupParent() { return _children != null; }
		
		public String getTypeName() { return _typeName; }
		
		@SuppressWarnings("unchecked")
		public static void AddToModel(final JSONObject fixture, final DefaultListModel model) throws JSONException {
			FixtureListItem item = new FixtureListItem(fixture.getString("TypeName"), fixture.getString("DisplayName"));
			if(fixture.has("Group")) {
				String groupName = fixture.getString("Group");
				FixtureListItem groupParent = null;
				for(Object test : model.toArray()) {
					// Only parents have a _groupName; for other items it is null and
					// equalsIgnoreCase returns false.
					if(groupName.equalsIgnoreCase(((FixtureListItem)test)._groupName)) {
						groupParent = (FixtureListItem) test;
						break;
					}
				}
				if(groupParent == null) {
					groupParent = new FixtureListItem(null, groupName);
					groupParent._groupName = groupName;
					groupParent._children = new ArrayList<>();
					model.addElement(groupParent);
				}
				
				// Pattern.quote makes the group name match literally, and (?i) removes it in any
				// letter case.
				String display = item._displayName.replaceAll("(?i)" + Pattern.quote(groupName), "").trim();
				item._displayName = childDisplayPrefix + display;
					
				groupParent._children.add(item);
			}
			else {
				model.addElement(item);
			}
		}
		
		/**
		 * The list shows entries by this text, so children appear with their prefix.
		 */
		public String toString() {
			return _displayName;
		}
	}
}
