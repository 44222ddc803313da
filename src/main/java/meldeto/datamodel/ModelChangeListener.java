/*
 * Callback for model change notifications, carrying a ModelEventObject.
 */
package meldeto.datamodel;

import java.util.EventListener;

//
// Model change notifications.
//
public interface ModelChangeListener extends EventListener
{
	public void modelChanged(ModelEventObject Event);
}
