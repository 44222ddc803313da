/*
 * Hosts a Pageable target and its paging controls, showing those controls only when the target
 * says paging is needed. Callers register the target with SetTarget and each control with
 * AddPagingControl. The decision is made anew on every layout pass.
 */
package meldeto.controls;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.ArrayList;

import javax.swing.JPanel;

public class DynamicPageableHostPanel extends JPanel
{
    private Pageable _Pageable;
    private ArrayList<Component> _PagingControls = new ArrayList<>();
    
    public DynamicPageableHostPanel() {
        super();
    }
    
    public DynamicPageableHostPanel(LayoutManager Layout) {
        super(Layout);
    }
    
    
    public void SetTarget(Pageable Pageable) {
        this._Pageable = Pageable;
    }
    
    public void AddPagingControl(Component PagingControl) {
        this._PagingControls.add(PagingControl);
    }
    
    
    @Override
    public void layout() {
        // Container.doLayout calls layout(), so this check runs each time the panel is laid out;
        // with no target or no controls, it is a plain layout.
        if (_Pageable != null && _PagingControls.size() > 0) {
            final boolean PagingDefinitelyRequired = _Pageable.IsPagingRequired(getSize());
            // If the panel's own size already needs paging, the controls are shown and one pass is
            // enough.
            if (PagingDefinitelyRequired) {
                for (Component PageControl : _PagingControls) {
                    PageControl.setVisible(true);
                }
                super.layout();
            } else {
                // Layout with controls invisible to get normal size then decide if IsPagingRequired is true, if so fire up the controls.
                for (Component PageControl : _PagingControls) {
                    PageControl.setVisible(false);
                }
                super.layout();
                
                // Here the target must be a Component: its size after the pass without controls
                // decides whether paging is needed.
                if (_Pageable.IsPagingRequired(((Component) _Pageable).getSize())) {
                    for (Component PageControl : _PagingControls) {
                        PageControl.setVisible(true);
                    }
                    // Lay out again if showing the controls invalidated the panel.
                    if (! isValid()) { 
                        super.layout();
                    }
                }
            }
        } else {
            super.layout();
        }
    }
}
