package meldeto.datamodel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for model classes; supports Beans property change listeners.
 */
public class DataModelBase {
    
    private List<PropertyChangeListener> listeners = null;
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // The list is created on first registration. Removing before adding keeps each listener
        // registered once, so it gets one call per event.
        if (listeners == null) {
            // CopyOnWriteArrayList to guarantee safe concurrent traversal/modification (it does not block).
            listeners = new CopyOnWriteArrayList<>();
        } else {
            // ensure only registered once for any particular listener -- do not allow duplicates guaranteeing
            // only one call per registered listener
            removePropertyChangeListener(listener);
        }
        listeners.add(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }
    
    protected void firePropertyChangeIfValuesChanged(String propertyName, Object oldValue, Object newValue) {
        // Fires when exactly one value is null or when equals reports a difference; two nulls or
        // equal values fire nothing.
        if (((oldValue == null) != (newValue == null)) || ((oldValue != null) && (!oldValue.equals(newValue)))) {
            firePropertyChange(propertyName, oldValue, newValue);
        }
    }
    
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (listeners != null && !listeners.isEmpty()) {
            PropertyChangeEvent evt = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
            // Iterates a snapshot, so listeners may add or remove listeners during dispatch; a
            // listener removed mid-dispatch may still receive this event.
            for (PropertyChangeListener listener : listeners) {
                listener.propertyChange(evt);
            }
        }
    }

}
