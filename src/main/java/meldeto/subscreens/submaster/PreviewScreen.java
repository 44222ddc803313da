/*
 * Edit screen over submasters and quicklooks that shows the submasterEmpty indicator when the
 * loaded scene is empty, and always overwrites with REPLACE whether the scene is in use or not.
 */
package meldeto.subscreens.submaster;

import meldeto.sysio.Area;
import meldeto.sysio.InsertMode;

public class PreviewScreen extends EditScreenBase {

  public PreviewScreen() {
    super(true);
  }

  @Override
  protected Area[] getAllowedAreas() {
    return new Area[] { Area.SUBMASTERS, Area.QUICKLOOK };
  }

  @Override
  protected void onSceneLoaded(boolean empty) {
    super.onSceneLoaded(empty);
    submasterEmpty.setVisible(empty);
  }

  @Override
  protected InsertMode getOverwriteMode(boolean isSceneInUse) {
    return InsertMode.REPLACE;
  }

}
