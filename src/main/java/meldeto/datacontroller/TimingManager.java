/*
 * Exposes the model's current Timing to the UI and owns one TimingBinder, which is created lazily
 * on the first field binding. While active it listens to the model and moves the binder to the
 * model's timing after each TIMING property change. unbindAll drops the binder, so the next bind
 * creates a fresh one. Reads through getCurrentTiming first flush pending field edits into the
 * timing.
 */
package meldeto.datacontroller;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import meldeto.controls.SceneTimingField;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;

public class TimingManager extends Base implements PropertyChangeListener {
    /**
     * Null until the first bindTimingField, and null again after unbindAll.
     */
    private TimingBinder binder = null; 
    
    TimingManager(DataController parent) {
        super(parent);
    }
    
    /**
     * Gets the model's current timing, creating and setting a new one if none is set.
     * If a timing exists, pending edits in bound fields are committed first.
     */
    public Timing getCurrentTiming() {
        Timing rv = getModel().getCurrentTiming();
        
        // There is no timing yet, so one is created and stored through the model, followed by a
        // processChanges.
        if (rv == null) {
            rv = new Timing();
            setCurrentTiming(rv);
        } else if (binder != null) {
            // commit any pending edits
            binder.commitCurrentEdit();
        }
        
        return rv;
    }
    
    public void setCurrentTiming(Timing timing) {
        getModel().setCurrentTiming(timing);
        getModel().Controller_processChanges();
    }
    
    public void bindTimingField(TimingType timingType, SceneTimingField field) {
        if (binder == null) {
            binder = new TimingBinder();
            // The first binding creates the binder and points it at the model's timing, creating
            // that timing if needed.
            binder.setCurrentTiming(getCurrentTiming());
        }
        
        binder.bindTimingField(timingType, field);
    }
    
    public void unbindTimingField(SceneTimingField field) {
        if (binder != null) {
            binder.unbindTimingField(field);
        }
    }
    
    @Override
    void Activate() {
        getModel().addPropertyChangeListener(this);
        // Timing changes made while inactive were not heard, so the binder is resynchronised on
        // reactivation.
        if (binder != null && binder.getCurrentTiming() != getCurrentTiming()) {
            binder.setCurrentTiming(getCurrentTiming());
        }
        super.Activate();
    }
    
    @Override
    void Deactivate() {
        getModel().removePropertyChangeListener(this);
        super.Deactivate();
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == getModel()
            && evt.getPropertyName().equalsIgnoreCase(TheModel.Properties.TIMING.name())) {
            if (binder != null) {
                // getCurrentTiming is used instead of evt.getNewValue, so a timing cleared in the
                // model is replaced by a newly created one.
                binder.setCurrentTiming(getCurrentTiming());
            }
        }
    }

    public void unbindAll() {
        if (binder != null) {
            binder.unbindAll();
            binder = null;
        }
    }
}
