/*
 * Lets the user pick recorded scenes from the QUICKLOOK and SUBMASTERS areas and delete whole
 * looks or single steps. refreshSceneList asks SystemIO for each area's scene list and fills a
 * fresh list model, one row per look plus, when View Steps is ticked, one indented row per step.
 * Each row carries a DataItem (area, location, optional step). The Delete button removes the
 * selected rows from the bottom up, rebuilds the list from SystemIO and flashes a notice if any
 * step was removed. The list is first filled when the base class runs initialize.
 */
package meldeto.subscreens.submaster;

import com.google.common.collect.Ordering;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.FlashMessage;
import meldeto.controls.ListBox;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.sysio.Location;
import meldeto.sysio.SystemIO;
import meldeto.uielements.CheckBoxKeySupportUI;
import meldeto.util.Formatting;
import meldeto.util.Iterables2;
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

    this.setCancelButton(cancelButton);
    // The View Steps checkbox is shown only if some area supports steps or pages. When it is
    // hidden it cannot be ticked, so refreshSceneList never adds step rows.
    viewSteps.setVisible(Capabilities.getSupportsSteps(Area.QUICKLOOK) || Capabilities.getSupportsSteps(Area.SUBMASTERS) || Capabilities.getSupportsPages(Area.QUICKLOOK) || Capabilities.getSupportsPages(Area.SUPERFADER));
  }

  @Override
  protected void initialize() {
    // Filling the list here, after the base setup, makes it show the scenes as SystemIO reports
    // them when the dialog is initialized.
    super.initialize();
    refreshSceneList();
  }

  private void refreshSceneList() {
    // A new model is built and swapped in at the end. If SystemIO throws partway through, the rows
    // gathered before the failure are still shown.
    DefaultListModel model = new DefaultListModel();
    try {
      // Quicklook rows come before submaster rows because the areas are walked in this order.
      for (Area area : new Area[] { Area.QUICKLOOK, Area.SUBMASTERS }) {
        JSONArray List = SystemIO.Current.Scenes_GetList(area);
        // A null list from SystemIO counts as empty, so that area just adds no rows.
        for (int i = 0; List != null && i < List.length(); i++) {
          JSONObject Item = List.getJSONObject(i);
          Location l = new Location(Item);
          // The null default lets a missing title be skipped, and so is an empty one. A titled
          // look shows as the formatted location, then ": ", then the title.
          String title = Item.optString("Title", null);
          
          String Display = Formatting.Location(area, l);
          if (title != null && title.length() > 0) Display = Display + ": " + title;
          // A null step number marks a whole-look row. deleteListItem uses this to choose between
          // deleting the entire look and deleting one step.
          model.addElement(new ListItem<DataItem>(new DataItem(area, l, null), Display));
          // Step rows need both the checkbox and area support. StepCount defaults to 1, and a
          // single-step scene gets no step rows. For example, StepCount 3 adds rows "Step 1" to
          // "Step 3" under the look, each holding its step number.
          if (viewSteps.isSelected() && Capabilities.getSupportsSteps(area)) {
            int StepCount = Item.optInt("StepCount", 1);
            if (StepCount > 1)
              for (int Step = 1; Step <= StepCount; Step++)
                model.addElement(new ListItem<DataItem>(new DataItem(area, l, Step), "   Step " + Step));
          }
        }
      }      
    } catch (Exception ex) {
      // The failure is reported, and the method still goes on to the empty check and installs
      // whatever rows were collected.
      ExceptionHandling.ProcessSysIo(ex, true);
    }
    // With no scenes, a single placeholder row with a null value is shown, and both the list and
    // Delete are disabled. deleteListItem would also ignore the null value.
    if (model.isEmpty()) {
      model.addElement(new ListItem<DataItem>(null, "There are no " + Capabilities.getAreaTitle(Area.QUICKLOOK, true) + " or " + Capabilities.getAreaTitle(Area.SUBMASTERS, true) + " recorded."));
      sceneList.setEnabled(false);
      deleteButton.setEnabled(false);      
    } else {
      sceneList.setEnabled(true);
      deleteButton.setEnabled(true);
    }
    sceneList.setModel(model);
  }

  private void deleteAllSelected() {
    // If nothing is selected, this does nothing.
    if (sceneList.getSelectedIndex() != -1) {
      Iterable<Integer> indexes = Iterables2.ListFromArray(sceneList.getSelectedIndices());
      // Indices are handled highest first. Deleting a step can renumber the later steps, as the
      // notice says. If steps 1 and 3 are selected, removing 3 first leaves step 1 still at number
      // 1, whereas removing 1 first could turn 3 into 2.
      indexes = Ordering.<Integer>natural().reverse().sortedCopy(indexes);
      boolean deletedStep = false;
      for (int index : indexes) {
        if (deleteListItem(index))
          deletedStep = true;
      }
      // The model is not touched during the loop, so every index still refers to the row the user
      // selected. The list is rebuilt only after all deletions.
      refreshSceneList();
      if (deletedStep) stepDeleteNotification.display();
    }
  }
  
  /**
   * Returns true only when a step delete call returned without throwing. Whole-look deletes,
   * placeholder rows and failed calls all return false.
   */
  private boolean deleteListItem(int index) {
    // Returns the row's DataItem, or null for the placeholder row.
    DataItem item = (DataItem) ListItem.getValueAt(sceneList, index);
    boolean deletedStep = false;
    if (item != null) {
      try {
        // A null step deletes the whole look at that location. Otherwise only the given step is
        // deleted.
        if (item.getStepNumber() == null)
          SystemIO.Current.Scenes_DeleteEntireLook(item.getArea(), item.getLocation());
        else {
          SystemIO.Current.Scenes_DeleteSteps(item.getArea(), item.getLocation(), item.getStepNumber());
          deletedStep = true;
        }
      } catch (Exception ex) {
        ExceptionHandling.ProcessSysIo(ex, true);
      }
    }
    return deletedStep;
  }
    
  /**
   * Builds a fixed absolute layout for a 512x364 panel: the list at (20,20) sized 470x280, the
   * notice just below it at y 300, and the buttons and checkbox along y 320–330.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    deleteButton = new javax.swing.JButton();
    cancelButton = new javax.swing.JButton();
    sceneListScrollPanel = new javax.swing.JScrollPane();
    sceneList = new meldeto.controls.ListBox();
    viewSteps = new javax.swing.JCheckBox();
    stepDeleteNotification = new meldeto.controls.FlashMessage();

    //======== this ========
    setPreferredSize(new java.awt.Dimension(512, 364));
    setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

    //---- deleteButton ----
    deleteButton.setFont(meldeto.styles.Styles.buttonsFont);
    deleteButton.setForeground(new java.awt.Color(255, 255, 255));
    deleteButton.setIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button.png")));
    deleteButton.setMnemonic('D');
    deleteButton.setText("Delete");
    deleteButton.setBorderPainted(false);
    deleteButton.setContentAreaFilled(false);
    deleteButton.setFocusPainted(false);
    deleteButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
    // The negative gap, with centred text, draws the label on top of the button image instead of
    // beside it.
    deleteButton.setIconTextGap(-22);
    deleteButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    deleteButton.setPreferredSize(new java.awt.Dimension(102, 39));
    deleteButton.setPressedIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button_selected.png")));
    deleteButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        deleteButtonActionPerformed(e);
      }
    });
    // -1 width and height make AbsoluteLayout use the button's preferred size of 102x39.
    add(deleteButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 320, -1, -1));

    //---- cancelButton ----
    cancelButton.setFont(meldeto.styles.Styles.buttonsFont);
    cancelButton.setForeground(new java.awt.Color(255, 255, 255));
    cancelButton.setIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button.png")));
    cancelButton.setMnemonic('C');
    cancelButton.setText("Cancel");
    cancelButton.setBorderPainted(false);
    cancelButton.setContentAreaFilled(false);
    cancelButton.setFocusPainted(false);
    cancelButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
    cancelButton.setIconTextGap(-22);
    cancelButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
    cancelButton.setPreferredSize(new java.awt.Dimension(102, 39));
    cancelButton.setPressedIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button_selected.png")));
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        cancelButtonActionPerformed(e);
      }
    });
    add(cancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 320, -1, -1));

    //======== sceneListScrollPanel ========
    {
      sceneListScrollPanel.setBorder(null);
      // Horizontal scrolling is turned off. Long labels rely on the fixed 165-pixel cell width
      // instead.
      sceneListScrollPanel.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

      //---- sceneList ----
      sceneList.setForeground(Styles.listForeground);
      sceneList.setFixedCellWidth(165);
      sceneList.setFont(meldeto.styles.Styles.listBoxFont);
      sceneList.setName("Scenes");
      sceneList.setSelectionBackground(Styles.listSelectionBackground);
      sceneList.setSelectionForeground(Styles.listSelectionForeground);
      sceneList.setVisibleRowCount(10);
      sceneListScrollPanel.setViewportView(sceneList);
    }
    add(sceneListScrollPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, 470, 280));

    //---- viewSteps ----
    viewSteps.setText("View Steps");
    viewSteps.setUI(new meldeto.uielements.CheckBoxKeySupportUI());
    viewSteps.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        // Ticking or unticking the box queries SystemIO again and rebuilds the list, adding or
        // dropping the step rows.
        viewSteps_actionPerformed(e);
      }
    });
    add(viewSteps, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 330, -1, -1));

    //---- stepDeleteNotification ----
    stepDeleteNotification.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    stepDeleteNotification.setText("Steps were deleted. Remaining steps may have been renumbered.");
    stepDeleteNotification.setFont(new java.awt.Font("Century Gothic Bold", Font.BOLD, 12));
    add(stepDeleteNotification, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 300, 470, 20));
  }//GEN-END:initComponents

  private void deleteButtonActionPerformed(ActionEvent e) {//GEN-FIRST:event_deleteButtonActionPerformed
    deleteAllSelected();
  }//GEN-LAST:event_deleteButtonActionPerformed

  private void cancelButtonActionPerformed(ActionEvent e) {//GEN-FIRST:event_cancelButtonActionPerformed
    // Cancel only hides the dialog. Deletions already made are not undone.
    setVisible(false);
  }//GEN-LAST:event_cancelButtonActionPerformed

  private void viewSteps_actionPerformed(ActionEvent e) {//GEN-FIRST:event_viewSteps_actionPerformed
    refreshSceneList();
  }//GEN-LAST:event_viewSteps_actionPerformed
  private javax.swing.JButton deleteButton;
  private javax.swing.JButton cancelButton;
  private javax.swing.JScrollPane sceneListScrollPanel;
  private meldeto.controls.ListBox sceneList;
  private javax.swing.JCheckBox viewSteps;
  private FlashMessage stepDeleteNotification;

  /**
   * Immutable value behind each list row: the area, the scene location, and a step number that is
   * null for a whole-look row.
   */
  private static class DataItem {
    private final Area _Area;
    public Area getArea() { return _Area; }

    private final Location _Location;
    public Location getLocation() { return _Location; }

    private final Integer _StepNumber;
    public Integer getStepNumber() { return _StepNumber; }

    private DataItem(Area Area, Location Location, Integer StepNumber) {
      _Area = Area;
      _Location = Location;
      _StepNumber = StepNumber;
    }
  }
}
