/*
 * A setup sub-screen with a column of buttons, each of which clears one part of the show on the
 * system after the user confirms. Every handler passes a system key such as "CHASE" and a
 * lower-case description to clearItem. clearItem asks for confirmation, calls Show_Clear, flashes
 * a success message and reports whether the clear happened. Some handlers then refresh other
 * state: the record window, the saved edit data or the park status. A few only do so when the
 * clear succeeded. Area titles and the super-fader button's visibility come from Capabilities.
 */
package meldeto.subscreens.setup;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.FlashMessage;
import meldeto.styles.Styles;
import meldeto.subscreens.SubScreen;
import meldeto.subscreens.submaster.EditScreenBase;
import meldeto.sysio.Area;
import meldeto.sysio.SystemIO;
import meldeto.windows.record.RecordWindow;

import net.miginfocom.swing.MigLayout;

public class ClearScreen extends SubScreen
{
	public ClearScreen()
	{
		super(false, false);
		initComponents();
	}

	private void initComponents()
	{
		final JLabel settingsLabel = new JLabel();
		clearedMessage = new FlashMessage();

		// Children are placed at absolute pixel positions with "pos x y" rather than in grid
		// cells.
		setLayout(new MigLayout(""));

		settingsLabel.setFont(Styles.tabLabelsFont);
		settingsLabel.setText("Clear:");
		add(settingsLabel, "pos 140 40");

		clearedMessage.setHorizontalAlignment(SwingConstants.CENTER);
		// Placeholder text; display replaces it on each successful clear.
		clearedMessage.setText("set dynamically");
		clearedMessage.setFocusable(false);
		add(clearedMessage, "width 240, height 50, pos 260 39");

		// One button per row in a fixed 140px width group, each 0.4 inch high with 10 to 15px
		// gaps; hidemode 3 makes a hidden button take no space.
		final JPanel buttonPanel = new JPanel(new MigLayout("wrap 1, hidemode 3", "[sg buttons, 140]", "10:15[0.4in!]")); 
		buttonPanel.setBackground(getBackground());
		add(buttonPanel, "height 440, pos 300 100");

		final JButton chaseButton = CreateButton("Chase");
		chaseButton.setMnemonic('C');
		chaseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { chaseButtonActionPerformed(evt); }
		});
		buttonPanel.add(chaseButton, "");

		final JButton quickLooksButton = CreateButton(Capabilities.getAreaTitle(Area.QUICKLOOK, true));
		quickLooksButton.setMnemonic('Q');
		quickLooksButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { quickLooksButtonActionPerformed(evt); }
		});
		buttonPanel.add(quickLooksButton, "");

		final JButton superfaders = CreateButton(Capabilities.getAreaTitle(Area.SUPERFADER, true));
		// Hidden when the system does not support super faders.
		superfaders.setVisible(Capabilities.isSupported(Area.SUPERFADER));
		superfaders.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { superFadersButtonActionPerformed(evt); }
		});
		buttonPanel.add(superfaders, "");

		final JButton submastersButton = CreateButton(Capabilities.getAreaTitle(Area.SUBMASTERS, true));
		// The title depends on Capabilities, so the mnemonic is taken from its first letter
		// instead of a fixed character.
		submastersButton.setMnemonic(submastersButton.getText().charAt(0));
		submastersButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { submastersButtonActionPerformed(evt); }
		});
		buttonPanel.add(submastersButton, "");
		
		final JButton patchButton = CreateButton("Patch");
		patchButton.setMnemonic('P');
		patchButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { patchButtonActionPerformed(evt); }
		});
		buttonPanel.add(patchButton, "");

		final JButton stackButton = CreateButton(Capabilities.getAreaTitle(Area.STACK, false));
		stackButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { stackButtonActionPerformed(evt); }
		});
		buttonPanel.add(stackButton, "");

		final JButton groupsButton = CreateButton("Groups");
		groupsButton.setMnemonic('G');
		groupsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { groupsButtonActionPerformed(evt); }
		});
		buttonPanel.add(groupsButton, "");

		final JButton parkButton = CreateButton("Park");
		// 'P' is already Patch's mnemonic.
		parkButton.setMnemonic('R');
		parkButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { parkButtonActionPerformed(evt); }
		});
		buttonPanel.add(parkButton, "");

		final JButton showButton = CreateButton("Entire Show");
		showButton.setMnemonic('E');
		showButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { showButtonActionPerformed(evt); }
		});
		buttonPanel.add(showButton, "");
	}

	/**
	 * Builds an image button: the text is centred over a wide button image and the image switches
	 * while pressed. Border, fill and focus painting are turned off, so only the image and white
	 * text are drawn. Each call loads its own icons.
	 */
	private JButton CreateButton(String text)
	{
		final JButton rv = new JButton(text);
		rv.setFont(Styles.buttonsFont);
		rv.setForeground(new Color(255, 255, 255));
		rv.setIcon(new ImageIcon(ResourceManager.getResource("images/wider_button.png")));
		rv.setBorderPainted(false);
		rv.setContentAreaFilled(false);
		rv.setFocusPainted(false);
		rv.setHorizontalTextPosition(SwingConstants.CENTER);
		rv.setIconTextGap(-22);
		rv.setMargin(new Insets(0, 0, 0, 0));
		rv.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/wider_button_selected.png")));
		return rv;
	}

	private void chaseButtonActionPerformed(final ActionEvent evt)
	{
		clearItem("CHASE", "chases");
		// This only drops the cached record window, so it also runs after a cancelled or failed
		// clear.
		RecordWindow.showFileChanged();
	}

	private void quickLooksButtonActionPerformed(final ActionEvent evt)
	{
		// Saved edit data and the record window are reset only when the clear succeeded.
		if (clearItem("QUICK_LOOK", Capabilities.getAreaTitle(Area.QUICKLOOK, true).toLowerCase()))
		{
			EditScreenBase.clearLastSavedData();
			RecordWindow.showFileChanged();
		}
	}

	private void submastersButtonActionPerformed(final ActionEvent evt)
	{
		if (clearItem("SUBMASTER", Capabilities.getAreaTitle(Area.SUBMASTERS, true).toLowerCase()))
		{
			EditScreenBase.clearLastSavedData();
			RecordWindow.showFileChanged();
		}
	}
	
	private void superFadersButtonActionPerformed(final ActionEvent evt)
	{
		// The record window refresh runs whatever clearItem returned, as it does for chases and
		// the stack.
		clearItem("SUPER_FADER", Capabilities.getAreaTitle(Area.SUPERFADER, true).toLowerCase());
		RecordWindow.showFileChanged();
	}
	
	private void patchButtonActionPerformed(final ActionEvent evt)
	{
		// Patch and groups clears have no follow-up step.
		clearItem("PATCH", "patches");
	}

	private void stackButtonActionPerformed(final ActionEvent evt)
	{
		clearItem("STACK", "stack");
		RecordWindow.showFileChanged();
	}

	private void groupsButtonActionPerformed(final ActionEvent evt)
	{
		clearItem("GROUPS", "groups");
	}

	private void parkButtonActionPerformed(final ActionEvent evt)
	{
		clearItem("PARK", "park settings");
		// Park status is refreshed even when the clear was cancelled or failed.
		Application.refreshParkStatus();
	}

	private void showButtonActionPerformed(final ActionEvent evt)
	{
		// "ALL" clears the entire show; on success the same caches are reset as for quick looks
		// and submasters.
		if (clearItem("ALL", "all data"))
		{
			EditScreenBase.clearLastSavedData();
			RecordWindow.showFileChanged();
		}
	}
	
	/**
	 * Asks for confirmation, then clears. On success it flashes the description with its first
	 * letter capitalised, e.g. "chases" becomes "Chases cleared.". Returns whether it cleared.
	 */
	private boolean clearItem(final String what, final String FriendlyDescription)
	{
		if (Application.ConfirmOperation(
			"Clear " + FriendlyDescription, 
			"Are you sure you want to clear " + FriendlyDescription + "?\n\nThis operation cannot be undone.", 
			true
		))
		{
			try
			{
				// Declining the confirmation skips this call and returns false.
				SystemIO.Current.Show_Clear(what);
				clearedMessage.display(FriendlyDescription.substring(0, 1).toUpperCase() + FriendlyDescription.substring(1) + " cleared.");
				return true;
			}
			catch (Exception ex)
			{ 
				// System errors go to ProcessSysIo, and the method then returns false, so
				// follow-ups that depend on the result are skipped.
				ExceptionHandling.ProcessSysIo(ex, true);
			}
		}
		return false;
	}

	/**
	 * The flash label at the top that shows which item was just cleared.
	 */
	private FlashMessage clearedMessage;
}
