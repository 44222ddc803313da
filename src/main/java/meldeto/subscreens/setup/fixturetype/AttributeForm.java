/*
 * Swing form that edits one fixture-type Attribute in place. setAttribute loads the attribute and
 * its sibling attributes into the fields, and each field's listener writes its value straight back
 * into that attribute and then notifies the registered change listeners. Which rows are shown
 * depends on the selected AttributeType, through a map from each component to the types that show
 * it. Changing the type also resets values on hidden rows and moves or clears the 16-bit parent
 * link. While setAttribute fills the fields, the settingData flag stops notifications and
 * type-change side effects; the field listeners use data, which stays null until setAttribute has
 * run.
 */
package meldeto.subscreens.setup.fixturetype;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import meldeto.controls.ComboBox;
import meldeto.controls.IntegerField;
import meldeto.controls.TextField;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.AttributeType;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.util.EnumSets;
import meldeto.util.Iterables2;
import meldeto.util.ListItem;
import meldeto.util.ListenerList;

import net.miginfocom.swing.MigLayout;

/**
 * Row layout is label in the first column and editor in the second; the component-to-type map
 * drives which rows appear for the chosen type.
 */
class AttributeForm extends JPanel {
	/** Creates new form AttributeForm */
	public AttributeForm() {
		initComponents();
	}

	private TextField attributeName;
	private ComboBox attributeTypeList;
	private ComboBox parentAttributeList;
	private IntegerField dmxOffset;
	private IntegerField minValue;
	private IntegerField maxValue;
	private IntegerField defaultValue;
	private IntegerField revertValue;
	private JCheckBox useVirtualIntensity;
	private JCheckBox invert;
	private Attribute data;
	/**
	 * Each value is the set of types for which the key component is visible; a label and its
	 * editor share the same EnumSet instance.
	 */
	private Map<JComponent, EnumSet<AttributeType>> attributeFieldVisibility = Maps.newHashMap();
	/**
	 * Snapshot of all unwrapped sibling attributes, used to build the parent list and to relink
	 * attributes after a parent change.
	 */
	private Set<Attribute> allCurrentAttributes;
	/**
	 * True only when no attribute in the snapshot is a dimmer; the virtual-intensity checkbox is
	 * also hidden when it is false.
	 */
	private boolean allowVirtualIntensity;
	private List<ActionListener> attributeChangedListeners;
	/**
	 * True for the duration of setAttribute, so field updates made there do not write back side
	 * effects or fire change events.
	 */
	private boolean settingData;

	private void initComponents() {
		setLayout(new MigLayout("insets 0 0, hidemode 3", "[]10[]", ""));
		JLabel typeLbl = new JLabel("Type:");
		StyleManager.Apply(typeLbl);
		add(typeLbl, "alignx right");
		attributeTypeList = new ComboBox("Attr. Type");
		DefaultComboBoxModel typeModel = new DefaultComboBoxModel();
		// VIRTUAL_DIMMER is never offered as a choice; EDGE gets an asterisk that points to the
		// note row at the bottom of the form.
		for (AttributeType t : EnumSets.allExcept(AttributeType.VIRTUAL_DIMMER)) {
			String text = t.getDisplayText();
			if (t == AttributeType.EDGE) {
				text += "*";
			}
			typeModel.addElement(new ListItem(t, text));
		}
		attributeTypeList.setModel(typeModel);
		attributeTypeList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				attributeTypeList_selectionChanged();
			}
		});
		add(attributeTypeList, "wrap");
		JLabel attrNameLbl = new JLabel("Name:");
		StyleManager.Apply(attrNameLbl);
		add(attrNameLbl, "alignx right");
		attributeName = new TextField();
		StyleManager.Apply(attributeName);
		attributeName.setColumns(10);
		attributeName.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed();
			}

			private void changed() {
				data.setName(attributeName.getText());
				fireAttributeChanged();
			}
		});
		add(attributeName, "wrap");
		// The name row is hidden for dimmer types; on a user type change the name is then filled
		// with the type's display text.
		setAttributeFieldVisibility(EnumSets.allExcept(AttributeType.DIMMER, AttributeType.VIRTUAL_DIMMER), attrNameLbl, attributeName);
		JLabel parentAttributeLabel = new JLabel("Parent Attribute:");
		StyleManager.Apply(parentAttributeLabel);
		add(parentAttributeLabel, "alignx right");
		parentAttributeList = new ComboBox("Parent");
		parentAttributeList.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				parentAttributeList_selectionChanged();
			}
		});
		add(parentAttributeList, "wrap");
		// Parent selection only applies to the low byte of a 16-bit pair.
		setAttributeFieldVisibility(EnumSet.of(AttributeType._16BIT_LOW), parentAttributeLabel, parentAttributeList);
		JLabel dmxLbl = new JLabel("Dmx:");
		StyleManager.Apply(dmxLbl);
		add(dmxLbl, "alignx right");
		dmxOffset = new IntegerField("Dmx");
		StyleManager.Apply(dmxOffset);
		// Minimum is 1 because the field is 1-based; the upper bound comes later from
		// setChannelCount.
		dmxOffset.setMinimumValue(1);
		dmxOffset.setAllowNull(false);
		dmxOffset.setIntValue(1);
		dmxOffset.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// The field shows 1-based channels; the attribute stores a 0-based offset
				data.setDmxOffset(dmxOffset.getIntValue() != null ? dmxOffset.getIntValue() - 1 : null);
				fireAttributeChanged();
			}
		});
		add(dmxOffset, "split 2");
		JLabel dmxHelp = new JLabel("(limited to channel count)");
		StyleManager.Apply(dmxHelp);
		dmxHelp.setFont(Styles.smallTextFont);
		add(dmxHelp, "gapleft 35px, wrap");
		setAttributeFieldVisibility(EnumSets.allExcept(AttributeType.VIRTUAL_DIMMER), dmxLbl, dmxOffset, dmxHelp);
		minValue = new IntegerField("Min");
		maxValue = new IntegerField("Max");
		defaultValue = new IntegerField("Default");
		revertValue = new IntegerField("Revert");
		PropertyChangeListener mmdvListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				ValueInputField_ValueChange(evt);
			}
		};
		// The four value rows are built the same way with a 0–255 range and no null allowed, then
		// revert alone is made nullable and starts empty.
		for (IntegerField field : new IntegerField[]{minValue, maxValue, defaultValue, revertValue}) {
			JLabel fieldLbl = new JLabel(field.getName() + ":");
			StyleManager.Apply(fieldLbl);
			add(fieldLbl, "alignx right");
			StyleManager.Apply(field);
			field.setIntValue(0);
			field.setMinimumValue(0);
			field.setMaximumValue(255);
			field.setAllowNull(false);
			if (field == revertValue) {
				revertValue.setAllowNull(true);
				revertValue.setIntValue(null);
			}
			// The listener is added after the initial values are set, so those set-up values are
			// not written to data.
			field.addPropertyChangeListener("value", mmdvListener);
			add(field, "wrap");
			setAttributeFieldVisibility(EnumSets.allExcept(AttributeType.DIMMER, AttributeType.VIRTUAL_DIMMER), fieldLbl, field);
		}
		useVirtualIntensity = new JCheckBox("Use virtual intensity");
		useVirtualIntensity.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				data.setUseVirtualIntensity(useVirtualIntensity.isSelected());
				fireAttributeChanged();
			}
		});
		// "skip 1" leaves the label column empty so the checkbox lines up with the editors.
		add(useVirtualIntensity, "skip 1, height 0.4in, wrap");
		setAttributeFieldVisibility(EnumSet.of(AttributeType.COLOR), useVirtualIntensity);
		invert = new JCheckBox("Invert DMX values");
		invert.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				data.setInvert(invert.isSelected());
				fireAttributeChanged();
			}
		});
		add(invert, "skip 1, height 0.4in, wrap");
		setAttributeFieldVisibility(EnumSet.of(AttributeType.DIMMER), invert);
		JLabel edgeNote = new JLabel("*Note: Edge is a special type. It uses Position\n" +
				"timing, but is accessible from both Beam and\n" +
				"Position tabs.");
		edgeNote.setUI(new MultiLineLabelUI());
		edgeNote.setFont(Styles.smallTextFont);
		add(edgeNote, "spanx 2, wrap");
		setAttributeFieldVisibility(EnumSet.of(AttributeType.EDGE), edgeNote);
	}

	public void setAttribute(AttributeEditWrapper wrapper, Iterable<AttributeEditWrapper> allAttributes) {
		// Runs before data is reassigned, so any edit it flushes is applied while data still
		// refers to the previous attribute.
		TextField.commitCurrentFocusOwner();
		try {
			// The finally block clears the flag even if loading throws, so later user edits still
			// notify listeners.
			settingData = true;
			data = wrapper.getAttribute();
			allCurrentAttributes = Sets.newHashSet(AttributeEditWrapper.unwrap(allAttributes));
			allowVirtualIntensity = !Iterables2.containsIf(allCurrentAttributes, Attribute.IsDimmer());
			// Any type-selection callback this causes only updates row visibility, because
			// settingData is set.
			ListItem.setSelectedValue(attributeTypeList, data.getType());
			attributeName.setText(data.getName());
			// The stored offset is 0-based, so a stored 0 shows as channel 1; with a null offset
			// the field keeps its previous value.
			if (data.getDmxOffset() != null) {
				dmxOffset.setIntValue(data.getDmxOffset() + 1);
			}
			minValue.setIntValue(data.getMinValue());
			maxValue.setIntValue(data.getMaxValue());
			defaultValue.setIntValue(data.getDefaultValue());
			revertValue.setIntValue(data.getRevertValue());
		useVirtualIntensity.setSelected(data.getUseVirtualIntensity());
		invert.setSelected(data.getInvert());
		// The parent list depends on the new data and attribute set, so it is rebuilt before the
		// parent is selected.
		refreshParentAttributeList();
		if(data.getParentHighAttribute() != null){
			ListItem.setSelectedValue(parentAttributeList, data.getParentHighAttribute());
		}else if(data.getType() == AttributeType._16BIT_LOW && parentAttributeList.getModel().getSize() > 0){
			defaultParentAttributeSelection();
		}
		} finally {
			settingData = false;
		}
	}

	/**
	 * Since the field is 1-based, a count of 12 allows channels 1–12, stored as offsets 0–11.
	 */
	public void setChannelCount(int channelCount) {
		dmxOffset.setMaximumValue(channelCount);
	}

	private void refreshParentAttributeList() {
		Iterable<Attribute> parentAttributes = Iterables.filter(allCurrentAttributes, new Predicate<Attribute>(){
			@Override
			public boolean apply(Attribute item) {
				// Candidates exclude this attribute, need a parent-capable type, and must not
				// already belong to another low attribute; for a high attribute A whose child is
				// B, A is listed when editing B but not when editing C.
				return item != data && Attribute.isParentAttributeType(item.getType()) && (item.getChildLowAttribute() == null || item.getChildLowAttribute() == data);
			}
		});

		parentAttributes = Iterables2.sortedCopy(parentAttributes, new Comparator<Attribute>(){
			// Names compare case-insensitively and null names sort last.
			private Ordering<String> comp = Ordering.from(String.CASE_INSENSITIVE_ORDER).nullsLast();
			@Override
			public int compare(Attribute left, Attribute right) {
				return comp.compare(left.getName(), right.getName());
			}
		});

		DefaultComboBoxModel parentModel = new DefaultComboBoxModel();
		for(Attribute parent : parentAttributes){
			parentModel.addElement(new ListItem(parent, parent.getName()));
		}
		parentAttributeList.setModel(parentModel);
	}

	private void attributeTypeList_selectionChanged() {
		AttributeType selected = (AttributeType)ListItem.getSelectedValue(attributeTypeList);
		for (Map.Entry<JComponent, EnumSet<AttributeType>> entry : attributeFieldVisibility.entrySet()) {
			entry.getKey().setVisible(entry.getValue().contains(selected));
		}
		// The checkbox needs both a COLOR type and no dimmer among the attributes.
		if(useVirtualIntensity.isVisible()){
			useVirtualIntensity.setVisible(allowVirtualIntensity);
		}
		// Everything below only runs for a change the user makes.
		if (!settingData) {
			AttributeType previousType = data.getType();
			// Setting the text fires the name field's document listener, which writes the name
			// into data; leaving a dimmer type for a named type clears the generated name.
			if (!attributeName.isVisible()) {
				attributeName.setValue(selected.getDisplayText());
			} else if (previousType == AttributeType.DIMMER || previousType == AttributeType.VIRTUAL_DIMMER) {
				attributeName.setValue("");
			}
			// Setting these hidden fields fires their listeners, so data gets back the defaults 0,
			// 255, 0 and a null revert.
			if (!minValue.isVisible()) {
				minValue.setIntValue(0);
				maxValue.setIntValue(255);
				defaultValue.setIntValue(0);
				revertValue.setIntValue(null);
			}
			// A hidden DMX row means no offset; when the row is shown and there is no offset, the
			// field's 1-based value is converted, e.g. 5 becomes offset 4.
			if(!dmxOffset.isVisible()) {
				data.setDmxOffset(null);
			} else if(data.getDmxOffset() == null) {
				data.setDmxOffset(dmxOffset.getIntValue() - 1);
			}
			if(!useVirtualIntensity.isVisible()){
				useVirtualIntensity.setSelected(false);
			}
			// Leaving the 16-bit low type releases the old parent's link to this attribute before
			// the type is replaced.
			if(previousType == AttributeType._16BIT_LOW && data.getParentHighAttribute() != null){
				data.getParentHighAttribute().set16BitLowKey(null);
			}
			data.setType(selected);
			// Runs after setType, so a new 16-bit low attribute starts with no parent selected.
			if(selected == AttributeType._16BIT_LOW && data.getParentHighAttribute() == null){
				defaultParentAttributeSelection();
			}
			fireAttributeChanged();
			if(attributeName.isVisible()){
				attributeName.requestFocusInWindow();
			}else if(dmxOffset.isVisible()){
				dmxOffset.requestFocusInWindow();
			}
		}
	}

	private void ValueInputField_ValueChange(PropertyChangeEvent evt) {
		IntegerField source = (IntegerField) evt.getSource();
		Integer value = source.getIntValue();

		// The four value fields share one listener, so the source field decides which property of
		// data is written.
		if (source == minValue) {
			data.setMinValue(value);
		} else if (source == maxValue) {
			data.setMaxValue(value);
		} else if (source == defaultValue) {
			data.setDefaultValue(value);
		} else if (source == revertValue) {
			data.setRevertValue(value);
		} else {
			throw new RuntimeException("Unknown field!");
		}
		fireAttributeChanged();
	}
	
	private void defaultParentAttributeSelection(){
		// Index -1 means no selection, which parentAttributeList_selectionChanged ignores, so no
		// link is written.
		parentAttributeList.setSelectedIndex(-1);
	}

	private void parentAttributeList_selectionChanged() {
		if (parentAttributeList.getSelectedIndex() > -1) {
			Attribute Parent = (Attribute)ListItem.getSelectedValue(parentAttributeList);
			if(Parent != null) {
				// The previous parent is released first so that only the newly chosen parent
				// refers to this attribute's key.
				if(data.getParentHighAttribute() != null) {
					data.getParentHighAttribute().set16BitLowKey(null);
				}
				Parent.set16BitLowKey(data.getKey());
				// Applied to the whole attribute set after the key change and before listeners are
				// notified.
				Attribute.createLinkages(allCurrentAttributes);
				fireAttributeChanged();
			}
		}
	}

	public void addAttributeChangedListener(ActionListener listener){
		// The listener list is created on first registration; removal before then does nothing.
		if(attributeChangedListeners == null){
			attributeChangedListeners = new ListenerList<ActionListener>();
		}
		attributeChangedListeners.add(listener);
	}

	public void removeAttributeChangedListener(ActionListener listener){
		if(attributeChangedListeners != null){
			attributeChangedListeners.remove(listener);
		}
	}

	private void fireAttributeChanged(){
		if(!settingData && attributeChangedListeners != null){
			// Listeners only get this form as the event source; the id is 0 and there is no
			// command string.
			ActionEvent evt = new ActionEvent(this, 0, null);
			for(ActionListener listener : attributeChangedListeners){
				listener.actionPerformed(evt);
			}
		}
	}

	/**
	 * Every listed component gets the same set instance; registering a component again replaces
	 * its earlier set.
	 */
	private void setAttributeFieldVisibility(EnumSet<AttributeType> visibleFlags, JComponent... components) {
		for (JComponent comp : components) {
			attributeFieldVisibility.put(comp, visibleFlags);
		}
	}
}
