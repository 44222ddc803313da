/*
 * Lists every non-system chase, each followed by its steps, and deletes the selected chases or
 * steps after the user confirms. The list is rebuilt from SystemIO whenever the dialog initializes
 * and again after each deletion. Each row's ListItem carries a DataItem naming the pattern and,
 * for a step row, the step. Deletion walks the selected rows from the bottom up, calls SystemIO
 * once per row, then reselects a nearby row and flashes a confirmation.
 */
package meldeto.subscreens.chase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.FlashMessage;
import meldeto.controls.ListBox;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.sysio.Location;
import meldeto.sysio.SystemIO;
import meldeto.uielements.StripedListCellRenderer;
import meldeto.util.ListItem;
import meldeto.windows.TransparentPanelDialogBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class DeleteDialog extends TransparentPanelDialogBase {
    
    public DeleteDialog(JFrame parent) {
        super(parent);
        initComponents();
        
        setCancelButton(cancelButton);
    }

    /**
     * Reloads the chase list each time the base class initializes the dialog.
     */
    @Override
    protected void initialize() {
        super.initialize();
        refreshChaseList();
    }
    
    /**
     * A chase row reads "Pattern 3: <title>", or just "Pattern 3" when the title is empty or
     * absent. It is followed by one tab-indented row per step, from "Step 1" to the StepCount. If
     * SystemIO fails, the error is reported and the rows read so far are kept.
     */
    private void refreshChaseList() {
        DefaultListModel model = new DefaultListModel();
            
        try {
            JSONArray chases = SystemIO.Current.Chase_GetDetails();
            
            for (int i = 0; i < chases.length(); i++) {
                JSONObject chase = chases.getJSONObject(i);
                
                if (!chase.getBoolean("IsSystem")) {
                    int pattern = chase.getInt("Pattern");
                    String title = chase.optString("Title", null);
                    String Display = "Pattern " + pattern;
                    
                    if (title != null && title.length() > 0) {
                        Display += ": " + title;
                    }

                    model.addElement(new ListItem<DataItem>(DataItem.createChase(pattern), Display));
                    
                    int nSteps = chase.getInt("StepCount");
                    
                    for (int Step = 1; Step <= nSteps; Step++) {
                        Display = "\tStep " + Step;
                        model.addElement(new ListItem<DataItem>(DataItem.createStep(pattern, Step), Display));
                    }
                }
            }
        }
        catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
        
        // When there is no user chase, a single placeholder row with a null value is shown, and
        // the list and Delete button are disabled so it cannot be chosen.
        if (model.isEmpty()) {
            model.addElement(new ListItem<DataItem>(null, "There are no user chases."));
            chaseList.setEnabled(false);
            deleteButton.setEnabled(false);
        }
        
        chaseList.setModel(model);
    }
    
    /**
     * Rows with a null value, such as the placeholder, are skipped. A step row deletes that step
     * of its pattern, and a chase row deletes the whole pattern. Failures are reported here and
     * not rethrown, so one failed row does not stop the caller's loop.
     */
    private void deleteListItem(int index) {
        DataItem item = (DataItem)ListItem.getValueAt(chaseList, index);
        
        try {
            if (item != null) {
                Location location = new Location(item.getNumber());

                if (item._IsStep) {
                    SystemIO.Current.Scenes_DeleteSteps(Area.CHASE, location, item.getStep());
                }
                else {
                    SystemIO.Current.Scenes_DeleteEntireLook(Area.CHASE, location);
                }
            }
        }
        catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }
    
    private void initComponents() {

        deleteButton = new JButton();
        cancelButton = new JButton();
        chaseListScrollPanel = new JScrollPane();
        chaseList = new ListBox();
        deleteConfirmation = new FlashMessage();

        setPreferredSize(new Dimension(512, 355));
        setLayout(new AbsoluteLayout());

        deleteButton.setFont(Styles.buttonsFont);
        deleteButton.setForeground(new Color(255, 255, 255));
        deleteButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        deleteButton.setMnemonic('D');
        deleteButton.setText("Delete");
        deleteButton.setBorderPainted(false);
        deleteButton.setContentAreaFilled(false);
        deleteButton.setFocusPainted(false);
        deleteButton.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteButton.setIconTextGap(-22);
        deleteButton.setMargin(new Insets(0, 0, 0, 0));
        deleteButton.setPreferredSize(new Dimension(102, 39));
        deleteButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N

        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        add(deleteButton, new AbsoluteConstraints(140, 310, -1, -1));

        cancelButton.setFont(Styles.buttonsFont);
        cancelButton.setForeground(new Color(255, 255, 255));
        cancelButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        cancelButton.setMnemonic('C');
        cancelButton.setText("Cancel");
        cancelButton.setBorderPainted(false);
        cancelButton.setContentAreaFilled(false);
        cancelButton.setFocusPainted(false);
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton.setIconTextGap(-22);
        cancelButton.setMargin(new Insets(0, 0, 0, 0));
        cancelButton.setPreferredSize(new Dimension(102, 39));
        cancelButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        add(cancelButton, new AbsoluteConstraints(250, 310, -1, -1));

        chaseListScrollPanel.setBorder(null);
        chaseListScrollPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        chaseList.setForeground(Styles.listForeground);
        chaseList.setCellRenderer(new StripedListCellRenderer());
        chaseList.setFixedCellWidth(165);
        chaseList.setFont(Styles.listBoxFont);
        chaseList.setName("Chases"); // NOI18N
        chaseList.setSelectionBackground(Styles.listSelectionBackground);
        chaseList.setSelectionForeground(Styles.listSelectionForeground);
        chaseList.setVisibleRowCount(10);
        chaseListScrollPanel.setViewportView(chaseList);

        add(chaseListScrollPanel, new AbsoluteConstraints(20, 50, 470, 250));

        deleteConfirmation.setHorizontalAlignment(SwingConstants.LEFT);
        // Warns that deleting steps may renumber the rest, the same effect that makes the delete
        // loop run from the bottom up.
        deleteConfirmation.setText("Chases and steps have been deleted.\nRemaining steps may have been renumbered.");
        add(deleteConfirmation, new AbsoluteConstraints(70, 0, 440, 40));
    }

    private void deleteButtonActionPerformed(ActionEvent evt) {
        if (!chaseList.isSelectionEmpty()) {
            if (Application.ConfirmOperation("Delete Chases?", "Are you sure you want to delete all of the selected chases or steps?\n\nThis operation cannot be undone.", true)) {
                ListModel model = chaseList.getModel();
                
                // Bottom-up order matters because deleting a step may renumber later steps of the
                // same chase. With steps 2 and 4 selected, step 4 goes first; deleting 2 first
                // could turn the old step 4 into 3. A selected chase is also deleted after its own
                // step rows, which sit below it. The model is not rebuilt until the loop ends, so
                // indices stay valid.
                for (int revIndex = model.getSize() - 1; revIndex >= 0; revIndex--) {
                    if (chaseList.isSelectedIndex(revIndex)) {
                        deleteListItem(revIndex);
                    }
                }
                
                // Read before refreshChaseList, since setting a new list model clears the
                // selection. It is then clamped to the new list: row 9 of a list shrunk to 7 rows
                // becomes row 6.
                int Index = chaseList.getMaxSelectionIndex();
                refreshChaseList();
                if (Index >= chaseList.getModel().getSize()) Index = chaseList.getModel().getSize() - 1;
                chaseList.setSelectedIndex(Index);
                chaseList.ensureIndexIsVisible(Index);
                deleteConfirmation.display();
            }
        }
    }

    /**
     * Only hides the dialog; nothing is deleted unless the Delete button is used.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    /*** Data Item ***/
    
    private static class DataItem {
        /**
         * _Number is the pattern. _Step is 0 for a whole-chase row and the step number, starting
         * at 1, for a step row, and _IsStep is derived from it.
         */
        private final int _Number;
        private final int _Step;
        private final Boolean _IsStep;
        
        /**
         * @return the Number
         */
        public int getNumber() {
            return _Number;
        }

        /**
         * @return the Step
         */
        public int getStep() {
            return _Step;
        }
        
        private DataItem(int Number, int Step) {
            _Number = Number;
            _Step = Step;
            _IsStep = (Step != 0);
        }
        
        public static DataItem createChase(int Number) {
            return new DataItem(Number, 0);
        }
        
        public static DataItem createStep(int Number, int Step) {
            return new DataItem(Number, Step);
        }
    }
    
    private JButton cancelButton;
    private ListBox chaseList;
    private JScrollPane chaseListScrollPanel;
    private JButton deleteButton;
    private FlashMessage deleteConfirmation;
}
