/*
 * Provides the base panel for each sub-screen, with a preview-dependent background and a
 * container-order focus policy. screenGotFocus registers for hardware button events and restores
 * the component that held focus at the last screenLostFocus. screenLostFocus unregisters and
 * records that component, so the two calls work in pairs. The PATTERN, RATE and PAGE buttons open
 * selectors, and other buttons go to the parent class.
 */
package meldeto.subscreens;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import meldeto.controls.BottomMenu;
import meldeto.controls.SubScreenContainer;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.HardwareButtonProcessor;
import meldeto.realtime.RealTimeUpdates;
import meldeto.styles.Styles;
import meldeto.subscreens.run.ActiveChaseSelector;
import meldeto.subscreens.run.PageSelector;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.windows.PanelWithDefaultButton;

public class SubScreen extends PanelWithDefaultButton implements HardwareButtonProcessor
{

    private final boolean _allowPreview;
    
    /**
     * Subclasses read this to choose between working on a preview and working on the live scene.
     */
    protected final boolean _isPreview;
    
    protected SubScreen(boolean allowPreview, boolean isPreview)
    {
        _allowPreview = allowPreview;
        _isPreview = isPreview;
 
        setBackground(Styles.getSubScreenBackground(_isPreview));        
        
        setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(this));
        // Makes the policy set above govern focus traversal among this panel's children.
        setFocusTraversalPolicyProvider(true);
    }
    
    public void initializeOnce(BottomMenu Menu) { }
    
    public void screenActivated() { }
    
    public void screenGotFocus(BottomMenu Menu)
    {
        Menu.setPreviewState(_allowPreview, _isPreview);
              
        RealTimeUpdates.addHardwareButtonListener(this);
        
        // A saved component is used once and then cleared, so a later focus gain without a
        // matching loss falls back to the policy's default component.
        if(_savedFocus!=null)
        {
            _savedFocus.requestFocusInWindow();
            _savedFocus = null;
        }
        else
        {
            // No saved focus; fall back to the policy's default component.
            Component defaultFocus = getFocusTraversalPolicy().getDefaultComponent(this);
            if(defaultFocus!=null)
                defaultFocus.requestFocusInWindow();            
        }
        
        setDefaultButtonStateHighlighted();
    }
    
    
    private java.awt.Component _savedFocus;
    
    public void screenLostFocus()
    {
        RealTimeUpdates.removeHardwareButtonListener(this);
        
        _savedFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // A focus owner outside this panel, such as one in another window, is dropped, so that
        // restoring it cannot pull focus away from this screen.
        if (_savedFocus != null && !isAncestorOf(_savedFocus))
        {
            _savedFocus = null;
        }        
        
        setDefaultButtonStateNormal();
    }
    
    public void screenDeactivated() { }
    
    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt)
    {
        if(evt.getButton() == HardwareButton.PATTERN || evt.getButton() == HardwareButton.RATE)
        {
            // The BPM is passed only if the raw event carries that key, and is null otherwise. For
            // example, RATE with BPM 120 calls launchChaseSelector(true, 120), while PATTERN with
            // no BPM calls launchChaseSelector(false, null).
            Integer InitialBPM = (evt.getRawEvent()!=null && evt.getRawEvent().has("BPM") ? evt.getRawEvent().optInt("BPM") : null);
            launchChaseSelector(evt.getButton() == HardwareButton.RATE, InitialBPM);
            evt.consume();
        }
        else if(evt.getButton() == HardwareButton.PAGE)
        {
            launchPageSelector();
            evt.consume();
        }
        else
        {
            super.hardwareButtonClicked(evt);
        }
    }
    
    public void launchPageSelector()
    {
        PageSelector.launch();
    }
    
    public void launchChaseSelector(boolean rateMode, Integer InitialBPM)
    {
        ActiveChaseSelector.launch(rateMode, InitialBPM);
    }
    
    protected SubScreenContainer getContainerParent()
    {
        SubScreenContainer rv = null;
        // Returns null when the panel has no parent or sits in another kind of container, so
        // callers must check the result.
        if(getParent()!=null && getParent() instanceof SubScreenContainer)
        {
            rv = (SubScreenContainer)this.getParent();
        }
        return rv;
    }
    
}
