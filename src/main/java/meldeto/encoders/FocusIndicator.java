/*
 * Marks one encoder target by swapping its border for a colored line border and placing a letter
 * label beside it on the root pane's popup layer. While listening, it re-applies its own border
 * whenever other code sets one, and keeps that border for restoring. Hierarchy, bounds and
 * component events reposition the label. When the target is sized but no longer showing, they hide
 * the indicator and queue a target recompute in EncoderDispatcher. hide restores the border and
 * hides the label; dispose detaches listeners and removes the label.
 */
package meldeto.encoders;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import meldeto.styles.Styles;
import meldeto.util.Utilities;

/**
 * Displays where a hardware encoder's input is focused.
 */
class FocusIndicator
    implements PropertyChangeListener, HierarchyListener, ComponentListener, HierarchyBoundsListener
{
    private final JComponent _target;
    /**
     * Updated whenever other code sets a border while this indicator is listening, so hide puts
     * back the latest foreign border.
     */
    private Border  _restoreBorder;
    private final Border  _ourBorder;
    private final JLabel _Indicator;
    private boolean _isListening;
    /**
     * For a component inside a JScrollPane's viewport, the scroll pane receives the border and the
     * label is positioned against it.
     */
    private final JComponent    _stylingTarget;
    /**
     * Set while propertyChange re-applies our border, so the resulting event is ignored.
     */
    private boolean _ignoreBorderChange;

    public FocusIndicator (JComponent target)
    {
        this._target = target;

        Container parent = target.getParent ();
        if (target.getParent () instanceof JViewport && parent.getParent () instanceof JScrollPane)
        {
            this._stylingTarget = (JComponent) parent.getParent ();
        }
        else
        {
            this._stylingTarget = target;
        }

        // The original border is captured before ours goes on. The listener is added after
        // setBorder, so our own change never reaches propertyChange.
        this._restoreBorder = _stylingTarget.getBorder ();
        this._ourBorder = new LineBorder (Styles.encoderIndicatorsColor, Styles.InputBorderWidth);
        _stylingTarget.setBorder (this._ourBorder);
        _stylingTarget.addPropertyChangeListener ("border", this);
        this._isListening = true;

        // The placeholder letter sizes the label; setEncoderNumber sets the real letter.
        this._Indicator = new JLabel ("a");
        _Indicator.setForeground (Styles.encoderIndicatorsColor);
        _Indicator.setFont (Styles.encoderIndicatorsFont);
        _Indicator.setSize (_Indicator.getPreferredSize ());

        // The styling target must already be inside a JRootPane when the indicator is constructed.
        JLayeredPane rootPane = _stylingTarget.getRootPane ().getLayeredPane ();
        rootPane.add (_Indicator, JLayeredPane.POPUP_LAYER);

        _stylingTarget.addHierarchyListener (this);
        _stylingTarget.addHierarchyBoundsListener (this);
        _stylingTarget.addComponentListener (this);

        updateIndicatorState ();
    }

    /**
     * Does nothing while the styling target has zero width or height. Otherwise, it either hides
     * and queues a recompute, or places the label 2 pixels to the right of the target.
     */
    private void updateIndicatorState ()
    {
        if (_stylingTarget.getWidth () != 0 &&
            _stylingTarget.getHeight () != 0)
        {
            if (!_stylingTarget.isShowing ())
            {
                hide ();
                SwingUtilities.invokeLater (new Runnable () {
                    @Override
                    public void run ()
                    {
                        EncoderDispatcher.updateEncoderTargets ();
                    }
                });
            }
            else
            {
                Point T = _stylingTarget.getLocationOnScreen ();
    
                JLayeredPane rootPane = _stylingTarget.getRootPane ().getLayeredPane ();
                T = Utilities.convertScreenCoordinatesToParent (T, rootPane);
    
                T.x += _stylingTarget.getWidth () + 2;
                // Centers the label vertically only when the target is between one and two label
                // heights tall. For example, a target of 30 with a label of 20 gives an offset of
                // 5. Otherwise the label aligns with the target's top.
                if (_stylingTarget.getHeight () > _Indicator.getHeight () &&
                    _stylingTarget.getHeight () < _Indicator.getHeight () * 2)
                {
                    T.y += (_stylingTarget.getHeight () - _Indicator.getHeight ()) / 2;
                }
    
                _Indicator.setLocation (T);
            }
        }
    }

    public void hide ()
    {
        // Listening stops first, so restoring the border is not taken as a foreign change and
        // overridden.
        stopListening ();
        _stylingTarget.setBorder (_restoreBorder);
        _Indicator.setVisible (false);
    }

    private void stopListening ()
    {
        if (_isListening)
        {
            _stylingTarget.removePropertyChangeListener ("border", this);
            _isListening = false;
        }
    }

    /**
     * Does not restore the border; EncoderDispatcher calls hide before this.
     */
    public void dispose ()
    {
        stopListening ();

        Container parent = _Indicator.getParent ();

        _stylingTarget.removeComponentListener (this);
        _stylingTarget.removeHierarchyListener (this);
        _stylingTarget.removeHierarchyBoundsListener (this);
        if (parent != null)
        {
            parent.remove (_Indicator);
        }
    }

    public void setEncoderNumber (int EncoderNumber)
    {
        // Encoder 1 shows a, 2 shows b, and so on.
        _Indicator.setText (new Character ((char)('a' + EncoderNumber - 1)).toString ());
    }

    public JComponent getTarget ()
    {
        return _target;
    }

    @Override
    public void propertyChange (PropertyChangeEvent evt)
    {
        if (!_ignoreBorderChange)
        {
            Border Temp = (Border) evt.getNewValue ();
            // Events carrying our own border are ignored, so only a foreign border is remembered
            // and replaced.
            if (Temp != _ourBorder)
            {
                _restoreBorder = Temp;
                try
                {
                    _ignoreBorderChange = true;
                    _stylingTarget.setBorder (_ourBorder);
                }
                finally
                {
                    _ignoreBorderChange = false;
                }
            }
        }
    }

    @Override
    public void hierarchyChanged (HierarchyEvent e)
    {
        updateIndicatorState ();
    }

    @Override
    public void componentHidden (ComponentEvent e)
    {
        updateIndicatorState ();
    }

    @Override
    public void componentMoved (ComponentEvent e)
    {
        updateIndicatorState ();
    }

    @Override
    public void componentResized (ComponentEvent e)
    {
        updateIndicatorState ();
    }

    @Override
    public void componentShown (ComponentEvent e)
    {
        updateIndicatorState ();
    }

    @Override
    public void ancestorMoved (HierarchyEvent e)
    {
        updateIndicatorState ();
    }

    @Override
    public void ancestorResized (HierarchyEvent e)
    {
        updateIndicatorState ();
    }
}
