/*
 * Holds the owning DataController and exposes its model and active state; Activate, Deactivate and
 * setReadOnly are empty hooks for subclasses.
 */
package meldeto.datacontroller;

import meldeto.datamodel.TheModel;

/**
 * Base class for DataController namespace objects.
 */
public class Base {

    protected final DataController _Parent;

    Base(DataController parent) {
        this._Parent = parent;
    }

    protected boolean isActive() { return _Parent.isActive(); }

    protected TheModel getModel() {
        return _Parent._Model;
    }

    void Activate() { }

    void Deactivate() { }

    void setReadOnly(boolean isReadOnly) { }

}
