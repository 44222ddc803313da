/*
 * Provides an on-screen keyboard for one Swing dialog or frame, drawn in the window's popup layer.
 * It follows the keyboard focus manager's permanent focus owner and attaches to that component
 * only if it reports a keyboard mode through OnScreenKeyboardTarget. While closed it shows a small
 * open button beside the target; while open it shows a popup with a text, numeric or attribute
 * view chosen from the target's mode. Key buttons build synthetic key events and dispatch them to
 * the focus owner. Move and resize events from the target reposition the popup or the open button.
 */
package meldeto.osk;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import meldeto.application.ResourceManager;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.controls.RelativeValueSlider;
import meldeto.styles.Styles;
import meldeto.uielements.Corners;
import meldeto.uielements.RoundedRectangleBorder;
import meldeto.util.Utilities;
import meldeto.windows.details.AttributeValueField;

import net.miginfocom.swing.MigLayout;

/**
 * Registers itself as a component and hierarchy-bounds listener on the current target only, so
 * move and resize events come from whichever component the keyboard is attached to.
 */
public class OnScreenKeyboard implements ComponentListener, HierarchyBoundsListener {

	private static final String NextText = "> >";
	private static final String PreviousText = "< <";
	private static final String SpaceText = "space";
	private static final String BackspaceText = "backspace";
	private static final String ShiftText = "shift";
	private static final String ExitText = "X";
	private static final String CaretRightText = ">";
	private static final String CaretLeftText = "<";
	public static final String MaxText = "Max";
	public static final String MinText = "Min";
	public static final String DefaultText = "Default";
	public static final String ClearText = "Clear";

	public static final int DEFAULT_HORIZONTAL_GAP = 12;
	

	/**
	 * Set from the open button's preferred width each time an instance is built, so it holds the
	 * width from the latest construction and stays 0 until one exists.
	 */
	private static int s_buttonWidth = 0;
	public static int getButtonWidth() {
		return s_buttonWidth;
	}
	
	/**
	 * Records that the user wants the panel open, which can differ from the popup's real
	 * visibility: setTarget and updateLocation may hide the popup while this flag stays true, so
	 * the popup comes back for the next valid target.
	 */
	private boolean _IsPanelOpen = false;
	private Component _CurrentTarget;
	private final Window _Parent;
	private final JLayeredPane _ParentLayeredPane;

	/**
	 * Shared by the attribute command buttons, which keep an OskActionCommand constant in their
	 * action command; valueOf only accepts a string equal to a constant's name. Buttons pressed
	 * while the target is not an OnScreenKeyboardTarget are ignored.
	 */
	private final ActionListener _DispatchOskActionCommand = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (_CurrentTarget instanceof OnScreenKeyboardTarget) {
				OskActionCommand Command = OskActionCommand.valueOf(e.getActionCommand());
				((OnScreenKeyboardTarget) _CurrentTarget).onOskActionCommand(Command);
			}
		}
	};

    /** Creates new form OnScreenKeyboard */
    public OnScreenKeyboard(JDialog parent) {
    	this((Window) parent);
	}
    
    public OnScreenKeyboard(JFrame parent) {
    	this((Window) parent);
    }
    
    /**
     * initComponents must run first because it creates the popup panel and open button added to
     * the layered pane below. The cast to RootPaneContainer holds because only the JDialog and
     * JFrame constructors reach here.
     */
    private OnScreenKeyboard(Window parent) {
		this._Parent = parent;
        initComponents();

        this._ParentLayeredPane = ((RootPaneContainer)parent).getLayeredPane();
        this._ParentLayeredPane.add(popupPanel, JLayeredPane.POPUP_LAYER);
        this._ParentLayeredPane.add(openButton, JLayeredPane.POPUP_LAYER);

        // The focus listener field is set by its initializer before this body runs, even though it
        // is declared further down.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", _FocusOwnerListener);
        parent.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Removing before adding keeps at most one registration when the window is opened
                // after the constructor already registered the listener, and restores it if an
                // earlier close removed it.
                KeyboardFocusManager KFM = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                KFM.removePropertyChangeListener("permanentFocusOwner", _FocusOwnerListener);
                KFM.addPropertyChangeListener("permanentFocusOwner", _FocusOwnerListener);
            }

            @Override
            public void windowClosed(WindowEvent e) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", _FocusOwnerListener);
            }
        });
     }

    private final PropertyChangeListener _FocusOwnerListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The new owner is null when focus leaves all components; setTarget then hides the
            // keyboard.
            OnScreenKeyboard.this.setTarget((Component)evt.getNewValue());
        }
    };
    
    private JPanel popupPanel;
    private JPanel NumbersView;
    private JPanel TextView;
    private JPanel AttributeView;
    private JButton openButton;
    /**
     * List of the buttons in the text view that only show up when letters are active.
     */
    private List<AbstractButton> TextView_TextButtons;
    /**
     * List of the buttons in the text view that only show up when numbers are active
     */
    private List<AbstractButton> TextView_NumbersButtons;

    private void initComponents() {
        popupPanel = new JPanel();
        popupPanel.setBackground(Styles.dialogBackground);
        popupPanel.setFocusable(false);
        // With no layout, setPanelView places and sizes the active view inside the popup's insets.
        popupPanel.setLayout(null);
        popupPanel.setVisible(false);
		popupPanel.setOpaque(false);
		// Registering an empty mouse listener makes the popup take mouse events itself, so clicks
		// in gaps between keys do not fall through to components beneath it.
		popupPanel.addMouseListener(new MouseAdapter() { });
		RoundedRectangleBorder B = new RoundedRectangleBorder();
		B.setInnerColor(popupPanel.getBackground());
		B.setLineColor(Styles.dialogBorder);
		B.setTransparent(true);
		popupPanel.setBorder(B);

        NumbersView = new JPanel();
        NumbersView.setBackground(popupPanel.getBackground());
        NumbersView.setFocusable(false);
        // Fixed 40 pixel cells form a calculator grid: three digit rows, a row with backspace, 0
        // and '.', then a 30 pixel row with previous, next and close.
        NumbersView.setLayout(new MigLayout("gap 2! 2!, insets 0 0 1 0, hidemode 2", "[40!, fill]", "[40!, fill][40!, fill][40!, fill][40!, fill][30!, fill]"));

        {
        	String[] Numbers = {"789", "456", "123"};
        	CharButton.AddMultiple(Numbers, Numbers, NumbersView, "",
        			null, EnumSet.of(Corners.NORTH_WEST, Corners.NORTH_EAST));
        }
        
		// Sends a key code and a char, so dispatchKeyPress produces pressed, typed and released
		// events.
		KeyButton Temp = new KeyButton("<html>back-<br />space</html>");
		Temp.setFontSmall();
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispatchKeyPress(KeyEvent.VK_BACK_SPACE, '\b');
			}
		});
        NumbersView.add(Temp, "newline");
        
        NumbersView.add(new CharButton('0'), "");
       
        NumbersView.add(new CharButton('.'), "");
        
        Temp = new KeyButton(PreviousText);
        Temp.setFontMedium();
        Temp.setRoundedCorners(EnumSet.of(Corners.SOUTH_WEST));
        Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				previousButtonActionPerformed(evt);
			}
		});
        NumbersView.add(Temp, "newline");
        
        Temp = new KeyButton(NextText);
        Temp.setFontMedium();
        Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				nextButtonActionPerformed(evt);
			}
		});
        NumbersView.add(Temp, "");
        

		Temp = new KeyButton(ExitText);
        Temp.setFontMedium();
        Temp.setRoundedCorners(EnumSet.of(Corners.SOUTH_EAST));
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});
        NumbersView.add(Temp, "");

        // Needed because the popup panel has no layout manager to size its children.
        NumbersView.setSize(NumbersView.getPreferredSize());
        popupPanel.add(NumbersView);


        initTextView();
        popupPanel.add(TextView);

        initAttributeView();
        popupPanel.add(AttributeView);
        
        openButton = new JButton();
        openButton.setIcon(new ImageIcon(
				ResourceManager.getResource("images/osk_button.png")));
        openButton.setBorder(null);
        openButton.setFocusPainted(false);
        openButton.setFocusable(false);
        openButton.setMargin(new Insets(0, 0, 0, 0));
        openButton.setRequestFocusEnabled(false);
        openButton.setRolloverEnabled(false);
        openButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				OSKButtonActionPerformed(evt);
            }
        });
        openButton.setVisible(false);
        openButton.setSize(openButton.getPreferredSize());
        // Taken after setSize so the static width reflects the icon button's preferred size.
        s_buttonWidth = openButton.getWidth();
     }
	
	private void initTextView() {
		TextView = new JPanel();
        TextView.setBackground(popupPanel.getBackground());
        TextView.setFocusable(false);
        // hidemode 3 removes hidden buttons from the grid, which lets the letter set and the
        // symbol set share the same three middle rows while only one of them is visible.
        TextView.setLayout(new MigLayout("gap 1! 1!, insets 0 0 0 0, hidemode 3", "[40!, fill]", "[30!, fill]5[40!, fill][40!, fill][40!, fill]5[40!, fill]"));
        
        {
			KeyButton Temp = new KeyButton(PreviousText);
			Temp.setRoundedCorners(EnumSet.of(Corners.NORTH_WEST));
			Temp.setFontSmall();
			Temp.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					previousButtonActionPerformed(evt);
				}
			});
			TextView.add(Temp, "span 2");
       }
        
		KeyButton Temp = new KeyButton(NextText);
        Temp.setFontSmall();
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				nextButtonActionPerformed(evt);
			}
		});
        TextView.add(Temp, "span 2");
		
		Temp = new KeyButton(ExitText);
        Temp.setRoundedCorners(EnumSet.of(Corners.NORTH_EAST));
		Temp.setFontSmall();
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});
        // Previous and next span two cells each, so skipping five puts the close key in the tenth
        // column, matching the ten-key rows below.
        TextView.add(Temp, "skip 5, wrap");
		
		// Created before the character rows so every row can share it as their shift state; it is
		// styled and placed later, at the start of the bottom row.
		final JToggleButton Shift = new JToggleButton(ShiftText);

		String[] Letters = {"qwertyuiop", "asdfghjkl;", "zxcvbnm."};
		String[] Letters_Shifted = {"QWERTYUIOP", "ASDFGHJKL:", "ZXCVBNM>"};
		// Copied into a new list so the mode switch key can be appended to the set it is shown and
		// hidden with.
		TextView_TextButtons = new ArrayList<AbstractButton>(CharButton.AddMultiple(Letters, Letters_Shifted, TextView, "", Shift));
		
		Temp = new KeyButton("numbers");
		Temp.setFontSmall();
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setTextViewSubMode(false);
			}
		});
		// Eight keys in the last letter row plus this two-cell key make ten columns, then the grid
		// wraps.
		TextView.add(Temp, "span 2, wrap");
		TextView_TextButtons.add(Temp);
		
		String[] Numbers = {"0123456789", "!@#$%^&*()", "`+-[]',."};
		String[] Numbers_Shifted = {"          ", "          ", "~=_{}\"<>"};
		TextView_NumbersButtons = new ArrayList<AbstractButton>(CharButton.AddMultiple(Numbers, Numbers_Shifted, TextView, "", Shift));
		
		Temp = new KeyButton("text");
		Temp.setFontSmall();
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setTextViewSubMode(true);
			}
		});
		TextView.add(Temp, "span 2, wrap");
		TextView_NumbersButtons.add(Temp);
		
		KeyButton.StyleButton(Shift);
		Shift.setFont(Styles.OskButton_Font_Medium);
		((KeyButtonBorder)Shift.getBorder()).setCorners(EnumSet.of(Corners.SOUTH_WEST));
		TextView.add(Shift, "span 2");
		Temp = new KeyButton(CaretLeftText);
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// CHAR_UNDEFINED means a caret move sends pressed and released events but no typed
				// event.
				dispatchKeyPress(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
			}
		});
		TextView.add(Temp, "");
		
		Temp = new KeyButton(SpaceText);
		Temp.setFontMedium();
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// A char with no key code sends only a typed event, plus a pressed event when the
				// focus owner is a combo box.
				dispatchKeyPress(' ');
			}
		});
		TextView.add(Temp, "span 4");

		Temp = new KeyButton(CaretRightText);
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispatchKeyPress(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
			}
		});
		TextView.add(Temp, "");
		Temp = new KeyButton(BackspaceText);
		Temp.setFontSmall();
		Temp.setRoundedCorners(EnumSet.of(Corners.SOUTH_EAST));
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispatchKeyPress(KeyEvent.VK_BACK_SPACE, '\b');
			}
		});
		// Shift (2), left caret (1), space (4), right caret (1) and backspace (2) fill the ten
		// columns.
		TextView.add(Temp, "span 2");
		
		
		TextView.setSize(TextView.getPreferredSize());
	}
	
	
	private void initAttributeView() {
		AttributeView = new JPanel();
        AttributeView.setBackground(popupPanel.getBackground());
        AttributeView.setFocusable(false);
        // Three 40 pixel key columns, a 10 pixel gap, then a wider column for the Max, Default,
        // Min and Clear commands, with the slider placed beside them.
        AttributeView.setLayout(new MigLayout("gap 2! 2!, insets 0 0 1 0, hidemode 2", "[40!, fill][40!, fill][40!, fill]10[60!, fill]", "[40!, fill][40!, fill][40!, fill][40!, fill]3[30!, fill]"));

        {
        	String[] Numbers = {"789", "456", "123"};
        	CharButton.AddMultiple(Numbers, Numbers, AttributeView, "",
        			null, EnumSet.of(Corners.NORTH_WEST, Corners.NORTH_EAST));
        }
        
		KeyButton Temp = new KeyButton("<html>back-<br />space</html>");
		Temp.setFontSmall();
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispatchKeyPress(KeyEvent.VK_BACK_SPACE, '\b');
			}
		});
        AttributeView.add(Temp, "newline");
        
        AttributeView.add(new CharButton('0'), "");
       

		Temp = new KeyButton("<html>N/C</html>");
        Temp.setFontMedium();
		// Carries the command name so the shared dispatcher can turn it back into NoChangeAction.
		Temp.setActionCommand(OskActionCommand.NoChangeAction.name());
		Temp.addActionListener(_DispatchOskActionCommand);
        AttributeView.add(Temp, "");
        
        Temp = new KeyButton(PreviousText);
        Temp.setFontMedium();
        Temp.setRoundedCorners(EnumSet.of(Corners.SOUTH_WEST));
        Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				previousButtonActionPerformed(evt);
			}
		});
        AttributeView.add(Temp, "newline");
        
        Temp = new KeyButton(NextText);
        Temp.setFontMedium();
        Temp.setRoundedCorners(EnumSet.of(Corners.SOUTH_EAST));
        Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				nextButtonActionPerformed(evt);
			}
		});
        AttributeView.add(Temp, "skip 1");
        

		Temp = new KeyButton(ExitText);
        Temp.setFontMedium();
        Temp.setRoundedCorners(EnumSet.of(Corners.SOUTH_EAST));
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});
        AttributeView.add(Temp, "skip 1");
		
		Object[] NameAndActions = {
				MaxText, OskActionCommand.MaxAction,
				DefaultText, OskActionCommand.DefaultAction,
				MinText, OskActionCommand.MinAction,
				ClearText, OskActionCommand.ClearAction,
		};
		// Reads the array as text and command pairs, so its length must stay even.
		for (int Index = 0 ; Index < NameAndActions.length ; Index += 2) {
			String Text = (String) NameAndActions[Index];
			String ActionText = NameAndActions[Index + 1].toString();

			Temp = new KeyButton("<html><center>" + Text + "</center></html>");
			Temp.setFontSmall();
			Temp.setActionCommand(ActionText);
			Temp.addActionListener(_DispatchOskActionCommand);
			// Pairs at indexes 0, 2, 4 and 6 go to rows 0, 1, 2 and 3 of the command column.
			int Row = Index / 2;
	        AttributeView.add(Temp, "cell 3 " + Row);
		}

		RelativeValueSlider ValueSlider = new RelativeValueSlider(RelativeValueSlider.Sizes.Normal);
		ValueSlider.defineRanges(RelativeValueSlider.StockRanges.Thirds_Max10);
		ValueSlider.addAdjustValueListener(new RelativeValueSlider.AdjustValueListerner() {
			@Override public void AdjustValue(RelativeValueSlider source, int RelativeAmount) {
				// Slider movements are only applied to an AttributeValueField target; any other
				// target ignores them.
				if (_CurrentTarget instanceof AttributeValueField) {
					AttributeValueField Attr = (AttributeValueField)_CurrentTarget;
					Attr.adjustValue(RelativeAmount);
				}
			}});
		AttributeView.add(ValueSlider, "cell 4 0, spany 4");
		
        AttributeView.setSize(AttributeView.getPreferredSize());
	}

	/** The returned JPanel is not attached to any OSK; its keys are dispatched to the current focus owner. */
	public static JPanel createStaticKeyboard() {
		// Static and independent of any instance, so it has no previous, next, close or mode
		// switch keys; each key sends to whichever component has focus when it is pressed.
		JPanel rv = new JPanel();
        rv.setFocusable(false);
        rv.setLayout(new MigLayout("gap 1! 1!, insets 10 0 10 0, align 50% 50%", "[40, fill]", "[40, fill][40, fill][40, fill][40, fill]10[40, fill]"));
        
        {
			final JToggleButton Shift = new JToggleButton(ShiftText);
	        String[] Keys =     {"1234567890", "qwertyuiop", "asdfghjkl;", "zxcvbnm,."};
			String[] Shifted =  {"!@#$%^&*()", "QWERTYUIOP", "ASDFGHJKL:", "ZXCVBNM<>"};
			CharButton.AddMultiple(Keys, Shifted, rv, "", Shift);
			
			KeyButton.StyleButton(Shift);
			Shift.setFont(Styles.OskButton_Font_Medium);
			// The bottom row is shift (2 cells), a skipped cell, space (4), a skipped cell and
			// backspace (2), ten columns in total.
			rv.add(Shift, "newline, span 2");
        }
		
		KeyButton Temp = new KeyButton(SpaceText);
		Temp.setFontMedium();
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispatchKeyPress(' ');
			}
		});
		rv.add(Temp, "skip 1, span 4");

		Temp = new KeyButton(BackspaceText);
		Temp.setFontSmall();
		Temp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispatchKeyPress(KeyEvent.VK_BACK_SPACE, '\b');
			}
		});
		rv.add(Temp, "skip 1, span 2");
		return rv;
	}
	
	private void OSKButtonActionPerformed(ActionEvent evt) {
		openPanel();
	}

	private void previousButtonActionPerformed(ActionEvent evt) {
		// Moving focus fires the permanent focus owner listener, which retargets the keyboard to
		// the new component.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
	}

	private void nextButtonActionPerformed(ActionEvent evt) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
	}

	private void closeButtonActionPerformed(ActionEvent evt) {
		closePanel();
	}

	private void setTextViewSubMode(boolean IsText) {
		// Hide is always the list not chosen as Show, so exactly one of the two button sets ends
		// up visible.
		List<AbstractButton> Show = (IsText ? this.TextView_TextButtons : this.TextView_NumbersButtons);
		List<AbstractButton> Hide = (Show == this.TextView_NumbersButtons ? this.TextView_TextButtons : this.TextView_NumbersButtons);
		for (AbstractButton Button : Show) {
			Button.setVisible(true);
		}
		for (AbstractButton Button : Hide) {
			Button.setVisible(false);
		}
	}
	
	/**
	 * Accepts only a showing component inside this window that implements OnScreenKeyboardTarget
	 * and reports a mode other than None; isAncestorOf is false for the window itself.
	 */
	private boolean CanBeTargetted(Component Target) {
		boolean rv;
		if (Target == null || !Target.isShowing()) {
			rv = false;
		} else if (!_Parent.isAncestorOf(Target)) {
			rv = false;
		} else if (Target instanceof OnScreenKeyboardTarget) {
			OnScreenKeyboardTarget OSKT = (OnScreenKeyboardTarget)Target;
			rv = (OSKT.getOskMode() != KeyboardMode.None);
		} else {
			rv = false;
		}
		return rv;
	}

    /**
     * Attaches the keyboard to the given component. If the component cannot be
     * targeted, both the popup and the open button are hidden.
     *
     * @param Target the component to attach to, or null
     */
    public void setTarget(Component Target) {
		// Setting the same target again does nothing, so repeated focus events for one component
		// cause no work.
		if (Target != _CurrentTarget) {
			if (_CurrentTarget != null) {
				_CurrentTarget.removeComponentListener(this);
				_CurrentTarget.removeHierarchyBoundsListener(this);
				// The old target is told the panel is hiding for it only if the panel was open
				// while it was attached.
				if (isPanelOpen() && _CurrentTarget instanceof OnScreenKeyboardTarget) {
					OnScreenKeyboardTarget OSKT = (OnScreenKeyboardTarget)_CurrentTarget;
					OSKT.onOskPanelShowing(false);
				}
				_CurrentTarget = null;
			}
			
			if (!CanBeTargetted(Target)) {
				_CurrentTarget = null;
				popupPanel.setVisible(false);
				openButton.setVisible(false);
				
			} else if (!Target.isValid()) {
				setTarget(null);
				
				// Start with setting the target to null to remove listeners, then
				// re-set it later.
				SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
					// Reads the focus owner again when the event runs instead of reusing Target,
					// so a focus change in the meantime wins.
					setTarget(KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner());
				}});
				
			} else {
				_CurrentTarget = Target;
				_CurrentTarget.addComponentListener(this);
				_CurrentTarget.addHierarchyBoundsListener(this);
				// An open panel stays open across target changes, so the popup is shown for the
				// new target without another press of the open button.
				if (isPanelOpen()) {
					popupPanel.setVisible(true);
					updateView();
				} else {
					openButton.setVisible(true);
				}
				updateLocation();
			}
		}
	}
    
    public boolean isPopupVisible() {
    	// Reports real visibility, which may be false while the panel is still marked open.
    	return popupPanel.isVisible();
    }
    
    /** If the popup is visible for any reason, this will close it. */
	public void closeIfVisible() {
		// Depends on real visibility, so a panel marked open but hidden for lack of a target is
		// not closed here.
		if (isPopupVisible()) {
			closePanel();
		}
    }

	public void toggleVisible() {
		// Depends on the open flag rather than visibility, so a hidden but open panel is closed by
		// a toggle.
		if (isPanelOpen()) {
			closePanel();
		} else {
			openPanel();
		}
	}

    private boolean isPanelOpen() {
    	return _IsPanelOpen;
    }
    
    private void closePanel() {
        _IsPanelOpen = false;
        popupPanel.setVisible(false);
        // Shown unconditionally; updateLocation hides it again when there is no showing target.
        openButton.setVisible(true);
        updateLocation();
        
         if (_CurrentTarget instanceof OnScreenKeyboardTarget) {
        	 ((OnScreenKeyboardTarget)_CurrentTarget).onOskPanelShowing(false);
         }
    }

    private void openPanel() {
        _IsPanelOpen = true;
        popupPanel.setVisible(true);
        openButton.setVisible(false);
        updateView();
        updateLocation();
    }

	private void updateView() {
		// Targets that are not OnScreenKeyboardTarget get the text view; any mode other than Text,
		// Numeric or Attribute makes setPanelView throw.
		KeyboardMode TargetMode = (_CurrentTarget instanceof OnScreenKeyboardTarget
				? ((OnScreenKeyboardTarget)_CurrentTarget).getOskMode() : KeyboardMode.Text);
		// Passes false because every caller runs updateLocation right after.
		setPanelView(TargetMode, false);
        if (_CurrentTarget instanceof OnScreenKeyboardTarget) {
        	 ((OnScreenKeyboardTarget)_CurrentTarget).onOskPanelShowing(true);
        }
	}
		
    private void updateLocation() {
		final int EDGE_SPACING = 10;
 
		
		if (isPanelOpen()) {
			// The target may change the default position; the popup is hidden if the result has no
			// showing reference component.
			OskPosition Position = new OskPosition(_CurrentTarget, popupPanel.getSize());
			if (_CurrentTarget instanceof OnScreenKeyboardTarget) {
				OnScreenKeyboardTarget OSKT = (OnScreenKeyboardTarget)_CurrentTarget;
				OSKT.customizeOskPanelPosition(Position);
			}

			if (Position.getRelativeToCompontent() == null || !Position.getRelativeToCompontent().isShowing()) {
				popupPanel.setVisible(false);
			} else {
				Point location = convertScreenCoordinatesToParent(Position.getRelativeToCompontent().getLocationOnScreen());
				Dimension SizeOfRelativeToComponent = Position.getRelativeToCompontent().getSize();

				// Calculate the Y location
				switch (Position.getVerticalLocation()) {
					case Above:
						location.y -= popupPanel.getHeight();
						break;
					case Middle:
						// For example, a 30 pixel component at y 100 and a 200 pixel popup give
						// 100 + 15 - 100 = 15 before the offset.
						location.y =  location.y + (SizeOfRelativeToComponent.height / 2) - (popupPanel.getHeight() / 2);
						break;
					case Below:
						location.y +=  SizeOfRelativeToComponent.height;
						break;
					default:
						throw new UnexpectedEnumerationException(Position.getVerticalLocation());
				}
				location.y += Position.getVerticalOffset();
				
				// Calculate the X
				switch (Position.getHorizontalLocation()) {
					case Left:
				        break;
				    case Center:
						// A 200 pixel wide component and a 440 pixel popup shift x by (200 - 440)
						// / 2 = -120, centring the popup over it.
						location.x +=  (SizeOfRelativeToComponent.width - popupPanel.getWidth()) / 2;
				        break;
				    case Right:
				        location.x +=  SizeOfRelativeToComponent.width;
						break;
					default:
						throw new UnexpectedEnumerationException(Position.getHorizontalLocation());
				}
				location.x +=  Position.getHorizontalOffset();

				if (location.x < EDGE_SPACING) {
					location.x = EDGE_SPACING;
				} else if ((location.x + popupPanel.getWidth() + EDGE_SPACING) > _Parent.getWidth()) {
					location.x = _Parent.getWidth() - EDGE_SPACING - popupPanel.getWidth();
				}
				
				if (location.y < EDGE_SPACING) {
					location.y = EDGE_SPACING;
				} else if ((location.y + popupPanel.getHeight() + EDGE_SPACING) > _Parent.getHeight()) {
					location.y = _Parent.getHeight() - EDGE_SPACING - popupPanel.getHeight();
				}
				popupPanel.setLocation(location);
				// Keeps the popup above other components in the popup layer, such as the open
				// button.
				_ParentLayeredPane.moveToFront(popupPanel);
			}
		} else if (_CurrentTarget == null || !_CurrentTarget.isShowing()) {
			openButton.setVisible(false);
		} else {
			Point location = getTargetLocationInParent();
			if (_CurrentTarget instanceof OnScreenKeyboardTarget
					&& ((OnScreenKeyboardTarget)_CurrentTarget).getOskButtonOffset() != null) {
				OnScreenKeyboardTarget OSKT = (OnScreenKeyboardTarget)_CurrentTarget;
				location = OSKT.getOskButtonOffset().Resolve(location,
						_CurrentTarget.getSize(),
						openButton.getSize());
			} else {
				// Default placement: vertically centred and 12 pixels right of the target; a
				// 150x30 target at (50, 100) with a 20 pixel button gives (212, 105).
				location.y =  location.y + (_CurrentTarget.getHeight() / 2) - (openButton.getHeight() / 2);
				location.x += + _CurrentTarget.getWidth() + DEFAULT_HORIZONTAL_GAP;
			}
			openButton.setLocation(location);
			_ParentLayeredPane.moveToFront(openButton);
		}
    }

	private Point getTargetLocationInParent() {
		// Inside a viewport, the viewport's location is used instead of the target's
		return (_CurrentTarget.getParent() instanceof JViewport
				? convertScreenCoordinatesToParent(_CurrentTarget.getParent().getLocationOnScreen())
				: convertScreenCoordinatesToParent(_CurrentTarget.getLocationOnScreen()));
	}

	private Point convertScreenCoordinatesToParent(Point ScreenCoordinates) {
		return Utilities.convertScreenCoordinatesToParent(ScreenCoordinates, _Parent);
	}

	private static Point convertComponentCoordinatesToScreen(Point ComponentCoordinates, Point ComponentLocationOnScreen) {
		return new Point(
				ComponentLocationOnScreen.x + ComponentCoordinates.x,
				ComponentLocationOnScreen.y + ComponentCoordinates.y);
	}

	
    private void setPanelView(KeyboardMode Mode, boolean updateLocation) {
		// Only one view is visible at a time; the others are hidden before the active one is
		// customized and shown.
		Component[] AllPanels = {NumbersView, TextView, AttributeView};

		Component Active;
		switch (Mode) {
		case Text: Active = TextView; break; 
		case Numeric: Active = NumbersView; break;
		case Attribute: Active = AttributeView; break; 
		default:
			throw new UnexpectedEnumerationException(Mode);
		}
		for (Component panel : AllPanels) {
			if (panel != Active) {
				panel.setVisible(false);
			}
		}
		
		KeyboardMode TargetMode = (_CurrentTarget instanceof OnScreenKeyboardTarget
				? ((OnScreenKeyboardTarget)_CurrentTarget).getOskMode() : Mode);
		CustomizeView(Active, TargetMode);
		Active.setVisible(true);

		// resize to fit preferred size
		Dimension D = Active.getPreferredSize();
		Insets inset = popupPanel.getInsets();
		D.width += inset.left + inset.right;
		D.height += inset.top + inset.bottom;
		Active.setLocation(inset.left, inset.top);
		Active.setSize(Active.getPreferredSize());
		popupPanel.setSize(D);
		if (updateLocation) {
			updateLocation();
		}
	}

	private void CustomizeView(Component ActiveView, KeyboardMode TargetMode) {
		// Each time the text view is shown it returns to letters, and a text field's contents are
		// selected so the first typed key replaces them.
		if (ActiveView == TextView) {
			if (_CurrentTarget instanceof JTextField) {
				((JTextField)_CurrentTarget).selectAll();
			}
			setTextViewSubMode(true);
		}
	}

	/**
	 * This is used to notify the OnScreenKeyboard whenever an on screen
	 * control gets repainted directly.  The popup is repainted if the
	 * painted area overlaps it.
	 */
	public void NotifyPaintedDirectly(Component paintedComponent, Rectangle ComponentArea) {
		// Both rectangles are compared in screen coordinates, since the painted component and the
		// popup have different parents.
		if (isPopupVisible()) {
			Rectangle ScreenArea = new Rectangle(
					convertComponentCoordinatesToScreen(ComponentArea.getLocation(), paintedComponent.getLocationOnScreen()),
					ComponentArea.getSize());
			Rectangle PopUp = popupPanel.getBounds();
			PopUp.setLocation(popupPanel.getLocationOnScreen());
			if (PopUp.intersects(ScreenArea)) {
				popupPanel.repaint();
			}
		}
	}
	
	@Override
	public void componentHidden(ComponentEvent e) { }

	@Override
	public void componentMoved(ComponentEvent e) {
		// Keeps the popup or the open button next to the target as the target moves or resizes.
		updateLocation(); 
	}

	@Override
	public void componentResized(ComponentEvent e) { 
		updateLocation(); 
	}

	@Override
	public void componentShown(ComponentEvent e) { }

	@Override
	public void ancestorMoved(HierarchyEvent e) { 
		// Handles moves of any ancestor, such as a scrolled viewport or a moved window, which
		// change the target's position without a componentMoved event.
		updateLocation();
	}

	@Override
	public void ancestorResized(HierarchyEvent e) { }

	static void dispatchKeyPress(char CharCode) {
		dispatchKeyPress(KeyEvent.VK_UNDEFINED, CharCode);
	}
	
	static void dispatchKeyPress(int KeyCode, char CharCode) {
		KeyboardFocusManager KFM = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Events go to the focus owner at call time rather than to the stored target.
		Component Target = KFM.getFocusOwner();

		// Combo boxes also get a KEY_PRESSED event for plain characters.
		if (Target instanceof JComboBox || KeyCode != KeyEvent.VK_UNDEFINED) {
			KeyEvent ke = new KeyEvent(Target, KeyEvent.KEY_PRESSED, 0,
					KeyEvent.VK_UNDEFINED, KeyCode, CharCode);
			KFM.dispatchKeyEvent(ke);
		}
		
		if (CharCode != KeyEvent.CHAR_UNDEFINED) {
			// KeyEvent requires VK_UNDEFINED as the key code of a typed event, so only the char is
			// carried here.
			KeyEvent ke = new KeyEvent(Target, KeyEvent.KEY_TYPED, 0,
					KeyEvent.VK_UNDEFINED, KeyEvent.VK_UNDEFINED, CharCode);
			KFM.dispatchKeyEvent(ke);
		}

		if (KeyCode != KeyEvent.VK_UNDEFINED) {
			KeyEvent ke = new KeyEvent(Target, KeyEvent.KEY_RELEASED, 0,
					KeyEvent.VK_UNDEFINED, KeyCode, CharCode);
			KFM.dispatchKeyEvent(ke);
		}
	}
}
