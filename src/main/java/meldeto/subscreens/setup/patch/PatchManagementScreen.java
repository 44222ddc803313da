/*
 * Shows the stored patches in a list and lets the user apply, edit, copy, create or delete them
 * through SystemIO.Current. Each time the screen is activated, refreshPatchList rebuilds the list
 * model from a fresh SystemIO query, sorted by title. The selection listener turns the buttons on
 * or off to match the selected patch. Each button handler acts on the selected patch's ID, then
 * refreshes the list. New and copy first ask for a name that must not be in the list, so name
 * checks depend on the model having been refreshed.
 */
package meldeto.subscreens.setup.patch;

import com.google.common.base.Predicate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.ListBox;
import meldeto.styles.Styles;
import meldeto.subscreens.SubScreen;
import meldeto.sysio.SystemIO;
import meldeto.uielements.NoBorderCellRenderer;
import meldeto.uielements.RoundedCornersBorder;
import meldeto.util.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sub-screen for patches; the list model is its only cache of patch data, and it is rebuilt rather
 * than edited in place after each change.
 */
public class PatchManagementScreen
    extends SubScreen
{
    
    /**
     * These buttons are all built the same way in initComponents; patchListValueChanged enables or
     * disables them from the current selection.
     */
    private JButton applyPatchButton;
    private JButton copyPatchButton;
    private JButton deletePatchButton;
    private JButton editPatchButton;
    private JButton newPatchButton;
    private JLabel patchLabel;
    /**
     * Its model is a DefaultListModel of PatchInfo objects; refreshPatchList, isNameInUse and the
     * selection handlers all cast to those types.
     */
    private ListBox patchList;
    private JScrollPane patchListScrollPane;
    
    
    //------------------------------------------------------------------------------------------
    public PatchManagementScreen()
    {
        super(false, false);
        // Must run before any refresh, because refreshPatchList dereferences patchList, which is
        // created here.
        initComponents();
    }

    
    //------------------------------------------------------------------------------------------
    @Override
    public void screenActivated()
    {
        super.screenActivated();
        // The list is fetched again on every activation, so it reflects changes made since the
        // screen was last shown.
        refreshPatchList();
    }
    
    
    //------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private void refreshPatchList()
    {
        // An ID of -1 means there is no patch to seek, so the selection stays at the previous row
        // index, clamped to the new size.
        refreshPatchList(-1);
    }
    
    @SuppressWarnings("unchecked")
    private void refreshPatchList(int selectPatchID)
    {
        // The index is read before model.clear() discards the selection. With nothing selected it
        // becomes 0, so the first row gets selected.
        int selectIndex = patchList.getSelectedIndex();
        if (selectIndex < 0) selectIndex = 0;
        DefaultListModel model = (DefaultListModel)patchList.getModel();
        // Rows are added only after the whole array has been parsed and sorted, so a failed fetch
        // or a bad entry leaves the list empty rather than half filled.
        model.clear();
        try
        {
            JSONArray patches = SystemIO.Current.Patch_GetList();
            ArrayList<PatchInfo> tempPatchList = new ArrayList<>();
            for (int i=0;i<patches.length();i++)
            {
                tempPatchList.add(new PatchInfo(patches.getJSONObject(i)));
            }
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". The name check
            // in isNameInUse, by contrast, ignores case.
            Collections.sort(tempPatchList, new Comparator<PatchInfo>()
            {
                @Override
                public int compare(PatchInfo o1, PatchInfo o2)
                {
                    return o1.title.compareTo(o2.title);
                }
            });
            for (PatchInfo pi : tempPatchList)
            {
                model.addElement(pi);
            }
        }
        catch (Exception e)
        {
            // Whatever the error, execution continues below, so the selection logic still runs on
            // an empty model.
            ExceptionHandling.ProcessSysIo(e, true);
        }
        // A newly created or copied patch is found by ID after sorting. If the ID is not found,
        // the earlier row index is used instead.
        if (selectPatchID >= 0)
        {
            for (int index=0; index<model.getSize(); index++)
            {
                if (((PatchInfo)model.get(index)).patchID == selectPatchID)
                {
                    selectIndex = index;
                    break;
                }
            }
        }
        if (model.getSize() > 0)
        {
            // Clamps to the last row. For example, if row 5 was selected and only 3 patches
            // remain, row 2 is selected. This is what keeps a selection after deleting the last
            // entry.
            patchList.setSelectedIndex(Math.min(selectIndex, model.getSize() - 1));
            patchList.ensureIndexIsVisible(patchList.getSelectedIndex());
        }
        else
        {
            // With no rows there is nothing to select, so the selection is left empty and the
            // buttons see a null value.
            patchList.setSelectedIndex(-1);
        }
    }

    
    //------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private void initComponents()
    {
        patchLabel = new JLabel();
        applyPatchButton = new JButton();
        editPatchButton = new JButton();
        copyPatchButton = new JButton();
        newPatchButton = new JButton();
        deletePatchButton = new JButton();
        patchListScrollPane = new JScrollPane();
        patchList = new ListBox();

        setBackground(Styles.screenBackground_Normal);
        setPreferredSize(new java.awt.Dimension(980, 520));
        // AbsoluteLayout places every child at fixed pixel coordinates inside the 980×520 panel,
        // so moving a control means editing its constraints.
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        patchLabel.setFont(Styles.tabLabelsFont);
        patchLabel.setHorizontalAlignment(SwingConstants.CENTER);
        patchLabel.setText("Patch");
        patchLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        patchLabel.setMaximumSize(new java.awt.Dimension(100, 33));
        patchLabel.setPreferredSize(new java.awt.Dimension(100, 33));
        patchLabel.setVerticalTextPosition(SwingConstants.TOP);
        add(patchLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(5, 10, 150, 33));

        applyPatchButton.setFont(Styles.buttonsFont);
        applyPatchButton.setForeground(new java.awt.Color(255, 255, 255));
        // The text is centered over a shared button image. The disabled icon is the same image, so
        // disabled buttons differ only in how their text is drawn.
        applyPatchButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); 
        applyPatchButton.setMnemonic('A');
        applyPatchButton.setText("Apply");
        applyPatchButton.setBorderPainted(false);
        applyPatchButton.setContentAreaFilled(false);
        applyPatchButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); 
        applyPatchButton.setFocusPainted(false);
        applyPatchButton.setHorizontalTextPosition(SwingConstants.CENTER);
        applyPatchButton.setIconTextGap(-22);
        applyPatchButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        applyPatchButton.setPreferredSize(new java.awt.Dimension(102, 39));
        applyPatchButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); 
        applyPatchButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                applyPatchButtonActionPerformed(evt);
            }
        });
        // Width and height of -1 make AbsoluteLayout use the preferred 102×39 size. The five
        // buttons are stacked 50 px apart down the left column.
        add(applyPatchButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 60, -1, -1));

        editPatchButton.setFont(Styles.buttonsFont);
        editPatchButton.setForeground(new java.awt.Color(255, 255, 255));
        editPatchButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); 
        editPatchButton.setMnemonic('E');
        editPatchButton.setText("Edit");
        editPatchButton.setBorderPainted(false);
        editPatchButton.setContentAreaFilled(false);
        editPatchButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); 
        editPatchButton.setFocusPainted(false);
        editPatchButton.setHorizontalTextPosition(SwingConstants.CENTER);
        editPatchButton.setIconTextGap(-22);
        editPatchButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        editPatchButton.setPreferredSize(new java.awt.Dimension(102, 39));
        editPatchButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); 
        editPatchButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                editPatchButtonActionPerformed(evt);
            }
        });
        add(editPatchButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 110, -1, -1));

        copyPatchButton.setFont(Styles.buttonsFont);
        copyPatchButton.setForeground(new java.awt.Color(255, 255, 255));
        copyPatchButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); 
        copyPatchButton.setMnemonic('C');
        copyPatchButton.setText("Copy");
        copyPatchButton.setBorderPainted(false);
        copyPatchButton.setContentAreaFilled(false);
        copyPatchButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); 
        copyPatchButton.setFocusPainted(false);
        copyPatchButton.setHorizontalTextPosition(SwingConstants.CENTER);
        copyPatchButton.setIconTextGap(-22);
        copyPatchButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        copyPatchButton.setPreferredSize(new java.awt.Dimension(102, 39));
        copyPatchButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); 
        copyPatchButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                copyPatchButtonActionPerformed(evt);
            }
        });
        add(copyPatchButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 160, -1, -1));

        newPatchButton.setFont(Styles.buttonsFont);
        newPatchButton.setForeground(new java.awt.Color(255, 255, 255));
        newPatchButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); 
        newPatchButton.setMnemonic('N');
        newPatchButton.setText("New");
        newPatchButton.setBorderPainted(false);
        newPatchButton.setContentAreaFilled(false);
        newPatchButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); 
        newPatchButton.setFocusPainted(false);
        newPatchButton.setHorizontalTextPosition(SwingConstants.CENTER);
        newPatchButton.setIconTextGap(-22);
        newPatchButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        newPatchButton.setPreferredSize(new java.awt.Dimension(102, 39));
        newPatchButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); 
        newPatchButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                newPatchButtonActionPerformed(evt);
            }
        });
        add(newPatchButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 210, -1, -1));

        deletePatchButton.setFont(Styles.buttonsFont);
        deletePatchButton.setForeground(new java.awt.Color(255, 255, 255));
        deletePatchButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); 
        deletePatchButton.setMnemonic('D');
        deletePatchButton.setText("Delete");
        deletePatchButton.setBorderPainted(false);
        deletePatchButton.setContentAreaFilled(false);
        deletePatchButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); 
        deletePatchButton.setFocusPainted(false);
        deletePatchButton.setHorizontalTextPosition(SwingConstants.CENTER);
        deletePatchButton.setIconTextGap(-22);
        deletePatchButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        deletePatchButton.setPreferredSize(new java.awt.Dimension(102, 39));
        deletePatchButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); 
        deletePatchButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                deletePatchButtonActionPerformed(evt);
            }
        });
        add(deletePatchButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 260, -1, -1));

        // The rounded outline plus a 10 px empty inset keeps the list contents clear of the curved
        // corners.
        patchListScrollPane.setBorder(BorderFactory.createCompoundBorder(new RoundedCornersBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        patchListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        patchListScrollPane.setPreferredSize(new java.awt.Dimension(800, 480));

        patchList.setBackground(Styles.listBackground);
        patchList.setForeground(Styles.listForeground);
        // This must remain a DefaultListModel, because every reader of patchList casts its model
        // to that class.
        patchList.setModel(new DefaultListModel());
        patchList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        patchList.setCellRenderer(new NoBorderCellRenderer());
        // The list never takes keyboard focus; the buttons have mnemonics for keyboard use.
        patchList.setFocusable(false);
        patchList.setFont(Styles.listBoxFont);
        patchList.setName("Patches");
        patchList.setSelectionBackground(Styles.listSelectionBackground);
        patchList.setSelectionForeground(Styles.listSelectionForeground);
        patchList.setVisibleRowCount(20);
        // Keeps the button states in step with the selection, including the selection changes
        // caused while refreshPatchList clears and refills the model.
        patchList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent evt)
            {
                patchListValueChanged(evt);
            }
        });
        patchListScrollPane.setViewportView(patchList);

        add(patchListScrollPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 20, 800, 480));
    }

    
    //------------------------------------------------------------------------------------------
    private void applyPatchButtonActionPerformed(ActionEvent evt)
    {
        // -1 is the no-selection value from getSelectedPatchId, and the button does nothing in
        // that case.
        int patchId = getSelectedPatchId();
        if (patchId != -1)
        {
            try
            {
                SystemIO.Current.Patch_SetActive(patchId);
            }
            catch (Exception ex)
            {
                ExceptionHandling.ProcessSysIo(ex, true);
            }
            // The refresh runs even when activation failed, so the " [Active]" marker and the
            // button states always match what SystemIO now reports.
            refreshPatchList();
        }
    }

    
    //------------------------------------------------------------------------------------------
    private void editPatchButtonActionPerformed(ActionEvent evt)
    {
        int patchId = getSelectedPatchId();
        if (patchId != -1)
        {
            PatchEditingScreen Sub = new PatchEditingScreen(patchId);
            // Opens the editor for the selected patch ID. This screen reloads its list when it is
            // activated again.
            getContainerParent().showScreen(Sub, false);
        }
    }

    
    //------------------------------------------------------------------------------------------
    private void copyPatchButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // A null name means no name was returned by the dialog, so nothing is created.
        String Name = getNewPatchName();
        if (Name != null)
        {
            // The button is enabled only with a selection, so the source ID is normally a real
            // patch. If creation fails, createPatch returns -1 and the refresh keeps the previous
            // row.
            int newPatchID = createPatch(Name, getSelectedPatchId());
            refreshPatchList(newPatchID);
        }
    }

    
    //------------------------------------------------------------------------------------------
    private void newPatchButtonActionPerformed(ActionEvent evt)
    {
        String Name = getNewPatchName();
        if (Name != null)
        {
            // -1 as the source tells createPatch to make an empty patch rather than a copy.
            int newPatchID = createPatch(Name, -1);
            refreshPatchList(newPatchID);
        }
    }
    
    
    //------------------------------------------------------------------------------------------
    private int createPatch(String Name, int copyFromPatchID)
    {
        // Stays -1 when the SystemIO call throws, which callers pass on to refreshPatchList as
        // "select nothing specific".
        int rv = -1;
        try
        {
            // Only positive IDs are copied, so a source ID of 0 or below creates a new patch
            // instead.
            if (copyFromPatchID > 0)
            {
                rv = SystemIO.Current.Patch_Copy(Name, copyFromPatchID);
            }
            else
            {
                rv = SystemIO.Current.Patch_CreateNew(Name);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
        return rv;
    }

    
    //------------------------------------------------------------------------------------------
    private void deletePatchButtonActionPerformed(ActionEvent evt)
    {
        int patchId = getSelectedPatchId();
        // After the delete, the refresh keeps the same row index. The next patch in title order
        // therefore becomes selected, or the new last row if the deleted patch was last.
        if (patchId > -1)
        {
            try
            {
                SystemIO.Current.Patch_Delete(patchId);
            }
            catch (Exception ex)
            {
                ExceptionHandling.ProcessSysIo(ex, true);
            }
            refreshPatchList();
        }
    }

    
    //------------------------------------------------------------------------------------------
    private void patchListValueChanged(ListSelectionEvent evt)
    {
        // The active patch cannot be applied again or deleted, while edit and copy need only some
        // selection. Every button is disabled when the value is null, for example during
        // model.clear().
        PatchInfo pi = (PatchInfo)patchList.getSelectedValue();
        applyPatchButton.setEnabled(pi != null && !pi.isActive);
        editPatchButton.setEnabled(pi != null);
        deletePatchButton.setEnabled(pi != null && !pi.isActive);
        copyPatchButton.setEnabled(pi != null);
    }
    
    
    //------------------------------------------------------------------------------------------
    private int getSelectedPatchId()
    {
        PatchInfo pi = (PatchInfo)patchList.getSelectedValue();
        // Returns -1 for no selection, so callers rely on real patch IDs never being -1.
        return (pi != null ? pi.patchID : -1);
    }    
    

    //------------------------------------------------------------------------------------------
    private String getNewPatchName()
    {
        // Asks Utilities.FindUniqueName for a default name built from the "Patch %02d" pattern,
        // accepted only when the predicate finds it unused in the current list.
        String newName = Utilities.FindUniqueName("Patch %02d", new Predicate<String>() {
            public boolean apply(String Text)
            {
                return !isNameInUse(Text);
            }
        });
        
        // Shows the text dialog prefilled with that default. Each value the user enters is checked
        // by IsValid, and the method returns whatever the dialog returns.
        String rv = meldeto.windows.TextInputDialog.getTextInput("Enter a name for the new patch:", newName, null, new meldeto.windows.TextInputDialog.ValidateData(){
            @Override
            public boolean IsValid(String PatchName)
            {
                boolean rv;
                // Rejects null, empty or already used names with a beep. The rule is the same as
                // the one used to build the default, so the default always passes.
                if (PatchName != null && PatchName.length() > 0 && !isNameInUse(PatchName))
                {
                    rv = true;
                }
                else
                {
                    Application.beep();
                    rv = false;
                }
                return rv;
            }
        });
        return rv;
    }

    
    //------------------------------------------------------------------------------------------
    private boolean isNameInUse(String Name)
    {
        boolean rv = false;
        DefaultListModel model = (DefaultListModel)patchList.getModel();
        // Compares against the loaded model only, ignoring case. "patch 01" therefore clashes with
        // "Patch 01", and a patch added elsewhere since the last refresh is not seen.
        for (Object pi : model.toArray())
        {
            if (((PatchInfo)pi).title.equalsIgnoreCase(Name))
            {
                rv = true;
                break;
            }
        }
        return rv;
    }
    
    
    //**********************************************************************************************
    private static class PatchInfo 
    {
        public final String title;
        public final int patchID;
        public final boolean isActive;
        
        public PatchInfo(JSONObject Data)
            throws JSONException
        {
            // getString, getInt and getBoolean throw JSONException for a missing key or wrong
            // type. The exception propagates to refreshPatchList, which then leaves the list
            // empty.
            title = Data.getString("Title");
            patchID = Data.getInt("PatchID");
            isActive = Data.getBoolean("IsActive");
        }
        
        @Override
        public String toString()
        {
            // Appends " [Active]" to the displayed text only. Sorting and name checks use the
            // plain title field, so the marker never affects them.
            String rv = title;
            if (isActive) rv += " [Active]";
            return rv;
        }
    }
       
    
}
