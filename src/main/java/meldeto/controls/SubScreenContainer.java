package meldeto.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.util.ArrayList;

import javax.swing.JPanel;

import meldeto.subscreens.SubScreen;

/**
 * Container panel that manages SubScreen instances. Each screen takes over the entire
 * area of this panel. Only one screen is ever displayed at a time, although there is
 * a screen stack.
 * 
 */
@SuppressWarnings("serial")
public class SubScreenContainer extends JPanel
{
	/**
	 * Screen stack; the last element is the current, visible screen.
	 */
	private ArrayList<SubScreen> _Screens = new ArrayList<SubScreen>();
	private BottomMenu _Menu;
	private boolean _ParentIsActive = true;

	public SubScreenContainer()
    {
	    super();
	    // Must call super because this class's setLayout ignores every call.
	    super.setLayout(new CustomFillLayout());
    }

	public void setMenu(BottomMenu menu) { _Menu = menu; }
	public BottomMenu getMenu() { return _Menu; }
    
	public SubScreen getCurrent() { return (_Screens != null && !_Screens.isEmpty()) ? _Screens.get(_Screens.size() - 1) : null; }

	// Hooks for the owning page.
	
	public void onParentDeactivated()
	{
		// Focus is taken away before the flag is cleared; deactivate() and activate() send focus
		// events only while the flag is set.
		if (getCurrent() != null)
			getCurrent().screenLostFocus();
		_ParentIsActive = false;
	}
	
	public void onParentReactivated()
	{
		// The reverse order: focus is given back first, then the flag is set.
		if (getCurrent() != null)
			getCurrent().screenGotFocus(_Menu);
		_ParentIsActive = true;
	}
	
	// Remove notify. Once a screen is populated, it is in an active state and only gets
	// deactivated when the screen is closed or when this whole container is removed...
	// the removeNotify() lets us handle the second case.
	
	@Override
	public void removeNotify()
	{
		// Only the current screen is deactivated here; screens below it were deactivated when they
		// were covered.
		if (getCurrent() != null)
		{
			deactivate(getCurrent());
			removeAll();
		}
		super.removeNotify();
	}
    
	@Override	
	protected void paintChildren(Graphics g)
	{
		super.paintChildren(g);
		// The border is drawn after the children, because screens fill the whole area and would
		// paint over it.
		this.paintBorder(g);
	}

	// We suppress setLayout. The layout manager stays our custom FillLayout.
	
	@Override
    public void setLayout(LayoutManager mgr)
    {
    }

	// We pass through the getBackground() method, so that the background follows the
	// current screen's background.
	@Override
	public Color getBackground() { return getCurrent() != null ? getCurrent().getBackground() : super.getBackground(); }
    
    // We add our own methods that deactivate the screen before calling remove.
    
    public void closeScreen(SubScreen screen)
    {
    	// Unknown screens are ignored. A screen below the top was already deactivated, so it is
    	// only removed; closing the top screen activates the one beneath it.
    	if (_Screens.contains(screen))
    	{
			boolean activateNext = false;
			if (getCurrent() == screen)
			{
				deactivate(getCurrent());
				activateNext = true;
			}
    		_Screens.remove(screen);
    		super.remove(screen);
			if (activateNext)
			{
				if (getCurrent() != null)
					activate(getCurrent());
				this.invalidate();
			}
    	}
    }
    
    private void deactivate(SubScreen s)
    {
		// Skipped when the parent is inactive, because onParentDeactivated already sent
		// screenLostFocus.
		if (_ParentIsActive)
			s.screenLostFocus();
		s.screenDeactivated();
		s.setVisible(false);
    }
    private void activate(SubScreen s)
    {
		s.screenActivated();
		s.setVisible(true);
		if (_ParentIsActive)
			s.screenGotFocus(_Menu);
    }

    public void showScreen(SubScreen newScreen, boolean clearExisting)
    {
		// The previous screen is deactivated even when kept on the stack; it is reactivated when
		// the screens above it close.
		if (getCurrent() != null)
		{
			deactivate(getCurrent());
		}
		if (clearExisting)
		{
			for (SubScreen s : _Screens)
				this.remove(s);
			_Screens.clear();
		}
		super.add(newScreen, null);
		// initializeOnce runs before activate. The screen joins the stack after activation, so
		// getCurrent() still returns the previous screen during activate.
		newScreen.initializeOnce(_Menu);
		activate(newScreen);
		
		_Screens.add(newScreen);
		this.invalidate();
    }

	/**
	 * Gives every child the full bounds of the parent; hidden screens stay underneath. Sizes are
	 * the per-axis maximum: children 200x100 and 150x300 give 200x300.
	 */
	private static class CustomFillLayout implements LayoutManager
	{
		@Override
	    public void addLayoutComponent(String name, Component comp) 
		{
	    }
		@Override
	    public void removeLayoutComponent(Component comp) 
		{
	    }
	    @Override
	    public void layoutContainer(Container parent) 
	    {
			int count = parent.getComponentCount();
			Component comp = null;
			for (int i = 0; i < count; ++i)
			{
			    comp = parent.getComponent(i);
			    comp.setBounds(0, 0, parent.getWidth(), parent.getHeight());
			}
	    }
	    @Override
	    public Dimension minimumLayoutSize(Container parent) 
	    {
			int ncomponents = parent.getComponentCount();
			int w = 0;
			int h = 0;
			for (int i = 0; i < ncomponents; i++) 
			{
			    Component comp = parent.getComponent(i);
			    Dimension d = comp.getMinimumSize();
			    if (d.width > w)
					w = d.width;
			    if (d.height > h)
					h = d.height;
			}
			return new Dimension(w, h);
	    }
	    @Override
	    public Dimension preferredLayoutSize(Container parent) 
	    {
			int ncomponents = parent.getComponentCount();
			int w = 0;
			int h = 0;
			for (int i = 0; i < ncomponents; i++) 
			{
			    Component comp = parent.getComponent(i);
			    Dimension d = comp.getPreferredSize();
			    if (d.width > w)
					w = d.width;
			    if (d.height > h)
					h = d.height;
			}
			return new Dimension(w, h);
	    }
	}
}
