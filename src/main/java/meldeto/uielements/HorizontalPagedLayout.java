/*
 * Lays a container's components in one row and splits that row into pages that fit the container's
 * width. Each page is identified by the index of its first visible component, and that index is
 * the page value. layoutContainer recomputes the page starts and places the active page's visible
 * components left to right at y=0. It parks every other component at a negative x, which
 * getComponentsOnActivePage later reads as "not on this page". setPageValue revalidates the
 * parent, and this calls layoutContainer again. Page jumps requested before pages exist are kept
 * in _DesiredPageToComponentIndex. Listeners are told when the page value or the set of page
 * starts changes.
 */
package meldeto.uielements;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;

import meldeto.controls.PageChangeListener;
import meldeto.controls.Pageable;

public class HorizontalPagedLayout implements LayoutManager2, Pageable {

    /**
     * Page value: the index of the active page's first component, or -1 before any page is chosen.
     */
    private int _FirstComponentIndex = -1;
    /**
     * The container seen by the last layoutContainer call. While it is null,
     * IsPagingRequired(Dimension) returns false and setPageValue skips revalidation.
     */
    private Container _Parent;
    private final int _HorizontalGap;
    /**
     * Page start indices in ascending order, replaced on every layout.
     */
    TreeSet<Integer> _PageComponentIndexes = Sets.newTreeSet();
    /**
     * Component index to page to at the next layout, or -1 when no jump is pending.
     */
    private int _DesiredPageToComponentIndex = -1;
    
    public HorizontalPagedLayout(int HorizontalGap) {
        _HorizontalGap = HorizontalGap;
    }
    
    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        ensureSize(comp);
        // New components start at a negative x so they count as off-page until the next layout;
        // Math.min keeps x at -1 or lower even for zero width.
        comp.setLocation(Math.min(0 - comp.getWidth(), -1), 0);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void invalidateLayout(Container target) {        
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void layoutContainer(Container Target) {
        synchronized (Target.getTreeLock()) {
            _Parent = Target;
            // The previous page starts are kept to detect whether pagination changed.
            SortedSet<Integer> LastPageIndexes = _PageComponentIndexes;
            _PageComponentIndexes = calculatePageComponentIndexes(Target);
            if (! _PageComponentIndexes.isEmpty()) {
                // floor picks the greatest page start that is less than or equal to the requested
                // index. For example, with starts {0,3,7} a request for 5 gives page 3. The
                // request is cleared even when nothing matches.
                if (_DesiredPageToComponentIndex >= 0) {
                    Integer pageValue = _PageComponentIndexes.floor(_DesiredPageToComponentIndex);
                    if (pageValue != null) {
                        _FirstComponentIndex = pageValue;
                    }
                    _DesiredPageToComponentIndex = -1;
                }
                
                // When the page value is -1 or lies below every start, floor returns null and the
                // first page is used.
                Integer Start =  _PageComponentIndexes.floor(_FirstComponentIndex);
                if (Start == null) {
                    Start = _PageComponentIndexes.first();
                }
                // A page ends where the next page starts; the last page runs to the final
                // component.
                Integer End = _PageComponentIndexes.higher(Start);
                if (End == null) {
                    End = Target.getComponentCount();
                }
                int CurrentX = 0;
                int count = Target.getComponentCount();
                int visibleStart = Start, visibleEnd = End;
                boolean VisibleComponentsChanged = false;
                for (int index = 0; index < count; index++) {
                    Component C = Target.getComponent(index);
                    // Invisible components inside the range take no space and are parked
                    // off-screen with the rest.
                    if (C.isVisible() && index >= visibleStart && index < visibleEnd) {
                        // A gap is added only after something has been placed, so a zero-width
                        // first component adds none.
                        if (CurrentX > 0) {
                            CurrentX += _HorizontalGap;
                        }
                        if (C.getX() != CurrentX) {
                            C.setLocation(CurrentX, 0);
                            VisibleComponentsChanged = true;
                        }
                        CurrentX += C.getWidth();
                    }
                    else {
                        if (C.getX() >= 0 && C.isVisible()) {
                            // Component that WAS visible is now invisible?
                            VisibleComponentsChanged = true;
                        }
                        // Setting x to minus the component's width puts it fully left of the
                        // visible area.
                        C.setLocation(0 - C.getWidth(), 0);
                    }
                }
                // containsAll in both directions tests set equality, so both added and removed
                // starts fire the event.
                if (! _PageComponentIndexes.containsAll(LastPageIndexes) ||
                    ! LastPageIndexes.containsAll(_PageComponentIndexes)) {
                    // the index of the first element on each page has changed
                    firePageConfigurationChanged();
                }
                // Passing true records the start without revalidating, because layout is already
                // running; revalidating here would start another layout.
                setPageValue(Start, true);
                if (VisibleComponentsChanged && Target instanceof HorizontalPagedLayoutContainer) {
                    ((HorizontalPagedLayoutContainer)Target).onVisibleComponentLayoutChanged();
                }
            }
        }
    }

    /**
     * Packs components greedily: a visible component starts a new page when the page is empty or
     * when adding it would overflow the container width. For example, with width 100, gap 5 and
     * widths 40, 40, 40, the page grows 40 → 85, then 130 exceeds 100, so the starts are {0,2}. A
     * component wider than the container still gets a page of its own.
     */
    private TreeSet<Integer> calculatePageComponentIndexes(Container Target) {
        int nmembers = Target.getComponentCount();        
        Dimension TargetSize = Target.getSize();
        TreeSet<Integer> rv = Sets.newTreeSet();
        int CurrentPageWidth = 0;
        for (int i = 0; i < nmembers; i++) {
            Component C = Target.getComponent(i);
            if (C.isVisible()) {
                ensureSize(C);
                int ComponentWidth = C.getWidth();
                if (CurrentPageWidth == 0 || CurrentPageWidth + _HorizontalGap + ComponentWidth > TargetSize.width) {
                    // its not a page yet, or this component cannot fit in: start a new page
                    rv.add(i);
                    CurrentPageWidth = 0;
                }
                if (CurrentPageWidth > 0) {
                    CurrentPageWidth += _HorizontalGap;
                }
                CurrentPageWidth += ComponentWidth;                
            }
        }
        return rv;
    }

    /**
     * Grows a component to its preferred size only when both its width and height are below it.
     * The component is never shrunk.
     */
    private void ensureSize(Component C) {
        Dimension pref = C.getPreferredSize();
        if (C.getWidth() < pref.width && C.getHeight() < pref.height) {
            // Can't shrink size, just grow it.
            C.setSize(pref);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // The result is the size of the first visible component from the page start onward, or 1×1
        // when none is visible.
        Dimension rv = new Dimension(1, 1);
        for (int ComponentIndex = _FirstComponentIndex < 0 ? 0 : _FirstComponentIndex; ComponentIndex < parent.getComponentCount(); ComponentIndex++) {
            Component C = parent.getComponent(ComponentIndex);
            if (C.isVisible()) {
                ensureSize(C);
                rv = C.getSize();
                break;
            }
        }
        
        return rv;
    }

    @Override
    public Dimension preferredLayoutSize(Container Target) {
        synchronized (Target.getTreeLock()) {
            Dimension rv = new Dimension();
            int nmembers = Target.getComponentCount();
            for (int i = 0; i < nmembers; i++) {
                Component C = Target.getComponent(i);
                if (C.isVisible()) {
                    ensureSize(C);
                    if (rv.width > 0) {
                        rv.width += _HorizontalGap;
                    }
                    rv.width += C.getWidth();
                    rv.height = Math.max(rv.height, C.getHeight());
                }
            }
            
            return rv;
        }
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }
    
    @Override
    public boolean IsPagingRequired(Dimension Size) {
        return _Parent != null && IsPagingRequired(_Parent, Size);
    }
    
    /**
     * Paging is needed when the offered width is less than that one-row width.
     */
    public boolean IsPagingRequired(java.awt.Container Parent, Dimension Size) {
        return Size.width < preferredLayoutSize(Parent).width;
    }

    /**
     * Before any layout has computed pages, the index is stored for layoutContainer. After that,
     * the method jumps straight to the page that contains the index. An index below every page
     * start is ignored.
     */
    public void pageToComponent(int ComponentIndex) {
        if (_PageComponentIndexes.isEmpty()) {
            _DesiredPageToComponentIndex = ComponentIndex;
        }
        else {
            Integer pageValue = _PageComponentIndexes.floor(ComponentIndex);
            if (pageValue != null) {
                setPageValue(pageValue);
            }
        }
    }
    
    /**
     * Always defers the jump, so it applies to the pages that the next layoutContainer call
     * computes rather than to the current ones.
     */
    public void pageToComponentAtNextLayout(int ComponentIndex) {
        _DesiredPageToComponentIndex = ComponentIndex;
    }

    /**
     * Returns one entry per page, with PageValue set to that page's first component index, which
     * setPageValue accepts.
     */
    @Override
    public ArrayList<ButtonConfiguration> getButtonConfiguration() {
        ArrayList<ButtonConfiguration> rv = new ArrayList<>();
        for (int ComponentIndex: _PageComponentIndexes) {
            ButtonConfiguration BC = new ButtonConfiguration();
            BC.PageValue = ComponentIndex;
            rv.add(BC);
        }
        return rv;
    }

    /**
     * Returns component 0 before a page is chosen. Returns null when the container is empty or the
     * page index is past its last component.
     */
    public Component getFirstComponentOnPage() {
        int Count = _Parent.getComponentCount();
        return Count > 0 && Count > _FirstComponentIndex ? _Parent.getComponent(_FirstComponentIndex >= 0 ? _FirstComponentIndex : 0) : null;
    }
    
    /**
     * Collects visible components from the page start and stops at the first visible one with a
     * negative x, since that marks the end of the page.
     */
    public Iterable<Component> getComponentsOnActivePage() {
        List<Component> rv = Lists.newArrayList();
        for (int Index = Math.max(_FirstComponentIndex, 0); Index < _Parent.getComponentCount(); Index++) {
            Component c = _Parent.getComponent(Index);
            if (c.isVisible()) {
                if (c.getX() >= 0) {
                    rv.add(c);
                }
                else {
                    break;
                }
            }
        }
        
        return rv;
    }

    @Override
    public int getPageValue() {
        return _FirstComponentIndex;
    }

    @Override
    public void setPageValue(int Value) {
        setPageValue(Value, false);
    }
    
    /**
     * Acts only on a real change. Listeners hear of the new value before the components move.
     * Outside layout, the parent is revalidated so that layoutContainer places the new page.
     */
    private void setPageValue(int Value, boolean IsLayedOut) {
        if (Value != _FirstComponentIndex) {
            int Old = _FirstComponentIndex;
            _FirstComponentIndex = Value; 
            firePageValueChanged(Old, _FirstComponentIndex);
            if (!IsLayedOut && _Parent != null) {
                _Parent.invalidate();
                _Parent.validate(); 
            }
        }
    }
    
    /**
     * List of PageChangeListeners.
     */
    protected EventListenerList _pageChangeListeners = new EventListenerList();

    /**
     * Adds a PageChangeListener.
     *
     * @param listener the PageChangeListener to be added
     */
    @Override
    public void addPageChangeListener(PageChangeListener listener) {
        _pageChangeListeners.add(PageChangeListener.class, listener);
    }

    /**
     * Removes a PageChangeListener.
     *
     * @param listener the PageChangeListener to be removed
     */
    @Override
    public void removePageChangeListener(PageChangeListener listener) {
        _pageChangeListeners.remove(PageChangeListener.class, listener);
    }

    /**
     * Notifies all listeners that the page value has changed.
     */
    protected void firePageValueChanged(int oldPageValue, int newPageValue) {
        PageChangeListener.PageValueChangedEventObject evt = new PageChangeListener.PageValueChangedEventObject(this, oldPageValue, newPageValue);
        for (PageChangeListener listener : _pageChangeListeners.getListeners(PageChangeListener.class)) {
            listener.pageValueChanged(evt);
        }
    }
    
    protected void firePageConfigurationChanged() {
        for (PageChangeListener listener: _pageChangeListeners.getListeners(PageChangeListener.class)) {
            listener.pageConfigurationChanged(new EventObject(this));
        }
    }
    
    /**
     * A container implementing this is called back by layoutContainer when a visible component
     * moves onto or off the shown page.
     */
    public static interface HorizontalPagedLayoutContainer {
        public void onVisibleComponentLayoutChanged();
    }
    
}
