/*
 * A panel for one fixture type that shows either itself, when expanded, or a separate header
 * button, when collapsed, and keeps the type's expanded flag equal to its own visibility. Clicking
 * the header raises the type's display priority from a counter shared by all sections, expands the
 * section and revalidates the parent so the layout places it at once; the inner title button
 * collapses it again. After each layout pass the parent reports whether the section fit, which
 * toggles the header button and records a displaying flag on the type. Previous and Next buttons
 * page the fixture grid through a page manager.
 */
package meldeto.fixtureselectview;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import meldeto.controls.PageManager;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureTypeState;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.uielements.ChannelSelect;
import meldeto.util.Utilities;
import meldeto.windows.details.DetailsWindow;

import net.miginfocom.swing.MigLayout;

/**
 * UI Section relating to a single fixture type.
 *
 * Collapsed: the header button is shown instead of the section.
 * Expanded: Widgets of interest:
 * - Inner title button, which collapses the section.
 * - Details button.
 * - Next/Previous buttons for paging the grid.
 * - The fixture grid.
 */
class FixtureTypeSection extends JPanel implements FixtureSelectLayout.ChildControl
{
    private final FixtureTypeState type;
    private final JButton innerTitleButton;
    private final JButton headerButton;
    private JButton nextPage;
    private JButton previousPage;
    private JButton details;
    private LtpFixtureGrid fixtureGrid;
    /**
     * Shared by every section: each header click pre-increments it, so the first expansion gets 1,
     * the next 2, and the most recently expanded type always holds the largest priority value.
     */
    private static int s_ExpandedOrder = 0;

    public FixtureTypeSection(FixtureTypeState Type, JButton innerTitleButton, JButton HeaderButton, DataController Controller, ChannelSelect.ChannelType channelType )
    {
        this.type=Type;
        this.innerTitleButton = innerTitleButton;
        this.headerButton = HeaderButton;

        initComponents(Controller, channelType);
    }

    @Override
    public void setBackground(Color bk)
    {
        // Got to go the long way, cause the super-call only sets the top-level.
        Utilities.SetComponentsBackground(this, bk, this.getBackground());
        super.setBackground(bk);
    }

    @Override
    public void addNotify()
    {
        // Visibility is restored from the stored expanded flag before the panel becomes
        // displayable, so a type collapsed earlier comes back collapsed and its header button is
        // shown.
        setVisible(type.isExpanded());
        super.addNotify();
    }

    @Override
    public void setVisible(boolean aFlag)
    {
        // Keeps the invariant that the flag matches visibility and that the header button is
        // visible exactly when the section is hidden.
        type.setExpanded(aFlag);
        super.setVisible(aFlag);
        headerButton.setVisible(!aFlag);
    }

    @Override
    public int GetDisplayPriority()
    {
        return type.getDisplayPriority();
    }

    @Override
    public void AfterLayoutProcessing(boolean Displayed)
    {
        // When the layout could not fit the section even at its minimum height, the header button
        // stands in for it so the type can still be reached.
        if(!Displayed)
        {
            headerButton.setVisible(true);
        }
        else
        {
            headerButton.setVisible(false);
        }
        // Stored on the type so code reading the model can tell whether this section is actually
        // on screen, which can differ from expanded.
        type.setDisplaying(Displayed);
    }

    public void showDetailsButton(boolean show)
    {
        details.setVisible(show);
    }

    public LtpFixtureGrid getFixtureGrid()
    {
        return fixtureGrid;
    }

    private void initComponents(DataController Controller, ChannelSelect.ChannelType channelType)
    {
        // Four columns: title and details on the left, a pushing gap of at least 10 pixels, then
        // previous and next on the right; hidemode 0 keeps sizing hidden components as if visible.
        setLayout(new MigLayout(
                "insets 0, gap 0 0, hidemode 0",
                "[][]10:push[][]",
                ""));
        setFocusable(false);


        add(innerTitleButton, "height 0.4in!");
        // Add details button
        details = new JButton("Details");
        StyleManager.Apply(details, ButtonClass.FixtureSelect_Details);
        add(details, "gapleft 10!, height 0.4in!");
        details.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DetailsWindow.showWindow(type.TypeName, Controller);
            }
        });
        // Previous / next buttons on the right.
        previousPage = new JButton("Previous");
        nextPage = new JButton("Next");
        StyleManager.Apply(previousPage);
        StyleManager.Apply(nextPage);

        // The shared size group makes both paging buttons the same width.
        add(previousPage, "sizegroup page, height 0.4in!");
        add(nextPage, "sizegroup page, height 0.4in!, wrap");

        // The selection state is passed as the grid's click controller, so cell clicks go straight
        // to it.
        fixtureGrid = new LtpFixtureGrid(type.Fixtures, Controller.getSelectionState(), channelType);

        PageManager PM = new PageManager();
        PM.registerButtons(previousPage, nextPage, false);
        PM.setTarget(fixtureGrid);

        // Spanning all four columns puts the grid on its own full-width row under the buttons.
        add(fixtureGrid, "span 4, split 1, grow");
        add(PM);

        headerButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Invalidate then validate makes the parent lay out now, so this section is placed
                // by its new priority, possibly pushing lower-priority sections out.
                type.setDisplayPriority(++s_ExpandedOrder);
                setVisible(true);
                getParent().invalidate();
                getParent().validate();
            }
        });
        innerTitleButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });
    }
}
