/*
 * Builds an effect-editing tab that lays out one edit control per effect parameter in side-by-side
 * columns, plus a side area that shows a position picker or help text for whichever control has
 * focus. Each control is mapped to its parameter, and pan/tilt fields also to a sub-value name, so
 * refreshValues can read each parameter from every active selected fixture's effect JSON and show
 * either a shared value or a mixed marker. Edits go back to the controller through propertyChange,
 * while grid moves and label clicks in the picker write pan and tilt straight into the JSON and
 * then signal the change. The tab follows selection changes only between tabActivating and
 * tabDeactivating.
 */
package meldeto.windows.effects;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import meldeto.controls.CustomNumericField;
import meldeto.controls.IntegerField;
import meldeto.controls.PositionGrid;
import meldeto.controls.SceneTimingField;
import meldeto.controls.labellist.LabelListProvider;
import meldeto.controls.labellist.LabelListProvider_SingleSelection;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.effects.DirectionParameter;
import meldeto.datamodel.effects.IntegerParameter;
import meldeto.datamodel.effects.LabelListParameter;
import meldeto.datamodel.effects.PanTiltParameter;
import meldeto.datamodel.effects.Parameter;
import meldeto.datamodel.effects.TimingParameter;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.AttributeValues;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.util.Descendants;
import meldeto.util.Iterables2;
import meldeto.windows.details.PositionControls;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

class ParametersTab extends TabControlBase implements SelectionChangeListener, PropertyChangeListener, PositionGrid.PositionChangeListener {

    /**
     * Row budget per column; the column check in initComponents runs before each parameter, and a
     * pan/tilt parameter adds two rows to the count.
     */
    private final int MAX_ROW_COUNT = 7;
    private final Iterable<Parameter> parameters;
    /**
     * Keys are exactly the controls that refreshValues updates and that propertyChange and
     * getFocusedPanTiltParameter recognise; a pan/tilt parameter is the value for two keys, its
     * pan field and its tilt field.
     */
    private Map<JComponent, Parameter> controlToParameter;
    /**
     * Only the pan and tilt fields get an entry, so lookups for every other control return null,
     * and that null is passed on as the sub-value name.
     */
    private final Map<JComponent, String> subValueNames = Maps.newHashMap();
    /**
     * Created once, for the first pan/tilt parameter, and shared by all of them; stays null when
     * no such parameter exists, which the null checks in setBackground and refreshValues account
     * for.
     */
    private PositionControls panTiltPickerControl;

    public ParametersTab(DataController controller, Iterable<Parameter> parameterList) {
        super(controller);
        this.parameters = parameterList;
        initComponents();
    }

    @Override
    public void tabActivating() {
        // Paired with the removal in tabDeactivating, so selection changes refresh values only
        // while this tab is active.
        TheModel.getInstance().addSelectionChangeListener(this);
        // Remembers the first focusable descendant; refreshValues requests focus on it once there
        // is a selection and then clears the field.
        desiredFocus = Iterables2.firstOrDefault(Descendants.of(this), new Predicate<Component>() {

            @Override
            public boolean apply(Component test) {
                return test.isFocusable();
            }
        });
        refreshValues();
    }

    @Override
    public void tabDeactivating() {
        TheModel.getInstance().removeSelectionChangeListener(this);
    }

    @Override
    public void setBackground(Color bk) {
        // The picker exists only when a pan/tilt parameter was found, so it may still be null
        // here.
        if (panTiltPickerControl != null) {
            panTiltPickerControl.setBackground(bk);
        }
        super.setBackground(bk);
    }

    private void initComponents() {
        // Parameter columns are added left to right as they fill up, and advancedEditColumn is
        // added last so it takes the remaining width.
        setLayout(new MigLayout("fill, insets 0 0, gap 0 0", "[]", "[grow]"));

        // Stays null until the first parameter that gets a control, so a list with only label-list
        // parameters produces no column.
        JPanel parameterColumn = null;
        // With hidemode 3, invisible components take no space, so the hidden picker and help texts
        // reserve no room until one of them is shown.
        JPanel advancedEditColumn = new JPanel(new MigLayout("fill, insets 0 0, hidemode 3"));
        advancedEditColumn.setOpaque(true);
        advancedEditColumn.setFocusable(false);
        controlToParameter = Maps.newHashMap();
        int rowCount = 0;
        // Tallest preferred column height, used below to fix the height of the side area.
        int maxParameterColumnHeight = 0;
        for (final Parameter p : parameters) {
            // Label-list parameters get no control in this tab and do not count toward the rows.
            if (p instanceof LabelListParameter) {
                continue;
            }
            if (parameterColumn == null || (rowCount % MAX_ROW_COUNT) == 0) {
                if (parameterColumn != null) {
                    // The finished column is measured before the reference moves on to the new
                    // panel, because it can no longer be reached afterwards.
                    maxParameterColumnHeight = Math.max(maxParameterColumnHeight,
                            parameterColumn.getPreferredSize().height);
                }
                parameterColumn = new JPanel(new MigLayout("fill, insets 0 0, gap 0 10", "[]5[]", "[]"));
                parameterColumn.setFocusable(false);
                parameterColumn.setOpaque(true);
                // grow 0 0 keeps each column at its preferred size, and aligny top lines the
                // columns up along their top edges.
                add(parameterColumn, "gapright 40, grow 0 0, aligny top");
            }
            if (p instanceof PanTiltParameter) {
                PanTiltParameter panTilt = (PanTiltParameter) p;
                if (panTiltPickerControl == null) {
                    // Lists Position labels, without system labels, limited by the union-distinct
                    // filter over the selection, and not restricted to the active fixture type;
                    // clicks go to panTiltPicker_LabelClicked.
                    final LabelListProvider_SingleSelection listProvider = new LabelListProvider_SingleSelection(PropertyGroup.Position);
                    listProvider.setShowSystemLabels(false);
                    listProvider.setLabelFilter(LabelListProvider.LabelFilter.SELECTED_UNION_DISTINCT);
                    listProvider.setShowForActiveFixtureTypeOnly(false);
                    listProvider.addLabelClickListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            panTiltPicker_LabelClicked(listProvider);
                        }
                    });
                    // Starts hidden; panTilt_focusGained and panTilt_focusLost show it only while
                    // the pan or tilt field holds permanent focus.
                    panTiltPickerControl = new PositionControls(listProvider, this, 3);
                    panTiltPickerControl.setVisible(false);
                    advancedEditColumn.add(panTiltPickerControl, "aligny top, grow");
                }
                JLabel groupName = new JLabel(panTilt.toString());
                StyleManager.Apply(groupName);
                parameterColumn.add(groupName, "spany 2, alignx right, aligny center");
                JLabel pan = new JLabel("Pan:");
                StyleManager.Apply(pan);
                pan.setFont(Styles.smallTextFont);
                parameterColumn.add(pan, "alignx right");
                IntegerField panField = new IntegerField("PAN");
                // The sub-value name tells Parameter.getValue and the controller which half of the
                // pan/tilt value this field stands for.
                subValueNames.put(panField, "PAN");
                // Both fields accept whole numbers from 0 to 255 and do not allow an empty value.
                panField.setMinimumValue(0);
                panField.setMaximumValue(255);
                panField.setAllowNull(false);
                StyleManager.Apply(panField);
                parameterColumn.add(panField, "sizegroup edit, wrap");
                registerEditControl(panField, p);
                JLabel tilt = new JLabel("Tilt:");
                StyleManager.Apply(tilt);
                tilt.setFont(Styles.smallTextFont);
                parameterColumn.add(tilt, "alignx right");
                IntegerField tiltField = new IntegerField("TILT");
                subValueNames.put(tiltField, "TILT");
                StyleManager.Apply(tiltField);
                tiltField.setMinimumValue(0);
                tiltField.setMaximumValue(255);
                tiltField.setAllowNull(false);
                StyleManager.Apply(tiltField);
                parameterColumn.add(tiltField, "sizegroup edit, wrap");
                registerEditControl(tiltField, p);
                // Pan and tilt take one row each, so the pair counts as two rows.
                rowCount += 2;

                // One listener is shared by both fields, so moving focus from pan to tilt hides
                // the picker and then shows it again.
                FocusListener fl = new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {
                        panTilt_focusGained(e);
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        panTilt_focusLost(e);
                    }
                };
                panField.addFocusListener(fl);
                tiltField.addFocusListener(fl);
                // Skips the single-control path below, which would otherwise add a second title
                // and control for the same parameter.
                continue;
            }
            // Single-control path: a title spanning both label cells, then one edit control that
            // ends the row.
            JLabel title = new JLabel(p.toString() + ":");
            StyleManager.Apply(title);
            parameterColumn.add(title, "spanx 2, alignx right");
            JComponent editControl;
            if (p instanceof IntegerParameter) {
                IntegerParameter ip = (IntegerParameter) p;
                IntegerField field = new IntegerField(p.getLcdTitle());
                field.setMinimumValue(ip.getMinValue());
                field.setMaximumValue(ip.getMaxValue());
                field.setAllowNull(ip.getAllowNull());
                StyleManager.Apply(field);
                editControl = field;
            } else if (p instanceof TimingParameter) {
                TimingParameter tp = (TimingParameter) p;
                SceneTimingField field = new SceneTimingField(p.getLcdTitle());
                field.setAllowNull(false);
                // Only a minimum is taken from the timing parameter; no maximum is set on this
                // field.
                field.setMinimumValue(tp.getMinimumValue().floatValue());
                StyleManager.Apply(field);
                editControl = field;
            } else if (p instanceof DirectionParameter) {
                DirectionEditField field = new DirectionEditField();
                editControl = field;
            } else {
                // Any other parameter type stops construction of the whole tab.
                throw new UnsupportedOperationException("Unimplemented parameter type: " + p.getClass().getName());
            }
            parameterColumn.add(editControl, "sizegroup edit, wrap");
            registerEditControl(editControl, p);
            // Help text is created hidden and added as external, so MigLayout does not place it;
            // controlWithHelp_focusGained sets its size and location by hand.
            if (p.getHelpText() != null) {
                final JComponent help = StyleManager.createHelpText(p.getHelpText(), false);
                help.setVisible(false);
                advancedEditColumn.add(help, "external");
                editControl.addFocusListener(new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {
                        controlWithHelp_focusGained(e, help);
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        controlWithHelp_focusLost(e, help);
                    }
                });
            }
            rowCount++;
        }
        // The last column is never measured inside the loop, because no later parameter starts a
        // new one.
        if (parameterColumn != null) {
            maxParameterColumnHeight = Math.max(maxParameterColumnHeight,
                    parameterColumn.getPreferredSize().height);
        }
        // The side area gets a fixed height, set with the trailing "!", equal to the larger of the
        // tallest column and its tallest child, hidden ones included; with columns at 180 and a
        // picker at 240 it becomes 240, so showing the picker or help never resizes the tab.
        int maxHeight = maxParameterColumnHeight;
        for (Component c : advancedEditColumn.getComponents()) {
            maxHeight = Math.max(maxHeight, c.getPreferredSize().height);
        }
        add(advancedEditColumn, "grow, pushx, height " + maxHeight + "!");
    }

    /**
     * Records the control-to-parameter pair first and then listens to its "value" property; a
     * control of any other kind throws after it has already been added to the map.
     */
    private void registerEditControl(JComponent control, Parameter p) {
        controlToParameter.put(control, p);
        if (control instanceof CustomNumericField || control instanceof DirectionEditField) {
            control.addPropertyChangeListener("value", this);
        } else {
            throw new UnsupportedOperationException("Unknown edit control type: " + control.getClass()
                    .getName());
        }
    }

    private void panTilt_focusGained(FocusEvent e) {
        // Temporary focus changes, such as a window losing activation, are ignored, so the picker
        // stays as it was.
        if (!e.isTemporary()) {
            panTiltPickerControl.setVisible(true);
            // Refreshes so the grid gets points for the field that now has focus; refreshValues
            // fills the grid only while the picker is visible.
            refreshValues();
        }
    }

    private void panTilt_focusLost(FocusEvent e) {
        if (!e.isTemporary()) {
            panTiltPickerControl.setVisible(false);
        }
    }

    /**
     * Sizes the help to at least the source control's height, centres it vertically on the source,
     * and converts that position to the side area's coordinates, then clamps it inside. Example:
     * source at screen y 300 and height 20, help height 40, parent at screen y 250 and height 200
     * gives 300 + (20 - 40) / 2 - 250 = 40, which lies within 0 to 160 and is kept.
     */
    private void controlWithHelp_focusGained(FocusEvent e, JComponent help) {
        if (!e.isTemporary()) {
            Component source = e.getComponent();
            Dimension size = help.getPreferredSize();
            size.height = Math.max(source.getHeight(), size.height);
            help.setSize(size);
            Point p = source.getLocationOnScreen();
            p.y += (source.getHeight() - size.height) / 2;
            p.y -= help.getParent().getLocationOnScreen().y;
            // Help always sits at the left edge of the side area.
            p.x = 0;
            if (p.y < 0) {
                p.y = 0;
            } else if (p.y + size.height > help.getParent().getHeight()) {
                p.y = help.getParent().getHeight() - size.height;
            }
            help.setLocation(p);
            help.setVisible(true);
        }
    }

    private void controlWithHelp_focusLost(FocusEvent e, JComponent help) {
        if (!e.isTemporary()) {
            help.setVisible(false);
        }
    }

    @Override
    public void selectionOrVisibilityChanged(ModelEventObject evt) {
        refreshValues();
    }

    /**
     * Returns null unless the current focus owner is one of the registered controls and that
     * control edits a pan/tilt parameter; the grid and label handlers use this to decide which
     * parameter they edit.
     */
    private PanTiltParameter getFocusedPanTiltParameter() {
        PanTiltParameter rv = null;

        JComponent focus = (JComponent) KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focus != null && controlToParameter.containsKey(focus)) {
            Parameter p = controlToParameter.get(focus);
            if (p instanceof PanTiltParameter) {
                rv = (PanTiltParameter) p;
            }
        }
        return rv;
    }

    @Override
    public void positionChanged(PositionGrid.PositionChangeArgs args) {
        PanTiltParameter pt = getFocusedPanTiltParameter();
        if (pt != null) {
            TheModel model = TheModel.getInstance();
            boolean hasChanges = false;
            for (FixtureState fixture : model.getActiveSelectedFixtures()) {
                FixtureTypeState type = fixture.Type;
                JSONObject json = getEditEffect().requireParameters(fixture.FixtureID);
                Attribute pan = type.getPanAttribute();
                Attribute tilt = type.getTiltAttribute();
                if (pan != null && panTiltPickerControl.getCurrentGridMode() != PositionControls.Mode.TiltOnly) {
                    pt.setPanValue(json, args.getPan());
                    hasChanges = true;
                }
                if (tilt != null && panTiltPickerControl.getCurrentGridMode() != PositionControls.Mode.PanOnly) {
                    pt.setTiltValue(json, args.getTilt());
                    hasChanges = true;
                }
            }
            // The controller is told and the values refreshed only if at least one value was
            // written.
            if (hasChanges) {
                controller.Effects().effectHasChanged();
                refreshValues();
            }
        }
    }

    /**
     * For each active selected fixture, looks up the clicked label's stored Position values.
     * Fixtures with no values for that label are skipped, and only the pan and tilt keys the label
     * actually holds are written.
     */
    private void panTiltPicker_LabelClicked(final LabelListProvider_SingleSelection listProvider) {
        String name = listProvider.getSelectedLabelName();
        PanTiltParameter pt = getFocusedPanTiltParameter();
        if (pt != null) {
            TheModel model = TheModel.getInstance();
            boolean hasChanges = false;

            for (FixtureState fixture : model.getActiveSelectedFixtures()) {
                FixtureTypeState type = fixture.Type;
                AttributeValues av = controller.Labels().getLabelValues(type, fixture.FixtureID, PropertyGroup.Position, name);
                if (av != null) {
                    JSONObject json = getEditEffect().requireParameters(fixture.FixtureID);
                    Attribute pan = type.getPanAttribute();
                    Attribute tilt = type.getTiltAttribute();
                    if (pan != null && av.hasValue(pan.getKey())) {
                        pt.setPanValue(json, av.getValue(pan.getKey()));
                        hasChanges = true;
                    }
                    if (tilt != null && av.hasValue(tilt.getKey())) {
                        pt.setTiltValue(json, av.getValue(tilt.getKey()));
                        hasChanges = true;
                    }
                }
            }
            if (hasChanges) {
                controller.Effects().effectHasChanged();
                refreshValues();
            }
        }
        // Paints the picker at once and blocks the calling thread for 100 ms, so the clicked label
        // is seen as selected before the selection is cleared below.
        panTiltPickerControl.paintImmediately(0, 0, panTiltPickerControl.getWidth(), panTiltPickerControl.getHeight());
        try {
            Thread.sleep(100); // give time for display to refresh.
        } catch (InterruptedException ie) {
        }
        // Clears the selection, so no label stays highlighted after the click has been applied.
        listProvider.setSelectedIndex(-1);
    }
    // Marker for a parameter whose value differs between the selected fixtures.
    private final static Object MIXED = new Object();
    /**
     * The control that should get focus on the next refresh that has a selection; set in
     * tabActivating or when a focused control is disabled.
     */
    private Component desiredFocus = null;

    private void refreshValues() {
        TheModel model = TheModel.getInstance();
        // With no selection, every control is disabled and blanked. A control that had focus has
        // focus cleared and is remembered in desiredFocus, so it gets focus back once fixtures are
        // selected again.
        if (model.getActiveSelectedFixtureIDs().isEmpty()) {
            for (JComponent comp : controlToParameter.keySet()) {
                if (comp.hasFocus()) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                    desiredFocus = comp;
                }
                comp.setEnabled(false);
                setControlValue(comp, null);
            }
        } else {
            for (Map.Entry<JComponent, Parameter> pair : controlToParameter.entrySet()) {
                JComponent control = pair.getKey();
                Parameter p = pair.getValue();
                // The value is taken from the first fixture that has parameters. A null against a
                // non-null, or any unequal value, gives MIXED and stops the scan; values 10, 10,
                // 12 give MIXED at the third fixture. If no fixture has JSON, the value stays
                // null.
                Object value = null;

                boolean isFirst = true;
                for (int fixtureID : model.getActiveSelectedFixtureIDs()) {
                    JSONObject json = getEditEffect().getParameters(fixtureID);
                    if (json == null) {
                        continue;
                    }
                    String subvalueName = subValueNames.get(control);
                    final Object thisValue = p.getValue(json, subvalueName);
                    if (isFirst) {
                        value = thisValue;
                        isFirst = false;
                    } else if ((value == null) != (thisValue == null)) {
                        value = MIXED;
                        break;
                    } else if (value != null) {
                        if (!value.equals(thisValue)) {
                            value = MIXED;
                            break;
                        }
                    }
                }
                // Controls are enabled whenever a selection exists, even if every fixture lacks
                // parameters and the value is null.
                control.setEnabled(true);
                setControlValue(control, value);
            }
            if (desiredFocus != null) {
                // The request is deferred with invokeLater so it runs after the current enable and
                // value updates; desiredFocus is cleared at once, so focus is requested only once.
                final Component binder = this.desiredFocus;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        binder.requestFocusInWindow();
                    }
                });
                desiredFocus = null;
            }
            // The grid is rebuilt only while the picker is shown and focus is on a pan/tilt field:
            // it is cleared, then gets one point per selected fixture that has JSON.
            if (panTiltPickerControl != null && panTiltPickerControl.isVisible()) {
                PositionGrid grid = panTiltPickerControl.getPositionGrid();
                PanTiltParameter pt = getFocusedPanTiltParameter();
                if (pt != null) {
                    grid.clearPoints();
                    for (int fixtureID : model.getActiveSelectedFixtureIDs()) {
                        JSONObject json = getEditEffect().getParameters(fixtureID);
                        if (json != null) {
                            grid.addPoint(pt.getPanValue(json), pt.getTiltValue(json));
                        }
                    }
                }
            }
        }
    }
    /**
     * True while setControlValue changes a control, so propertyChange does not send displayed
     * values back to the controller as user edits.
     */
    private boolean ignorePropertyChange;

    private void setControlValue(JComponent control, Object value) {
        try {
            ignorePropertyChange = true;
            // MIXED shows as a "MIX" pre-edit display in numeric fields and as no direction in the
            // direction field; the finally block resets the flag even when an unsupported control
            // throws.
            if (value == MIXED) {
                if (control instanceof CustomNumericField) {
                    ((CustomNumericField) control).setValue(new CustomNumericField.PreEditDisplay("MIX", null));
                } else if (control instanceof DirectionEditField) {
                    ((DirectionEditField) control).setValue((DirectionParameter.Directions) null);
                } else {
                    throw new UnsupportedOperationException("Unsupported component type: " + control.getClass().getName());
                }
            } else if (control instanceof CustomNumericField) {
                ((CustomNumericField) control).setValue(value);
            } else if (control instanceof DirectionEditField) {
                ((DirectionEditField) control).setValue((DirectionParameter.Directions) value);
            } else {
                throw new UnsupportedOperationException("Unsupported component type: " + control.getClass().getName());
            }
        } finally {
            ignorePropertyChange = false;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Sends the new value to the controller for the selected fixtures, with the control's
        // sub-value name, which is null for controls other than the pan and tilt fields.
        if (!this.ignorePropertyChange) {
            JComponent control = (JComponent) evt.getSource();
            String subvalueName = subValueNames.get(control);
            Parameter p = controlToParameter.get(control);
            controller.Effects().setEffectParameterForSelectedFixtures(p, subvalueName, evt.getNewValue());
        }
    }
}
