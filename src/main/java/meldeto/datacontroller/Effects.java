/*
 * Edits the current scene's effect list and the temporary effect being edited through the model.
 * Parameter setters write into the edit effect's per-fixture JSON parameters, then call
 * effectHasChanged, which flags a scene download and processes changes. List edits flag
 * SelectedEffectList and a download only when the list operation reports a change.
 */
package meldeto.datacontroller;

import java.util.Map;

import meldeto.datamodel.ChangeAreas;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.effects.Effect;
import meldeto.datamodel.effects.EffectGroup;
import meldeto.datamodel.effects.Parameter;
import meldeto.datamodel.scene.SceneData;

import org.json.JSONObject;

public class Effects extends Base {

    Effects(DataController parent) {
        super(parent);
    }

    public Effect getEditEffect() {
        return getModel().Controller_GetCurrentTemporaryEffect();
    }

    public void startEffectEditing(EffectGroup Group, Effect effect) {
        getModel().Controller_SetCurrentTemporaryEffect(Group, effect);
        _Parent.processChanges();
    }

    public void stopEffectEditing() {
        getModel().Controller_SetCurrentTemporaryEffect(null, null);
        _Parent.processChanges();
    }
    
    public void setEffectParameterForSelectedFixtures(Parameter which, String subValueName, Object NewValue) {
        // Needs an effect started with startEffectEditing; getEditEffect's result is used without
        // a null check.
        Effect Edit = getEditEffect();
        for (int FixtureID : getModel().getActiveSelectedFixtureIDs()) {
            JSONObject json =  Edit.requireParameters(FixtureID);
            which.setValue(json, subValueName, NewValue);
        }

        effectHasChanged();
    }

    public void setEffectParameters(Parameter which, String subValueName, Map<Integer, Object> ValuesPerFixtureID) {
        Effect Edit = getEditEffect();
        // Writes per-fixture values keyed by fixture ID, independent of the current selection.
        for (Map.Entry<Integer, Object> pair : ValuesPerFixtureID.entrySet()) {
            JSONObject json =  Edit.requireParameters(pair.getKey().intValue());
            which.setValue(json, subValueName, pair.getValue());
        }

        effectHasChanged();
    }

    public void effectHasChanged() {
        getModel().getDirtyTracking().SetSceneDownloadNeeded();
        _Parent.processChanges();
    }

    public void addEffect(String Name) {
        TheModel Model = getModel();
        SceneData Scene = Model.getCurrentScene();

        // Flags and processing happen only when add reports that the name was added.
        if (Scene.getEffects().add(Name)) {
            Model.getDirtyTracking().Controller_SetChangeFlag(ChangeAreas.SelectedEffectList);
            Model.getDirtyTracking().SetSceneDownloadNeeded();
            _Parent.processChanges();
        }
    }

    public void addEffectAndStopEditing(String Name) {
        try {
            // Suspending makes addEffect and stopEffectEditing produce a single processChanges;
            // the finally block keeps the suspend counter balanced if either call throws.
            this._Parent.suspendChangeProcessing();
            addEffect(Name);
            stopEffectEditing();
        } finally {
            _Parent.resumeChangeProcessing();
        }
    }

    public void removeEffect(String Name) {
        TheModel Model = getModel();
        SceneData Scene = Model.getCurrentScene();

        // Does nothing when the scene has no effects.
        if (Scene.hasEffects()) {
            if (Scene.getEffects().remove(Name)) {
                Model.getDirtyTracking().Controller_SetChangeFlag(ChangeAreas.SelectedEffectList);
                Model.getDirtyTracking().SetSceneDownloadNeeded();
                _Parent.processChanges();
            }
        }
    }

    public void removeAll() {
        TheModel Model = getModel();
        SceneData Scene = Model.getCurrentScene();

        if (Scene.hasEffects()) {
            Scene.getEffects().clear();
            Model.getDirtyTracking().Controller_SetChangeFlag(ChangeAreas.SelectedEffectList);
            Model.getDirtyTracking().SetSceneDownloadNeeded();
            _Parent.processChanges();
        }
    }

    public Iterable<String> getCurrentEffects() {
        return getModel().getCurrentScene().getEffects();
    }

    public boolean isInScene(String Name) {
        TheModel Model = getModel();
        SceneData Scene = Model.getCurrentScene();
        // False when the scene has no effects, without consulting the list.
        return (Scene.hasEffects() && Scene.getEffects().contains(Name));
    }
}
