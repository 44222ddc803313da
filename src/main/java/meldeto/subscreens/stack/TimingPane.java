package meldeto.subscreens.stack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JPanel;

import meldeto.application.UnexpectedEnumerationException;
import meldeto.styles.Styles;
import meldeto.util.Formatting;

public class TimingPane extends JPanel implements PropertyChangeListener {
	
	////////////////////////////////////////////////////////////////////////////
	//region  CONSTANTS
	
	private enum HandleType {
		WAIT,
		UPFADE,
		DOWNFADE,
		FOLLOW,
		CANCEL_FOLLOW
	}
	
	private enum OffsetDirection {
		LEFT,
		LEFT_OR_BOTTOM,
		TOP_OR_RIGHT
	}
	
	private final double MIN_PIXELS_PER_SECOND	= 1.5,
	/**
	 * allow this many seconds of axis, even if no events dotted their i's
	 */
						 _minAxisTime = 30;
	
	private final int _axisLeft			= 20,
	
					  _axisY			= 110,
					  
					  _axisTextYOffset	= 10,
					  
					  _ticHeight			= 10,
					  
					  _handleSize			= 11,
					  
					  _ellipsisSize		= 4,
					  
					  _innerAreaTop		= 16,
					  _innerAreaBottom	= 101;
	
	//endregion
	////////////////////////////////////////////////////////////////////////////
	
	
	////////////////////////////////////////////////////////////////////////////
	//region  DATA ELEMENTS
	
	private float _labelsEverySeconds = 60 * 1,
				  _ticsEverySeconds = 30 * 1;

	private double _pixelsPerSecond = MIN_PIXELS_PER_SECOND;
	
	// ...  Timing info
	private double _follow,
				   _wait,
				   _upFade,
				   _downFade,
				   
				   // ... calculated time values:
				   _maxEvent,
				   _fadeEndTime,
				   _scaleTime;

	// ...  isolated handles
	Map<HandleType, Rectangle> _Handles = new EnumMap<>(HandleType.class);
	
	private CueListDialog.DataItem _boundData;

	// ...  styles
	private final Color _followColor = new Color(0, 130, 255),
						_upFadeColor = new Color(110, 44, 183),
						_downFadeColor = new Color(255, 120, 0),
						_waitColor = new Color(100, 255, 0),
						
						_tooShortColor = new Color(204, 204, 204),
						
						_stopColor = new Color(206, 28, 15);
	
	private final Stroke _axisStroke = new BasicStroke(2),
						 
						 _dashTimingStroke = new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
								 						   0, new float[] {5f, 2f}, 0);
	
	private final BasicStroke _solidTimingStroke = new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
	
	//endregion
	////////////////////////////////////////////////////////////////////////////


	////////////////////////////////////////////////////////////////////////////
	//region  CONSTRUCTION

	public TimingPane() {
		super();
		setOpaque(true);
		setBackground(new Color(255, 255, 255));
		setVisible(false);
	}

	//endregion
	////////////////////////////////////////////////////////////////////////////


	////////////////////////////////////////////////////////////////////////////
	//region  DATA COMMITS

	public void bindData(CueListDialog.DataItem dataItem) {
		// Detach from the previous item first, or it would keep triggering refreshes on this pane.
		if (_boundData != null) {
			_boundData.removePropertyChangeListener(this);
			_boundData = null;
		}
		// Hidden while nothing is bound; the constructor also starts hidden.
		this.setVisible(dataItem != null);
		if (dataItem != null) {
			_boundData = dataItem;
			_boundData.addPropertyChangeListener(this);

			refreshData();
		} else {
			repaint();
		}
	}

	private void refreshData() {
		
		// ... gather values:
		_follow = _boundData.getFollow();
		_wait = _boundData.getWait();
		_upFade = _boundData.getUpFade();
		_downFade = _boundData.getDownFade();
		
		// ... total time events:
		_fadeEndTime = _wait + Math.max(_upFade, _downFade);
		_maxEvent = Math.max(_fadeEndTime, _follow);
		
		// ... scale time, set labels per time scale
		_scaleTime = Math.ceil(_maxEvent / 30) * 30;
		_scaleTime = Math.max(_minAxisTime, _scaleTime);
		
		adjustSizeScale();
		
		repaint();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getPropertyName();
		if ("Follow".equals(name) || "Wait".equals(name) ||
			"UpFade".equals(name) || "DownFade".equals(name))
		{
			refreshData();
		}
	}

	//endregion
	////////////////////////////////////////////////////////////////////////////


	////////////////////////////////////////////////////////////////////////////
	//region  LAYOUT
	
	/**
	 * creates a new event axis from 0 to new scale time for "now", in seconds
	 */
	private void adjustSizeScale() {
		
		// ... adjust labels and tics per value
		int MinuteScale = (int) (_scaleTime / 60);
		
		// _scaleTime is always a multiple of 30 and at least 30, so MinuteScale is 0 only for
		// exactly 30 s. 60 and 90 s give 1, and 120 and 150 s give 2.
		if (MinuteScale == 0 && _scaleTime == 30) {
			_labelsEverySeconds = 5 * 1;
			_ticsEverySeconds = 5 * 1;
		} else if (MinuteScale == 1) {
			_labelsEverySeconds = 10 * 1;
			_ticsEverySeconds = 10 * 1;
			
		} else if (MinuteScale == 2) {
			_labelsEverySeconds = 30 * 1;
			_ticsEverySeconds = 15 * 1;
			
		} else {
			_labelsEverySeconds = 60 * 1;
			_ticsEverySeconds = 30 * 1;
		}
		
		// ... set pixels per time scale
		int XPadding = 80;
		// Scale fills the minimum width less padding, but never below MIN_PIXELS_PER_SECOND.
		// Example: a minimum width of 380 over 60 s gives 300/60 = 5 px/s. A width under 80 would
		// go negative, and the floor of 1.5 takes over.
		int maxWidth = getMinimumSize().width - XPadding;
		_pixelsPerSecond = (double)maxWidth / _scaleTime;
		_pixelsPerSecond = Math.max(_pixelsPerSecond, MIN_PIXELS_PER_SECOND);
		
		// ... adjust scope
		double newWidth = timeToPixels(_scaleTime);
		newWidth += XPadding;
		Dimension d = getPreferredSize();
		d.setSize(newWidth, d.getHeight());
		setPreferredSize(d);
		revalidate();
	}

	//endregion
	////////////////////////////////////////////////////////////////////////////
	
	
	////////////////////////////////////////////////////////////////////////////
	//region  PAINTER
	
	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());

		Graphics2D g2 = (Graphics2D)g;
		
		// ... draw 'too short' shading if follow causes early lockout
		if (_follow > 0 && _follow < _fadeEndTime) {
			
			int left = _axisLeft + this.timeToPixels(_follow),
				top = _innerAreaTop,
				width = _axisLeft + timeToPixels(_scaleTime) - left,
				height = _innerAreaBottom - top;
			
			g2.setColor(_tooShortColor);
			g2.fillRect(left, top, width, height);
		}

		// ... clear handles before they are registered again
		_Handles.clear();
		
		drawAxis(g2);
		drawFades(g2);
		
		drawWait(g2);

		drawFollow(g2);
		
		// Must run after every draw method has registered its handle and before drawHandles, or
		// the offsets are lost or never seen.
		resolveHandleCollisions();

		// - draw handles 
		drawHandles(g2);
	}

	// ... drawing utilities:

	/**
	 * draws main axis and timing labels
	 */
	private void drawAxis(Graphics2D g2) {
		
		int  y = _axisY,
			left = _axisLeft,
			right = left + timeToPixels(_scaleTime);
		
		g2.setColor(getForeground());
		g2.setStroke(_axisStroke);
		g2.drawLine(left, y, right, y);
		
		drawTicsAndLabels(g2);
	}
	
	/**
	 * converts a time value into...      wait for it...
	 * a pixel value
	 */
	private int timeToPixels(double Seconds) {
		// Truncates toward zero, so fractional pixels are dropped.
		return (int)(Seconds * _pixelsPerSecond);
	}
	
	/**
	 * draws tic marks at an interval which depends on _scaleTime
	 */
	private void drawTicsAndLabels(Graphics2D g2) {
		
		g2.setColor(getForeground());
		g2.setFont(Styles.labelFont);
		
		g2.setStroke(_axisStroke);
		
		// ... for code readability
		int ticTop = _axisY - _ticHeight / 2,
			ticBottom = ticTop + _ticHeight,
			
			labelY = _axisY + _axisTextYOffset;
		
		// Time stays a whole number of seconds, so the double modulo below is exact. Each label
		// interval is a multiple of the tic interval, so labels always fall on tics.
		for (double Time = 0; Time <= _scaleTime; Time += _ticsEverySeconds) {

			int x = _axisLeft + timeToPixels(Time);
			
			// ... tic draw
			g2.drawLine(x, ticTop, x, ticBottom);
			
			// ... label draw, our last offset
			if (Time % _labelsEverySeconds == 0) {
				
				// ... zero gets a plain "0" label
				String label = (Time == 0) ? "0"
									: Formatting.Timing((float)Time, false, false);
				Point location = getStringPlacement(g2, label, x, labelY);
				g2.drawString(label, location.x, location.y);
			}
		}
	}

	/**
	 * centers the string horizontally on x and moves it down by half its height from y
	 */
	protected Point getStringPlacement(Graphics g, String string, int x, int y) {
		FontMetrics fontSizer = g.getFontMetrics();
		Rectangle2D stringRect = fontSizer.getStringBounds(string, g);

		// The y returned is the baseline for drawString, pushed down half the text height.
		return new Point((int) (x - Math.round(stringRect.getWidth() / 2)), (int) (y + stringRect.getHeight() / 2));
	}
	
	/**
	 * draws follow indicator and adds its handles
	 */
	private void drawFollow(Graphics2D g2) {
		
		g2.setColor(_followColor);
		g2.setStroke(_solidTimingStroke);
		
		// (int)3.0 / 2 is 1, while the top uses ceil(1.5) = 2, giving top = 14 so the line's upper
		// edge sits at or above _innerAreaTop.
		int halfLineWidth = (int)_solidTimingStroke.getLineWidth() / 2;
		int bottom = _innerAreaBottom;
		
		// vertical left
		int x0 = (_axisLeft - 5) - halfLineWidth;
		int top = (_innerAreaTop - (int) Math.ceil(_solidTimingStroke.getLineWidth() / 2));
		g2.drawLine(x0, bottom, x0, top);
		
		// horizontal, including run to the right after hitting follow point
		int left = x0 - halfLineWidth;
		int followWidth = timeToPixels(_follow > 0 ? _follow : _scaleTime);
		int right = _axisLeft + followWidth;
		g2.drawLine(left, top, right + (halfLineWidth / 2), top);
			
		// Follow 0 runs the line to the end of the axis and trails dots instead of ending with a
		// stop and cancel handle.
		if (_follow == 0) {
			
			int centerX = right + 5;
			
			// ... Manual Follow, trailing to the right
			drawEllipses(g2, centerX, top);
		
		} else {
			
			// ... Has a specific follow time.  Stops.
			bottom -= 5;
			g2.drawLine(right, top, right, bottom);
			registerHandle(HandleType.CANCEL_FOLLOW, right, bottom);
		}
		
		registerHandle(HandleType.FOLLOW, right, top);
	}
	
	private void drawEllipses(Graphics2D g2, int centerX, int centerY) {
		
		g2.setColor(_followColor);
		// The -2 centres the 4 px dots on the point; the first dot lands 6 px right of centreX,
		// and each following dot is 8 px further.
		int x = centerX - 2,
			y = centerY - 2;
		for (int i = 0; i < 3; ++i) {
			x += 8;
			g2.fillOval(x, y, _ellipsisSize, _ellipsisSize);
		}
	}

	/**
	 * draws wait timer
	 */
	private void drawWait(Graphics2D g2) {
		
		g2.setColor(_waitColor);
		g2.setStroke(_dashTimingStroke);
		
		// draw from left of the axis to end of wait, just above the inner area bottom:
		
		int x0 = _axisLeft - 5,
			x1 = _axisLeft + timeToPixels(_wait),
			y = _innerAreaBottom - 5;
		
		g2.drawLine(x0, y, x1, y);
		
		registerHandle(HandleType.WAIT, x1, y);
	}
	
	/**
	 * draws the fade time indicators (up and down on single line; both on double line)
	 */
	private void drawFades(Graphics2D g2) {
		
		// ... fades originate at left of wait
		int	left = _axisLeft + timeToPixels(_wait),
			top = _innerAreaTop,
			bottom = _innerAreaBottom;
		
		// ... test for 2 line draw
		if (_downFade == 0 && _upFade == 0) {
			
			// With both fades at 0 the diagonals would collapse onto one vertical line, so it is
			// split into a top half for down fade and a bottom half for up fade.
			int halfHeight = (bottom - top) / 2;
			
			// top line
			g2.setColor(_downFadeColor);
			g2.setStroke(_solidTimingStroke);
			g2.drawLine(left, top - (int)_solidTimingStroke.getLineWidth(),
						left, top + halfHeight);
			
			// bottom line
			g2.setColor(_upFadeColor);
			g2.setStroke(_solidTimingStroke);
			g2.drawLine(left, bottom, left, bottom - halfHeight - (int)_solidTimingStroke.getLineWidth());
			
			// register handles
			int upperHandleCenterY = top + halfHeight - 5;
			registerHandle(HandleType.DOWNFADE, left, upperHandleCenterY);
			// Offset of 11 equals _handleSize, so the two stacked handles touch without
			// overlapping.
			registerHandle(HandleType.UPFADE, left, upperHandleCenterY + 11);
			
		} else {
			// ... single line draw
			int right = left + timeToPixels(_upFade);
			
			// ... up fade ends top right, down fade starts top left
			// up fade
			g2.setColor(_upFadeColor);
			g2.setStroke(_solidTimingStroke);
			g2.drawLine(left, bottom, right, top);
			
			// get and commit up fade handle:
			registerHandle(HandleType.UPFADE, right, 21);
			
			right = left + timeToPixels(_downFade);
			
			// down fade
			g2.setColor(_downFadeColor);
			g2.setStroke(_solidTimingStroke);
			g2.drawLine(left, top - (int)_solidTimingStroke.getLineWidth() / 2, right, bottom);
			
			registerHandle(HandleType.DOWNFADE, right, bottom - 5);
		}
	}
	
	private void registerHandle(HandleType Type, int centerX, int centerY) {
		// Square of _handleSize centred on the point. Example: centre 50 gives x=45, width 11,
		// covering 45..55.
		Rectangle r = new Rectangle(centerX - (_handleSize / 2),
													centerY - (_handleSize / 2),
													_handleSize, _handleSize);
		_Handles.put(Type, r);
	}
	
	/**
	 * Since we don't have the space for handles as large as we'd like nor an easy way to
	 * distinguish multiple, specific events at (say, Wait and DownFade) the exact same point,
	 * we use this manager to adjust handles for simplest clickability and conceptual
	 * representation.
	 */
	private void resolveHandleCollisions() {
		
		// Check for Upfade/Follow collision:
		offsetIfCollision(_Handles.get(HandleType.FOLLOW),
						  _Handles.get(HandleType.UPFADE),
						  OffsetDirection.LEFT_OR_BOTTOM);
		
		// The checks run in this order and each one sees the moves made before it, so WAIT may
		// already have shifted left when it is tested against DOWNFADE.
		offsetIfCollision(_Handles.get(HandleType.CANCEL_FOLLOW),
						  _Handles.get(HandleType.WAIT),
						  OffsetDirection.LEFT);
		
		// check for wait/downfade collision
		offsetIfCollision(_Handles.get(HandleType.WAIT),
				  		  _Handles.get(HandleType.DOWNFADE),
				  		  OffsetDirection.TOP_OR_RIGHT);
		
		// check for cancel follow/downfade collision
		offsetIfCollision(_Handles.get(HandleType.CANCEL_FOLLOW),
						  _Handles.get(HandleType.DOWNFADE),
						  OffsetDirection.LEFT);
	}
	
	/**
	 * Moves Secondary in place. It is the same Rectangle held in _Handles, so drawHandles paints
	 * the shifted position. A null on either side (CANCEL_FOLLOW when follow is 0) skips the
	 * check.
	 */
	private static void offsetIfCollision(Rectangle Primary, Rectangle Secondary, OffsetDirection offsetDirection) {
		if (Primary != null && Secondary != null && Primary.intersects(Secondary)) {
			
			switch (offsetDirection) {
			case LEFT:
				Secondary.x = (int)(Primary.x - Secondary.width);
				break;
			case LEFT_OR_BOTTOM:
				
				// Note: if the left of the secondary lies between the left
				// and the center of the primary, we go down to avoid
				// unseemly overlap. Otherwise, we go left

				double PLeft = Primary.getX();
				double SLeft = Secondary.getX();
				// if the left of the secondary handle is within the left half of the primary
				if (SLeft >= PLeft && SLeft <= Primary.getCenterX()) {
					Secondary.y = Primary.y + Primary.height;
					
				} else {
					Secondary.x = (int)(Primary.x - Secondary.width);
				}
				break;
				
			case TOP_OR_RIGHT:
				// same test as left or bottom, going up or right:
				
				PLeft = Primary.getX();
				SLeft = Secondary.getX();
				// if the left of the secondary handle is within the left half of the primary
				if (SLeft >= PLeft && SLeft <= Primary.getCenterX()) {
					Secondary.y = Primary.y - Secondary.height;
					
				} else {
					Secondary.x = (int)(Primary.x + Primary.width);
				}
				break;
				
			default:
				throw new UnexpectedEnumerationException(offsetDirection);
			}
		}
	}
	
	/**
	 * draw handles all happy together
	 */
	private void drawHandles(Graphics2D g2) {
		
		// ... convention is to draw:
		// 		- fades first,
		//		- other handles second
		
		// ...  UpFade is top of fade lines
		drawHandle(g2, _Handles.get(HandleType.UPFADE), _upFadeColor);
		
		// DownFade is bottom of fade lines
		drawHandle(g2, _Handles.get(HandleType.DOWNFADE), _downFadeColor);
		
		// Wait is at the right end of the wait line
		drawHandle(g2, _Handles.get(HandleType.WAIT), _waitColor);
		
		// ... Follow is hanging out at cross until it actually does something
		drawHandle(g2, _Handles.get(HandleType.FOLLOW), _followColor);
		
		// CANCEL_FOLLOW is registered only when follow is nonzero, unlike the four handles above,
		// which are registered on every paint.
		if (_Handles.containsKey(HandleType.CANCEL_FOLLOW)) {
			drawStop(g2, _Handles.get(HandleType.CANCEL_FOLLOW));
		}
	}

	/**
	 * draws a reasonable clickable handle
	 */
	private void drawHandle(Graphics2D g2, Rectangle rect, Color c) {
		
		// ... bordering makes things better.
		final int BORDER_SIZE = 2;
		
		// ... foreground area of handle is axis color, but major is the event color:
		g2.setColor(getForeground());
		// Foreground fill is the 2 px border; the inset fill leaves a 7x7 colour core inside an
		// 11x11 handle.
		g2.fillRect(rect.x, rect.y, rect.width, rect.height);
		g2.setColor(c);
		g2.fillRect(rect.x + BORDER_SIZE, rect.y + BORDER_SIZE,
				  rect.width - (BORDER_SIZE * 2), rect.height - (BORDER_SIZE * 2));
	}
	
	/**
	 * draws a stop button
	 */
	private void drawStop(Graphics2D g2, Rectangle rect) {
		// Works on a copy so the clip and stroke set here do not leak into later painting; dispose
		// in finally releases it even if drawing throws.
		Graphics2D myG = (Graphics2D) g2.create();
		try {
			
			myG.setColor(_stopColor);
			myG.fillOval(rect.x, rect.y, rect.width, rect.height);
			
			// ... draw an okay looking X, stay in clip boundaries of oval
			myG.setColor(Color.WHITE);
			myG.setStroke(new BasicStroke(1));
			myG.clip(new Ellipse2D.Double(rect.x, rect.y, rect.width, rect.height));
			myG.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
			myG.drawLine(rect.x, rect.y + rect.height, rect.x + rect.width, rect.y);
			
		} finally {
			myG.dispose();
		}
	}
	
	//endregion
	////////////////////////////////////////////////////////////////////////////
	
}
