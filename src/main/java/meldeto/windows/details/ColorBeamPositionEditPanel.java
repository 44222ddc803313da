/*
 * Details editor for the Color, Beam and Position property groups. It stacks one controls panel
 * per group (only the current group's panel is visible), a side bar of label buttons and an
 * attribute list. activate and deactivate pass the DataController to every sub-panel and the
 * attribute list, and setView chooses the visible panel and the attribute group. Both must happen
 * before the buttons are used, since the handlers read _Controller and _Property. Each attribute
 * refresh sets the Save and Delete buttons and shows or removes a warning popup over the active
 * panel's label list.
 */
package meldeto.windows.details;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.SortedSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import meldeto.application.Application;
import meldeto.controls.CustomNumericField;
import meldeto.controls.PopUpPanel;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneConstants;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.windows.details.labelmange.ManageLabels;

import net.miginfocom.swing.MigLayout;

class ColorBeamPositionEditPanel extends JPanel {
    
    /*
     * Interfaces and Classes
     **********************************************************************************************/
    
    public interface GroupChangeHandler
    {
        /**
         * Returns true only when the switch happened; only then is the label dialog reopened for
         * the new group.
         */
        boolean ChangeGroup(PropertyGroup group);
    }
    
    /*
     * Private Member Variables
     **********************************************************************************************/
    
    // Controls
    private GroupChangeHandler _changeGroupHandler;
    private CBP_ControlsBase[] _CBPControls;
    private AttributeList attributes;
    private JPanel sideBar;
    private JButton ManageLabels;
    private JButton DeleteLabel;
    private JButton SaveAsLabel;
        
    // Other
    private DataController _Controller;
    private PropertyGroup _Property;
    private PopUpPanel _AttributeOverrideWarning;
    
    
    /*
     * Construction
     **********************************************************************************************/
    
    public ColorBeamPositionEditPanel() { initComponents(); }
    
    public void setChangeGroupHandler(GroupChangeHandler changeGroupHandler)
    {
        _changeGroupHandler = changeGroupHandler;
    }


    /*
     * Overrides
     **********************************************************************************************/
    
    @Override
    public void setBackground(Color bg)
    {
        // There are no children until initComponents adds them, so this guard keeps earlier calls
        // away from the still-null sub-panel array and side bar.
        if (getComponentCount() > 0)
        {
            for (JComponent subControl: _CBPControls) subControl.setBackground(bg);
            sideBar.setBackground(bg);
        }
        super.setBackground(bg);
    }
    
    @Override
    public void removeNotify()
    {
        // The warning popup is removed together with the panel, so it cannot stay on screen
        // without it.
        _AttributeOverrideWarning.remove();
        super.removeNotify();
    }

    /*
     * Methods
     **********************************************************************************************/
    
    void activate(DataController Controller) {
        for (CBP_ControlsBase item : _CBPControls) item.setController(Controller);
        attributes.setController(Controller);
        _Controller = Controller;
    }
    
    void deactivate() {
        // _Controller is cleared first; a label or clear button pressed after this has no
        // controller to use.
        _Controller = null;
        for (CBP_ControlsBase item : _CBPControls) item.setController(null);
        attributes.setController(null);
    }

    
    /*
     * Controls Initialize
     **********************************************************************************************/

    private void initComponents() {
        this.setOpaque(true);
        this.setLayout(new MigLayout("fill, insets 5 5, gap 0 0, hidemode 2", "[grow]5[grow 0]", "[grow]0[grow 0]0[60!]"));

        CBP_ControlsBase colorControls = new ColorControls();
        // setView matches these names against the group's toString, ignoring case.
        colorControls.setName(PropertyGroup.Color.toString());
        
        CBP_ControlsBase beamControls = new BeamControls();
        beamControls.setName(PropertyGroup.Beam.toString());
        
        CBP_ControlsBase positionControls = new PositionControls();
        positionControls.setName(PropertyGroup.Position.toString());
        
        // Array order decides which panel getActiveControl finds first if more than one is
        // visible.
        _CBPControls = new CBP_ControlsBase[] { colorControls, beamControls, positionControls };
        
        for (JComponent subControl: _CBPControls) this.add(subControl, "split 3, grow, gap 0 0 0 0");
        
        sideBar = new JPanel(new MigLayout("fill, insets 0 0 0 0, gap 0 0", "[]", "[]20[]5[]push"));
        String ActionButtonConstraints = "height 0.4in!, sizegroup actions, wrap";
        ManageLabels = new JButton("Manage Labels...");
        StyleManager.Apply(ManageLabels, ButtonClass.Normal);
        ManageLabels.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                ManageLabels_actionPerformed();
            }
        });
        sideBar.add(ManageLabels, ActionButtonConstraints);
        
        SaveAsLabel = new JButton("Save as Label...");
        StyleManager.Apply(SaveAsLabel, ButtonClass.Normal);
        SaveAsLabel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                SaveAsLabel_actionPerformed();
            }
        });
        sideBar.add(SaveAsLabel, ActionButtonConstraints);

        DeleteLabel = new JButton("Delete Label...");
        StyleManager.Apply(DeleteLabel, ButtonClass.Normal);
        // Delete starts disabled until an attribute refresh finds exactly one deletable label.
        DeleteLabel.setEnabled(false);
        DeleteLabel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                DeleteLabel_actionPerformed();
            }
        });
        sideBar.add(DeleteLabel, ActionButtonConstraints);
        
        this.add(sideBar, "growy, wrap");
        
        JLabel AttributeLabel = new JLabel("Attributes");
        StyleManager.Apply(AttributeLabel);
        AttributeLabel.setFont(Styles.details_AttributesLabel);
        this.add(AttributeLabel, "spanx 2, split 3, aligny bottom");
        
        JButton EditValues = new JButton("Edit Values");
        StyleManager.Apply(EditValues, ButtonClass.Normal);
        EditValues.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                attributes.openMultiEditPopup();
            }
        });
        this.add(EditValues, "gapleft 10px, height 0.4in!, aligny bottom, sizegroup attrButtons");
        JButton ClearAttributes = new JButton("Clear Attributes");
        StyleManager.Apply(ClearAttributes, ButtonClass.Normal);
        ClearAttributes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Commits a value still being typed in the focused field before the overrides for
                // the selection in the current group are cleared.
                CustomNumericField.commitCurrentFocusOwner();
                _Controller.Attributes().clearAttributeOverridesForSelected(_Property);
            }
        });
        this.add(ClearAttributes, "gapleft 10px, height 0.4in!, aligny bottom, sizegroup attrButtons, wrap");
        
        attributes = new AttributeList();
        this.add(attributes, "spanx, grow");
        
        // Every refresh updates the label buttons and the warning popup.
        attributes.addAttributeRefreshListener(new AttributeList.AttributeRefreshListener() {
            @Override
            public void attributesRefreshed(boolean HasAttributeData, boolean HasAttributeOverrides) {
                attributes_refreshed(HasAttributeData, HasAttributeOverrides);
            }
        });
        
        // PopUp warning for when label values are being modified by attributes
        _AttributeOverrideWarning = new PopUpPanel();
        _AttributeOverrideWarning.setLayout(new MigLayout("insets 30 30", "", ""));
        _AttributeOverrideWarning.setBackground(new Color(51, 51, 51, 63));
        // The override colour is written as six hex digits into the HTML; for example RGB (255,
        // 128, 0) becomes #ff8000.
        JLabel text = new JLabel(String.format("<html><center>Label values are being <font color=\"#%02x%02x%02x\">modified</font><br /> by attributes below.</center></html>",
                Styles.details_Override_Color.getRed(),
                Styles.details_Override_Color.getGreen(),
                Styles.details_Override_Color.getBlue()
                ));
        StyleManager.Apply(text);
        text.setOpaque(true);
        text.setBackground(new Color(255, 255, 255, 216));
        text.setBorder(new EmptyBorder(0, 2, 0, 2));
        _AttributeOverrideWarning.add(text);
        // The popup size is fixed at build time to its preferred size.
        _AttributeOverrideWarning.setSize(_AttributeOverrideWarning.getPreferredSize());
    }

    public void setView(PropertyGroup Property) {
        _Property = Property;
        String Name = Property.toString();
        // Example: setView(PropertyGroup.Beam) shows only the panel named with Beam's toString and
        // hides the other two.
        for (JComponent item: _CBPControls) item.setVisible(item.getName().equalsIgnoreCase(Name));
        attributes.setGroup(Property);
    }
    
    // Label Controls
    private void ManageLabels_actionPerformed() {
        FixtureTypeState Active = TheModel.getInstance().getActiveFixtureType(false);
        // Without an active fixture type the button does nothing.
        if (Active != null)
        {
            ManageLabels Dialog = new ManageLabels(_Property, Active, _Controller);
            Dialog.showModal(Application.getWindow());
            // Reopening needs all three: the dialog closed asking for another group, a handler is
            // set, and the handler reports that it switched.
            if (Dialog.getClosedForGroupSwitch() != null && _changeGroupHandler != null &&
                    _changeGroupHandler.ChangeGroup(Dialog.getClosedForGroupSwitch()))
            {
                // Reopen the dialog for the new group once pending events have been processed.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        ManageLabels_actionPerformed();
                    }
                });
            }
        }
    }

    private void SaveAsLabel_actionPerformed() {
        SaveLabelWindow.showDialog(_Property, _Controller);
    }

    private void DeleteLabel_actionPerformed() {
        DeleteLabelWindow.showDialog(_Property, _Controller);
    }

    private void attributes_refreshed(boolean HasAttributeData, boolean HasAttributeOverrides)
    {
        SaveAsLabel.setEnabled(HasAttributeData);
        // Delete is enabled only when exactly one label applies to the selection and that label is
        // not reserved; no labels or two labels both leave it disabled.
        SortedSet<String> Selected = _Controller.Labels().GetLabelsForSelected(_Property);
        if (!Selected.isEmpty() && (Selected.size() <= 1) && !SceneConstants.isReservedName(Selected.first()))
            DeleteLabel.setEnabled(true);
        else
            DeleteLabel.setEnabled(false);
        if (HasAttributeOverrides)
        {
            // The popup is shown on a later event, and the active panel is looked up only when it
            // runs, after this refresh has returned.
            javax.swing.SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    _AttributeOverrideWarning.showOver(getActiveControl().getLabelList());
                }
            });
        }
        else
        {
            _AttributeOverrideWarning.remove();
        }
    }
    
    private CBP_ControlsBase getActiveControl()
    {
        // Returns the first visible panel in array order, or null when none is visible.
        CBP_ControlsBase rv = null;
        for (CBP_ControlsBase item: _CBPControls)
        {
            if (item.isVisible())
            {
                rv = item;
                break;
            }
        }
        return rv;
    }
}
