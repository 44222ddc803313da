/*
 * Panel that shows its children one page at a time through a HorizontalPagedLayout and keeps
 * keyboard focus on the visible page. Paging calls (page value, page listeners, button
 * configuration, whether paging is needed) are passed on to the layout. While the panel is
 * displayable, it listens for changes of the permanent focus owner and pages to whichever child
 * holds the new owner. setPageValue moves focus to the first usable component of the new page when
 * the panel is the current focus cycle root. A custom traversal policy and getCandidates both
 * choose focus targets from the active page. Listeners registered here receive the visible
 * components whenever onVisibleComponentLayoutChanged is invoked through the layout container
 * interface.
 */
package meldeto.controls;

import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.swing.JPanel;

import meldeto.encoders.EncoderTraversalPolicy;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.uielements.HorizontalPagedLayout;

public class HorizontalPagePanel
	extends JPanel
	implements Pageable, HorizontalPagedLayout.HorizontalPagedLayoutContainer, PropertyChangeListener, EncoderTraversalPolicy {

	/**
	 * JPanel's constructor calls the overridden setLayout, and that call is what assigns _Layout.
	 * Making the panel a focus cycle root keeps traversal inside it.
	 */
	public HorizontalPagePanel(int HorizontalGap) {
		super(new HorizontalPagedLayout(HorizontalGap));
		
		setFocusCycleRoot(true);
		setFocusTraversalPolicyProvider(true);
		setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(this) {
			
			@Override
			public Component getComponentAfter(Container aContainer,
					Component aComponent) {
				
				// When traversal starts from the panel itself, focus goes to the page's default
				// component instead of the policy's usual successor.
				Component rv = aComponent == aContainer ? 
						getDefaultComponent(aContainer) : 
						super.getComponentAfter(aContainer, aComponent);
						
				return rv;
			}
			
			@Override
			public Component getComponentBefore(Container aContainer,
					Component aComponent) {
				
				Component rv = aComponent == aContainer ? 
						getDefaultComponent(aContainer) : 
						super.getComponentBefore(aContainer, aComponent);
				
				return rv;
			}
			
			@Override
			public Component getDefaultComponent(Container aContainer) {
				Component rv;
				
				if (aContainer instanceof HorizontalPagePanel) {
					rv = ((HorizontalPagedLayout)aContainer.getLayout()).getFirstComponentOnPage();
					
					// A non-focusable container on the page is searched for its own default
					// component. If it has none, the default for the whole panel is used instead.
					if (rv != null && !rv.isFocusable() && rv instanceof Container) {
						rv = super.getDefaultComponent((Container) rv);
							if (rv ==null)
								rv = super.getDefaultComponent(aContainer);
					}
				} else {
					rv = super.getDefaultComponent(aContainer);
				}
			
				return rv;
			}
	
		});
	} 

	/**
	 * Any other layout manager is rejected because every paging call goes through _Layout as a
	 * HorizontalPagedLayout.
	 */
	public void setLayout(LayoutManager mgr) {
		if (!(mgr instanceof HorizontalPagedLayout))
			throw new RuntimeException("Only HorizontalPagedLayout is supported.");

		super.setLayout(mgr);
		_Layout = (HorizontalPagedLayout) mgr;
	}

	/**
	 * Must stay without an initializer: field initializers run after the JPanel constructor, so
	 * one would overwrite the layout that setLayout stored.
	 */
	private HorizontalPagedLayout _Layout;

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		// Adding the first child makes the layout start at component 0 on its next layout pass.
		if (this.getComponentCount() == 0)
			this._Layout.pageToComponentAtNextLayout(0);
		super.addImpl(comp, constraints, index);
	}
	
	@Override
	public void addNotify() {
		// This registration is paired with removeNotify, so the global focus manager holds no
		// reference to the panel once it leaves a displayable hierarchy.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", this);
		super.addNotify();
	}
	
	@Override
	public void removeNotify() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", this);
		super.removeNotify();
	}

	/**
	 * Finds the index of the direct child that is, or contains, the given component. When no child
	 * matches, the loop ends at getComponentCount() and that index is passed to the layout.
	 */
	public void ensureVisible(Component child) {
		int ChildIndex;
		for(ChildIndex = 0; ChildIndex < this.getComponentCount(); ChildIndex ++){
			Component test = this.getComponent(ChildIndex);
			
			if (child == test || (test instanceof Container && ((Container)test).isAncestorOf(child)))
				break;
		}
		
		this._Layout.pageToComponent(ChildIndex);
	}
	
	@Override
	public void setPageValue(int Value) {
		this._Layout.setPageValue(Value);
		KeyboardFocusManager KFM = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Focus moves only when this panel is the current focus cycle root, so paging does not
		// pull focus away from elsewhere.
		if (KFM.getCurrentFocusCycleRoot() == this) {
			Component Default = getFocusTraversalPolicy().getDefaultComponent(this);
			if (Default != null)
				Default.requestFocusInWindow();
		}
	}

	@Override
	public void removePageChangeListener(PageChangeListener listener) {
		this._Layout.removePageChangeListener(listener);
	}

	@Override
	public int getPageValue() {
		return this._Layout.getPageValue();
	}

	@Override
	public ArrayList<ButtonConfiguration> getButtonConfiguration() {
		return this._Layout.getButtonConfiguration();
	}

	@Override
	public void addPageChangeListener(PageChangeListener listener) {
		this._Layout.addPageChangeListener(listener);
	}

	@Override
	public boolean IsPagingRequired(Dimension Size) {
		return this._Layout.IsPagingRequired(this, Size);
	}

	public Iterable<Component> getComponentsOnActivePage() {
		return this._Layout.getComponentsOnActivePage();
	}
	
	/**
	 * Created on the first add; null means no listener has been registered yet.
	 */
	private List<VisibleComponentsChangedListener> eventListeners = null;
	public interface VisibleComponentsChangedListener extends EventListener {
		void visibleComponentsChanged(Iterable<Component> components);
	}

	/**
	 * The active page is read once, and the same Iterable is handed to every listener.
	 */
	@Override
	public void onVisibleComponentLayoutChanged() {
		if (this.eventListeners != null && this.eventListeners.size() > 0) {
			Iterable<Component> active = this.getComponentsOnActivePage();
			for (VisibleComponentsChangedListener listener : this.eventListeners) {
				listener.visibleComponentsChanged(active);
			}
		}
	}
	
	public void addVisibleComponentsChangedListener(VisibleComponentsChangedListener listener) {
		if (this.eventListeners == null) {
			eventListeners = Lists.newArrayList();
		}
		this.eventListeners.add(listener);
	}
	
	public void removeVisibleComponentsChangedListener(VisibleComponentsChangedListener listener) {
		if (this.eventListeners != null) {
			this.eventListeners.remove(listener);
		}
	}
	
	/**
	 * Walks up the parent chain until the parent is this panel; returns null when the component is
	 * not inside it.
	 */
	private Component getDirectChild(Component descendant) {
		
		Component directChild = descendant;
		while (directChild != null && directChild.getParent() != this) {
			directChild = directChild.getParent();
		}
		
		return directChild;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The event carries the new permanent focus owner, and paging happens only when that owner
		// lies inside this panel.
		Component Focus = (Component) evt.getNewValue();
		
		if (this.isAncestorOf(Focus)) {
			this.ensureVisible(Focus);
		}
	}

	@Override
	public Iterable<Component> getCandidates(Component currentFocus) {
		// The focused component's page is made active first, so the candidates come from that
		// page. Focusable entries are taken as they are. A non-focusable container contributes its
		// default component, from its own policy when it provides one and otherwise from this
		// panel's policy. Non-focusable components that are not containers are skipped.
		this.ensureVisible(currentFocus);
		List<Component> rv = Lists.newArrayList();
		for(Component c : this.getComponentsOnActivePage()) {
			if (c.isFocusable())
				rv.add(c);
			else if (c instanceof Container) {
				Container container = (Container) c;
				
				Component child = null;
				if (container.isFocusTraversalPolicyProvider()) {
					child = container.getFocusTraversalPolicy().getDefaultComponent(container);
				} else {
					child = this.getFocusTraversalPolicy().getDefaultComponent(container);
				}
				// TODO we should recursively scan for the first focusable candidate when focusable is not true for containers
				
				if (child != null)
					rv.add(child);
			}
		}
		
		return rv;
	}
	
}
