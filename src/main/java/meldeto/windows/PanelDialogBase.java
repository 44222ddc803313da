/*
 * Shows a panel as a modal dialog inside its parent frame. showModal moves the panel's outermost
 * ancestor onto a transparent panel on the frame's modal layer, then runs a nested event loop on
 * the dispatch thread until the panel is hidden. A static stack tracks nested dialogs: only the
 * top one gets hardware button events and acts on its Enter/Escape bindings. When it closes, the
 * one below gets back the listener and its highlighted default button. A parent frame that
 * implements PanelDialogNotify is called before activation and after deactivation.
 */
package meldeto.windows;

import com.google.common.collect.ImmutableList;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.MenuComponent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Stack;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import meldeto.application.ExceptionHandling;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.HardwareButtonProcessor;
import meldeto.realtime.RealTimeUpdates;

public class PanelDialogBase extends PanelWithDefaultButton implements HardwareButtonProcessor
{
   /**
    * showModal calls this on a parent frame that implements it; the flag tells whether another
    * dialog was already on the stack (before) or is still on it (after).
    */
   public interface PanelDialogNotify
   {
      void onPanelDialogPreActivated(boolean anyOtherDialogsVisible);
      
      void onPanelDialogPostDeactivated(boolean anyOtherDialogsVisible);
   }
   
   /**
    * Dialogs currently inside showModal, innermost on top; shared by all instances and changed
    * only on the event dispatch thread, which showModal requires.
    */
   private static Stack<PanelDialogBase> s_OpenModalDialogs = new Stack<>();
   /**
    * Keeps showModal from starting a second nested loop while this dialog's loop is still running.
    */
   private boolean _ShowingModally = false;
   private JFrame _parent;
   private AbstractButton _cancelButton;
   /**
    * Component holding the Enter/Escape bindings, kept so a later change of default button can
    * rebind Enter on it.
    */
   private JComponent _actionTarget;
   /**
    * Added to the centered position in updateSizeAndPosition; an offset of (0,-40) lifts the
    * dialog 40 pixels above center.
    */
   protected Point _LocationOffset = new Point(0,0);
      
   public PanelDialogBase(JFrame parent)
   {
      _parent = parent;
   }
   
   protected JFrame getParentWindow()
   {
      return _parent;
   }
   
   public void setLocationOffset(int xoffset, int yoffset)
   {
      _LocationOffset = new Point(xoffset,yoffset);
   }
   
   @Override
   protected void onDefaultButtonAdded(AbstractButton button)
   {
      // Reinstalling all actions replaces the Enter binding with one that clicks the new default
      // button.
      if (_actionTarget != null)
         installActions(_actionTarget);
      super.onDefaultButtonAdded(button); 
   }
   
   @Override
   protected void onDefaultButtonRemoved(AbstractButton button)
   {
      if (_actionTarget != null)
         _actionTarget.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      super.onDefaultButtonRemoved(button);
   }
   
   protected void setCancelButton(JButton button)
   {
      _cancelButton = button;
   }

   /**
    * Bindings use WHEN_IN_FOCUSED_WINDOW, so they fire anywhere in the frame;
    * ClickButtonIfTopDialog limits them to the top dialog. A cancel button set after this call
    * gets no Escape binding until installActions runs again.
    */
   protected void installActions(JComponent target)
   {
      _actionTarget = target;

      if (getDefaultButton() != null)
         target.registerKeyboardAction(new ClickButtonIfTopDialog(getDefaultButton()), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);         

      if (_cancelButton != null)
         target.registerKeyboardAction(new ClickButtonIfTopDialog(_cancelButton), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
   }

   /**
    * With a parent, showing enters the blocking showModal; hiding makes runEventQueue's isVisible
    * check fail, which ends the nested loop.
    */
   @Override
   public void setVisible(boolean value)
   {
      super.setVisible(value);
      if (value && _parent != null)
      {
         showModal();
      }
   }

   public static boolean hasOpenDialogs()
   {
      return !s_OpenModalDialogs.empty();
   }

   /**
    * peek throws EmptyStackException when no dialog is open, so callers check hasOpenDialogs
    * first.
    */
   public static PanelDialogBase getTopDialog()
   {
      return s_OpenModalDialogs.peek();
   }

   protected void initialize()
   {
      //override
   }

   protected void deactivate()
   {
      //override me
   }

   protected void lostTopDialog()
   {
      setDefaultButtonStateNormal();
   }

   protected void gotTopDialog()
   {
      setDefaultButtonStateHighlighted();
   }

   protected boolean isTopDialog()
   {
      return (hasOpenDialogs() && s_OpenModalDialogs.peek() == this);
   }

   public void showModal()
   {
      showModal(_parent);
   }
   
   /**
    * Centers on the parent's current size; a parent of 800x600, a preferred size of 300x200 and
    * zero offset give bounds (250,200,300,200). Nothing happens when the root has no parent.
    */
   protected void updateSizeAndPosition(Component dialogRoot)
   {
      if (dialogRoot.getParent() != null)      
      {
         Dimension size = dialogRoot.getPreferredSize();
         Dimension parentSize = dialogRoot.getParent().getSize();
         dialogRoot.setBounds((parentSize.width - size.width)/2  + _LocationOffset.x,
                              (parentSize.height - size.height)/2 + _LocationOffset.y,
                              size.width,
                              size.height);
      }
   }
   
   /**
    * Even this empty adapter, once added to the full-frame transparent panel, makes that panel
    * receive the mouse events instead of the components beneath it.
    */
   protected MouseInputAdapter createMouseAdapter()
   {
      return new MouseInputAdapter()
      {
      };
   }
   
   /**
    * A subclass can return this from createMouseAdapter. getBounds is relative to the parent, so
    * its location is replaced with the on-screen one before comparing with the screen click; a
    * click outside hides the dialog.
    */
   public class CloseOnOutsideClickMouseAdapter extends MouseInputAdapter
   {
      public void mouseClicked(MouseEvent e)
      {
         Rectangle screenBounds = PanelDialogBase.this.getBounds();
         Point inScreen = PanelDialogBase.this.getLocationOnScreen();
         screenBounds.setLocation(inScreen);
         Point screenClick = e.getLocationOnScreen();
         if (!screenBounds.contains(screenClick))
            PanelDialogBase.this.setVisible(false);
      }
   }
   
   /**
    * Blocks until the dialog is hidden and throws when called off the dispatch thread. parent must
    * be non-null because its size and layered pane are used.
    */
   public void showModal(JFrame parent)
   {
      if (!SwingUtilities.isEventDispatchThread())
         throw new RuntimeException("Must be called from the eventDispatchThread");

      if (!_ShowingModally)
      {
         initialize();
         super.setVisible(true);
         // Full-frame transparent layer; the null layout keeps the bounds set by
         // updateSizeAndPosition.
         JPanel psuedoGlass = new JPanel();
         psuedoGlass.setBackground(new Color(0, 0, 0, 0));
         psuedoGlass.setOpaque(false);
         psuedoGlass.setLayout(null);
         psuedoGlass.setSize(parent.getSize());
         
         MouseInputAdapter adapter = createMouseAdapter();
         
         psuedoGlass.addMouseListener(adapter);         
         psuedoGlass.addMouseMotionListener(adapter);         
         
         setFocusCycleRoot(true);
         // The panel may sit inside wrapper containers; the outermost ancestor is moved into the
         // layer so the whole dialog is drawn.
         Component dialogRoot = this;
         while (dialogRoot.getParent() != null)
            dialogRoot = dialogRoot.getParent();
         psuedoGlass.add(dialogRoot);
         updateSizeAndPosition(dialogRoot);
         // Kept so focus returns to the same component once the dialog closes.
         Component savedFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
         try
         {
            _ShowingModally = true;
            
            if (parent instanceof PanelDialogNotify)
               ((PanelDialogNotify)parent).onPanelDialogPreActivated(hasOpenDialogs());
            
            parent.getLayeredPane().add(psuedoGlass, JLayeredPane.MODAL_LAYER);
            parent.getLayeredPane().moveToFront(psuedoGlass);
            psuedoGlass.setVisible(true);

            installActions(psuedoGlass);
            
            // The previous top dialog loses hardware button events and its default-button
            // highlight until this one is popped.
            if (hasOpenDialogs())
            {
               RealTimeUpdates.removeHardwareButtonListener(s_OpenModalDialogs.peek());
               s_OpenModalDialogs.peek().lostTopDialog();
            }

            s_OpenModalDialogs.push(this);
            
            RealTimeUpdates.addHardwareButtonListener(this);
            
            // Clearing focus and then stepping down into this focus cycle root moves focus into
            // the dialog.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
            KeyboardFocusManager.getCurrentKeyboardFocusManager().downFocusCycle(this);
            // Blocks here, dispatching events, until the dialog is hidden.
            runEventQueue();
         }
         catch (Exception ex)
         {
            ExceptionHandling.LogAndReport(ex);
         }
         finally
         {
            _ShowingModally = false;
            // Normally this dialog is on top. If it closes while a dialog opened after it is still
            // open, it is removed from the middle and the top dialog's listener is left alone.
            if (!s_OpenModalDialogs.empty() && s_OpenModalDialogs.peek() == this)
            {
               s_OpenModalDialogs.pop();
               
               if (hasOpenDialogs())
               {
                  RealTimeUpdates.addHardwareButtonListener(s_OpenModalDialogs.peek());
                  s_OpenModalDialogs.peek().gotTopDialog();
               }
            }
            else
               s_OpenModalDialogs.remove(this);
            
            RealTimeUpdates.removeHardwareButtonListener(this);

            psuedoGlass.setVisible(false);
            psuedoGlass.remove(dialogRoot);
            parent.getLayeredPane().remove(psuedoGlass);
            deactivate();
            if (savedFocus != null)
               savedFocus.requestFocusInWindow();
            if (parent instanceof PanelDialogNotify)
               ((PanelDialogNotify)parent).onPanelDialogPostDeactivated(hasOpenDialogs());
         }
      }
   }

   /**
    * Nested dispatch loop: takes events from the system queue and dispatches them the way the
    * dispatch thread would, so the UI stays live while showModal's caller waits. Visibility is
    * checked only after each event, and an interruption ends the loop without a report.
    */
   private void runEventQueue()
   {
      try
      {
         EventQueue theQueue = getToolkit().getSystemEventQueue();
         while (isVisible())
         {
            AWTEvent event = theQueue.getNextEvent();
            Object source = event.getSource();
            if (event instanceof ActiveEvent)
            {
               ((ActiveEvent) event).dispatch();
            }
            else if (source instanceof Component)
            {
               ((Component) source).dispatchEvent(event);
            }
            else if (source instanceof MenuComponent)
            {
               ((MenuComponent) source).dispatchEvent(event);
            }
            else
            {
               System.err.println("Unable to dispatch: " + event);
            }
         }
      }
      catch (InterruptedException ignored)
      {
      }
   }

   /**
    * Clicks nothing and returns false unless every open dialog has an enabled, showing cancel
    * button; returns true when none are open. Clicks go from the newest dialog down, over a copy,
    * so stack changes caused by the clicks cannot disturb the loop.
    */
   public static boolean cancelAllOpenDialogs()
   {
      if (s_OpenModalDialogs.empty())
         return true;
      boolean AllCancelable = true;
      for (PanelDialogBase dialog : s_OpenModalDialogs)
      {
         if (dialog._cancelButton == null || !dialog._cancelButton.isEnabled() || !dialog._cancelButton.isShowing())
         {
            AllCancelable = false;
            break;
         }
      }
      if (AllCancelable)
         for (PanelDialogBase dialog : ImmutableList.copyOf(s_OpenModalDialogs).reverse())
            dialog._cancelButton.doClick();
      return AllCancelable;
   }

   /**
    * A mode or sub-mode button tries to cancel every dialog, and the event is consumed only when
    * that fails, so the mode change goes ahead once all are closed. Unshifted ENTER tries the
    * default button first and then a focused, enabled button. A CLEAR click acts as the cancel
    * button.
    */
   @Override
   public void hardwareButtonClicked(HardwareButtonEvent evt)
   {
      if (evt.isModeOrSubMode() && !evt.isConsumed())
      {
         if (!cancelAllOpenDialogs())            
            evt.consume();
      }
      else if (evt.getButton() == HardwareButton.ENTER && evt.isUnshifted())
      {
         super.hardwareButtonClicked(evt);
         if (!evt.isConsumed())
         {
            Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (c != null && c instanceof AbstractButton && c.isEnabled())
            {
               AbstractButton button = (AbstractButton) c;
               button.doClick();
               evt.consume();
            }
         }
      }
      else if (evt.getButton() == HardwareButton.CLEAR && evt.isClick())
      {
         if (_cancelButton != null && _cancelButton.isEnabled() && _cancelButton.isShowing())
         {
            _cancelButton.doClick();
            evt.consume();
         }
      }
      else
         super.hardwareButtonClicked(evt);
   }

   /**
    * Every stacked dialog's bindings are active in the same frame, so this wrapper makes only the
    * top dialog react.
    */
   private class ClickButtonIfTopDialog implements ActionListener
   {
      private final AbstractButton _Button;

      public ClickButtonIfTopDialog(AbstractButton Button)
      {
         _Button = Button;
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
         if (isTopDialog())
            _Button.doClick();
      }
   }
}
