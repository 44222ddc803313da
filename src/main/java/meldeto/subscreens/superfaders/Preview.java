/*
 * Superfader preview edit screen. It limits editing to the superfader area and shows the
 * empty-submaster indicator whenever the loaded scene is empty. When overwriting, it replaces the
 * target scene regardless of whether that scene is in use.
 */
package meldeto.subscreens.superfaders;

import meldeto.subscreens.submaster.EditScreenBase;
import meldeto.sysio.Area;
import meldeto.sysio.InsertMode;

public class Preview extends EditScreenBase
{

    /**
     * Constructs a new screen.
     */
    public Preview() {
        super(true);
    }

    @Override
    protected Area[] getAllowedAreas()
    {
        return new Area[] { Area.SUPERFADER };
    }

    @Override
    protected void onSceneLoaded(boolean empty)
    {
        // Runs the base handling first, then toggles the indicator.
        super.onSceneLoaded(empty);
        submasterEmpty.setVisible(empty);
    }

    @Override
    protected InsertMode getOverwriteMode(boolean isSceneInUse)
    {
        return InsertMode.REPLACE;
    }
}
