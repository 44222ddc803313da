/*
 * Limits the areas offered by RunBase to the submaster and quicklook areas.
 */
package meldeto.subscreens.submaster;

import meldeto.sysio.Area;

public class RunScreen extends RunBase {

    @Override
    protected Area[] getAllowedAreas() {
        return new Area[] { Area.SUBMASTERS, Area.QUICKLOOK };
    }
}
