package meldeto.encoders;

import java.awt.Component;

/**
 * Implemented by a focus cycle root or its FocusTraversalPolicy to supply
 * the components that hardware encoders may target.
 */
public interface EncoderTraversalPolicy
{
    /**
     * May return components that cannot take encoder input. The dispatcher filters them out and
     * keeps the returned order.
     */
    public Iterable<Component>     getCandidates (Component Provider);
}
