/*
 * Fixes the chase editor in preview mode and sends every blend slider change straight to SystemIO
 * as a chase override.
 */
package meldeto.subscreens.chase;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import meldeto.application.ExceptionHandling;
import meldeto.sysio.SystemIO;

public class PreviewScreen extends EditScreenBase {

	public PreviewScreen() {
		super(true);
	
        blendSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                blendSliderStateChanged(evt);
            }
        });
	}

	/**
	 * setValue also fires this listener, so when refreshChase loads a stored blend, that blend is
	 * sent as an override too.
	 */
	private void blendSliderStateChanged(javax.swing.event.ChangeEvent evt) {
        try {
            SystemIO.Current.Edit_SetChaseOverride(chaseSelector.getCurrentPattern(), blendSlider.getValue());
        }
        catch(Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }
    }

}
