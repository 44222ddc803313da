package meldeto.subscreens.run;

import javax.swing.JPanel;

import meldeto.subscreens.SubScreenWithFixtures;

/**
 * Manual screen showing the fixtures, without any top controls.
 */
public class ManualScreen extends SubScreenWithFixtures
{
    public ManualScreen()
    {
	super(false, false);
    }

    /**
     * Returning null means there is no top panel, so only fixtures are shown.
     */
    @Override
    protected JPanel createTopControls()
    {
	return null;
    }
}
