package meldeto.fixtureselectview;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import meldeto.datacontroller.DataController;
import meldeto.datamodel.TheModel;
import meldeto.util.Comparison;

/**
 * Layout adjusting sizes/position of the TypeSections to fill the space.
 *
 * Sections that do not fit at their minimum height are moved out of view,
 * lowest display priority first. Remaining space is shared among the sections
 * that can grow towards their preferred height.
 *
 * Sub components are sized based on the ChildControl interface.
 */
class FixtureSelectLayout implements LayoutManager2
{
    private final DataController _Controller;

    public FixtureSelectLayout(DataController Controller)
    {
        _Controller = Controller;
    }

    public interface ChildControl
    {
        /** The parent tells its children whether it was able to display them,
         * so that the child can adjust itself accordingly.
         *
         * @param displayed true if the child was laid out, false if it did not fit
         */
        void AfterLayoutProcessing(boolean displayed);

        /**
         * Compared in inverted order, so per the class comment a lower value is moved out of view
         * first when space runs short.
         */
        int GetDisplayPriority();
    }

    /**
     * Wraps a child for one layout pass: caches its heights and remembers its container index so
     * the original order can be restored after sorting by priority.
     */
    private static class ComponentWrapper
    {
        private final Component _Component;
        private final int _ParentIndex;
        private Integer _MinHeight;
        private Integer _PreferredHeight;

        public ComponentWrapper(Component component, int ParentIndex)
        {
            _Component = component;
            _ParentIndex = ParentIndex;
        }

        public int getParentIndex()
        {
            return _ParentIndex;
        }

        public Component getComponent()
        {
            return _Component;
        }

        public int getMinHeight()
        {
            // Measured once per pass, because a new wrapper is built on every layoutContainer
            // call.
            if(_MinHeight == null) _MinHeight = _Component.getMinimumSize().height;
            return _MinHeight;
        }

        public int getPreferredHeight()
        {
            if(_PreferredHeight == null) _PreferredHeight = _Component.getPreferredSize().height;
            return _PreferredHeight;
        }

        /**
         * Null for children that do not implement ChildControl.
         */
        public Integer getDisplayPriority()
        {
            Integer rv = null;
            if(_Component instanceof ChildControl)
            {
                rv = ((ChildControl)_Component).GetDisplayPriority();
            }
            return rv;
        }

    }

    private static class CompareByDisplayPriority implements Comparator<ComponentWrapper>
    {
        public static final CompareByDisplayPriority Instance = new CompareByDisplayPriority();

        @Override
        public int compare(ComponentWrapper left, ComponentWrapper right)
        {
            /** Sort primarily by inverted priority value. Ties are broken
             * by secondary sort on parent index.
             */
            Integer PLeft = left.getDisplayPriority();
            Integer PRight = right.getDisplayPriority();
            int rv = Comparison.CompareNullsLast(PLeft, PRight);
            if(rv != 0)
            {
                // Only the priority result is inverted; ties stay ascending by container index.
                rv = Comparison.Invert(rv);
            }
            else rv = CompareByParentIndex.Instance.compare(left, right);
            return rv;
        }

    }

    private static enum CompareByParentIndex  implements Comparator<ComponentWrapper>
    {
        Instance;

        @Override
        public int compare(ComponentWrapper left, ComponentWrapper right)
        {
            /** Sort parent index ascending*/
            return Comparison.Compare(left.getParentIndex(), right.getParentIndex());
        }

    }
    @Override
    public void addLayoutComponent(Component comp, Object constraints)
    {
        //Nothing to do.
    }

    @Override
    public float getLayoutAlignmentX(Container target)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public float getLayoutAlignmentY(Container target)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void invalidateLayout(Container target)
    {
        // Nothing to do.
    }

    @Override
    public Dimension maximumLayoutSize(Container target)
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void addLayoutComponent(String name, Component comp)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void layoutContainer(Container Target)
    {
        // Hold the AWT tree lock, as layout managers do, so the child list cannot change while it
        // is walked and repositioned.
        synchronized (Target.getTreeLock())
        {
            // Read before any child is notified, so the check at the end reflects only changes
            // pending before this pass.
            boolean ModelHadChanges = TheModel.getInstance().getDirtyTracking().needsProcessing();
            ArrayList<ComponentWrapper> ComponentsToLayout = new ArrayList<>();
            // Plan:
            // - Construct list of visible children associating index within container
            // - Sort by display priority, ties by index within container.
            // - Loop over components taking minimum sizes, dropping those that don't fit.
            // - Re-sort the remaining list by container index.
            // - Loop over remaining, setting width and Y positions. Setting X to 0.
            // - At end, process changes if the model had none pending before.
            int nmembers = Target.getComponentCount();
            for (int i = 0 ; i < nmembers ; i++)
            {
                Component C = Target.getComponent(i);
                // Invisible children are left out entirely and keep whatever bounds they had.
                if(C.isVisible()) ComponentsToLayout.add(new ComponentWrapper(C, i));
            }

            // Sections that should claim space first come first, so that when room runs short the
            // lowest display priority is dropped.
            Collections.sort(ComponentsToLayout, CompareByDisplayPriority.Instance);
            int TotalMinHeight = 0;
            Dimension TargetSize = Target.getSize();

            ArrayList<ComponentWrapper> Growable = new ArrayList<>();
            // Loop over to determine initial height, and populate growable list:
            int Index = 0;
            while(Index < ComponentsToLayout.size())
            {
                ComponentWrapper Wrap = ComponentsToLayout.get(Index);
                ChildControl CC = null;
                if(Wrap.getComponent() instanceof ChildControl) CC = (ChildControl)Wrap.getComponent();
                // Greedy fit: after one section is dropped, later, smaller ones may still fit.
                // Height 100, minimums 60, 50, 30: keeps 60, drops 50, keeps 30 (total 90).
                if(TotalMinHeight + Wrap.getMinHeight() > TargetSize.height)
                {
                    // Doesn't fit: move it out of view.
                    if(CC != null) CC.AfterLayoutProcessing(false);
                    // Moved past the right edge instead of hidden, because
                    // FixtureTypeSection.setVisible would also change the section's expanded
                    // state.
                    Wrap.getComponent().setLocation(TargetSize.width, 0);
                    // No Index++ here: the next element shifts into this slot.
                    ComponentsToLayout.remove(Index);
                    continue;
                }
                else
                {
                    if(CC != null) CC.AfterLayoutProcessing(true);
                    TotalMinHeight += Wrap.getMinHeight();
                    // Only sections whose preferred height exceeds their minimum take a share of
                    // the spare height.
                    if(Wrap.getMinHeight() < Wrap.getPreferredHeight())
                    {
                        Growable.add(Wrap);
                    }
                }
                Index++;
            }
            // Stack the kept sections top to bottom in container order, not priority order.
            Collections.sort(ComponentsToLayout, CompareByParentIndex.Instance);
            // Never negative: a section's minimum is added only when the total stays within the
            // target height.
            int ExtraHeight = TargetSize.height - TotalMinHeight;
            int Y = 0;
            for(ComponentWrapper wrap : ComponentsToLayout)
            {
                int SuggestedHeight = wrap.getMinHeight();
                if(Growable.contains(wrap) && ExtraHeight > 0)
                {
                    int GrowHeight;
                    // A ConventionalSection is offered all remaining extra height. Other sections
                    // get an equal share of what is left among those still waiting: 100 over 3
                    // gives 33, 33, 34.
                    if(wrap.getComponent() instanceof ConventionalSection) GrowHeight = ExtraHeight;
                    else GrowHeight = ExtraHeight/Growable.size();
                    ExtraHeight -= GrowHeight;
                    SuggestedHeight += GrowHeight;
                    // Removed so the divisor counts only growable sections not yet served.
                    Growable.remove(wrap);
                }

                SuggestedHeight = Math.max(SuggestedHeight, wrap.getMinHeight());
                // Never exceed the preferred height.
                SuggestedHeight = Math.min(SuggestedHeight, wrap.getComponent().getPreferredSize().height);
                wrap.getComponent().setBounds(0, Y, TargetSize.width, SuggestedHeight);
                // Advance by the height actually applied, so sections sit edge to edge.
                Y += wrap.getComponent().getHeight();
            }

            // Only process here when nothing was pending at the start of the pass.
            if(!ModelHadChanges)_Controller.processChanges();
        }

    }

    @Override
    public Dimension minimumLayoutSize(Container parent)
    {
        return new Dimension(1,1);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent)
    {
        // Asks for all available space; sections that do not fit are dropped rather than growing
        // the container.
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void removeLayoutComponent(Component comp)
    {
    }
}
