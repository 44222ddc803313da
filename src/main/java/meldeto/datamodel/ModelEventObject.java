/*
 * Event that keeps its source; getModel returns the source when it is a TheModel and the global
 * instance otherwise.
 */
package meldeto.datamodel;

import java.util.EventObject;

public class ModelEventObject extends EventObject
{
	public ModelEventObject(Object source)
	{
		super(source);
	}

	public TheModel getModel()
	{
		return (getSource() instanceof TheModel) ? (TheModel)getSource() : TheModel.getInstance();
	}
}
