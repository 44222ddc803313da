/*
 * Binds each toolbar command to a function key and turns key codes into labels: getKeyText gives
 * the "F" name to display, and getSoftKeyMenuInstance gives the key's position with F1 counted as
 * 1.
 */
package meldeto.application;

import java.awt.event.KeyEvent;

public enum ShortcutKeys{
    //Polulated with F keys so mappinging them is easy.
    Shamrock(KeyEvent.VK_F1),
    Preview(KeyEvent.VK_F2),
    Channel(KeyEvent.VK_F3),
    Thru(KeyEvent.VK_F4),
    Release(KeyEvent.VK_F5),
    ClearAll(KeyEvent.VK_F6),
    Groups(KeyEvent.VK_F7),
    CaptureStage(KeyEvent.VK_F8),
    OpenOsk(KeyEvent.VK_F10),    
    
    ;
    /**
     * A KeyEvent code, fixed per constant; no constant uses F9.
     */
    private final int KeyCode;
    
    ShortcutKeys(int KeyCode){
        this.KeyCode=KeyCode;
    }
    
    public int getKeyCode(){
        return KeyCode;
    }
    public String getKeyText(){
        return getText(KeyCode);
    }
    public int getSoftKeyMenuInstance(){
        // Relies on VK_F1 through VK_F12 being consecutive codes, so Thru on F4 gives 4 and
        // OpenOsk on F10 gives 10.
        return (KeyCode - KeyEvent.VK_F1+1);
    }
        /**
     * Translates a function key code (F1-F12) to text.
     *
     * @param KeyCode Key code to translate
     * @return Key description, or null if it is not a function key.
     */
    public static String getText(int KeyCode){
        // Covers all twelve function keys, including F9, F11 and F12, which no constant here uses;
        // any other code returns null.
        String rv;
        switch (KeyCode) {
        case KeyEvent.VK_F1:
            rv = "F1";
            break;
        case KeyEvent.VK_F2:
            rv = "F2";
            break;
        case KeyEvent.VK_F3:
            rv = "F3";
            break;
        case KeyEvent.VK_F4:
            rv = "F4";
            break;
        case KeyEvent.VK_F5:
            rv = "F5";
            break;
        case KeyEvent.VK_F6:
            rv = "F6";

            break;
        case KeyEvent.VK_F7:
            rv = "F7";

            break;
        case KeyEvent.VK_F8:
            rv = "F8";

            break;
        case KeyEvent.VK_F9:
            rv = "F9";

            break;
        case KeyEvent.VK_F10:
            rv = "F10";
            break;
        case KeyEvent.VK_F11:
            rv = "F11";
            break;
        case KeyEvent.VK_F12:
            rv = "F12";
            break;
        default:
            rv = null;
            break;
        }
        
        return rv;

    }

    
}
