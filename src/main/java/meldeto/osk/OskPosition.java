package meldeto.osk;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Describes where the OSK panel is placed relative to a component.  It is
 * passed to OnScreenKeyboardTarget.customizeOskPanelPosition() so that
 * targets can adjust the placement.
 */
public class OskPosition {

	/**
	 * Where the panel sits across the relative component. The default is Left.
	 */
	public enum Horizontal {
		Left,
		Center,
		Right
	}

	/**
	 * Where the panel sits above or below the relative component. The default is Below.
	 */
	public enum Vertical {
		Above,
		Middle,
		Below
	}

	/**
	 * Component the position is relative to. Must not be null.
	 */
	private Component relativeToCompontent;

	/**
	 * Horizontal location that is relative. Default:  left
	 */
	private Horizontal horizontalLocation = Horizontal.Left;

	/**
	 * Vertical position that is relative.  Default: below
	 */
	private Vertical verticalLocation = Vertical.Below;

	/**
	 * The size of the OSK panel
	 */
	private final Dimension oskPanelSize;

	/**
	 * Horizontal Offset in pixels in the direction indicated by horizontal
	 * left/right/center located.
	 */
	private int horizontalOffset= 0;
	/**
	 * Vertical Offset in pixels in the direction indicated by vertical
	 * above/below/middle location.  Default 5.
	 */
	private int verticalOffset = 5;

	/**
	 * The only constructor for OskPosition - you must specify the relative component
	 *
	 * @param relativeToCompontent Compontent to relate to (must not be null)
	 */
	OskPosition(Component relativeToCompontent, Dimension oskPanelSize) {
		// The constructor is package-private, so only this package creates positions. Targets
		// receive one and adjust it.
		this.relativeToCompontent = relativeToCompontent;
		// The size is stored as given, not copied.
		this.oskPanelSize = oskPanelSize;
	}

	/**
	 * @return the horizontalLocation
	 */
	public Horizontal getHorizontalLocation() {
		return horizontalLocation;
	}

	/**
	 * @param horizontalLocation the horizontalLocation to set
	 */
	public void setHorizontalLocation(Horizontal horizontalLocation) {
		this.horizontalLocation = horizontalLocation;
	}

	/**
	 * @return the horizontalOffset
	 */
	public int getHorizontalOffset() {
		return horizontalOffset;
	}

	/**
	 * @param horizontalOffset the horizontalOffset to set
	 */
	public void setHorizontalOffset(int horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
	}

	/**
	 * @return the relativeToCompontent
	 */
	public Component getRelativeToCompontent() {
		return relativeToCompontent;
	}

	/**
	 * @param relativeToCompontent the relativeToCompontent to set
	 */
	public void setRelativeToCompontent(Component relativeToCompontent) {
		this.relativeToCompontent = relativeToCompontent;
	}

	/**
	 * @return the verticalLocation
	 */
	public Vertical getVerticalLocation() {
		return verticalLocation;
	}

	/**
	 * @param verticalLocation the verticalLocation to set
	 */
	public void setVerticalLocation(Vertical verticalLocation) {
		this.verticalLocation = verticalLocation;
	}

	/**
	 * @return the verticalOffset
	 */
	public int getVerticalOffset() {
		return verticalOffset;
	}

	/**
	 * @param verticalOffset the verticalOffset to set
	 */
	public void setVerticalOffset(int verticalOffset) {
		this.verticalOffset = verticalOffset;
	}

	public Dimension getOskPanelSize() {
		// This returns the stored instance, so changing it changes the size this position reports.
		return oskPanelSize;
	}
}
