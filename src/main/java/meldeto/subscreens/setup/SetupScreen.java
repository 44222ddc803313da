package meldeto.subscreens.setup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import meldeto.application.ExceptionHandling;
import meldeto.controls.BottomMenu;
import meldeto.controls.SubScreenContainer;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.subscreens.SubScreen;
import meldeto.subscreens.setup.patch.PatchManagementScreen;

/**
 * <p>
 * This is a container screen for <code>SubScreen</code> children
 * that are use for configuring the behavior of the software
 * in some way.  It allows multiple child screens without additional
 * <code>BottomMenu</code> buttons.
 * </p>
 *
 *
 */
@SuppressWarnings("serial")
public class SetupScreen extends SubScreen
{
	// Name of screen to display when this screen first goes to the front
	private String _startUpScreen = null;
	
	// Used by sub-screens to affect button states
	private BottomMenu _Menu;
	
	// The handler of sub-screens
	private SubScreenContainer screenContainer;
	
	/**
	 * Creates new form SetupScreen
	 */
	public SetupScreen()
	{
		super(false, false);
		initComponents();
	}

	// -----------------------------------------------------------------------
	/**
	 * <p>
	 * Set up this screen once the menu is available.
	 * </p>
	 * 
	 * @param Menu Control that contains menu buttons for current screen
	 */
	@Override
	public void initializeOnce(BottomMenu Menu)
	{
		// Always do this
		super.initializeOnce(Menu);

		// Save this so that child screens can have access to it
		_Menu = Menu;
		
		// Give access to the menu as well
		screenContainer.setMenu(Menu);
		
		// Initial "none" selected button is just to get zero button selected
		noneButton.setVisible(false);
		// Default to the hidden button, which maps to MainSubScreen.
		AbstractButton selected = noneButton;
		
		// See if the user wants to select one of the other screens first
		if (_startUpScreen != null)
		{
			// Select a button based on the user's choice of initial screen
			AbstractButton temp = getMenuButtonByText(_startUpScreen);
			// An unknown start-up name is ignored and the hidden default stays selected.
			if (temp != null)
			{
				// No button is OK; otherwise, switch to the one we want
				selected = temp;
			}
		}
		// ButtonGroup.setSelected fires no action, so no sub-screen is created here.
		// screenGotFocus creates it through updateSubScreen.
		setupButtonGroup.setSelected(selected.getModel(), true);
	}
	
	@Override
	public void screenActivated()
	{
		// Be sure to do this
		super.screenActivated();
	}
	
	// -----------------------------------------------------------------------
	/**
	 * Prepares buttons when activating the screen.
	 * 
	 * @param Menu Control that contains menu buttons for current screen
	 */
	@Override
	public void screenGotFocus(BottomMenu Menu)
	{
		// Set the default state of the menu buttons
		super.screenGotFocus(Menu);
		// Defaults go in first, and the child is reactivated after them, so any menu changes the
		// child makes win.
		setMenuDefaults(Menu);
		
		// Give the sub-screen a chance to work
		screenContainer.onParentReactivated();
		
		// If no sub-screen is showing yet, show the one for the selected
		// button.
		if (screenContainer.getCurrent() == null)
		{
			// An existing sub-screen is kept as it is. Only the first focus, with nothing shown
			// yet, creates one from the selected button.
			updateSubScreen();
		}
	}
	
	/**
	 * Channel commands and preview are turned off. Each child screen turns on what it needs after
	 * this.
	 */
	private void setMenuDefaults(BottomMenu Menu)
	{
		// Set the default state; children can alter as needed
		Menu.setChannelCommandState(false);
		Menu.setPreviewState(false, false);
	}

	// -----------------------------------------------------------------------
	/**
	 * Notification that the screen has lost the focus.
	 */
	@Override
	public void screenLostFocus()
	{
		// Allow the sub-screen to do some cleanup work
		screenContainer.onParentDeactivated();
		
		// Be sure to do this
		super.screenLostFocus();
	}

	// -----------------------------------------------------------------------
	/**
	 * Switches menu buttons based on events received from the console.
	 * 
	 * @param evt Information about buttons and values that were clicked
	 */
	@Override
	public void hardwareButtonClicked(HardwareButtonEvent evt)
	{
		// Forward event to the sub-screen from the main menu
		SubScreen child = screenContainer.getCurrent();
		// There is no child before the first sub-screen is shown. The event still reaches super in
		// either case.
		if (child != null)
		{
			child.hardwareButtonClicked(evt);
		}
			
		// Put normal code in this method after this point
		// NOTE: You might need a "return" to keep the code from going on
		super.hardwareButtonClicked(evt);
	}
	
	// -----------------------------------------------------------------------
	/**
	 * Changes the currently active sub-screen.
	 * 
	 * @param New The new screen to be used
	 */
	void setSubScreen(SubScreen New)
	{
		// Reset state since the menu buttons can have changed from previous
		setMenuDefaults(_Menu);

		// See if this screen knows what switches around sub-screens
		if (New instanceof ChildScreen)
		{
			// Let sub-screen switch things around
			((ChildScreen)New).setParent(this);
		}
		
		// Show the new screen
		screenContainer.showScreen(New, true);
	}
	
	/**
	 * Case-insensitive search over every button in the group, including the hidden noneButton.
	 * Returns null when nothing matches or when ButtonText is null.
	 */
	private AbstractButton getMenuButtonByText(String ButtonText)
	{
		AbstractButton rv = null;

		// Enumerate the buttons looking for matching text; return the first one
		Enumeration<AbstractButton> e = setupButtonGroup.getElements();
		while (e.hasMoreElements())
		{
			// Get the current button
			AbstractButton Button = e.nextElement();

			// If the text matches, then return the button
			if (Button.getText().equalsIgnoreCase(ButtonText))
			{
				// Remember this and stop looking
				rv = Button;
				// The first match in the order buttons were added to the group wins.
				break;
			}
		}
		
		// Return whatever we got, maybe nothing at all
		return rv;
	}

	/**
	 * Specifies the name of the screen to display when activated.
	 * 
	 * @param Name Name of the screen to display when activated
	 */
	public void setMenuScreen(String Name)
	{
		// See if everything is ready for a screen change or not yet
		if (screenContainer.getCurrent() == null)
		{
			// Just remember this and do the selection later; too early
			_startUpScreen = Name;
		}
		else
		{
			// It is good to go, look up desired button and alter it
			AbstractButton b = getMenuButtonByText(Name);
			// A null result (unknown name) changes nothing.
			if ((b != null) && !b.isSelected())
			{
				// doClick runs menuButtonActionPerformed before returning. The isSelected guard
				// matters because a click on the selected button would switch back to noneButton
				// instead.
				b.doClick();
			}
		}
	}
	
	// -----------------------------------------------------------------------
	/**
	 * <p>
	 * Called when a new screen needs to displayed by menu selection or
	 * when the screen gets the focus.
	 * </p>
	 */
	private void updateSubScreen()
	{
		// Get the desired type, providing it is something else
		Class type = getSubScreenType();
		// isInstance(null) is false, so with no current sub-screen a new one is always made. When
		// the current screen already has the wanted type, the existing instance and its state are
		// kept.
		if ((type != null) && !type.isInstance(screenContainer.getCurrent()))
		{
			// Switch to the new screen
			try
			{
				// Get a new instance of the type
				setSubScreen((SubScreen)type.newInstance());
			}
			catch (InstantiationException notused)
			{
				// On failure the error is logged and the previous sub-screen stays showing.
				ExceptionHandling.Log(notused);
			}
			catch (IllegalAccessException notused)
			{
				ExceptionHandling.Log(notused);
			}
		}
	}

	// -----------------------------------------------------------------------
	/**
	 * Returns the type of class currently selected on the navigation menu.
	 * 
	 * @return Highlighted class type for display
	 */
	private Class getSubScreenType()
	{
		// Stays null only if no button in the group is selected. In that case updateSubScreen does
		// nothing.
		Class rv = null;

		// See what button is active
		if (patchButton.isSelected())
		{
			rv = PatchManagementScreen.class;
		}
		else if (showButton.isSelected())
		{
			rv = ShowScreen.class;
		}
		else if (clearButton.isSelected())
		{
			rv = ClearScreen.class;
		}
		else if (settingsButton.isSelected())
		{
			rv = SettingsScreen.class;
		}
		else if (updatesButton.isSelected())
		{
			rv = UpdateScreen.class;
		}
		else if (parkButton.isSelected()) {
			rv = ParkScreen.class;
		}
		else if (dmxAssignmentButton.isSelected()) {
			rv = DmxAssignment.class;
		}
		else if (controlFeatures.isSelected()) {
			rv = ControlFeatures.class;
		}
		else if (noneButton.isSelected())
		{
			// noneButton is tested last, so any other selected button takes precedence over it. It
			// maps to MainSubScreen, the screen shown when no menu button is chosen.
			rv = MainSubScreen.class;
		}

		// Return the class
		return rv;
	}

	// -----------------------------------------------------------------------
	/**
	 * Interface to be used to access the parent screen after the child
	 * window is set up.
	 */
	interface ChildScreen
	{
		// ---------------------------------------------------------------
		/**
		 * Reference to the parent screen that contains the child screen,
		 * and which can be used to alter details about the menu for the
		 * child screen (each child might need to alter the menu in a
		 * different way).
		 * 
		 * @param parent Reference to the parent screen 
		 */
		public void setParent(SetupScreen parent);
	}
	
	// -----------------------------------------------------------------------
	/**
	 * This method is called from within the constructor to initialize the
	 * form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
	private void initComponents()
	{
		setupButtonGroup = new ButtonGroup();
		topPanel = new JPanel();
		patchButton = new JButton();
		dmxAssignmentButton = new JButton();
		controlFeatures = new JButton();
		settingsButton = new JButton();
		clearButton = new JButton();
		parkButton = new JButton();
		showButton = new JButton();
		updatesButton = new JButton();
		noneButton = new JButton();
		screenContainer = new SubScreenContainer();

		setLayout(new BorderLayout());

		topPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
		topPanel.setFocusable(false);
		topPanel.setMinimumSize(new Dimension(639, 72));
		topPanel.setOpaque(false);
		topPanel.setPreferredSize(new Dimension(768, 72));
		// 0 is FlowLayout.LEFT, with no gaps. Buttons sit edge to edge from the 20-pixel left and
		// top border.
		topPanel.setLayout(new FlowLayout(0, 0, 0));

		patchButton.setFont(Styles.buttonsFont);
		patchButton.setForeground(new Color(255, 255, 255));
		patchButton.setIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button.png")));
		patchButton.setMnemonic('P');
		patchButton.setText("Patch");
		patchButton.setBorderPainted(false);
		// Group membership is what getSubScreenType and getMenuButtonByText look at. A button left
		// out of the group can never select a screen.
		setupButtonGroup.add(patchButton);
		patchButton.setContentAreaFilled(false);
		patchButton.setFocusPainted(false);
		patchButton.setFocusable(false);
		// Centres the text over the button image.
		patchButton.setHorizontalTextPosition(SwingConstants.CENTER);
		patchButton.setIconTextGap(-22);
		patchButton.setMargin(new Insets(0, 0, 0, 0));
		patchButton.setPreferredSize(new Dimension(102, 39));
		patchButton.setPressedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		patchButton.setSelectedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		patchButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Every menu button shares this handler, which works from the event source.
				menuButtonActionPerformed(evt);
			}
		});
		topPanel.add(patchButton);

		dmxAssignmentButton.setForeground(new Color(255, 255, 255));
		dmxAssignmentButton.setMnemonic('D');
		dmxAssignmentButton.setText("Dmx Assignment");
		dmxAssignmentButton.setBorderPainted(false);
		setupButtonGroup.add(dmxAssignmentButton);
		dmxAssignmentButton.setContentAreaFilled(false);
		dmxAssignmentButton.setFocusPainted(false);
		dmxAssignmentButton.setFocusable(false);
		dmxAssignmentButton.setHorizontalTextPosition(SwingConstants.CENTER);
		dmxAssignmentButton.setIconTextGap(-22);
		dmxAssignmentButton.setMargin(new Insets(0, 0, 0, 0));
		dmxAssignmentButton.setPreferredSize(new Dimension(180, 39));
		StyleManager.Apply(dmxAssignmentButton, ButtonClass.Normal);
		dmxAssignmentButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				menuButtonActionPerformed(evt);
			}
		});
		topPanel.add(dmxAssignmentButton);

		controlFeatures.setForeground(new Color(255, 255, 255));
		controlFeatures.setMnemonic('F');
		controlFeatures.setText("Control Features");
		controlFeatures.setBorderPainted(false);
		setupButtonGroup.add(controlFeatures);
		controlFeatures.setContentAreaFilled(false);
		controlFeatures.setFocusPainted(false);
		controlFeatures.setFocusable(false);
		controlFeatures.setHorizontalTextPosition(SwingConstants.CENTER);
		controlFeatures.setIconTextGap(-22);
		controlFeatures.setMargin(new Insets(0, 0, 0, 0));
		controlFeatures.setPreferredSize(new Dimension(180, 39));
		StyleManager.Apply(controlFeatures);
		controlFeatures.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				menuButtonActionPerformed(evt);
			}
		});
		topPanel.add(controlFeatures);

		settingsButton.setFont(Styles.buttonsFont);
		settingsButton.setForeground(new Color(255, 255, 255));
		settingsButton.setIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button.png")));
		settingsButton.setMnemonic('S');
		settingsButton.setText("Settings");
		settingsButton.setBorderPainted(false);
		setupButtonGroup.add(settingsButton);
		settingsButton.setContentAreaFilled(false);
		settingsButton.setFocusPainted(false);
		settingsButton.setFocusable(false);
		settingsButton.setHorizontalTextPosition(SwingConstants.CENTER);
		settingsButton.setIconTextGap(-22);
		settingsButton.setMargin(new Insets(0, 0, 0, 0));
		settingsButton.setPreferredSize(new Dimension(102, 39));
		settingsButton.setPressedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		settingsButton.setSelectedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		settingsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				menuButtonActionPerformed(evt);
			}
		});
		topPanel.add(settingsButton);

		clearButton.setFont(Styles.buttonsFont);
		clearButton.setForeground(new Color(255, 255, 255));
		clearButton.setIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button.png")));
		clearButton.setMnemonic('C');
		clearButton.setText("Clear");
		clearButton.setBorderPainted(false);
		setupButtonGroup.add(clearButton);
		clearButton.setContentAreaFilled(false);
		clearButton.setFocusPainted(false);
		clearButton.setFocusable(false);
		clearButton.setHorizontalTextPosition(SwingConstants.CENTER);
		clearButton.setIconTextGap(-22);
		clearButton.setMargin(new Insets(0, 0, 0, 0));
		clearButton.setPreferredSize(new Dimension(102, 39));
		clearButton.setPressedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		clearButton.setSelectedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		clearButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				menuButtonActionPerformed(evt);
			}
		});
		topPanel.add(clearButton);

		parkButton.setFont(Styles.buttonsFont);
		parkButton.setForeground(new Color(255, 255, 255));
		parkButton.setIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button.png")));
		parkButton.setMnemonic('r');
		parkButton.setText("Park");
		parkButton.setBorderPainted(false);
		setupButtonGroup.add(parkButton);
		parkButton.setContentAreaFilled(false);
		parkButton.setFocusPainted(false);
		parkButton.setFocusable(false);
		parkButton.setHorizontalTextPosition(SwingConstants.CENTER);
		parkButton.setIconTextGap(-22);
		parkButton.setMargin(new Insets(0, 0, 0, 0));
		parkButton.setPreferredSize(new Dimension(102, 39));
		parkButton.setPressedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		parkButton.setSelectedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		parkButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				menuButtonActionPerformed(evt);
			}
		});
		topPanel.add(parkButton);

		showButton.setFont(Styles.buttonsFont);
		showButton.setForeground(new Color(255, 255, 255));
		showButton.setIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button.png")));
		showButton.setMnemonic('h');
		showButton.setText("Show");
		showButton.setBorderPainted(false);
		setupButtonGroup.add(showButton);
		showButton.setContentAreaFilled(false);
		showButton.setFocusPainted(false);
		showButton.setFocusable(false);
		showButton.setHorizontalTextPosition(SwingConstants.CENTER);
		showButton.setIconTextGap(-22);
		showButton.setMargin(new Insets(0, 0, 0, 0));
		showButton.setPreferredSize(new Dimension(102, 39));
		showButton.setPressedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		showButton.setSelectedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		showButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				menuButtonActionPerformed(evt);
			}
		});
		topPanel.add(showButton);

		updatesButton.setFont(Styles.buttonsFont);
		updatesButton.setForeground(new Color(255, 255, 255));
		updatesButton.setIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button.png")));
		updatesButton.setMnemonic('U');
		updatesButton.setText("Updates");
		updatesButton.setBorderPainted(false);
		setupButtonGroup.add(updatesButton);
		updatesButton.setContentAreaFilled(false);
		updatesButton.setFocusPainted(false);
		updatesButton.setFocusable(false);
		updatesButton.setHorizontalTextPosition(SwingConstants.CENTER);
		updatesButton.setIconTextGap(-22);
		updatesButton.setMargin(new Insets(0, 0, 0, 0));
		updatesButton.setPreferredSize(new Dimension(102, 39));
		updatesButton.setPressedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		updatesButton.setSelectedIcon(new ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png")));
		updatesButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				menuButtonActionPerformed(evt);
			}
		});
		topPanel.add(updatesButton);

		// This text is matched like any other by getMenuButtonByText, so
		// setMenuScreen("NoneSelected") selects this button.
		noneButton.setText("NoneSelected");
		setupButtonGroup.add(noneButton);
		noneButton.setFocusable(false);
		// Selected before initializeOnce runs, so getSubScreenType already reports MainSubScreen
		// if it is asked this early.
		noneButton.setSelected(true);
		topPanel.add(noneButton);

		add(topPanel, BorderLayout.PAGE_START);

		screenContainer.setBackground(new Color(255, 153, 102));
		screenContainer.setFocusable(false);
		// With a null layout, no layout manager sizes or places the sub-screens added here.
		screenContainer.setLayout(null);
		add(screenContainer, BorderLayout.CENTER);
	} // </editor-fold>//GEN-END:initComponents

	private void menuButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_menuButtonActionPerformed
	{//GEN-HEADEREND:event_menuButtonActionPerformed
		// Switch the button to none selected if it was selected already
		AbstractButton source = (AbstractButton)evt.getSource();
		// A JButton click does not change its own selection, so this still shows the state from
		// before the click. Clicking the already selected button therefore returns to the hidden
		// noneButton, which shows MainSubScreen.
		if (source.isSelected())
		{
			setupButtonGroup.setSelected(noneButton.getModel(), true);
		}
		else
		{
			setupButtonGroup.setSelected(source.getModel(), true);
		}
		
		// The user might have switched to a new screen
		updateSubScreen();
	}//GEN-LAST:event_menuButtonActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton clearButton;
	private JButton controlFeatures;
	private JButton dmxAssignmentButton;
	/**
	 * Hidden placeholder that lets the group hold a "nothing chosen" state. It is hidden in
	 * initializeOnce.
	 */
	private JButton noneButton;
	private JButton parkButton;
	private JButton patchButton;
	private JButton settingsButton;
	private JButton showButton;
	private ButtonGroup setupButtonGroup;
	private JPanel topPanel;
	private JButton updatesButton;
	// End of variables declaration//GEN-END:variables
}
