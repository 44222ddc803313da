/*
 * Displays groups loaded from SystemIO as a grid of icon buttons and keeps a case-insensitive set
 * of selected group names, telling registered listeners about each change. refreshList fetches and
 * sorts the groups, drops selected names that no longer match a group, then invalidates the grid,
 * fires modelStateChanged and repaints. A single click toggles a group's selection, and a double
 * click only fires groupDoubleClicked. Selection is held by name rather than by GroupInfo
 * instance, so it survives a refresh whenever the name is still present.
 */
package meldeto.controls.grouplist;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.GridDisplay;
import meldeto.controls.GridResizeStrategy;
import meldeto.styles.Styles;
import meldeto.sysio.GroupInfo;
import meldeto.sysio.SystemIO;
import meldeto.util.Comparison;
import meldeto.util.Iterables2;

public class GroupList extends GridDisplay
{
    private static final Font s_TitleFont = Styles.submasterTitleFont;

    /**
     * getResizeStrategy takes the cell size from this normal icon's width and height.
     */
    private static final Icon s_background_normal = new ImageIcon(ResourceManager.getResource("images/group_button.png")); //$NON-NLS-1$
    private static final Icon s_background_selected = new ImageIcon(ResourceManager.getResource("images/group_button_selected.png")); //$NON-NLS-1$

    /**
     * Replaced wholesale by refreshList and empty until then, so before the first refresh
     * getLastIndex returns -1 and the grid range is empty.
     */
    private ArrayList<GroupInfo> _Model;

    /**
     * CASE_INSENSITIVE_ORDER makes "Stage" and "stage" one entry, which matches the
     * equalsIgnoreCase lookup in groupByName; it also fixes the order getSelection returns.
     */
    private final Set<String> selectedNames = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);

    private GridResizeStrategy _resizingStrategy;

    public GroupList()
    {
        super(false, FlowDirection.Horizontal);
        _Model = Lists.newArrayList();

        super.setPreferredColumns(4);
        super.setPreferredRows(4);
    }

    @Override
    protected GridResizeStrategy getResizeStrategy()
    {
        // Built lazily on first use with 4 px gaps in both directions.
        if (_resizingStrategy == null)
        {
            _resizingStrategy = new GridResizeStrategy();
            _resizingStrategy.setCellSize(s_background_normal.getIconWidth(), s_background_normal.getIconHeight());
            _resizingStrategy.setVerticalSeparation(4);
            _resizingStrategy.setHorizontalSeparation(4);
        }
        return _resizingStrategy;
    }

    @Override
    protected int getFirstIndex()
    {
        return 0;
    }

    @Override
    protected int getLastIndex()
    {
        return _Model.size() - 1;
    }

    public int getCount()
    {
        return _Model.size();
    }

    public boolean hasSelection()
    {
        return !selectedNames.isEmpty();
    }

    public ArrayList<String> getSelection()
    {
        // Returns a copy, so callers can change the list without touching the selection.
        return Lists.newArrayList(selectedNames);
    }

    public List<String> getAllNames()
    {
        // Lists.transform gives a live view of the list object held at call time; refreshList
        // assigns a new list, so call this again after a refresh to see the new groups.
        return Lists.transform(_Model, new Function<GroupInfo, String>()
        {
            @Override
            public String apply(GroupInfo from)
            {
                return from.getName();
            }
        });
    }

    @Override
    protected void paintCell(Graphics2D g, int ModelIndex, Dimension size, Object refreshContextData)
    {
        // groupAtIndex gives null past the end of the model, and such cells are left unpainted.
        GroupInfo Group = groupAtIndex(ModelIndex);
        if (Group != null) {
            (isGroupSelected(Group) ? s_background_selected : s_background_normal).paintIcon(this, g, 0, 0);

            String Text = Group.getName();
            if (Group.getNumber() != null) {
                // For example, number 7 and name "Front" give "#07 Front"; a number of 100 or more
                // prints all of its digits.
                Text = String.format("#%02d %s", Group.getNumber(), Text); //$NON-NLS-1$
            }

            g.setColor(Styles.labelblack);
            g.setFont(s_TitleFont);
            int strWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(), Text);

            // Centres the text horizontally; adding half the ascent to half the height puts the
            // baseline near the vertical middle, e.g. height 40 and ascent 12 give y = 26 before
            // the 3 px upward shift.
            int x = (size.width - strWidth) / 2;
            int y = (size.height / 2) + (g.getFontMetrics().getAscent() / 2);

            g.drawString(Text, x - 3, y - 3);
        }
    }

    public void refreshList()
    {
        try
        {
            // If fetching or sorting throws, the catch runs before the assignment below, so the
            // previous model and selection stay in place.
            ArrayList<GroupInfo> New = SystemIO.Current.Groups_GetList();
            Collections.sort(New, new Comparator<GroupInfo>()
            {
                public int compare(GroupInfo left, GroupInfo right)
                {
                    // Groups are ordered by number with CompareNullsLast, and equal numbers are
                    // ordered by name.
                    int rv = Comparison.CompareNullsLast(left.getNumber(), right.getNumber());
                    if (rv == 0)
                    {
                        rv = Comparison.Compare(left.getName(), right.getName());
                    }

                    return rv;
                }

            });
            // Must be assigned before pruning, because groupExists searches _Model.
            this._Model = New;

            // Remove any selected names that are no longer in the model.
            Iterables2.removeIf(selectedNames, new Predicate<String>()
            {
                @Override
                public boolean apply(String Name)
                {
                    // Names removed here fire no groupDeselected event; listeners learn of the
                    // change only through the modelStateChanged fired below.
                    return !groupExists(Name);
                }
            });

            // The grid is invalidated before listeners are notified, so listeners that query the
            // control see the new model.
            super.invalidateModel();
            firemodelStateChanged();
            repaint();
        }
        catch (Exception ex)
        {
            ExceptionHandling.ProcessSysIo(ex, false);
        }
    }

    @Override
    protected void onCellClick(int ModelIndex, boolean isDoubleClick)
    {
        // An index past the end gives a null group, and the click is then ignored.
        GroupInfo g = groupAtIndex(ModelIndex);
        if (g != null)
        {
            if (isDoubleClick)
            {
                fireGroupDoubleClicked(g);
            }
            else if (isGroupSelected(g))
            {
                deselectGroup(g);
            }
            else
            {
                selectGroup(g);
            }
        }
    }

    /**
     * Order: update the set, fire groupSelected, fire modelStateChanged, then repaint.
     */
    private void selectGroup(GroupInfo g)
    {
        selectedNames.add(g.getName());
        fireGroupSelected(g);
        firemodelStateChanged();
        repaint();
    }

    public void selectGroup(String GroupName)
    {
        // Unknown names are ignored, and an already selected group fires no second event.
        GroupInfo g = groupByName(GroupName);
        if (g != null)
        {
            if (!isGroupSelected(g))
                selectGroup(g);
        }
    }

    public void ensureVisible(String GroupName)
    {
        GroupInfo Group = groupByName(GroupName);
        if (Group != null)
        {
            // indexOf finds the same instance that groupByName took from _Model.
            super.ensureIndexVisible(_Model.indexOf(Group));
        }
    }

    public void deselectGroup(GroupInfo g)
    {
        // Fires both events even when the name was not selected.
        selectedNames.remove(g.getName());
        fireGroupDeselected(g);
        firemodelStateChanged();
        repaint();
    }

    private boolean isGroupSelected(GroupInfo group)
    {
        return selectedNames.contains(group.getName());
    }

    public void deselectAll()
    {
        // Iterates over an array snapshot because deselectGroup removes from selectedNames, and
        // removing during iteration of the set itself would throw ConcurrentModificationException;
        // a name with no matching group stays in the set.
        for (String name : selectedNames.toArray(new String[0]))
        {
            GroupInfo g = groupByName(name);
            if (g != null)
                deselectGroup(g);
        }
    }

    public GroupInfo groupByName(final String name)
    {
        // Case-insensitive match that returns the first group in sorted order; groupExists treats
        // a null result as absent.
        return Iterables2.firstOrDefault(_Model, new Predicate<GroupInfo>()
        {
            @Override
            public boolean apply(GroupInfo group)
            {
                return group.getName().equalsIgnoreCase(name);
            }
        });
    }

    public Iterable<GroupInfo> groupsByNumber(final Integer Number)
    {
        // A lazy view over the list current at call time; a null Number matches unnumbered groups
        // through Objects.equals.
        return com.google.common.collect.Iterables.filter(_Model, new Predicate<GroupInfo>()
        {
            @Override
            public boolean apply(GroupInfo group)
            {
                return Objects.equals(group.getNumber(), Number);
            }
        });
    }

    private GroupInfo groupAtIndex(int ModelIndex)
    {
        GroupInfo rv = null;
        if (ModelIndex < _Model.size())
            rv = _Model.get(ModelIndex);
        return rv;
    }

    public boolean groupExists(String TestName)
    {
        return groupByName(TestName) != null;
    }

    public Integer getMaxGroupNumber()
    {
        // Stays null when no group has a number, including an empty model; numbers 3, none and 12
        // give 12.
        Integer rv = null;
        for (GroupInfo G : _Model)
        {
            if (G.getNumber() != null)
            {
                if (rv == null)
                    rv = G.getNumber();
                else
                    rv = Math.max(G.getNumber(), rv);
            }
        }

        return rv;
    }

    public boolean hasHiddenSelectionBefore()
    {
        // Searches backwards from the cell just before the visible page.
        return hasSelection(getFirstVisibleIndex() - 1, -1);
    }

    public boolean hasHiddenSelectionAfter()
    {
        return hasSelection(getLastVisibleIndex() + 1, 1);
    }

    private boolean hasSelection(int StartIndex, int direction)
    {
        boolean rv = false;

        // The bounds end the scan at either end of the model; if the first visible index is 0, the
        // start is -1 and the result is false.
        for (int index = StartIndex; index >= getFirstIndex() && index <= getLastIndex(); index += direction)
        {
            if (isGroupSelected(_Model.get(index)))
            {
                rv = true;
                break;
            }
        }

        return rv;
    }

    /**
     * getListeners returns an array, so listeners added or removed during a dispatch do not affect
     * that dispatch.
     */
    protected EventListenerList _changeListeners = new EventListenerList();

    public void addChangeListener(GroupListChangeListener listener)
    {
        _changeListeners.add(GroupListChangeListener.class, listener);
    }

    public void removeChangeListener(GroupListChangeListener listener)
    {
        _changeListeners.remove(GroupListChangeListener.class, listener);
    }

    private void fireGroupSelected(GroupInfo group)
    {
        // The event carries only the group's name, not the GroupInfo.
        GroupListChangeListener.GroupEventObject evt = new GroupListChangeListener.GroupEventObject(this, group);
        for (GroupListChangeListener listener : _changeListeners.getListeners(GroupListChangeListener.class))
        {
            listener.groupSelected(evt);
        }
    }

    private void fireGroupDeselected(GroupInfo group)
    {
        GroupListChangeListener.GroupEventObject evt = new GroupListChangeListener.GroupEventObject(this, group);
        for (GroupListChangeListener listener : _changeListeners.getListeners(GroupListChangeListener.class))
        {
            listener.groupDeselected(evt);
        }
    }

    private void fireGroupDoubleClicked(GroupInfo group)
    {
        GroupListChangeListener.GroupEventObject evt = new GroupListChangeListener.GroupEventObject(this, group);
        for (GroupListChangeListener listener : _changeListeners.getListeners(GroupListChangeListener.class))
        {
            listener.groupDoubleClicked(evt);
        }
    }

    private void firemodelStateChanged()
    {
        EventObject evt = new EventObject(this);
        for (GroupListChangeListener listener : _changeListeners.getListeners(GroupListChangeListener.class))
        {
            listener.modelStateChanged(evt);
        }
    }
}
