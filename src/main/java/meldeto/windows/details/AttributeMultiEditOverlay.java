/*
 * Floating panel added to the root pane's popup layer, placed just above the current page of
 * attribute editors. It holds one AttributeQuickEdit per linked editor, aligned horizontally with
 * it, and ends in a close button. setAttributes records the editors on the page, open adds the
 * panel and lays it out, and close removes it. While open, the linked editors are told to hide
 * their label names, and this is undone before the linked set changes or the panel closes.
 * Quick-edit controls are reused between layouts, and any surplus ones are hidden.
 */
package meldeto.windows.details;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import meldeto.application.Application;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.uielements.RoundedRectangleBorder;
import meldeto.util.Utilities;

class AttributeMultiEditOverlay extends JPanel {

	/**
	 * The panel's top is placed at the first editor's y minus (height - 5), so its bottom edge
	 * overlaps the top of the editors by 5 pixels.
	 */
	private static final int BOTTOM_GAP = -5;
	private AbstractButton closeButton;
	private JLayeredPane _ParentLayeredPane;

	public AttributeMultiEditOverlay() {
		super(null);
		
		setBackground(Styles.dialogBackground);
		setFocusable(false);
		setVisible(false);
		setOpaque(false);
		
		// We eat mouse clicks so they don't fall through the layers and interact with the elements underneath
		addMouseListener(new MouseAdapter() {});
		
		RoundedRectangleBorder B = new RoundedRectangleBorder();
		B.setInnerColor(getBackground());
		B.setLineColor(Styles.dialogBorder);
		B.setTransparent(true);
		setBorder(B);
		
		closeButton = new JButton();
		StyleManager.ApplyIconButton(closeButton, "images/details_exit.png");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { close(); }
		});
		closeButton.setSize(40, 40);
		add(closeButton);

	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// Fills only the area inside the border's insets; because the panel is non-opaque, the
		// rounded border's corners stay see-through.
		Insets inset = getInsets();
		Rectangle inner = new Rectangle(getSize());
		inner.x += inset.left;
		inner.width -= inset.left + inset.right;
		inner.y += inset.top;
		inner.height -= inset.top + inset.bottom;
		
		g.setColor(getBackground());
		g.fillRect(inner.x, inner.y, inner.width, inner.height);
		
		super.paintComponent(g);
	}

	
	public void open(JRootPane RootPane) {
	    // Closing first detaches the panel from any earlier layered pane and restores the label
	    // names before it reopens.
	    close();
	    
	    // With no linked attributes nothing opens, and the on-screen keyboard is closed only when
	    // the overlay actually opens.
	    if (linkedAttributes != null && !Iterables.isEmpty(linkedAttributes)) {
	        Application.getWindow().getOnScreenKeyboard().closeIfVisible();
	        
	        _ParentLayeredPane = RootPane.getLayeredPane();
	        _ParentLayeredPane.add(this, JLayeredPane.POPUP_LAYER);
	        setVisible(true);
	        
	        // Must come after the panel is added, since positioning converts screen coordinates
	        // into _ParentLayeredPane; it may close the panel again if any editor is not showing.
	        updateDisplay();
	        
	        _ParentLayeredPane.moveToFront(this);
	    }
	}
	
	public void close() {
		// A non-null layered pane marks the panel as open; otherwise close does nothing, so it can
		// be called repeatedly.
		if (_ParentLayeredPane != null) {
			setVisible(false);
			setAttributeDisplay(false);
			_ParentLayeredPane.remove(this);
			_ParentLayeredPane = null;
		}
	}
	
	public void setAttributes(Iterable<AttributeEdit> Attributes) {
		// Restores label names on the old editors before they are replaced, then lays out the new
		// set if the panel is open.
		if (isVisible()) {
			setAttributeDisplay(false);
		}
		
		linkedAttributes = Attributes;
		
		if (isVisible()) {
			updateDisplay();
		}
	}

	private void setAttributeDisplay(boolean suppressLabelNames) {
		for (AttributeEdit edit : linkedAttributes) {
			edit.setSuppressLabelNameDisplay(suppressLabelNames);
		}
	}

	private void updateDisplay() {
		// Closes when any linked editor is off screen, because getLocationOnScreen below needs
		// every editor to be showing.
		if (linkedAttributes == null || Iterables.isEmpty(linkedAttributes) || 
			Iterables.any(linkedAttributes, new Predicate<AttributeEdit>() {
				@Override
				public boolean apply(AttributeEdit item) { return !item.isShowing(); }
			})
		) {
			// if the attributes are not being shown then this area should not be showing
			close();
		} else {
			int ControlIndex = 0;
			Insets inset = getInsets();
			int MaxX = 0, Y = inset.top, MaxHeight = 0;

			Point FirstEditControlLocation = null;
			for (AttributeEdit edit : linkedAttributes) {
				if (FirstEditControlLocation == null) {
					FirstEditControlLocation = edit.getLocationOnScreen();
				}
				
				AttributeQuickEdit control;
				if (controls.size() > ControlIndex) {
					control = controls.get(ControlIndex);
				} else {
					control = new AttributeQuickEdit();
					control.setSize(control.getPreferredSize());
					control.setBackground(getBackground());
					add(control);
					controls.add(control);
					
					// Make sure the 'OnScreen' location is now valid
					control.validate();
				}
				
				control.setTarget(edit);
				
				Point Location = edit.getLocationOnScreen();
				// X is this editor's offset from the first one. For example, with the first editor
				// at screen x 300, this one at 420 and a left inset of 6, X is 126. Inside a span
				// of max(edit width, control width), such as 100 and 110 giving 110, the control
				// is centred at offset (110 - 110) / 2 = 0.
				int X = Location.x - FirstEditControlLocation.x + inset.left;
				int SpanWidth = Math.max(edit.getWidth(), control.getWidth());
				control.setLocation(X + (SpanWidth - control.getWidth()) / 2, Y);
				control.setVisible(true);
				MaxX = Math.max(MaxX, X + SpanWidth);

				MaxHeight = Math.max(MaxHeight, control.getHeight());
				
				ControlIndex++;
			}
			
			// Hide the rest
			for (; ControlIndex < controls.size(); ControlIndex++) { controls.get(ControlIndex).setVisible(false); }
			
			// Close Button
			closeButton.setLocation(MaxX, Y);
			// From here MaxX is the close button's right edge.
			MaxX = (int)closeButton.getBounds().getMaxX();
			
			// Size ourselves to fully enclose all linked attributes and their controls
			Dimension Size = new Dimension();
			// MaxX already includes the left inset through X, so adding inset.left again gives an
			// equal margin on the right.
			Size.width = MaxX + inset.left;
			Size.height = MaxHeight + inset.top + inset.bottom;
			setSize(Size);
			
			// Position ourselves so we overlap the linked attributes
			Point Location = new Point(FirstEditControlLocation);
			// Shifts left by the inset so the first control lines up with the first editor's
			// screen x.
			Location.x -= inset.left;
			Location.y -= Size.height + BOTTOM_GAP;
			// The screen point is converted into the layered pane's coordinates, because
			// setLocation is relative to the parent.
			Location = Utilities.convertScreenCoordinatesToParent(Location, _ParentLayeredPane);
			setLocation(Location);

			// Hide the original attributes as we are showing precious 'fat' controls to over-lay on top
			setAttributeDisplay(true);
		}
	}
	
	private List<AttributeQuickEdit> controls = Lists.newArrayList();
	private Iterable<AttributeEdit> linkedAttributes;

}
