/*
 * Edit screen in preview mode. It shows the empty-cue marker for an empty step, copies the step
 * picked in the cue list into the field, and saves under the field's step.
 */
package meldeto.subscreens.stack;

public class PreviewScreen extends EditScreenBase
{
	public PreviewScreen()
	{
		super(true);
	}

	@Override
	protected void onStepLoaded(boolean empty)
	{
		super.onStepLoaded(empty);

		cueEmpty.setVisible(empty);
	}

	@Override
	protected void onCueListReturn(CueListDialog dlg)
	{
		double step = dlg.getSelectedStep();

		// A step of 0 means nothing was picked, so the field keeps its value.
		if (step != 0)
		{
			cueTextField.setCurrentStep(step);
		}
	}

	@Override
	protected Double getSaveAsStep(boolean isStepInUse)
	{
		return cueTextField.getCurrentStepAsDouble();
	}
}
