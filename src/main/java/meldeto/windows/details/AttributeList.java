/*
 * Horizontally paged panel that shows one AttributeEdit for each attribute of the active fixture
 * type in the current property group, and keeps their values in step with the selection. It
 * registers with TheModel in addNotify and unregisters in removeNotify. A selection change
 * rebuilds the editors when the fixture type differs and otherwise only refreshes values; a
 * selected fixture flagged dirty for data also triggers a value refresh. Edits from the editors go
 * to the current DataController for the selected fixtures, and the editors on the visible page are
 * passed to the multi-edit overlay.
 */
package meldeto.windows.details;

import com.google.common.collect.Iterables;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import meldeto.controls.DynamicPageableHostPanel;
import meldeto.controls.HorizontalPagePanel;
import meldeto.controls.PageManager;
import meldeto.controls.TextField;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.ChangeAreas;
import meldeto.datamodel.DirtyTracking;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.MergedAttributeValues;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.AttributeDisplayComparator;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.util.Iterables2;
import meldeto.util.ListenerList;

import net.miginfocom.swing.MigLayout;

class AttributeList extends JPanel implements SelectionChangeListener, ModelChangeListener {
	public AttributeList() {
		initComponents();
		// Hierarchy events are off by default for a plain panel; enabling them is what makes
		// processHierarchyEvent run.
		enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);
	}

	@Override
	protected void processHierarchyEvent(HierarchyEvent e) {
		// When the panel stops showing, the overlay is closed so it does not float over unrelated
		// content.
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED && !isShowing()) {
			multiEditPopup.close();
		}

		super.processHierarchyEvent(e);
	}

	@Override
	public void addNotify() {
		TheModel Model = TheModel.getInstance();
		Model.addSelectionChangeListener(this);
		Model.addModelChangeListener(this);

		// When both a type and a group are set, this reaches refreshValues, which uses
		// _CurrentController, so setController must already have been called.
		refreshAttributes();

		super.addNotify();
	}

	@Override
	public void removeNotify() {
		TheModel Model = TheModel.getInstance();
		Model.removeSelectionChangeListener(this);
		Model.removeModelChangeListener(this);

		// Editors are dropped here and rebuilt from the model on the next addNotify.
		attributeArea.removeAll();
		_EditItems.clear();
		multiEditPopup.close();

		super.removeNotify();
	}

	private void initComponents() {
		setOpaque(true);
		setLayout(new MigLayout("fill, insets 0 0, gap 0 0, hidemode 0", "", ""));
		setBackground(Styles.details_Info_Background);

		DynamicPageableHostPanel contents = new
				DynamicPageableHostPanel(new MigLayout("hidemode 2, insets 0 0, gap 0 0", "0[]0[]0[]0[]0", ""));
		add(contents, "grow");
		contents.setBackground(getBackground());
		contents.setOpaque(true);

		JButton Left = new JButton("<");
		StyleManager.Apply(Left, ButtonClass.Details_HorizontalPageButton);
		// Both paging buttons start hidden.
		Left.setVisible(false);
		contents.add(Left, "width 48!, growy, gapright 4");
		contents.AddPagingControl(Left);

		attributeArea = new HorizontalPagePanel(0);
		attributeArea.setBackground(contents.getBackground());
		attributeArea.setOpaque(true);
		attributeArea.addVisibleComponentsChangedListener(new HorizontalPagePanel.VisibleComponentsChangedListener() {
			@Override
			public void visibleComponentsChanged(Iterable<Component> componentsOnPage) { sendAttributesToOverlay(Iterables.filter(componentsOnPage, AttributeEdit.class)); }
		});
		_EditItems = new ArrayList<AttributeEdit>();
		contents.add(attributeArea, "grow");
		contents.SetTarget(attributeArea);

		JButton Right = new JButton(">");
		StyleManager.Apply(Right, ButtonClass.Details_HorizontalPageButton);
		Right.setVisible(false);
		contents.add(Right, "width 48!, growy, gapleft 4");
		contents.AddPagingControl(Right);

		PageManager PM = new PageManager();
		PM.setTarget(attributeArea);
		PM.registerButtons(Left, Right, true);
		contents.add(PM);

		multiEditPopup = new AttributeMultiEditOverlay();
	}

	void openMultiEditPopup() {
		multiEditPopup.open(getRootPane());
	}

	void setController(DataController Controller) {
		// Commits any focused text field first, so a pending edit is applied through the old
		// controller.
		TextField.commitCurrentFocusOwner();
		_CurrentController = Controller;
	}

	void setGroup(PropertyGroup Group) {
		// Compares by reference; setting the same group again does nothing, so the editors are not
		// rebuilt and focus is not reset.
		if (_CurrentGroup != Group) {
			TextField.commitCurrentFocusOwner();
			_CurrentGroup = Group;
			refreshAttributes();
		}
	}

	@Override
	public void modelChanged(ModelEventObject evt) {
		// If any of the selected fixtures have been subjected to a Views/LTP change refresh the attribute values that are shown
		TheModel Model = evt.getModel();
		// One selected fixture that is dirty for data is enough; the values are refreshed once and
		// the loop stops.
		for (FixtureState Fixture : Model.getActiveSelectedFixtures()) {
			if (DirtyTracking.IsFlagSet(Fixture.getDirtyState(), DirtyTracking.DirtyFlag_Data)) {
				refreshValues();
				break;
			}
		}

	}

	@Override
	public void selectionOrVisibilityChanged(ModelEventObject evt) {
		DirtyTracking DT = evt.getModel().getDirtyTracking();

		if (DT.IsChanged(ChangeAreas.LtpSelectionOrVisibility)) {
			// The attribute set depends on the fixture type, so a new type needs new editors. With
			// the same type only the values are refreshed, and the first editor takes focus only
			// if nothing in the window holds focus.
			if (_CurrentType != evt.getModel().getActiveFixtureType(false)) {
				refreshAttributes();
			} else if (_CurrentType != null && _CurrentGroup != null) {
				refreshValues();
				if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null) {
					focusFirstEditControl();
				}
			}
		}
	}

	private void sendAttributesToOverlay(Iterable<AttributeEdit> AttributesOnPage) { multiEditPopup.setAttributes(AttributesOnPage); }

	private void focusFirstEditControl() {
		if (!_EditItems.isEmpty()) {
			// Deferred with invokeLater so the focus request runs after the current event and any
			// rebuild have finished.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {_EditItems.get(0).getValueField().requestFocusInWindow(); }
			});
		}

	}

	private void refreshAttributes() {
		// clear down any edit controls
		attributeArea.removeAll();
		_EditItems.clear();

		// Create the list of child controls
		TheModel Model = TheModel.getInstance();
		_CurrentType = Model.getActiveFixtureType(false);
		// With no active type or no group, the area stays empty and no values are requested.
		if (_CurrentType != null && _CurrentGroup != null) {
			// Iterates a copy sorted by the group's display comparator, which fixes the
			// left-to-right order of the editors.
			for (Attribute AT : Iterables2.sortedCopy(
					_CurrentType.GetAttributesForGroup(_CurrentGroup),
					AttributeDisplayComparator.forGroup(_CurrentGroup))) {
				AttributeEdit AE = new AttributeEdit(AT, this);
				attributeArea.add(AE);
				_EditItems.add(AE);
			}

			refreshValues();

			// focus the first edit control
			focusFirstEditControl();
		}
	}

	/**
	 * Pushes each editor's merged value, source label and override flag for the selection, then
	 * tells the listeners. Example: editors with values 10 (an override), 5 (not an override) and
	 * null report data=true and overrides=true. A null value never counts as an override.
	 */
	private void refreshValues() {
		MergedAttributeValues Values =
				_CurrentController.Attributes().getMergedAttributeValuesForSelection(_CurrentGroup);

		boolean HasAttributeData = false;
		boolean HasAttributeOverrides = false;

		for (AttributeEdit AE : _EditItems) {
			int Key = AE.getAttributeKey();
			Integer Value = Values.getValue(Key);
			AE.setValue(Value, Values.getSourceLabelName(Key), Values.isOverride(Key));

			if (Value != null) {
				HasAttributeData = true;
				if (Values.isOverride(Key)) {
					HasAttributeOverrides = true;
				}
			}
		}

		if (!refreshListeners.isEmpty()) {
			for (AttributeRefreshListener listener : refreshListeners) {
				listener.attributesRefreshed(HasAttributeData, HasAttributeOverrides);
			}
		}
	}

	private List<AttributeRefreshListener> refreshListeners = new ListenerList<AttributeRefreshListener>();

	public void addAttributeRefreshListener(AttributeRefreshListener listener) {
		this.refreshListeners.add(listener);
	}

	public void removeAttributeRefreshListener(AttributeRefreshListener listener) {
		this.refreshListeners.remove(listener);
	}

	private PropertyGroup _CurrentGroup;
	private DataController _CurrentController;
	private FixtureTypeState _CurrentType;
	private HorizontalPagePanel attributeArea;
	private ArrayList<AttributeEdit> _EditItems;
	private AttributeMultiEditOverlay multiEditPopup;

	/**
	 * Stores the value as an override for every selected fixture in the current group; the value
	 * may be null.
	 */
	void ChangeAttributeValue(Attribute Attr, Integer NewValue) {
		_CurrentController.Attributes().SetAttributeOverrideForSelected(_CurrentGroup, Attr, NewValue);
	}

	/**
	 * Returns the controller's result, which the editor's field then shows as its new value.
	 */
	Integer AdjustAttributeValue(Attribute Attr, int relativeAmount) {
		return _CurrentController.Attributes().AdjustAttributeValueForSelected(_CurrentGroup,
				Attr,
				relativeAmount);
	}

	/**
	 * Removes the override for the selected fixtures in the current group.
	 */
	void ClearAttributeValue(Attribute Attr) {
		_CurrentController.Attributes().RemoveAttributeOverrideForSelected(_CurrentGroup, Attr);
	}

	/**
	 * Called after each value refresh with whether any editor received a non-null value and
	 * whether any such value is an override.
	 */
	public static interface AttributeRefreshListener extends EventListener {
		void attributesRefreshed(final boolean hasAttributeData, final boolean hasAttributeOverrides);
	}
}
