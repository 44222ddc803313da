/*
 * Standalone frame for developing the on-screen keyboard without the main application. It lays out
 * a text field, an integer field, a numeric combo box and an attribute-value field, each beside a
 * label, on an absolute layout. It then attaches an OnScreenKeyboard to the frame and puts focus
 * on the text field. The panes and labels are made non-focusable, so only the four input fields
 * can take focus. main builds and shows the frame on the Swing event thread.
 */
package meldeto.osk;

import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JLabel;

import meldeto.controls.ComboBox;
import meldeto.controls.IntegerField;
import meldeto.controls.NumericKeySelectionManager;
import meldeto.controls.TextField;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.windows.details.AttributeValueField;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * A prototype for the On-Screen Keyboard, used currently to facilitate dev on
 * the OSK itself.
 *
 * You can code & test the OSK without ever compiling/running the main app
 */
public class OSK_ProtoType extends JFrame {

    private OnScreenKeyboard OSK;

    /** Creates new form OSK_ProtoType */
    public OSK_ProtoType() {
        // The fields exist before the keyboard is created for this frame.
        initComponents();
        // With the root, layered and content panes non-focusable, focus cannot land on these
        // containers instead of an input field.
        getRootPane().setFocusable(false);
        getLayeredPane().setFocusable(false);
        getContentPane().setFocusable(false);
        OSK = new OnScreenKeyboard(this);
        // Focus starts on the text field.
        textField1.requestFocusInWindow();
    }

    private void initComponents() {

        textField1 = new TextField();
        integerField1 = new IntegerField();
        comboBox1 = new ComboBox();
        JLabel jLabel2 = new JLabel();
        JLabel jLabel3 = new JLabel();
        JLabel jLabel4 = new JLabel();
        JLabel jLabel1 = new JLabel();
        attributeValueField1 = new AttributeValueField();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        // Focus traversal follows the order in which children were added to the frame, and the
        // frame provides this policy itself.
        setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(this));
        setFocusTraversalPolicyProvider(true);
        setMinimumSize(new Dimension(567, 412));
        getContentPane().setLayout(new AbsoluteLayout());

        // AbsoluteConstraints take x, y, width, height. A width or height of -1 means the
        // component's preferred size.
        getContentPane().add(textField1, new AbsoluteConstraints(80, 40, 130, 20));

        integerField1.setText("integerField1");
        getContentPane().add(integerField1, new AbsoluteConstraints(80, 70, -1, -1));

        // Thirteen items, "1" through "13".
        comboBox1.setModel(new DefaultComboBoxModel<String>(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"}));
        comboBox1.setKeySelectionManager(new NumericKeySelectionManager<>());
        getContentPane().add(comboBox1, new AbsoluteConstraints(80, 100, 50, -1));
        // This combo is marked Numeric, while the other fields keep their own modes.
        comboBox1.setOskMode(KeyboardMode.Numeric);

        jLabel2.setText("Text:");
        // Labels are made non-focusable for the same reason as the panes.
        jLabel2.setFocusable(false);
        getContentPane().add(jLabel2, new AbsoluteConstraints(40, 40, -1, -1));

        jLabel3.setText("Numeric:");
        jLabel3.setFocusable(false);
        getContentPane().add(jLabel3, new AbsoluteConstraints(20, 70, -1, -1));

        jLabel4.setText("List:");
        jLabel4.setFocusable(false);
        getContentPane().add(jLabel4, new AbsoluteConstraints(40, 100, -1, -1));

        jLabel1.setText("Attribute:");
        jLabel1.setFocusable(false);
        getContentPane().add(jLabel1, new AbsoluteConstraints(20, 130, -1, -1));
        getContentPane().add(attributeValueField1, new AbsoluteConstraints(80, 130, -1, -1));

        // pack sizes the frame to its preferred size, and the minimum size set above still holds.
        pack();
    }

    /**
     * Main method to execute the prototype
     */
    public static void main(final String args[]) {
        // The frame is created and shown on the event dispatch thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new OSK_ProtoType().setVisible(true);
            }
        });
    }
    private AttributeValueField attributeValueField1;
    private ComboBox comboBox1;
    private IntegerField integerField1;
    private TextField textField1;
}
