/*
 * Clickable icon that shows and edits a rotation direction for an effect parameter. Each click
 * toggles between clockwise and counterclockwise, and a null value shows the mixed icon. setValue
 * updates the icon and fires a "value" property change, so listeners see changes from clicks and
 * from callers alike.
 */
package meldeto.windows.effects;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import meldeto.application.ResourceManager;
import meldeto.datamodel.effects.DirectionParameter;

/**
 * Direction editor for effect parameters.
 */
class DirectionEditField extends JComponent
{
    /**
     * Loaded once per class and shared by all instances.
     */
    private static final ImageIcon s_clockwise = new ImageIcon(ResourceManager.getResource("images/direction_clockwise.png"));
    private static final ImageIcon s_counterclockwise = new ImageIcon(ResourceManager.getResource("images/direction_counterclockwise.png"));
    private static final ImageIcon s_mixed = new ImageIcon(ResourceManager.getResource("images/direction_mixed.png"));

    private final JLabel label;
    private DirectionParameter.Directions currentValue;

    public DirectionEditField()
    {
        setLayout(new BorderLayout());
        label = new JLabel();
        label.setIcon(s_mixed);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                label_Clicked();
            }
        });
        add(label, BorderLayout.CENTER);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Disabling hides the icon, so a disabled field shows nothing and, since clicks only reach
        // the label, cannot be toggled.
        label.setVisible(enabled);
        super.setEnabled(enabled);
    }

    private void label_Clicked()
    {
        DirectionParameter.Directions oldValue = getValue();
        DirectionParameter.Directions newValue;
        // Trace: null becomes CW, CW becomes CCW and CCW becomes CW; any other non-null constant
        // also becomes CCW.
        if (oldValue != null && oldValue != DirectionParameter.Directions.CCW)
        {
            newValue = DirectionParameter.Directions.CCW;
        }
        else
        {
            newValue = DirectionParameter.Directions.CW;
        }
        setValue(newValue);
    }

    public void setValue(DirectionParameter.Directions value)
    {
        // Setting the current value again returns early, so no duplicate change event is fired. A
        // constant other than null, CW or CCW is stored and fired but keeps the previous icon.
        if (currentValue != value)
        {
            DirectionParameter.Directions oldValue = currentValue;
            if (value == null)
            {
                label.setIcon(s_mixed);
            }
            else if (value == DirectionParameter.Directions.CW)
            {
                label.setIcon(s_clockwise);
            }
            else if (value == DirectionParameter.Directions.CCW)
            {
                label.setIcon(s_counterclockwise);
            }
            currentValue = value;
            firePropertyChange("value", oldValue, currentValue);
        }
    }

    public DirectionParameter.Directions getValue() { return currentValue; }
}
