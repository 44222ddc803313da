/*
 * Provides a base panel for the effect-editing tabs. It keeps the data controller, reaches the
 * effect being edited through it, and by default reports that a fixture selection is needed.
 */
package meldeto.windows.effects;

import java.awt.Color;

import javax.swing.JPanel;

import meldeto.controls.TabManager;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.effects.Effect;
import meldeto.util.Utilities;

abstract class TabControlBase extends JPanel implements TabManager.TabControl
{
	protected final DataController controller;

	protected TabControlBase(DataController controller)
	{
		this.controller = controller;
	}
	public boolean needsFixtureSelect()
	{
		return true;
	}
	protected Effect getEditEffect()
	{
		return controller.Effects().getEditEffect();
	}

	@Override
	public void setBackground(Color bk)
	{
		// The outgoing background is passed to the helper, so it has to be read before
		// super.setBackground replaces it.
		Utilities.SetComponentsBackground(this, bk, getBackground());
		super.setBackground(bk);
	}
}
