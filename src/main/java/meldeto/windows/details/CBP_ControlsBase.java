/*
 * Base panel for one property group's details: a left column of vertical tab buttons and page
 * buttons, and a rounded contents panel holding one component per tab. A tab named "Labels" gets a
 * LabelList fed by the label provider and paged by a PageManager; every other tab comes from the
 * subclass's initTabContents. Subclasses register for model and selection events through
 * addModelListeners, and removeNotify unregisters them. setController reaches the provider only
 * when it is the model-backed kind.
 */
package meldeto.windows.details;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import meldeto.controls.PageManager;
import meldeto.controls.TabManager;
import meldeto.controls.labellist.LabelList;
import meldeto.controls.labellist.LabelListProvider;
import meldeto.controls.labellist.LabelListProvider_FromModel;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.uielements.Corners;
import meldeto.uielements.RoundedCornersBorder;

import net.miginfocom.swing.MigLayout;

public abstract class CBP_ControlsBase extends JPanel
    implements ModelChangeListener, SelectionChangeListener, TabManager.TabActivationListener<String> {

    protected static final String LabelsTabName = "Labels";
    
    /*
     * Private Member Variables
     **********************************************************************************************/

    // Controls
    private JPanel contents;
    private final LabelListProvider labelProvider;
    private LabelList labels;
 
    // Other
    private TheModel listeningToModel;

    /*
     * Constructors
     **********************************************************************************************/
    
    protected CBP_ControlsBase(PropertyGroup Group, String[] TabNames)
    {
        // Group-based panels take a model-backed label provider and no cap on page buttons.
        this(TabNames, new LabelListProvider_FromModel(Group), null);
    }
    
    protected CBP_ControlsBase(String[] TabNames, LabelListProvider labelListProvider, Integer MaxPageButtons) {
        labelProvider = labelListProvider;
        // initComponents runs inside this constructor, so a subclass's initTabContents is called
        // before that subclass's own fields are initialised or its constructor body runs.
        initComponents(TabNames, MaxPageButtons);
    }
    
    /**
     * Initializes everything except the labels tab.
     */
    protected abstract JComponent initTabContents(String TabName);

    /*
     * Controls Initialize
     **********************************************************************************************/
    
    private void initComponents(String[] TabNames, Integer MaxPageButtons) {
        this.setOpaque(true);
        this.setLayout(new MigLayout("fill, insets 0 0, gap 0 0, hidemode 0", "[grow 0]0[grow]", "[]"));
        
        final TabManager<String> tabManager = new TabManager<>();
        tabManager.addTabActivationListener(this);
        this.add(tabManager, "hidemode 3");
        
        // Create the page manager
        int PageButtonCount = TabNames.length == 1 ? 5 : 4;
        // Five page buttons with a single tab, four otherwise, then capped by MaxPageButtons; for
        // example three tabs with a cap of 2 gives 2.
        if (MaxPageButtons != null)
            PageButtonCount = Math.min(PageButtonCount, MaxPageButtons);
        // The split spans the tab buttons, the page manager (the +1) and the page buttons, which
        // all flow down one cell; one tab and five page buttons give "split 7".
        String TabButtonStyle = "flowy, aligny top, sizegroup tabs, growx, split "+(TabNames.length+PageButtonCount+1);
        
        // Create the tab contents
        contents = new JPanel(new MigLayout("fill, insets 0 0, gap 0 0, hidemode 3, nogrid"));
        contents.setBorder(new CompoundBorder(
                new RoundedCornersBorder(Corners.NORTH_EAST, Corners.SOUTH_EAST, Corners.SOUTH_WEST),
                new EmptyBorder(8, 8, 8, 8)));
        // The contents background takes the selected tab-button colour, and the labels list copies
        // it below.
        contents.setBackground(StyleManager.getSelectedColor(ButtonClass.Details_VTab));
        
        PageManager pageManager = new PageManager();
        pageManager.setPageButtonTextFormat("Page %s");
        pageManager.setMoreButtonPositionFixed(true);
        
        // Create the tabs
        for (String Name: TabNames) {
            JButton Tab = new JButton(Name);
            StyleManager.Apply(Tab, ButtonClass.Details_VTab);
            
            JComponent tabContents;
            
            // Matched case-insensitively, so "labels" also gets the built-in list instead of a
            // call to initTabContents.
            if (Name.equalsIgnoreCase(LabelsTabName)) {
                labels = new LabelList(labelProvider);
                labels.setBackground(contents.getBackground());
                
                // The page manager pages only the labels list; with no Labels tab it gets no
                // target.
                pageManager.setTarget(labels);
                tabContents = labels;
            }
            else {
                tabContents = initTabContents(Name);
            }
            
            this.add(Tab, TabButtonStyle);
            contents.add(tabContents, "grow");
            
            tabManager.addTab(Name, Tab, tabContents);
        }

        // Finish off the page manager
        this.add(pageManager);
        // The page buttons start blank and are handed to the page manager. After they are added,
        // the first tab name becomes the active tab.
        for (int ctr = 0; ctr < PageButtonCount; ++ctr) {
            JButton Page = new JButton();
            StyleManager.Apply(Page);
            this.add(Page, "alignx right, gapright 10, height 38!, width 120!");
            pageManager.registerButton(Page);
        }

        // Add the contents panel
        this.add(contents, "grow");
        
        // Set the default tab
        tabManager.setTab(TabNames[0]);
    }

    @Override
    public void removeNotify()
    {
        // Unregistering here keeps the model instance from holding on to a panel that has left the
        // component tree.
        clearModelListeners();
        super.removeNotify();
    }
    
    protected void clearModelListeners()
    {
        if (listeningToModel != null)
        {
            listeningToModel.removeModelChangeListener(this);
            listeningToModel.removeSelectionChangeListener(this);
            listeningToModel = null;
        }
    }
    
    protected void addModelListeners()
    {
        // Clearing first means repeated calls never register twice.
        clearModelListeners();
        listeningToModel = TheModel.getInstance();
        listeningToModel.addModelChangeListener(this);
        listeningToModel.addSelectionChangeListener(this);
    }
    
    void setController(DataController Controller)
    {
        // Other provider kinds take no controller, so the call is ignored for them.
        if (labelProvider instanceof LabelListProvider_FromModel)
        {
            ((LabelListProvider_FromModel)labelProvider).setController(Controller);
        }
    }
    
    /**
     * Empty tab-activation hooks; subclasses may override them.
     */
    @Override
    public void tabActivating(String tabKey, JComponent contents) {
    }
    @Override
    public void tabActivated(String tabKey, JComponent contents) {
    }
    @Override
    public void tabDeactivating(String tabKey, JComponent contents) {
    }
    @Override
    public void tabDeactivated(String tabKey, JComponent contents) {
    }
    
    public LabelList getLabelList()
    {
        // Null when no tab is named Labels.
        return labels;
    }
}
