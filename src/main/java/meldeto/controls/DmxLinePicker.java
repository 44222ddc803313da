/*
 * Picks a DMX line letter. With more than one line available, it shows a combo box listing one
 * letter per line from 'A' upward; otherwise it shows a fixed label reading "A". The getters and
 * setters work on letters, falling back to 'A' or doing nothing while the combo box is hidden.
 */
package meldeto.controls;

import javax.swing.JPanel;
import javax.swing.UIManager;

import meldeto.application.Capabilities;
import meldeto.util.DmxAddress;

public class DmxLinePicker extends JPanel
{
    public char getSelectedLine() {
        // The hidden-list case is the single-line layout, where the label shows "A".
        if (List.isVisible()) {
            return (Character) List.getSelectedItem();
        }
        return 'A';
    }
    
    public void setSelectedLine(char selectedLine) {
        // A letter maps to its list position, so 'C' gives index 2. Letters past the last line, or
        // a hidden list, leave the selection unchanged.
        int Index = ((int)selectedLine) - 'A';
        if (List.isVisible() && List.getItemCount() > Index) {
            List.setSelectedIndex(Index);
        }
    }

    public void setSelectedLine(DmxAddress Address) {
        setSelectedLine(Address.getLine());
    }
    
    /**
     * Creates new form DmxLinePicker
     */
    public DmxLinePicker()
    {
        initComponents();
        
        // Item i is the letter 'A' + i, which is what setSelectedLine's index arithmetic relies
        // on.
        for (int LineIndex = 0; LineIndex < Capabilities.getNumberOfDmxLines(); LineIndex++) {
            List.addItem(new Character((char)('A' + LineIndex)));
        }
        
    }

    /**
     * This method is called from within the constructor to initialize the form. 
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        NotApplicable = new javax.swing.JLabel();
        List = new meldeto.controls.ComboBox();

        setFocusTraversalPolicy(new meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy(this));
        setFocusTraversalPolicyProvider(true);
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        NotApplicable.setBackground(getBackground());
        NotApplicable.setText("A");
        // The label and the combo box are chosen by line count: one line shows the label, more
        // show the list, so getSelectedLine can test the list's visibility.
        NotApplicable.setVisible(Capabilities.getNumberOfDmxLines() == 1);
        add(NotApplicable, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 0, 20, 20));

        List.setName("Dmx Line"); // NOI18N
        List.setVisible(Capabilities.getNumberOfDmxLines() > 1);
        int scrollBarWidth = (Integer) UIManager.get("ScrollBar.width");
        add(List, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, scrollBarWidth + 26, 26));
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel NotApplicable;
    private meldeto.controls.ComboBox List;
    // End of variables declaration//GEN-END:variables
}
