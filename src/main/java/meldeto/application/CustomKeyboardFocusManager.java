package meldeto.application;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;

import meldeto.windows.PanelDialogBase;

/**
 * A custom keyboard focus manager ensures that when popup panels or dialogs
 * are open, their contents maintain focus.
 *
 * Java seems to put the focus on the nearest parent heavyweight component
 * that is focus-cycle-root, which might be the application window.
 *
 */
public class CustomKeyboardFocusManager extends DefaultKeyboardFocusManager {
  
  /**
   * Installs a new instance as the current focus manager. Calling this again replaces the previous
   * instance.
   */
  public static void Initialize() {
    KeyboardFocusManager.setCurrentKeyboardFocusManager(new CustomKeyboardFocusManager());
  }
  
  @Override
  protected void setGlobalPermanentFocusOwner(Component permanentFocusOwner) {
    if (permanentFocusOwner != null && PanelDialogBase.hasOpenDialogs()) {
      PanelDialogBase top = PanelDialogBase.getTopDialog();
      // The block applies only when the top dialog lies inside the active window. Clearing the
      // owner makes the permanent focus owner null instead of a component outside the dialog.
      if (this.getActiveWindow().isAncestorOf(top)
        && !top.isAncestorOf(permanentFocusOwner))
      {
        // Don't allow focus to move outside of the dialog by setting a
        // permanent focus owner outside of it.
        permanentFocusOwner = null;
      }
    }
    super.setGlobalPermanentFocusOwner(permanentFocusOwner);
  }
  
}
