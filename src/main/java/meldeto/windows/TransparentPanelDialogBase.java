/*
 * Base for dialog panels that sit inside a non-opaque root panel. The root has a rounded border
 * and can optionally be dragged with the mouse. initialize builds the root once, with the dialog
 * as its only child, and a private layout sizes the dialog to its preferred size. That size is
 * capped by the owner window, and the layout grows or shrinks the root around the dialog while
 * keeping the root's centre in place. When moving is allowed, every move of the root is stored per
 * concrete dialog class in a static map, and updateSizeAndPosition reopens later instances of that
 * class at the stored point.
 */
package meldeto.windows;

import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

import meldeto.styles.Styles;
import meldeto.uielements.RoundedRectangleBorder;
import meldeto.util.Utilities;

public abstract class TransparentPanelDialogBase extends PanelDialogBase
{
	//<editor-fold defaultstate="collapsed" desc="Constructor">
	private JPanel _TransparentRoot;
	/**
	 * Fixed at construction; enables dragging and reuse of remembered locations.
	 */
	private final boolean _allowMoving;

	protected TransparentPanelDialogBase(JFrame parent)
	{
		this(parent, false);
	}

	protected TransparentPanelDialogBase(JFrame parent, boolean allowMoving)
	{
		super(parent);
		_allowMoving = allowMoving;
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Helper Functions">

	protected void customizeTransparentLayer(JPanel parent)
	{
		RoundedRectangleBorder B = new RoundedRectangleBorder();
		B.setInnerColor(this.getBackground());
		B.setLineColor(Styles.dialogBorder);
		B.setTransparent(true);
		parent.setBorder(B);
	}

	@Override
	protected void initialize()
	{
		super.initialize();
		// The null check ensures the root and its listeners are created only once, even if
		// initialize runs again.
		if (_TransparentRoot == null)
		{
			// Put the dialog on a layer that will allow us to draw transparent areas around it.
			// the layout manager for the panel will center it.
			_TransparentRoot = new JPanel();
			_TransparentRoot.setLayout(new FillAndRecenterLayout());
			_TransparentRoot.add(this);
			_TransparentRoot.setOpaque(false);
			_TransparentRoot.setVisible(true);

			if (_allowMoving)
			{
				MouseMover mm = new MouseMover();
				final Class windowClass = this.getClass();
				_TransparentRoot.addComponentListener(new ComponentAdapter()
				{
					@Override
					public void componentMoved(ComponentEvent e)
					{
						// Fires on any change of the root's location, whether dragged or
						// re-centred by the layout, so the map holds the latest position for this
						// class.
						s_savedWindowLocations.put(windowClass, _TransparentRoot.getLocation());
					}
				});
				_TransparentRoot.addMouseListener(mm);
				_TransparentRoot.addMouseMotionListener(mm);
			}

			customizeTransparentLayer(_TransparentRoot);
		}
	}

	/**
	 * Static and keyed by class, so all instances of one dialog class share a single saved
	 * position.
	 */
	private static final Map<Class, Point> s_savedWindowLocations = Maps.<Class, Point>newHashMap();
	@Override
	protected void updateSizeAndPosition(Component dialogRoot)
	{
		// Only movable dialogs with a saved location skip the base placement; they take their
		// preferred size at the stored point.
		if (_allowMoving && s_savedWindowLocations.containsKey(this.getClass()))
		{
			dialogRoot.setSize(dialogRoot.getPreferredSize());
			dialogRoot.setLocation(s_savedWindowLocations.get(this.getClass()));
		}
		else
		{
			super.updateSizeAndPosition(dialogRoot);
		}
	}

	protected Insets getTransparencyInset()
	{
		// Null until initialize has built the root.
		return _TransparentRoot != null ? _TransparentRoot.getInsets() : null;
	}

	protected void setPreferredSizeRespectingTransparency(Dimension outerSize)
	{
		// Works on a copy, so the caller's Dimension is not changed. For example, 400x300 with
		// 10-pixel insets on every side becomes a preferred size of 380x280.
		outerSize = outerSize.getSize();
		Insets transparentInset = getTransparencyInset();
		if (transparentInset != null)
		{
			outerSize.height -= transparentInset.top + transparentInset.bottom;
			outerSize.width -= transparentInset.left + transparentInset.right;
		}
		setPreferredSize(outerSize);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Layout Manager">
	private class FillAndRecenterLayout implements LayoutManager
	{
		@Override
		public void addLayoutComponent(String name, Component comp)
		{
		}

		@Override
		public void layoutContainer(Container parent)
		{
			// The root must hold exactly one child, the dialog; any other count throws.
			if (parent.getComponentCount() != 1)
				throw new RuntimeException("This layout only works with a single child control");
			Component child = parent.getComponent(0);

			// Layout work is skipped once the child already has its preferred size.
			if (!child.getSize().equals(child.getPreferredSize()))
			{
				Insets i = parent.getInsets();
				int horizInsets = i.left + i.right;
				int vertInsets = i.top + i.bottom;
				Dimension newSize = child.getPreferredSize();

				// if the dialog owner is available, do not let the dialog exceed
				// the size of the owner.
				JFrame parentWindow = getParentWindow();
				if (parentWindow != null)
				{
					Dimension windowSize = getParentWindow().getSize();
					// Clamps the child so the child plus the insets fits the owner window. For
					// example, a preferred width of 800 in a 700-wide window with 10-pixel side
					// insets becomes 680.
					newSize.width = Math.min(newSize.width, windowSize.width - horizInsets);
					newSize.height = Math.min(newSize.height, windowSize.height - vertInsets);
				}

				// resize the child if necessary.
				child.setSize(newSize);
				Dimension parentSize = child.getSize();
				parentSize.width += horizInsets;
				parentSize.height += vertInsets;
				child.setLocation(i.left, i.top);

				// resize the parent if necessary and re-center.
				if (!parent.getSize().equals(parentSize))
				{
					Point location = parent.getLocation();
					// Shifts the root by half the size change so its centre stays put. For
					// example, growing from 500 to 700 wide moves x by (500-700)/2 = -100.
					location.x += (parent.getWidth() - parentSize.width) / 2;
					location.y += (parent.getHeight() - parentSize.height) / 2;
					parent.setBounds(location.x, location.y, parentSize.width, parentSize.height);
				}
			}
		}

		@Override
		public Dimension minimumLayoutSize(Container parent)
		{
			// The minimum size is the same as the preferred size, so the layout never asks for
			// less than the full dialog plus insets.
			return preferredLayoutSize(parent);
		}

		@Override
		public Dimension preferredLayoutSize(Container parent)
		{
			// The dialog's preferred size plus the root's insets on each side.
			Dimension d = parent.getComponent(0).getPreferredSize();
			Insets i = parent.getInsets();
			d.width += i.left + i.right;
			d.height += i.top + i.bottom;
			return d;
		}

		@Override
		public void removeLayoutComponent(Component comp)
		{
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Mouse Move Listener">
	private class MouseMover extends MouseAdapter
	{
		/**
		 * A drag must travel at least this many pixels on one axis before the window starts to
		 * follow.
		 */
		private final int MoveDelta = 10;
		private Point _pressedLocation;
		private Point _windowStartLocation;
		private boolean _isMoving;

		@Override
		public void mouseDragged(MouseEvent evt)
		{
			Point currentLocation = evt.getLocationOnScreen();

			if (_pressedLocation != null)
			{
				int XDiff = currentLocation.x - _pressedLocation.x;
				int YDiff = currentLocation.y - _pressedLocation.y;

				// Once the threshold is crossed, _isMoving keeps the window tracking every later
				// drag, even small ones. Offsets are measured from the press point, so the window
				// never drifts.
				if (_isMoving || Math.abs(XDiff) >= MoveDelta || Math.abs(YDiff) >= MoveDelta)
				{
					_TransparentRoot.setLocation(_windowStartLocation.x + XDiff, _windowStartLocation.y + YDiff);
					_isMoving = true;
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent evt)
		{
			// Only the left button starts a drag; drags without a recorded press are ignored by
			// mouseDragged.
			if (Utilities.IsForLeftButton(evt))
			{
				_pressedLocation = evt.getLocationOnScreen();
				_windowStartLocation = _TransparentRoot.getLocation();
			}
		}

		@Override
		public void mouseReleased(MouseEvent evt)
		{
			if (Utilities.IsForLeftButton(evt))
			{
				// Clearing both fields makes the next drag require a fresh press and a new
				// threshold crossing.
				_pressedLocation = null;
				_isMoving = false;
			}
		}

		@Override
		public void mouseClicked(MouseEvent evt)
		{
			// center the window
			if (Utilities.IsForLeftButton(evt) && evt.getClickCount() == 2)
			{
				Dimension size = _TransparentRoot.getSize();
				Dimension parentSize = _TransparentRoot.getParent().getSize();
				// A left double-click centres the root in its container, offset by
				// _LocationOffset. For example, a 400-wide root in a 1000-wide container lands at
				// x = 300 + _LocationOffset.x.
				_TransparentRoot.setLocation((parentSize.width - size.width) / 2 + _LocationOffset.x,
					(parentSize.height - size.height) / 2 + _LocationOffset.y);
			}
		}
	}
	//</editor-fold>
}
