/*
 * Runs the color-mixer tab of a details panel. It keeps a color wheel, hue/saturation/brightness
 * and red/green/blue integer fields, a swatch, and the color attributes of the selected fixtures
 * in step with each other. Wheel clicks and field edits go through setColor, which updates the
 * wheel, the fields and the swatch, and for user edits writes the color back as attribute
 * overrides through the controller. Model and selection events go the other way through
 * updateDisplay, which reads the merged attributes and calls setColor without writing back. The
 * inSetColor and pushingAttributes flags stop these two paths from feeding each other, and model
 * listeners are attached only while the mixer tab is active.
 */
package meldeto.windows.details;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import meldeto.controls.ColorWheel;
import meldeto.controls.ColorWheel.HsbValues;
import meldeto.controls.IntegerField;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.MergedAttributeValues;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.AttributeValues;
import meldeto.datamodel.scene.ColorMapping;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.styles.StyleManager;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.uielements.MultiLineLabelUI;

import net.miginfocom.swing.MigLayout;

class ColorControls extends CBP_ControlsBase {


	private static final String ColorMixer="Color Mixer";
	public ColorControls() {
		// Only the mixer tab is built here; initTabContents returns null for "Labels" and any
		// other tab name.
		super(PropertyGroup.Color, new String[] { "Labels", ColorMixer });
	}

	@Override
	protected JComponent initTabContents(String TabName) {
		JComponent rv = null;
		if (TabName.equals(ColorMixer)) {
			rv = initColorMixer();
		}

		return rv;
	}

	private JComponent initColorMixer() {
		
		int INSETS=10;
				
		// The panel has no layout manager because the resize listener below places the wheel and
		// the field panel by hand.
		colorMixer = new JPanel(null /* absoluteLayout */ );
		colorMixer.setOpaque(true);
		colorMixer.setFocusable(true);
		
		// The right pane.
		{
			// With flowy and wrap 3, components fill columns top to bottom, three per column: HSB
			// labels in column 0, HSB boxes in 1, RGB labels in 2, RGB boxes in 3, leaving row 3
			// for the swatch.
			JPanel colorFields = new JPanel(new MigLayout(
					"fill, flowy, wrap 3, insets "+INSETS+" "+INSETS, 
					"[align right][]35[align right][]20:push",
					"[][][]20[]push"
					));
			colorFields.setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(
					colorMixer));
			colorFields.setFocusTraversalPolicyProvider(true);
			colorFields.setFocusCycleRoot(true);
			colorMixer.add(colorFields);
			
			// The color wheel.
			colorWheel = new ColorWheel();
			{
				// The wheel is kept out of keyboard focus, so focus moves only among the text
				// fields.
				colorWheel.setFocusable(false);
				colorWheel.addColorChangeListener(new ColorWheel.ColorChangeEventListener() {
					@Override
					public void colorChanged(ColorWheel.ColorChangeEvent evt) {
						colorWheel_colorChanged(evt);
					}
				});
				
				// These starting bounds hold only until the first resize recomputes them.
				colorWheel.setBounds(INSETS,INSETS,100,100);
				colorMixer.add(colorWheel);
				
				colorMixer.addComponentListener(new ComponentAdapter() {
					@Override
					public void componentResized(ComponentEvent e) {
						// Make sure the control has actually been sized, not just laid out.
						if (getWidth() > 1 && getHeight() > 1) {
							// The wheel is square and takes the smaller of the free height and the
							// width left beside the fields' minimum width. For example, a 400x200
							// mixer with fields at least 250 wide gives min(200-20, 400-10-250) =
							// 140, so the fields start at x=150 and are 250 wide.
							int MinDimension = Math.min(
									colorMixer.getHeight()-2*INSETS, 
									colorMixer.getWidth()-colorWheel.getX()-colorFields.getMinimumSize().width);
							colorWheel.setSize(MinDimension, MinDimension);
							
							// Layout the fields.
							int FieldsLeft = (int)colorWheel.getBounds().getMaxX();
							int FieldsWidth = colorMixer.getWidth() - FieldsLeft;
							colorFields.setBounds(
									FieldsLeft, 0, 
									FieldsWidth, colorMixer.getHeight());
							
							// The parent has no layout manager, so the field panel must be told to
							// lay itself out again for its new bounds.
							colorFields.revalidate();
						}
					}
				});
			}

			String labelStyle = "";
			// The sizegroup gives all six boxes the same size, fixed at their preferred size.
			String textboxStyle = "sizegroup input, width pref!, height pref!";
			
			// One listener serves all six boxes; integerField_textChanged tells them apart by
			// event source.
			final PropertyChangeListener textChanged = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					integerField_textChanged(evt);
				}
			};
			
			JLabel temp;
			
			// Create the labels.
			temp = new JLabel("Hue:"); { StyleManager.Apply(temp); colorFields.add(temp, labelStyle); }
			temp = new JLabel("Saturation:"); { StyleManager.Apply(temp); colorFields.add(temp); }
			temp = new JLabel("Brightness:"); { StyleManager.Apply(temp); colorFields.add(temp, labelStyle); }
			
			// Create the textboxes.
			hueBox = createIntegerBox("Hue", 360, textChanged);
			{
				// Only hue is set to wrap when scrolled, since hue is an angle around the wheel.
				hueBox.setWrapWhenScrolling(true);
				colorFields.add(hueBox, textboxStyle);
			}
			saturationBox = createIntegerBox("Saturation", 100, textChanged);
			colorFields.add(saturationBox, textboxStyle);
			brightnessBox = createIntegerBox("Brightness", 100, textChanged);
			colorFields.add(brightnessBox, textboxStyle);

			// Create the labels.
			temp = new JLabel("Red:"); { StyleManager.Apply(temp); colorFields.add(temp, labelStyle); }
			temp = new JLabel("Green:"); { StyleManager.Apply(temp); colorFields.add(temp, labelStyle); }
			temp = new JLabel("Blue:"); { StyleManager.Apply(temp); colorFields.add(temp, labelStyle); }
			
			// Create the textboxes.
			redBox = createIntegerBox("Red", 255, textChanged);
			colorFields.add(redBox, textboxStyle);
			greenBox = createIntegerBox("Green", 255, textChanged);
			colorFields.add(greenBox, textboxStyle);
			blueBox = createIntegerBox("Blue", 255, textChanged);
			colorFields.add(blueBox, textboxStyle);
			
			// This list is used only to cancel edits in progress when the user clicks the wheel.
			colorEditFields = Lists.newArrayList(
			        hueBox, saturationBox, brightnessBox,
			        redBox, greenBox, blueBox);
			
			// The color swatch.
			colorSwatch = new JLabel();
			{
				colorSwatch.setOpaque(true);
				colorSwatch.setFocusable(false);
				colorFields.add(colorSwatch, "cell 1 3, spanx 3, width 100!, height 50!, alignx 50%");
			}
		}
		
		// The not supported label.
		JLabel temp = new JLabel("<html><center>The selected fixture type doesn't support Color Mixing.</center></html>");
		{
			StyleManager.Apply(temp);
			temp.setUI(new MultiLineLabelUI());
			temp.setVerticalAlignment(JLabel.CENTER);
			temp.setVisible(false);
			notSupported = temp;
		}
		
		// Put them together
		JPanel Wrapper = new JPanel(new MigLayout("fill, insets 0 0, hidemode 3"));
		Wrapper.add(notSupported, "grow");
		Wrapper.add(colorMixer, "grow");
		
		return Wrapper;
	}

	private IntegerField createIntegerBox(
			String name, 
			int MaxValue,
			final PropertyChangeListener textChanged)
	{
		// Each box refuses null, accepts only 0..MaxValue, and reports every change to its "text"
		// property.
		IntegerField rv = new IntegerField(name);
		rv.setAllowNull(false);
		rv.setMinimumValue(0);
		rv.setMaximumValue(MaxValue);
		rv.addPropertyChangeListener("text", textChanged);
		return rv;
	}
	
	// Resets the value of the edit fields, even the one that currently has the focus.
	private void colorWheel_colorChanged(final ColorWheel.ColorChangeEvent evt) {
		
		// A field being edited is skipped by setValueIfNotEditing, so it would keep stale text
		// after a wheel click unless reverted first.
		if (evt.isFromUserClick()) {
			// Cancels any edits of the fields
			for (final IntegerField Field : colorEditFields) {
				if (Field.isEditing()) {
					Field.revert();
				}
			}
		}
		
		// The wheel is the source here, so it is not pushed to again; attributes are written only
		// when the change came from a user click.
		setColor(evt.getValue(), colorWheel.getSelectedHSB(), false, evt.isFromUserClick());
	}

	
	// Used to suppress colorWheel_colorChanged firing when calling control.setColor(c).
	private boolean inSetColor = false;
	
	/**
	 * Callers pass a Color, an HsbValues, or both; PushToColorWheel updates the wheel and
	 * PushToAttributes writes the model.
	 */
	private void setColor(Color c, HsbValues Hsb, boolean PushToColorWheel, boolean PushToAttributes) {
		
		if (c == null && Hsb != null) {
			c = Hsb.toColor();
		}
		
		// If setting the wheel below calls back into colorWheel_colorChanged, that nested call
		// ends here, because the flag is still set.
		if (inSetColor) return;	// avoid recursion.
		
		// A null color, such as when the selection has no color values, clears every field (even
		// one being edited) and blends the swatch into its parent.
		if (c == null) {
			hueBox.setIntValue(null);
			saturationBox.setIntValue(null);
			brightnessBox.setIntValue(null);
			
			redBox.setIntValue(null);
			greenBox.setIntValue(null);
			blueBox.setIntValue(null);
			
			colorSwatch.setBackground(colorSwatch.getParent().getBackground());
		}
		else {
			try {
				inSetColor = true;
				if (PushToColorWheel) {
					if (Hsb != null) {
						colorWheel.setSelectedHSB(Hsb);
					}
					else {
						colorWheel.setSelectedColor(c);
					}
				}
			} finally { inSetColor = false; }
		
			// A given HSB is preferred because converting RGB back would lose the hue of greys.
			// Every caller that passes null HSB also pushes to the wheel, so the wheel already
			// holds c.
			final HsbValues tempHsb = Hsb != null ? Hsb : colorWheel.getSelectedHSB();
			// Fields being edited are left untouched so the user's typing is not overwritten by
			// its own echo.
			setValueIfNotEditing(hueBox, tempHsb.getHueInt());
			setValueIfNotEditing(saturationBox, tempHsb.getSaturationInt());
			setValueIfNotEditing(brightnessBox, tempHsb.getBrightnessInt());
			setValueIfNotEditing(redBox, c.getRed());
			setValueIfNotEditing(greenBox, c.getGreen());
			setValueIfNotEditing(blueBox, c.getBlue());
			
			colorSwatch.setBackground(c);
			if (PushToAttributes) {
				pushToAttributes(c);
			}
		}
	}
	
	private void integerField_textChanged(PropertyChangeEvent evt)
	{
		final IntegerField Source = (IntegerField)evt.getSource();
		final HsbValues hsb;
		final Color newColor;
		// Edits to an HSB box build the color from the three HSB boxes; edits to an RGB box build
		// it from the RGB boxes. Empty boxes count as 0, so red 255, green 128 and blue empty give
		// Color(255,128,0).
		if (Source == hueBox || Source == saturationBox || Source == brightnessBox) {
			hsb = new HsbValues(
					valueOrDefault((Integer)hueBox.getEditValue(), 0),
					valueOrDefault((Integer)saturationBox.getEditValue(), 0),
					valueOrDefault((Integer)brightnessBox.getEditValue(), 0));
			newColor = null;
		}
		else {
			final int red = valueOrDefault((Integer)redBox.getEditValue(), 0);
			final int green = valueOrDefault((Integer) greenBox.getEditValue(), 0);
			final int blue = valueOrDefault((Integer)blueBox.getEditValue(), 0);
			newColor = new Color(red, green, blue);
			hsb = null;
		}
		
		setColor(newColor, hsb, true, true);
	}
	
	private static int valueOrDefault(Integer Value, int Default) {
		return Value == null ? Default : Value;
	}
	
	private void setValueIfNotEditing(IntegerField field, int Value) {
		if (!field.isEditing()) {
			field.setIntValue(Value);
		}
	}
	
	
	/* **************************
	 * Model Handling
	 ***************************/
	 
	
	@Override
	void setController(DataController Controller)
	{
		// A reference is kept here because pushToAttributes and updateDisplay call the controller
		// directly.
		currentController = Controller;
		super.setController(Controller);
	}
	
	/* **************************
	 * Tab Handling
	 ***************************/

	@Override
	public void tabActivating(String tabKey, JComponent contents) {
		if (tabKey.equals(ColorMixer)) {
			// Listeners are attached only while this tab is shown, so the display is refreshed at
			// once to catch changes missed while it was hidden.
			addModelListeners();
			
			updateDisplay();
		}
		
		super.tabActivating(tabKey, contents);
	}
	
	@Override
	public void tabDeactivated(String tabKey, JComponent contents) {
		if (tabKey.equals(ColorMixer)) {
			clearModelListeners();
		}
		
		super.tabDeactivated(tabKey, contents);
	}
	
	@Override
	public void modelChanged(ModelEventObject evt) {
		// If the attributes are being pushed from this control no need to update the display.
		if (!pushingAttributes) {
			updateDisplay();
		}
	}
	
	@Override
	public void selectionOrVisibilityChanged(ModelEventObject evt) {
		updateDisplay();
	}
	
	/**
	 * True only while pushToAttributes runs, so modelChanged calls made during that write are
	 * ignored.
	 */
	private boolean pushingAttributes=false;
	
	// Cached state that have handlers
	private DataController currentController;
	private JComponent colorMixer;
	private JComponent notSupported;
	private ColorWheel colorWheel;
	private IntegerField hueBox, saturationBox, brightnessBox;
	private IntegerField redBox, greenBox, blueBox;
	private Iterable<IntegerField> colorEditFields;
	private JComponent colorSwatch;
	
	private void pushToAttributes(Color C) {
		try {
			pushingAttributes = true;
			
			// Attribute values are derived from the color using the active fixture type's mapping,
			// then replace the selection's Color overrides.
			final AttributeValues Values = ColorMapping.getAttributeValuesFromColor(
					C,
					TheModel.getInstance().getActiveFixtureType(true));
		
			currentController.Attributes().replaceAttributeOverridesForSelected(
					PropertyGroup.Color,
					Values);
		}
		finally {
			// The flag is reset even if the conversion or the write throws.
			pushingAttributes = false;
		}
 }
	
	private void updateDisplay() {
		// If the fixture type doesn't support colors, show the not-supported label instead of the mixer.
		final FixtureTypeState Type = TheModel.getInstance().getActiveFixtureType(false);
		// The mixer is shown only when there is an active fixture type whose color mapping is
		// known; otherwise the not-supported label takes its place.
		colorMixer.setVisible(
				Type != null &&
				Type.getColorMappingType() != ColorMapping.MappingType.UNKNOWN);
		notSupported.setVisible(!colorMixer.isVisible());
		if (colorMixer.isVisible()) {
			final MergedAttributeValues Values = 
					currentController.Attributes().getMergedAttributeValuesForSelection(PropertyGroup.Color);
			Color C = null;
			if (Values != null) {
				C = ColorMapping.getColorFromAttributes(Values, Type);
			}
			
			// The wheel is updated but nothing is written back, so refreshing the display never
			// changes the model.
			setColor(C, null, true, false);
		}
	}
}
