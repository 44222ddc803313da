/*
 * Run screen for superfaders, limiting the base run behaviour to the superfader area.
 */
package meldeto.subscreens.superfaders;

import meldeto.subscreens.submaster.RunBase;
import meldeto.sysio.Area;

public class Run extends RunBase
{

    @Override
    protected Area[] getAllowedAreas()
    {
        return new Area[] { Area.SUPERFADER };
    }
}
