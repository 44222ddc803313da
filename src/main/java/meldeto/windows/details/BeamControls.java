/*
 * Beam group details panel with only a Labels tab, which the base class builds itself;
 * initTabContents is never reached, and model events are ignored.
 */
package meldeto.windows.details;

import javax.swing.JComponent;

import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.scene.PropertyGroup;

class BeamControls extends CBP_ControlsBase {

    public BeamControls()
    {
        super(PropertyGroup.Beam, new String[] { LabelsTabName });
    }

    @Override
    protected JComponent initTabContents(String TabName)
    {
        return null;
    }

    @Override
    public void modelChanged(ModelEventObject evt) {
    }

    @Override
    public void selectionOrVisibilityChanged(ModelEventObject evt) {
    }

}
