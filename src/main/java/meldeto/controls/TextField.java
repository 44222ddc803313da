package meldeto.controls;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import meldeto.osk.KeyboardMode;
import meldeto.osk.Offset;
import meldeto.osk.OnScreenKeyboardTarget;
import meldeto.osk.OskActionCommand;
import meldeto.osk.OskPosition;
import meldeto.realtime.HardwareButton;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.HardwareButtonProcessor;
import meldeto.styles.Styles;
import meldeto.uielements.FocusTextUI;
import meldeto.util.ListenerList;

/** 
 * JFormattedTextField with our style defaults and support for the hardware clear and
 * enter buttons.
 * 
 */
@SuppressWarnings("serial")
public class TextField 
		extends JFormattedTextField 
		implements HardwareButtonProcessor, OnScreenKeyboardTarget
{
	protected boolean _isEditing = false;

	/** Property that is fired when the editing state changed. */
	public static final String EditingProperty = "Editing";

	private EventListenerList _EditCommitListeners;

	public TextField()
    {
	    super();

		setFont(Styles.textBoxFont);
 		setBorder(Styles.createInputFieldBorder());

 		// Losing focus commits a valid edit and otherwise reverts the text.
 		setFocusLostBehavior(COMMIT_OR_REVERT);
 		
 		this.setUI(new FocusTextUI());

 		// Any document change starts an edit, except changes made through setText.
 		this.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
            public void removeUpdate(DocumentEvent e) { setEditing(true); }
			
			@Override
            public void insertUpdate(DocumentEvent e) { setEditing(true); }
			
			@Override
            public void changedUpdate(DocumentEvent e) { setEditing(true); }
		});
    }
	
	/** Set text without starting an edit. */
	public void setText(String t)
	{
		try 
		{
			// The flag is cleared in finally so that an exception from super.setText cannot leave
			// edits suppressed.
			_ignoreStartEditing = true;
			super.setText(t);
		} 
		finally 
		{
			_ignoreStartEditing = false;
		}
	}

    /** Commit the current editing control on the current focus owner, if it is a TextField and is editing. **/
	public static void commitCurrentFocusOwner()
	{
		Object focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (focus instanceof TextField)
		{
			TextField tf = (TextField)focus;
			if (tf.isEditing())
				tf.commitOrRevert();
		}
	} 
	
	/** Commit the edit or revert to the original value. */
	public void commitOrRevert()
    {
        try 
        {
        	commitEdit();
        }
        catch (ParseException pe)
        {
        	revert();
        }    	
    }

	/** Revert the edit. */
	public void revert()
    {
		// Rewrites the text from the last committed value. The document events this causes may set
		// editing, so it is cleared afterwards.
		this.setValue(getValue());
		setEditing(false);
    }
	
	@Override
    public void commitEdit() throws ParseException 
	{
		// A ParseException from super skips the rest. Commit listeners fire only when an edit was
		// actually in progress.
		super.commitEdit();
		if (_isEditing)
		{
			onEditCommitted();
			setEditing(false);
		}
    }
	
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) 
	{
		// Drops events where the old and new values are both null; Swing itself only drops events
		// whose equal values are both non-null.
		if (oldValue != null || newValue != null)
		{
			super.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	
	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
			int condition, boolean pressed)
	{
		boolean handled = super.processKeyBinding(ks, e, condition, pressed);
		
		// Enter is always reported as unhandled so it still reaches the other key handlers.
		if  (   handled 
				&& (   e.getKeyCode() == KeyEvent.VK_ENTER
					|| e.getKeyChar() == '\n')
			)
		{
			handled = false;
		}

		return handled;
	}

	@Override
	public void hardwareButtonClicked(HardwareButtonEvent evt)
	{
		// CLEAR works like backspace: with "12.5" and the caret at 4 it removes '5'; with the
		// caret at 0 it removes the first character. The click is consumed even when the field is
		// empty.
		if (evt.getButton() == HardwareButton.CLEAR)
		{
			if (evt.isClick())
			{
				Document doc = (Document)super.getDocument();
				
				try 
				{
					if (doc.getLength() > 0)
					{
						if (this.getCaret().getDot() > 0)
							doc.remove(this.getCaret().getDot() - 1, 1);
						else
							doc.remove(0, 1);					
					}
				}
				catch (BadLocationException e){}

				evt.consume();
			}
		}
		else if (evt.getButton() == HardwareButton.ENTER)
		{
			// ENTER fires an action only when unshifted and is not consumed, so other processors
			// still see it.
			if (evt.isUnshifted())
			{
				this.fireActionPerformed();
			}			
		}
	}

	@Override
	public KeyboardMode getOskMode() 
	{
		return KeyboardMode.Text;
	}
	private Offset _OskButtonOffset;
	@Override
	public Offset getOskButtonOffset() { return _OskButtonOffset; }
	@Override
	public void customizeOskPanelPosition(OskPosition position) {}
	@Override
	public void onOskPanelShowing(boolean isShowing){}
	
	/**
	 * Customize the position of the on screen keyboard button that displays when this control is focused. 
	 */
	public void setOskButtonOffset(Offset offset) { _OskButtonOffset = offset; }
	
	
    /** Interface for listeners of edit committed events. */
    public interface EditCommitListener extends EventListener
    {
		/** Edit was committed. */
		void editCommitted(EventObject evt);
    }

    /** Add an edit committed listener. */
	public void addEditCommitListener(EditCommitListener listener)
    {
		if (_EditCommitListeners == null)
			_EditCommitListeners = new EventListenerList();
		_EditCommitListeners.add(EditCommitListener.class, listener);
    }

    /** Remove an edit committed listener. */
	public void removeEditCommitListener(EditCommitListener listener)
    {
		if (_EditCommitListeners != null)
			_EditCommitListeners.remove(EditCommitListener.class, listener);
    }

	protected void onEditCommitted()
    {
		fireEditCommitted();
    }

	protected void fireEditCommitted()
    {
		if (_EditCommitListeners != null)
		{
	        EventObject evt = new EventObject(this);
	        // getListeners returns an array, so listeners may add or remove themselves during the
	        // loop.
	        for (EditCommitListener listener : _EditCommitListeners.getListeners(EditCommitListener.class))
	        	listener.editCommitted(evt);
		}
    }

	public boolean isEditing()
    {
		return _isEditing;
    }
	// Need to ignore edit requests when we are temporarily switching the text.
	private boolean _ignoreStartEditing;
	
	protected void setEditing(boolean editing)
    {
    	// Acts only on a real change, and refuses to start an edit while setText is running. The
    	// old value is always the inverse of the new one.
    	if (!(_isEditing == editing || (_ignoreStartEditing && editing)))
    	{
    		_isEditing = editing;
    		this.firePropertyChange(EditingProperty, !_isEditing, _isEditing);
    	}
    }

	//
	// On Screen Keyboard Interaction
	//

	/**
	 * Listener for on screen keyboard action commands.
	 */
	public static interface OskActionCommandListener extends EventListener
	{
		/**
		 * Called when an action command is initiated on the on screen keyboard. 
		 */
		void onOskActionCommand(TextField source, OskActionCommand command);
	}

	private List<OskActionCommandListener> _actionCommandListeners;


	/**
	 * Adds an action command listener to the on screen keyboard interaction.
	 */
	public void addOskActionCommandListener(OskActionCommandListener listener)
	{
		if (_actionCommandListeners == null)
			_actionCommandListeners = new ListenerList<OskActionCommandListener>();
		_actionCommandListeners.add(listener);
	}

	/**
	 * Removes an action command listener from the on screen keyboard interaction.
	 */
	public void removeOskActionCommandListener(OskActionCommandListener listener)
	{
		if (_actionCommandListeners != null)
			_actionCommandListeners.remove(listener);
	}

	@Override
	public void onOskActionCommand(OskActionCommand command)
	{
		if (_actionCommandListeners != null)
		{
			for (OskActionCommandListener listener : _actionCommandListeners)
			{
				listener.onOskActionCommand(this, command);
			}
		}
	}
}
