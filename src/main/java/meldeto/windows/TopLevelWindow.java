/*
 * Abstract JFrame that gives callers the bottom menu and the on-screen keyboard, and leaves to
 * subclasses how the window reacts to a new Application mode and submode.
 */
package meldeto.windows;

import javax.swing.JFrame;

import meldeto.application.Application;
import meldeto.controls.BottomMenu;
import meldeto.osk.OnScreenKeyboard;

/**
 * The application's main frame, as seen through Application.getWindow().
 */
public abstract class TopLevelWindow extends JFrame {

    public abstract BottomMenu getMenu();

    public abstract OnScreenKeyboard getOnScreenKeyboard();

    public abstract void updateForModeChange(Application.Mode mode, Application.SubMode submode);
}
