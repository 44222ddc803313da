/*
 * Base for stack screens that save a step. saveStep builds the step's JSON through the subclass's
 * createJSON and sends it with Stack_SetStep. It then passes the returned step list to
 * onStepSaved, which does nothing unless a subclass overrides it.
 */
package meldeto.subscreens.stack;

import meldeto.application.ExceptionHandling;
import meldeto.sysio.SystemIO;

import org.json.JSONObject;

public abstract class ScreenBase extends meldeto.subscreens.PreviewScreen
{
	protected ScreenBase(boolean isPreview)
	{
		super(isPreview);
	}

	protected Iterable<Double> saveStep(double stepNumber)
	{
		Iterable<Double> rv = null;

		try
		{
			JSONObject stepParams = createJSON(stepNumber);

			rv = SystemIO.Current.Stack_SetStep(stepParams);

			onStepSaved(stepNumber, rv);
		}
		catch (Exception ex)
		{
			// Any failure is reported and null is returned; this includes failures thrown by
			// createJSON or onStepSaved.
			ExceptionHandling.ProcessSysIo(ex, true);
		}

		return rv;
	}

	protected abstract JSONObject createJSON(double stepNumber) throws Exception;

	protected void onStepSaved(double stepNumber, Iterable<Double> completeStepList)
	{
	}
}
