/*
 * Callback fired when the selection or visibility changes, receiving a ModelEventObject.
 */
package meldeto.datamodel;

import java.util.EventListener;

//
// Selection change notification.
//
public interface SelectionChangeListener extends EventListener
{
	public void selectionOrVisibilityChanged(ModelEventObject Event);
}
