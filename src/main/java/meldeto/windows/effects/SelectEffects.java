/*
 * Modal dialog for managing the effects of the current scene, with one tab per effect group except
 * Intensity. showWindow reuses one instance, gives it a fresh DataController for that showing and
 * drops the controller once showModal returns. Each tab lists the saved effects of its group from
 * SystemIO and the effect types allowed in that group. Picking a saved effect loads its details
 * into selectedEffect, which drives the button states and the fixture grids. Scene membership is
 * held in the case-insensitive selectedEffects set, rebuilt from the controller after every add,
 * remove, edit, delete or model change; the button states and the bold list rendering both read
 * it.
 */
package meldeto.windows.effects;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.SortedSet;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.controls.ListBox;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.effects.Effect;
import meldeto.datamodel.effects.EffectGroup;
import meldeto.datamodel.effects.EffectType;
import meldeto.encoders.EncoderTraversalPolicy;
import meldeto.fixtureselectview.FixtureSelect;
import meldeto.fixtureselectview.LtpFixtureGrid;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ChannelSelect;
import meldeto.uielements.Corners;
import meldeto.uielements.RoundedCornersBorder;
import meldeto.util.EnumSets;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

public class SelectEffects
    extends TransparentPanelDialogBase
    implements ModelChangeListener, EncoderTraversalPolicy {
    
    /**
     * The controller has to be assigned before showModal, because addNotify, removeNotify,
     * initialize and every button handler read _CurrentController.
     */
    public static void showWindow(String currentSceneTitle) {
        if(s_Singleton == null)
            s_Singleton = new SelectEffects();
        
        // Each showing gets a new controller, so scene edits go to whatever menu the application
        // window has at that moment.
        s_Singleton._CurrentController = new DataController(Application.getWindow().getMenu(), null, false);
        // With "Chase" as the argument, the label reads "Current Chase Effects:".
        s_Singleton.currentSceneTitle.setText(String.format("Current %s Effects:", currentSceneTitle));
        s_Singleton.showModal(Application.getWindow());
        s_Singleton._CurrentController  = null;
        
    }
    /**
     * Created on the first call and reused afterwards, so initComponents runs only once for the
     * life of the application.
     */
    private static SelectEffects s_Singleton;
    
    /**
     * Feeds every fixture grid in the FixtureSelect: it reports which fixtures the selected saved
     * effect has parameters for, and lets the grids subscribe for repaints.
     */
    private class FixtureGridProvider
        implements LtpFixtureGrid.FixtureStateProvider, LtpFixtureGrid.Controller {

        private List<ModelChangeListener> listeners = Lists.newArrayList();
        
        @Override
        public void addModelChangeListener(ModelChangeListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeModelChangeListener(ModelChangeListener listener) {
            listeners.remove(listener);
        }

        /**
         * Called after selectedEffect changes, so that listening grids query getFixtureState
         * again.
         */
        public void fireChanged() {
            ModelEventObject evt = new ModelEventObject(this);
            for(ModelChangeListener listener : listeners)
                listener.modelChanged(evt);
        }
        
        @Override
        public ChannelSelect.ChannelState getFixtureState(FixtureState Fixture) {
            // A fixture shows as Selected only when an effect is chosen and that effect holds
            // parameters for its FixtureID; with no effect chosen, every fixture stays
            // Unselected_NotInScene.
            ChannelSelect.ChannelState rv = ChannelSelect.ChannelState.Unselected_NotInScene;
            if(selectedEffect != null) {
                if(selectedEffect.hasFixtureParameters(Fixture.FixtureID))
                    rv = ChannelSelect.ChannelState.Selected;
            }
            
            
            return rv;
        }

        @Override
        public void CellClicked(LtpFixtureGrid Source, int GridModelIndex, Integer RangeReleasedModelIndex) {
        }

        @Override
        public byte getDirtyState(FixtureState Fixture) {
            // The same value is returned for every fixture, whatever its state.
            return 2;
        }

    }
    
    private final FixtureGridProvider fixtureGridProvider = new FixtureGridProvider();
    
    /**
     * Creates new form SelectEffects
     */
    private SelectEffects() {
        super(null);
        initComponents();
    }

    private void initComponents() {
        // Used both as the outer margin and to size gaps: the column spec becomes "10[grow
        // 0]5[]10".
        int Insets = 10;
        
        this.setLayout(new MigLayout(
            "fill, insets 0 0, gap 0 0",
            Insets + "[grow 0]5[]" + Insets,
            Insets + "[grow 0][grow 0]"+Insets+"[grow 0][fill]"+Insets
            ));
        
        JButton Exit = new JButton("Close");
        StyleManager.Apply(Exit, ButtonClass.Normal);
        StyleManager.ApplyShamrock(Exit);
        Exit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exitButtonActionPerformed();
            }
        });
        // "pos 1al 0" places Close absolutely at the top right corner, outside the grid flow, so
        // later cells do not move to make room for it.
        this.add(Exit, "pos 1al 0, height 0.4in");
        super.setCancelButton(Exit);
        super.setDefaultButton(Exit);
        
        currentSceneTitle = new JLabel("Current Scene Effects:");
        StyleManager.Apply(currentSceneTitle);
        currentSceneTitle.setFont(Styles.dialogTitleFont);
        this.add(currentSceneTitle, "growx 0, aligny top");
        
        currentEffectsList = new JTextArea("");
        currentEffectsList.setFocusable(false);
        currentEffectsList.setLineWrap(true);
        currentEffectsList.setWrapStyleWord(true);
        currentEffectsList.setOpaque(false);
        currentEffectsList.setFont(Styles.labelFont);
        currentEffectsList.setForeground(Styles.textHighEmphasis);
        
        // Keeps the wrapped effect text from running under the absolutely placed Close button; a
        // button 100 px wide gives a 95 px right gap.
        int GapRight = Exit.getPreferredSize().width - Insets + 5;
        // Spans two rows so the Remove All button in the first column sits beside the lower half
        // of the text.
        this.add(currentEffectsList, "growx, growy, gapright "+GapRight+"px, gaptop 4px, aligny top, spany 2, wrap");
                
        JButton removeAll = new JButton("Remove All");
        StyleManager.Apply(removeAll);
        removeAll.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                removeAll_Clicked();
            }
        });
        this.add(removeAll, "growx 0, height 0.4in!, aligny top, wrap");
        
        tabButtons = Lists.newArrayList();
        String TabButtonStyle = "sizegroup tabs, aligny bottom, width 15%, gapright 10, spanx 2, split " + EffectGroup.values().length;
        
        // One tab per group other than Intensity; the name becomes both the component name, which
        // setView matches, and the action command, which is parsed back with valueOf.
        for(EffectGroup group : EnumSets.allExcept(EffectGroup.Intensity)) {
            String Name = group.name();
            JButton Tab = new JButton(Name);
            StyleManager.Apply(Tab, ButtonClass.DetailsTab);
            Tab.setName(Name);
            Tab.setActionCommand(Name);
            Tab.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setView(EffectGroup.valueOf(e.getActionCommand()));
                }
            });
            this.add(Tab, TabButtonStyle);
            tabButtons.add(Tab);
        }
        
        // The tab panel starts a new row and spans both columns under the tab buttons.
        this.add(createTabContents(), "newline, growx, growy, spanx 2");
        
        // Starts on the Position tab, which also fills both lists for that group.
        setView(EffectGroup.Position);
        
    }
    
    private JPanel createTabContents() {
        
        JPanel tabContents = new JPanel(new MigLayout(
                "fill, insets 0 0, gap 5",
                "10[20%][]push[20%]push[]",
                "0[grow 0][grow 20][grow 0][grow 70]"
                ));
        tabContents.setFocusable(false);
        tabContents.setOpaque(true);
        // Painting the panel in the tab's selected colour makes the active tab appear to join the
        // panel below it.
        tabContents.setBackground(StyleManager.getSelectedColor(ButtonClass.DetailsTab));
        tabContents.setBorder(new RoundedCornersBorder(
                Corners.NORTH_EAST, Corners.SOUTH_EAST, Corners.SOUTH_WEST
                ));

        
        JLabel temp = new JLabel("Saved Effects");
        StyleManager.Apply(temp);
        tabContents.add(temp, "aligny bottom");

        temp = new JLabel("Create New Effect");
        StyleManager.Apply(temp);
        tabContents.add(temp, "aligny bottom, skip 1, wrap");
        
        savedEffects = new ListBox("Effects");
        StyleManager.Apply(savedEffects);
        savedEffects.setFixedCellHeight(Styles.listItemHeight);
        savedEffects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Wraps the list's existing renderer so the delegate keeps its styling and only the font
        // is changed.
        savedEffects.setCellRenderer(new SavedEffectsCellRenderer(
                savedEffects.getCellRenderer()
                ));
        savedEffects.addListSelectionListener(new ListSelectionListener(){
            @Override
            public void valueChanged(ListSelectionEvent e) {
                savedEffects_listSelectionChanged(e);
            }
        });
        JScrollPane pane = new JScrollPane(savedEffects);
        pane.setFocusable(false);
        pane.getViewport().setFocusable(false);
        pane.getHorizontalScrollBar().setFocusable(false);
        pane.getVerticalScrollBar().setFocusable(false);
        pane.setBorder(null);
        tabContents.add(pane, "growx, growy");
        
        // "split 4, flowy" stacks the four action buttons vertically in a single cell between the
        // two lists, all sized alike by the b1 group.
        String buttonStyle = "sizegroup b1, split 4, flowy, height 0.4in!";
        addToScene = new JButton("Add To Scene");
        addToScene.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                addToScene_Clicked();
            }
        });
        removeFromScene = new JButton("Remove From Scene");
        removeFromScene.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                removeFromScene_Clicked();
            }
        });
        editEffect = new JButton("Edit Effect");
        editEffect.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                editEffect_Clicked();
            }
        });
        deleteEffect = new JButton("Delete Effect");
        deleteEffect.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                deleteEffect_Clicked();
            }
        });
        for(JButton button : new JButton[] {
            addToScene, removeFromScene, editEffect, deleteEffect
        }) {
            StyleManager.Apply(button);
            tabContents.add(button, buttonStyle);
            // The buttons stay disabled until a saved effect is selected;
            // refreshSavedEffectControlState enables them.
            button.setEnabled(false);
        }
        
        
        newEffectTypes = new ListBox("New Effect");
        StyleManager.Apply(newEffectTypes);
        newEffectTypes.setFixedCellHeight(Styles.listItemHeight);
        newEffectTypes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        newEffectTypes.addListSelectionListener(new ListSelectionListener(){
            @Override
            public void valueChanged(ListSelectionEvent e) {
                newEffectTypes_listSelectionChanged(e);
            }
        });
        tabContents.add(newEffectTypes, "growx, growy, wrap");
        
        temp = new JLabel("Fixtures in Selected Effect:");
        StyleManager.Apply(temp);
        tabContents.add(temp, "spanx, wrap");
        
        fixtureSelectContainer = new JPanel(new MigLayout("fill, insets 0 0"));
        fixtureSelectContainer.setFocusable(false);
        fixtureSelectContainer.setOpaque(true);
        fixtureSelectContainer.setBackground(tabContents.getBackground());
        // Holds the FixtureSelect, which is built in initialize and taken out in deactivate, so a
        // new one bound to the current controller exists for each showing.
        tabContents.add(fixtureSelectContainer, "spanx 4, height 280::, growy");
        
        return tabContents;
        
    }
        
    //================================================================================================================
    // Event Handlers
    //================================================================================================================

    @Override
    protected void initialize() {
        super.initialize();
            
        // The dialog fills the main window less its transparent border; a 1024x768 window with 10
        // px insets on every side gives 1004x748.
        Dimension Dim = Application.getWindow().getSize();
        Insets transparentInset = getTransparencyInset();
        if(transparentInset != null) {
            Dim.height -= transparentInset.top + transparentInset.bottom;
            Dim.width -= transparentInset.left + transparentInset.right;
        }
            
        this.setPreferredSize(Dim);
        
        // Clears keyboard focus left on the main window before the dialog takes over input.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();

        fixtureSelect = new FixtureSelect(_CurrentController, false, ChannelSelect.ChannelType.SmallerNoLevel);
        fixtureSelectContainer.add(fixtureSelect);
        fixtureSelect.setBackground(fixtureSelectContainer.getBackground());
        fixtureSelect.showDetailsButtons(false);
        
        // Each grid shows which fixtures the selected effect uses
        for(LtpFixtureGrid ltpGrid : fixtureSelect.getLtpFixtureGrids()) {
            ltpGrid.setFixtureStateProvider(fixtureGridProvider);
            ltpGrid.setController(fixtureGridProvider);
            
        }
        
        // Hidden until a saved effect is selected, when refreshSavedEffectControlState shows it.
        fixtureSelect.setVisible(false);
        // The saved list must be filled and selectedEffects rebuilt from the new controller before
        // anything is shown.
        refreshSavedEffects();
        refreshSelectedEffects();
        
    }
    @Override
    public void addNotify() {
        
        // Pairs with removeNotify: the controller and the model listener are active only while the
        // dialog is on screen, so model events do not reach a hidden dialog.
        _CurrentController.setActive(true);
        TheModel.getInstance().addModelChangeListener(this);
        super.addNotify();
    }
    @Override
    public void removeNotify() {
        _CurrentController.setActive(false);
        TheModel.getInstance().removeModelChangeListener(this);
        super.removeNotify();
    }
    @Override
    protected void deactivate() {
        // Drops the FixtureSelect built for this showing; initialize creates the next one.
        fixtureSelectContainer.remove(fixtureSelect);
        fixtureSelect = null;
    }
    
    private void exitButtonActionPerformed(){
        this.setVisible(false);
    }
    
    private void newEffectTypes_listSelectionChanged(ListSelectionEvent e) {
        if(!e.getValueIsAdjusting() && newEffectTypes.getSelectedIndex() > -1) {
            
            EffectType Type = (EffectType) newEffectTypes.getSelectedValue();
            // The new effect is created for the active tab's group and the chosen type.
            EffectProgrammer dlg = new EffectProgrammer(_CurrentController, currentGroup, Type);
            dlg.showModal();
            // After the programmer closes, both the scene list and the saved list are reloaded,
            // since the programmer may have saved an effect or put it in the scene.
            refreshSelectedEffects();
            refreshSavedEffects();
            // Clearing the selection lets the same type be picked again to create another effect.
            newEffectTypes.getSelectionModel().clearSelection();
            
        }
    }
    
    private void savedEffects_listSelectionChanged(ListSelectionEvent e) {
        if(!e.getValueIsAdjusting()) {
            // Reset first, so an empty selection or a failed load leaves no effect chosen and the
            // buttons and grid are switched off.
            selectedEffect = null;
            if(savedEffects.getSelectedIndex() > -1) {
                try {
                    // The list holds effect names only; the full Effect, with its fixture
                    // parameters, is fetched on each selection.
                    selectedEffect = SystemIO.Current.Effect_GetDetails((String)savedEffects.getSelectedValue());
                } catch (Exception ex) {
                    ExceptionHandling.ProcessSysIo(ex, true);
                }
            }
            refreshSavedEffectControlState();
            // Grids are asked to repaint only when an effect was loaded; with none, the grid is
            // hidden anyway.
            if(selectedEffect != null)
                fixtureGridProvider.fireChanged();
        }
    }
    
    private void removeAll_Clicked() {
        // Clears every effect from the scene, whichever tab is showing.
        _CurrentController.Effects().removeAll();
        refreshSelectedEffects();
        refreshSavedEffectControlState();
    }
  
    private void addToScene_Clicked() {
        if(selectedEffect != null) {
            _CurrentController.Effects().addEffect(selectedEffect.getName());
            refreshSelectedEffects();
            refreshSavedEffectControlState();
        }
    }
    
    private void removeFromScene_Clicked() {
        if(selectedEffect != null) {
            _CurrentController.Effects().removeEffect(selectedEffect.getName());
            refreshSelectedEffects();
            refreshSavedEffectControlState();
        }
    }
    private void editEffect_Clicked() {
        // Opens the programmer on the loaded effect within the current group; the button is
        // enabled only while selectedEffect is set.
        EffectProgrammer dlg = new EffectProgrammer(_CurrentController, currentGroup, selectedEffect);
        dlg.showModal();
        refreshSelectedEffects();
        refreshSavedEffects();
    }
    private void deleteEffect_Clicked() {
        // Deletion needs confirmation because it removes the effect from storage, not just from
        // this scene.
        if(Application.ConfirmOperation("Delete Effect?", 
                "Are you sure you want to delete this effect?\n\n"
                + "This will remove it from all scenes, and cannot be undone.", true)) {
            try {
                // Stored effect is deleted first; if that fails the handler returns at once,
                // leaving the scene and lists untouched.
                SystemIO.Current.Effect_Delete((String) savedEffects.getSelectedValue());
            } catch (Exception ex) {
                ExceptionHandling.ProcessSysIo(ex, true);
                return;
            }
            
            // Also taken out of the current scene so the scene does not keep a name that no longer
            // exists.
            _CurrentController.Effects().removeEffect((String) savedEffects.getSelectedValue());
            refreshSavedEffects();
            refreshSelectedEffects();
        }
    }
    
    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt) {
        
        // A fresh click of the shamrock key closes the dialog like the Close button, and is
        // consumed so the base class and other handlers ignore it.
        if(evt.getButton() == HardwareButton.KEY_SHAMROCK && evt.isClick() && !evt.isConsumed()) {
            exitButtonActionPerformed();
            evt.consume();
        }
        
        super.hardwareButtonClicked(evt);
    }
    
    //================================================================================================================
    // Utilities/Helpers
    //================================================================================================================

    

    public void setView(EffectGroup group) {
        
        for(AbstractButton Button : tabButtons) {
            // Tabs are matched case-insensitively against the group name, so exactly the tab for
            // this group shows as selected.
            boolean IsNameMatch = Button.getName().equalsIgnoreCase(group.name());
            Button.setSelected(IsNameMatch);
        }
        
        // Must be set before refreshSavedEffects, which loads the saved list for currentGroup.
        currentGroup = group;
        
        refreshSavedEffects();
        
        DefaultListModel types = new DefaultListModel();
        // Only effect types whose allowed groups include this group can be created from this tab.
        for(EffectType Type : EffectType.values())
            if(Type.getAllowedGroups().contains(group))
                types.addElement(Type);
        newEffectTypes.setModel(types);
        
    }
    
    private void refreshSavedEffects() {
        DefaultListModel effects = new DefaultListModel();
        
        try {
            // On a SystemIO failure the error is reported without the flag used elsewhere and the
            // list keeps its old model.
            for(String effect : SystemIO.Current.Effect_GetList(currentGroup))
                effects.addElement(effect);
            savedEffects.setModel(effects);
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }
    }
    private void refreshSavedEffectControlState() {
        boolean hasSelection = selectedEffect != null;
        // The membership test goes through the case-insensitive set, so an effect counts as in the
        // scene even if its name differs only in case.
        boolean IsInScene = hasSelection && selectedEffects.contains(selectedEffect.getName());
        // Add and Remove are never enabled together: Add only when the effect is not in the scene,
        // Remove only when it is.
        addToScene.setEnabled(hasSelection && !IsInScene);
        removeFromScene.setEnabled(hasSelection && IsInScene);
        editEffect.setEnabled(hasSelection);
        deleteEffect.setEnabled(hasSelection);
        fixtureSelect.setVisible(hasSelection);
    }
    private void refreshSelectedEffects() {
        StringBuilder text = new StringBuilder();
        // Rebuilt from the controller each time rather than updated step by step, so it always
        // mirrors the scene.
        selectedEffects.clear();
        Iterables.addAll(selectedEffects, _CurrentController.Effects().getCurrentEffects());
        // The set is sorted case-insensitively, so {"Wave", "circle"} shows as "circle, Wave"; an
        // empty scene shows "None".
        for(String effect : selectedEffects) {
            if(text.length() > 0)
                text.append(", ");
            text.append(effect);
        }
        if(text.length() == 0)
            text.append("None");
        currentEffectsList.setText(text.toString());
        // Repainting lets the renderer re-check membership and update which names are bold.
        savedEffects.repaint();
    }
    
    @Override
    public void modelChanged(ModelEventObject evt) {
        // Any model change can alter the scene's effects, so the text, bold names and button
        // states are all refreshed.
        refreshSelectedEffects();
        refreshSavedEffectControlState();
    }
    
    @Override
    public Iterable<Component> getCandidates(Component currentFocus) {
        // Encoder focus traversal offers only the saved-effects list.
        return Lists.newArrayList(new Component[] { savedEffects });
    }
    
    //================================================================================================================
    // Others
    //================================================================================================================

    private class SavedEffectsCellRenderer implements ListCellRenderer {
        private final ListCellRenderer delegate;
        public SavedEffectsCellRenderer(ListCellRenderer delegateTo) {
            delegate = delegateTo;
        }
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Effects already in the scene are shown in bold
            if(selectedEffects.contains((String)value))
                c.setFont(c.getFont().deriveFont(Font.BOLD));
            return c;
        }
    }
    
    //================================================================================================================
    // Variables
    //================================================================================================================
    private DataController _CurrentController;
    
    private List<AbstractButton> tabButtons;
    /**
     * Case-insensitive ordering also makes contains ignore case, and names differing only in case
     * count as one entry.
     */
    private SortedSet<String> selectedEffects = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
    private JTextArea currentEffectsList;
    private JPanel fixtureSelectContainer;
    private FixtureSelect fixtureSelect;
    private ListBox savedEffects;
    private ListBox newEffectTypes;
    private EffectGroup currentGroup;
    private JButton addToScene, removeFromScene, editEffect, deleteEffect;
    /**
     * The saved effect loaded from SystemIO for the current list selection; null when nothing is
     * selected or the load failed.
     */
    private Effect selectedEffect;
    private JLabel currentSceneTitle;
    
    
    
}
