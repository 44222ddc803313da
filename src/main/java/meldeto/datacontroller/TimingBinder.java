/*
 * Keeps one Timing and a set of SceneTimingField controls in two-way sync. Fields are bound per
 * TimingType. The binder listens to the current Timing for property changes named after a
 * TimingType and copies each new value into every field bound to that type. It also listens to
 * each field's "value" property and writes user edits back. Two guards break the loop:
 * _ignoreFieldChanges mutes field events while the binder itself sets field values, and
 * _changeSource keeps the edited field from being overwritten by its own echo.
 */
package meldeto.datacontroller;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

import meldeto.controls.SceneTimingField;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;
import meldeto.util.FixedDecimal;

/**
 * Binder which maps timing properties of a Timing object to a number of SceneTimingFields.
 * Performs updates between the Timing and SceneTimingFields.
 * 
 * Bindings can be removed in bulk with unbindAll.
 */
public class TimingBinder implements PropertyChangeListener {
    /**
     * Timing that is both listened to and written. When it is null no timing listener is
     * registered and field edits are dropped.
     */
    private Timing _currentTiming = null;
    
    /**
     * Several fields may share one TimingType. The reverse map gives each field its single type so
     * the field event handler knows what to write. Both maps are always updated together.
     */
    private Multimap<TimingType, SceneTimingField> _boundFields = ArrayListMultimap.create();
    private Map<SceneTimingField, TimingType> _fieldToTypeMap = Maps.newHashMap(); 
    
    public TimingBinder() {
    }
    
    public void unbindAll() {
        // The values are copied first because unbindTimingField removes entries from _boundFields
        // while this loop iterates.
        List<SceneTimingField> copy = Lists.newArrayList(_boundFields.values());
        for(SceneTimingField field: copy) {
            unbindTimingField(field);
        }
            
        // This also detaches from the timing, so the binder holds no listeners afterwards.
        setCurrentTiming(null);
    }
    
    public Timing getCurrentTiming() {
        return _currentTiming;
    }

    public void setCurrentTiming(Timing timing) {
        // Detach from the old timing first so it stops pushing values into the fields.
        if (_currentTiming != null) {
            _currentTiming.removePropertyChangeListener(this);
        }
        
        _currentTiming = timing;
        
        if (_currentTiming != null) {
            _currentTiming.addPropertyChangeListener(this);
            
            // push updated values to all fields
            pushAllTimingValues();
        }
    }

    public void bindTimingField(TimingType timingType, SceneTimingField field) {
        // finish any pending edit
        if (field.isEditing()) {
            // An in-progress edit is resolved while the field's existing listener setup is still
            // in place.
            field.commitOrRevert();
        }
        
        // Rebinding to another type goes through unbind, so the field is not left in two multimap
        // entries or registered twice as a listener.
        if (_fieldToTypeMap.containsKey(field)) {
            // field already bound, unbind it before rebinding
            unbindTimingField(field);
        }
        
        // add field binding
        _boundFields.put(timingType, field);
        _fieldToTypeMap.put(field, timingType);
        
        // add changelistener
        field.addPropertyChangeListener("value", this);
        
        // refresh current value
        if (_currentTiming != null) {
            try {
                // Mute field events so that setting the initial value is not written back to the
                // timing.
                _ignoreFieldChanges = true;
                field.setValue(_currentTiming.getValue(timingType));
            }
            finally {
                _ignoreFieldChanges = false;
            }
        }
    }
    
    public void unbindTimingField(SceneTimingField field) {
        // finish any pending edit
        if (field.isEditing()) {
            field.commitOrRevert();
        }
        
        // remove change listener
        field.removePropertyChangeListener("value", this);
        
        // remove binding
        _boundFields.values().remove(field);
        _fieldToTypeMap.remove(field);
    }
    
    /**
     * Call this before reading the timing, so that committed field edits can reach it through the
     * fields' value events.
     */
    public void commitCurrentEdit() {
        // commit edits of all fields
        for(SceneTimingField field: _fieldToTypeMap.keySet()) {
            if (field.isEditing())  {
                field.commitOrRevert();
            }
        }
    }
    
    private SceneTimingField _changeSource = null;
    private boolean _ignoreFieldChanges = false;
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events come from two kinds of source: the current timing, whose property names are
        // TimingType constant names, and bound fields firing "value". TimingType.valueOf throws
        // IllegalArgumentException for any other name coming from the timing.
        if (evt.getSource() == _currentTiming) {
            
            // one property of timing changed, push to fields bound to that property
            TimingType timingType = TimingType.valueOf(evt.getPropertyName());
            
            pushTimingValue(timingType, (FixedDecimal)evt.getNewValue());
            
        } else if (evt.getPropertyName().equalsIgnoreCase("value")
                && evt.getSource() instanceof SceneTimingField
                && !_ignoreFieldChanges) {
            
            SceneTimingField field = (SceneTimingField)evt.getSource();
            TimingType timingType = _fieldToTypeMap.get(field);
            
            try {
                // Recorded so that, if the timing's change notification comes back through this
                // listener during setValue, pushTimingValue updates the other fields bound to that
                // type but skips the one being edited.
                _changeSource = field;
                
                if (getCurrentTiming() != null) {
                    // Field values arrive as Float and are converted to FixedDecimal before the
                    // write.
                    getCurrentTiming().setValue(timingType, new FixedDecimal(((Float)evt.getNewValue()).floatValue()));
                }
                
            } finally {
                _changeSource = null;
            }
        }
    }
    
    /**
     * Only called from setCurrentTiming, and only with a non-null current timing.
     */
    private void pushAllTimingValues() {
        Timing timing = getCurrentTiming();
        
        for(TimingType timingType: _boundFields.keySet()) {
            FixedDecimal value = timing.getValue(timingType);
            pushTimingValue(timingType, value);
        }
    }
    
    private void pushTimingValue(TimingType timingType, FixedDecimal value) {
        try {
            // The flag is set inside try/finally, so field events fired by setValue are ignored
            // and the flag is still cleared if a field throws.
            _ignoreFieldChanges = true;
            
            for(SceneTimingField field: _boundFields.get(timingType)) {
                if (field != _changeSource) {
                    field.setValue(value);
                }
            }
        } finally {
            _ignoreFieldChanges = false;
        }
    }
}
