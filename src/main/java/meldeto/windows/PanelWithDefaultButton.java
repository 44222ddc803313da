/*
 * Tracks one default button for a panel and highlights its foreground, except while a combo box
 * popup is open or a cue text field is editing. Listeners are attached as components are added,
 * walking into plain containers. Keyboard Enter that no other binding handled, and unshifted
 * hardware ENTER, click the default button if it is enabled and showing.
 */
package meldeto.windows;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import meldeto.controls.ComboBox;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.HardwareButtonProcessor;
import meldeto.styles.Styles;
import meldeto.subscreens.stack.CueTextField;

public class PanelWithDefaultButton extends JPanel implements HardwareButtonProcessor
{
   private AbstractButton _defaultButton;
   /**
    * One listener instance is shared by all combo boxes in the panel.
    */
   private ManageDefaultButtonStateForPopUps _ComboBoxListener = new ManageDefaultButtonStateForPopUps();
   
   /**
    * The old button is reset to the normal color before the swap. The subclass hooks run for the
    * old button, then the new one, and the new one is highlighted; passing null clears it.
    */
   protected void setDefaultButton(AbstractButton DefaultButton)
   {
      setDefaultButtonStateNormal();
      if (_defaultButton != null)
         onDefaultButtonRemoved(_defaultButton);
      _defaultButton = DefaultButton;
      if (_defaultButton != null)
         onDefaultButtonAdded(_defaultButton);
      setDefaultButtonStateHighlighted();
   }

   protected void onDefaultButtonRemoved(AbstractButton button)
   {
   }

   protected void onDefaultButtonAdded(AbstractButton button)
   {
   }

   protected AbstractButton getDefaultButton()
   {
      return _defaultButton;
   }

   @Override
   protected void addImpl(Component comp, Object constraints, int index)
   {
      super.addImpl(comp, constraints, index);
      
      AddComponentListeners(comp);
   }

   /**
    * Visits only children present at add time, and does not walk into ComboBox or CueTextField;
    * children added later to a nested container are not visited.
    */
   private void AddComponentListeners(Component comp)
   {
      if (comp instanceof ComboBox)
         ((ComboBox)comp).addPopupMenuListener(_ComboBoxListener);
      else if (comp instanceof CueTextField)
      {
         ((CueTextField)comp).addPropertyChangeListener("Editing", new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent evt)
            {
               // While the field edits, Enter belongs to it, so the default button is dimmed; when
               // editing ends, the highlight returns.
               boolean IsEditing = (Boolean)evt.getNewValue();
               if (IsEditing)
                  setDefaultButtonStateNormal();
               else
                  setDefaultButtonStateHighlighted();
            }
         });
      }
      else if (comp instanceof Container)
      {
         Container container = (Container)comp;
         for (Component subComp : container.getComponents())
            AddComponentListeners(subComp);
      }
   }

   private class ManageDefaultButtonStateForPopUps implements PopupMenuListener
   {
      @Override
      public void popupMenuCanceled(PopupMenuEvent e)
      {
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
         setDefaultButtonStateHighlighted();
      }

      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
         setDefaultButtonStateNormal();
      }      
   }
   
   protected void setDefaultButtonStateHighlighted()
   {
      if (_defaultButton != null)
         _defaultButton.setForeground(Styles.buttonFocusedForeground);
   }

   protected void setDefaultButtonStateNormal()
   {
      if (_defaultButton != null)
         _defaultButton.setForeground(Styles.buttonForeground);
   }

   /**
    * Returns true only when a click happened, so callers can decide whether to consume the event.
    */
   protected boolean doDefaultButtonClick()
   {
      boolean rv = false;
      if (_defaultButton != null && _defaultButton.isEnabled() && _defaultButton.isShowing())
      {
         _defaultButton.doClick();
         rv = true;
      }
      return rv;
   }

   /**
    * Uses the default button only for Enter presses that no binding in the hierarchy claimed;
    * releases and typed events are ignored.
    */
   @Override
   protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
   {
      boolean handled = super.processKeyBinding(ks, e, condition, pressed);
      if (!handled && e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ENTER)
         handled = doDefaultButtonClick();
      return handled;
   }

   @Override
   public void hardwareButtonClicked(HardwareButtonEvent evt)
   {
      // The event is consumed only when the click happened, leaving it for other processors
      // otherwise.
      if (evt.getButton() == HardwareButton.ENTER && evt.isUnshifted())
      {
         if (doDefaultButtonClick())
            evt.consume();
      }
   }
}
