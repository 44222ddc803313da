/*
 * A container-order focus traversal that refuses the container it was built for, so focus moves
 * only among its descendants.
 */
package meldeto.uielements;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;

public class ChildrenInContainerOrderFocusTraversalPolicy extends ContainerOrderFocusTraversalPolicy
{
    private final Container _Parent;
    
    public ChildrenInContainerOrderFocusTraversalPolicy(Container Parent) {
        this._Parent = Parent;
    }

    @Override protected boolean accept(Component aComponent) {
        return aComponent != _Parent && super.accept(aComponent);
    }
}
