/*
 * Links tab buttons to content components by key and keeps exactly the chosen key's content
 * visible. A click on a registered button goes through actionPerformed to setTab, which updates
 * every button's selected state, shows or hides each content and fires activation or deactivation
 * events to listeners and to contents implementing TabControl. The visibility of the contents is
 * the only record of which tab is active. While the manager is not in a displayed hierarchy,
 * events are held back and replayed by addNotify, and removeNotify deactivates the visible tab so
 * it can be reactivated later.
 */
package meldeto.controls;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/** Tab navigation control. */
public class TabManager<KeyType> extends JComponent implements ActionListener
{
	/**
	 * Read by actionPerformed to map a clicked button back to the tab key it selects.
	 */
	private Map<AbstractButton, KeyType> buttonToKey = Maps.newHashMap();
	/**
	 * A content's isVisible() is what addNotify, removeNotify and setTab treat as "this tab is
	 * active".
	 */
	private Map<KeyType, JComponent> keyToComponent = Maps.newHashMap();
	
	public TabManager()
	{
		// The manager has no visual presence of its own; it only coordinates buttons and contents,
		// so it is hidden and given zero bounds.
		this.setVisible(false);
		this.setBounds(0,0,0,0);
	}
	
	/**
	 * A duplicate key throws before anything is changed; a new tab starts deselected and hidden,
	 * so no tab is active until setTab is called.
	 */
	public void addTab(KeyType key, AbstractButton button, JComponent contents)
	{
		if (keyToComponent.containsKey(key))
			throw new UnsupportedOperationException("Tab Key already added!");
		
		button.setSelected(false);
		button.addActionListener(this);
		buttonToKey.put(button, key);
		
		contents.setVisible(false);
		keyToComponent.put(key, contents);
	}

    //TODO: Redo all this when we have tabs that need it
	
	private boolean isAdded = false;
	
	/**
	 * Set when a tab change happened while not added, or when removeNotify deactivated a visible
	 * tab, so that addNotify fires the missing activation.
	 */
	private boolean activateOnAddNotify;
	@Override
	public void addNotify() 
	{
		// Activation events fire before super.addNotify, while isAdded is still false.
		if (activateOnAddNotify)
		{
			for (Map.Entry<KeyType, JComponent> pair : keyToComponent.entrySet())
			{
				final JComponent component = pair.getValue();
				if (component.isVisible())
				{
					performActivate(pair.getKey(), component);
				}
			}
			activateOnAddNotify = false;
		}
		
		super.addNotify();
		
		isAdded = true;
	}
	@Override
	public void removeNotify() 
	{
		// Becomes true again only if some content was visible and got deactivated here.
		activateOnAddNotify = false;
		
		for (Map.Entry<KeyType, JComponent> pair : keyToComponent.entrySet())
		{
			final JComponent component = pair.getValue();
			if (component.isVisible())
			{
				performDeactivate(pair.getKey(), component);
				activateOnAddNotify = true;
			}
		}
		
		super.removeNotify();
		
		isAdded = false;
	}
	
	/**
	 * A key with no tab deselects every button and hides every content. Tabs are visited in
	 * HashMap order, so the old tab's deactivation is not guaranteed to fire before the new tab's
	 * activation.
	 */
	public void setTab(KeyType key)
	{
		for (Map.Entry<AbstractButton, KeyType> pair : buttonToKey.entrySet())
			pair.getKey().setSelected(pair.getValue().equals(key));
		
		
		for (Map.Entry<KeyType, JComponent> pair : keyToComponent.entrySet())
		{
			final boolean isActiveTab = pair.getKey().equals(key);
			final JComponent component = pair.getValue();
			
			// Only contents whose visibility changes fire events, so calling setTab twice with the
			// same key fires nothing the second time.
			if (component.isVisible() != isActiveTab)
			{
				if (isAdded)
				{
					if (isActiveTab)
						performActivate(pair.getKey(), component);
					else
						performDeactivate(pair.getKey(), component);
				}
				else
				{
					// While detached, no events fire, but visibility is still updated so addNotify
					// later activates whichever content ended up visible.
					activateOnAddNotify = true;
				}
				component.setVisible(isActiveTab);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Buttons not registered through addTab give a null key and are ignored.
		if (e.getSource() instanceof AbstractButton)
		{
			final AbstractButton button = (AbstractButton)e.getSource();
			final KeyType key = buttonToKey.get(button);
			if (key != null)
				setTab(key);
		}
	}

	/**
	 * Order is listeners' tabActivating, then the content's own hook, then listeners'
	 * tabActivated; performDeactivate mirrors it.
	 */
	private void performActivate(KeyType tabKey, JComponent component)
	{
		fireTabActivating(tabKey, component);
		if (component instanceof TabControl)
			((TabControl)component).tabActivating();
		fireTabActivated(tabKey, component);
	}
	
	private void performDeactivate(KeyType tabKey, JComponent component)
	{
		fireTabDeactivating(tabKey, component);
		if (component instanceof TabControl)
			((TabControl)component).tabDeactivating();
		fireTabDeactivated(tabKey, component);
	}
	
	/**
	 * Created on first add; each fire method returns early while it is null or empty.
	 */
	private List<TabActivationListener<KeyType>> _listeners;
	
	public void addTabActivationListener(TabActivationListener<KeyType> listener)
	{
		if (_listeners == null)
			_listeners = Lists.newArrayList();
		_listeners.add(listener);
	}
	
	public void removeTabActivationListener(TabActivationListener<KeyType> listener)
	{
		if (_listeners != null)
			_listeners.remove(listener);
	}	
	
	private void fireTabActivating(KeyType tabKey, JComponent target)
	{
		if (_listeners == null || _listeners.isEmpty())
			return;
		for (TabActivationListener<KeyType> listener : _listeners)
			listener.tabActivating(tabKey, target);
	}

	private void fireTabActivated(KeyType tabKey, JComponent target)
	{
		if (_listeners == null || _listeners.isEmpty())
			return;
		for (TabActivationListener<KeyType> listener : _listeners)
			listener.tabActivated(tabKey, target);
	}
	
	private void fireTabDeactivating(KeyType tabKey, JComponent target)
	{
		if (_listeners == null || _listeners.isEmpty())
			return;
		for (TabActivationListener<KeyType> listener : _listeners)
			listener.tabDeactivating(tabKey, target);
	}
	
	private void fireTabDeactivated(KeyType tabKey, JComponent target)
	{
		if (_listeners == null || _listeners.isEmpty())
			return;
		for (TabActivationListener<KeyType> listener : _listeners)
			listener.tabDeactivated(tabKey, target);
	}
		
	/** Interface for components that need notified when their tabs are activated/deactivated. */
	public static interface TabControl
	{
		/** Called when the tab is activating. */
		void tabActivating();
		/** Called when the tab is deactivating. */
		void tabDeactivating();
	}	
	
	public static interface TabActivationListener<KeyType> extends EventListener
	{
		void tabActivating(KeyType tabKey, JComponent target);
		void tabActivated(KeyType tabKey, JComponent target);
		void tabDeactivating(KeyType tabKey, JComponent target);
		void tabDeactivated(KeyType tabKey, JComponent target);
	}
}
