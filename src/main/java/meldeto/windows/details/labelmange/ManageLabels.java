/*
 * Shows one fixture type's labels for a single property group and lets the user reorder, rename
 * and, for the Color group, set or clear a color swatch. initComponents builds the layout and
 * connects the buttons, move controls, list clicks and color wheel to private handlers. Each
 * handler reads the current selection from listProvider and sends the change to the controller's
 * Labels object. The constructor then preselects a label. Soft menu key presses go to the
 * controller with a SoftMenuAction callback, and pressing another group's soft menu key hides the
 * dialog and records that group for the caller.
 */
package meldeto.windows.details.labelmange;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.SortedSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ResourceManager;
import meldeto.controls.ColorWheel;
import meldeto.controls.MoveControls;
import meldeto.controls.PageManager;
import meldeto.controls.labellist.LabelList;
import meldeto.controls.labellist.LabelListProvider;
import meldeto.controls.labellist.LabelListProvider_SingleSelection;
import meldeto.datacontroller.DataController;
import meldeto.datacontroller.Labels;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.util.Iterables2;
import meldeto.util.Move;
import meldeto.windows.TextInputDialog;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

/**
 * User interface for managing the labels of a specific type for a fixture.
 */
public class ManageLabels extends TransparentPanelDialogBase
{
    /**
     * Construct and initialize the manage controls and output.
     * @param LabelType The desired label type (must be one of {@link meldeto.datamodel.scene.PropertyGroup}).
     * @param FixtureType The current fixture type.
     * @param Controller The data controller to use to find and/or change label information.
     */
    public ManageLabels(PropertyGroup LabelType, FixtureTypeState FixtureType, DataController Controller)
    {
        super(null);
        labelType = LabelType;
        fixtureType = FixtureType;
        controller = Controller;

        // Must run before the selection logic below, because it creates list and listProvider;
        // both are still null until it returns.
        initComponents();

        // An empty list has no row 0, so preselection is skipped entirely when there is nothing to
        // manage.
        if (!list.isModelEmpty())
        {
            //select the first one currently selected
            SortedSet<String> Selected = Controller.Labels().GetLabelsForSelected(LabelType);
            // When none of the currently selected labels belong to this group, the first row is
            // chosen; otherwise the label that comes first in the set's sort order is selected.
            if (Selected.isEmpty())
            {
                listProvider.setSelectedIndex(0);
            }
            else
            {
                listProvider.setSelectedLabelName(Selected.first());
            }
        }
    }

    /**
     * Initialize this component's UI.
     */
    private void initComponents()
    {
        int Insets = 10;
        // With Insets at 10, the column spec becomes "10[grow 0]10[grow][grow 0]10" and the row
        // spec "10[grow 0]10[grow]10". That gives a fixed column for the move controls, a growing
        // column for the list, a fixed column for the buttons, a fixed title row and a growing
        // content row.
        setLayout(new MigLayout("fill, insets 0 0, gap 0 0",
                        Insets + "[grow 0]" + Insets + "[grow][grow 0]" + Insets,
                        Insets + "[grow 0]" + Insets + "[grow]" + Insets));

        JLabel Title = new JLabel(String.format("Manage: %s %s labels",
                fixtureType.DisplayName, labelType.toString()));
        StyleManager.Apply(Title);
        add(Title, "spanx, wrap");

        JButton Exit = new JButton("Close");
        StyleManager.Apply(Exit, ButtonClass.Normal);
        Exit.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) { exitButtonActionPerformed(); }
        });
        // "pos 1al 0" places the button absolutely at the right edge of the top, outside the grid
        // cells, so it takes no column.
        add(Exit, "pos 1al 0, height 0.4in");
        super.setCancelButton(Exit);

        MoveControls mc = new MoveControls();
        mc.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The action command carries the name of a Move constant; a command that names no
                // constant makes valueOf throw IllegalArgumentException.
                performMove(Move.valueOf(e.getActionCommand()));
            }
        });
        add(mc, "gaptop 10px, growy 0, growx 0, aligny top");

        // Single selection is required because every handler acts on exactly one selected label;
        // system labels are hidden from management.
        listProvider = new LabelListProvider_SingleSelection(labelType, fixtureType);
        listProvider.setLabelFilter(LabelListProvider.LabelFilter.ALL);
        listProvider.setShowSystemLabels(false);
        list = new LabelList(listProvider);
        listProvider.addLabelClickListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                labelList_LabelClicked();
            }
        });
        // An alert message takes the list's cell when there are no labels, but list and provider
        // still exist, so the handlers simply see no selection.
        if (list.isModelEmpty())
        {
            JLabel empty = new JLabel(String.format("There are no %s labels to manage.",
                    labelType.toString()));
            empty.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png")));
            add(empty, "alignx 25%, aligny 10%");
        }
        else
        add(list, "grow");

        JButton rename = new JButton("Rename");
        StyleManager.Apply(rename);
        rename.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                rename_Clicked();
            }
        });
        String ButtonSize = "sizegroup btn, height 0.4in, width 120";
        // "split 3, flowy" stacks the rename button, the hint and the page panel vertically in one
        // cell; the shared "btn" size group keeps rename and the page buttons the same size.
        add(rename, "split 3, flowy, alignx center, " + ButtonSize);
        JLabel menuHint = StyleManager.createHelpText(
                "<html>To assign a label to a shortcut menu, select the label then press and hold the desired menu key.</html>",
                true);
        // The hint only makes sense on devices with soft menu keys; hidemode 2 lets the hidden
        // hint give up its space.
        menuHint.setVisible(Capabilities.getSoftMenuKeyCount() > 0);
        add(menuHint, "alignx center, width 120, hidemode 2");

        JPanel pagePanel = new JPanel(new MigLayout("hidemode 0, flowy", "", ""));

        PageManager pageManager = new PageManager();
        pageManager.setPageButtonTextFormat("Page %s");
        pageManager.setMoreButtonPositionFixed(true);
        pageManager.setTarget(list);
        pagePanel.add(pageManager);

        // Six page buttons are registered with the page manager, which targets the label list.
        for (int ctr = 0; ctr < 6; ctr++)
        {
            JButton Page = new JButton();
            StyleManager.Apply(Page);
            pagePanel.add(Page, ButtonSize);
            pageManager.registerButton(Page);
        }
        add(pagePanel, "growy");

        // The color widgets exist only for the Color group; otherwise colorWheel and colorSwatch
        // stay null, which is why labelList_LabelClicked checks colorWheel.
        if (labelType == PropertyGroup.Color)
        {
            JLabel swatchLabel = new JLabel("Assign Color Swatch: ");
            StyleManager.Apply(swatchLabel);
            // "split 4" stacks the caption, wheel, preview strip and reset button in one cell.
            add(swatchLabel, "split 4, flowy, alignx left, aligny top");

            colorWheel = new ColorWheel();
            colorWheel.addColorChangeListener(new ColorWheel.ColorChangeEventListener()
            {
                @Override
                public void colorChanged(ColorWheel.ColorChangeEvent evt)
                {
                    colorWheel_colorChanged(evt);
                }
            });

            add(colorWheel, "aligny top, growx 0, growy 0, width 200, height 200");

            colorSwatch = new JLabel();
            colorSwatch.setOpaque(true);
            colorSwatch.setFocusable(false);
            add(colorSwatch, "growx, growy 0, height 30px, gaptop 5px");

            JButton resetSwatch = new JButton("Reset Swatch");
            StyleManager.Apply(resetSwatch);
            add(resetSwatch, "alignx center, height 0.4in");
            resetSwatch.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    resetSwatch_ActionPerformed();
                }
            });
        }
    }

    private final PropertyGroup labelType;
    private final FixtureTypeState fixtureType;
    private final DataController controller;
    private LabelList list;
    private LabelListProvider_SingleSelection listProvider;
    private ColorWheel colorWheel;
    private JComponent colorSwatch;

    @Override
    protected void initialize()
    {
        super.initialize();
        setPreferredSize(new Dimension(800, 605));
    }

    @Override
    protected void deactivate() { }

    /**
     * Callback used by the controller while it handles a soft menu key: it supplies the selected
     * label to assign, and it can select a label in the list by name, ignoring null.
     */
    private class SoftMenuAction implements Labels.SoftMenuEventAction
    {
        @Override
        public Label getCurrentForAssignment()
        {
            return listProvider.getSelectedLabel();
        }

        @Override
        public void selectLabel(Label label)
        {
            if (label != null)
            {
                listProvider.setSelectedLabelName(label.getName());
            }
        }
    }
    private final SoftMenuAction _softMenuAction = new SoftMenuAction();

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt)
    {
        // A SOFTMENU press is handed to the controller with this group and fixture type, together
        // with the callback.
        if (evt.getButton() == HardwareButton.SOFTMENU)
        {
            controller.Labels().processSoftMenuEvent(evt, fixtureType.TypeName, labelType, _softMenuAction);
        }
        else if (evt.getButton().isSoftMenuArea() && evt.isClick())
        {
            // A click in the soft menu area for this same group is consumed without closing. A
            // click for a different group hides the dialog and remembers that group.
            if (labelType != PropertyGroup.FromSoftMenuButton(evt.getButton()))
            {
                closedForGroupSwitch = PropertyGroup.FromSoftMenuButton(evt.getButton());
                setVisible(false);
            }
            evt.consume();
        }

        // Events not consumed above, including a SOFTMENU event the controller left unconsumed,
        // fall through to the base class.
        if (!evt.isConsumed())
        {
            super.hardwareButtonClicked(evt);
        }
    }

    private void performMove(Move action)
    {
        // Moves the selected label within the saved sort order for this fixture type and group, in
        // the direction given by action.
        controller.Labels().changeLabelSortOrder(
                fixtureType.TypeName, labelType,
                listProvider.getSelectedLabelName(),
                action);
    }

    private void labelList_LabelClicked()
    {
        if (colorWheel != null)
        {
            Label selected = listProvider.getSelectedLabel();
            // A label without a swatch leaves the wheel on whatever color it showed before.
            if (selected != null && selected.getColorSwatch() != null)
            {
                colorWheel.setSelectedColor(selected.getColorSwatch());
            }
        }
    }

    private void rename_Clicked()
    {
        Label selected = listProvider.getSelectedLabel();
        if (selected != null)
        {
            String OldName = selected.getName();
            String newName = TextInputDialog.getTextInput(
                    "Enter the new name for this label:", OldName, null, null);
            // Cancel (null), an empty name or an unchanged name does nothing.
            if (newName != null && newName.length() != 0 && !newName.equals(OldName))
            {
                // The name is checked against the model's label cache. A change only in case is
                // still allowed: renaming "red" to "Red" passes even if the cache lookup matches
                // the old label, because of the equalsIgnoreCase test.
                if (Iterables2.containsIf(
                        TheModel.getInstance().getLabelCache().getLabels(fixtureType.TypeName, labelType),
                        Label.FindByName(newName)) && !newName.equalsIgnoreCase(OldName))
                {
                    Application.ShowMessageBox("Label name already exists",
                            "A label with this name already exists.\n\nYou must delete the existing label first.",
                            0);
                }
                else
                {
                    controller.Labels().RenameLabel(fixtureType, labelType, selected.getName(), newName);
                }
            }
        }
    }

    private void colorWheel_colorChanged(ColorWheel.ColorChangeEvent evt)
    {
        // Only events flagged as user clicks are written to the controller; other events only
        // refresh the preview strip.
        if (evt.isFromUserClick())
        {
            Label selected = listProvider.getSelectedLabel();
            if (selected != null)
            {
                controller.Labels().setColorSwatch(fixtureType.TypeName, labelType, selected, evt.getValue());
            }
        }
        // A null color means no swatch, which is shown by matching the panel background.
        if (evt.getValue() != null)
        {
            colorSwatch.setBackground(evt.getValue());
        }
        else
        {
            colorSwatch.setBackground(getBackground());
        }
    }

    private void resetSwatch_ActionPerformed()
    {
        Label selected = listProvider.getSelectedLabel();
        if (selected != null)
        {
            // Passing null clears the stored swatch. Neither the wheel nor the preview strip is
            // updated here.
            controller.Labels().setColorSwatch(fixtureType.TypeName, labelType, selected, null);
        }
    }

    private void exitButtonActionPerformed()
    {
        setVisible(false);
    }

    /**
     * Stays null when the dialog is closed with the Close button, so callers can tell a plain
     * close from a group switch.
     */
    private PropertyGroup closedForGroupSwitch = null;

    /**
     * If not null, the group whose soft menu button closed this dialog.
     */
    public PropertyGroup getClosedForGroupSwitch()
    {
        return closedForGroupSwitch;
    }
}
