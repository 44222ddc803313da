/*
 * Shows a modal-style page picker for the submaster area: the constructor builds the fixed
 * controls, asks the system for the current page (falling back to page 1 if that query throws),
 * then fills a grid with one button per page. Choosing a page, either by clicking its button or by
 * typing a number and pressing Go, sends it to the system through ChangePage and hides the dialog.
 * Cancel only hides it. CreateButtons must run after initComponents, because it replaces the
 * placeholder grid layout set there and adds into the panel created there.
 */
package meldeto.subscreens.run;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.IntegerField;
import meldeto.osk.Offset;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.sysio.SystemIO;
import meldeto.windows.TransparentPanelDialogBase;

public class PageSelector extends
		TransparentPanelDialogBase {

	/**
	 * Creates the selector over the application's main window and shows it; all page changes
	 * happen inside the dialog's own handlers.
	 */
	public static void launch() {
		PageSelector dlg = new PageSelector(Application.getWindow());
		dlg.setVisible(true);
	}


	public PageSelector(JFrame parent) {
		super(parent);
		initComponents();

		// Stays at 1 if the system query fails, so the grid still opens with page 1 marked as
		// selected.
		int CurrentPage = 1;
		try {
			CurrentPage = SystemIO.Current.System_GetPage();
		}
		catch (Exception Ex) {
			ExceptionHandling.ProcessSysIo(Ex, true);
		}

		CreateButtons(CurrentPage);
		// The page buttons are made non-focusable, so the number field keeps keyboard focus and
		// typed digits go straight into it.
		pageText.requestFocusInWindow();
		setDefaultButton(goButton);
		setCancelButton(cancelButton);
	}

	private int getPageCount() {
		return Capabilities.getPageCount(Area.SUBMASTERS);
	}

	/**
	 * Builds the page buttons into ButtonArrayPanel and marks the button for CurrentPage as
	 * selected so it shows the selected icon.
	 */
	private void CreateButtons(int CurrentPage) {
		final int Columns = 4;
		// Rounds up so a partial last row still gets space, e.g. 10 pages over 4 columns gives
		// ceil(2.5) = 3 rows.
		final int Rows = (int)Math.ceil(getPageCount() / (double)Columns);
		// Replaces the 10 by 2 placeholder grid set in initComponents.
		ButtonArrayPanel.setLayout(new GridLayout(Rows, Columns, 10, 10));

		// getPageCount is queried again on each pass, so the loop bound and the row count above
		// both come from the same capability lookup.
		for (int Page = 1; Page <= getPageCount(); ++Page) {
			final JButton Button = new JButton();
			Button.setFont(Styles.buttonsFont);
			Button.setForeground(new Color(255, 255, 255));
			Button.setFocusable(false);
			Button.setFocusPainted(false);
			Button.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
			Button.setText(String.format("Page %d", Page));
			Button.setBorderPainted(false);
			Button.setContentAreaFilled(false);
			Button.setHorizontalTextPosition(SwingConstants.CENTER);
			// A negative gap pulls the label back over the icon, so the text is drawn on top of
			// the button image.
			Button.setIconTextGap(-22);
			Button.setMargin(new Insets(0, 0, 0, 0));
			Button.setPreferredSize(new Dimension(102, 39));
			Button.setMinimumSize(new Dimension(102, 39));
			Button.setMaximumSize(new Dimension(102, 39));
			Button.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
			Button.setSelectedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
			Button.setVerticalTextPosition(SwingConstants.CENTER);
			Button.setVerticalAlignment(SwingConstants.CENTER);

			// Captures the page number per button, so each listener changes to its own page rather
			// than a shared loop variable.
			class PageButtonListener implements ActionListener  {
				private final int _Page;
				public PageButtonListener(int Page) {
					_Page = Page;
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					ChangePage(_Page);
					// The page is sent before the dialog hides; if ChangePage fails, its error is
					// reported and the dialog still closes.
					setVisible(false);
				}
			}

			Button.addActionListener(new PageButtonListener(Page));
			Button.setSelected(Page == CurrentPage);

			// GridLayout fills row by row in add order, so page 1 sits top left and pages run left
			// to right.
			ButtonArrayPanel.add(Button, BorderLayout.CENTER);
		}
	}


	/**
	 * Creates and places every fixed control; the page buttons are added later by CreateButtons.
	 */
	private void initComponents() {

		Title = new JLabel();
		layoutPanel = new JPanel();
		ButtonArrayPanel = new JPanel();
		pageLabel = new JLabel();
		pageText = new IntegerField();
		goButton = new JButton();
		cancelButton = new JButton();

		// ======== this ========
		setLayout(new GridBagLayout());

		// ---- Title ----
		Title.setFont(Styles.dialogTitleFont);
		Title.setText("Select a Page:");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(8, 10, 0, 0);
		// Title takes row 0 of the dialog, and layoutPanel goes in row 1 below it.
		add(Title, gridBagConstraints);

		// ======== layoutPanel ========
		layoutPanel.setLayout(new GridBagLayout());

		// ======== ButtonArrayPanel ========
		ButtonArrayPanel.setMinimumSize(new Dimension(100, 90));
		// Placeholder grid only; CreateButtons sets the real column and row counts.
		ButtonArrayPanel.setLayout(new GridLayout(10, 2, 10, 10));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// Spans all four columns of layoutPanel so the button grid sits above the label, field and
		// the two buttons.
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		layoutPanel.add(ButtonArrayPanel, gridBagConstraints);

		// ---- pageLabel ----
		pageLabel.setFont(Styles.labelFont);
		pageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		pageLabel.setText("Page:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		// The label shares its cell with pageText; the large right inset keeps it clear of the
		// field, which is pushed right by a smaller inset.
		gridBagConstraints.insets = new Insets(0, 90, 0, 60);
		layoutPanel.add(pageLabel, gridBagConstraints);

		// ---- pageText ----
		pageText.setBorder(Styles.createInputFieldBorder());
		// Limits typed values to 1 through the page count, matching the range of the page buttons.
		pageText.setMaximumValue(getPageCount());
		pageText.setMinimumSize(new Dimension(40, 20));
		pageText.setMinimumValue(1);
		pageText.setName("Page");
		pageText.setOskButtonOffset(new Offset().FromBottom(4));
		pageText.setPreferredSize(new Dimension(40, 20));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 15);
		layoutPanel.add(pageText, gridBagConstraints);

		// ---- goButton ----
		goButton.setFont(Styles.buttonsFont);
		goButton.setForeground(new Color(255, 255, 255));
		goButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
		goButton.setText("Go");
		goButton.setBorderPainted(false);
		goButton.setContentAreaFilled(false);
		goButton.setFocusPainted(false);
		goButton.setFocusable(false);
		goButton.setHorizontalTextPosition(SwingConstants.CENTER);
		goButton.setIconTextGap(-22);
		goButton.setMargin(new Insets(0, 0, 0, 0));
		goButton.setPreferredSize(new Dimension(102, 39));
		goButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
		goButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				goButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		// RELATIVE makes Go the next-to-last component in its row, leaving column 3 for Cancel.
		gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		layoutPanel.add(goButton, gridBagConstraints);

		// ---- cancelButton ----
		cancelButton.setFont(Styles.buttonsFont);
		cancelButton.setForeground(new Color(255, 255, 255));
		cancelButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
		cancelButton.setMnemonic('C');
		cancelButton.setText("Cancel");
		cancelButton.setBorderPainted(false);
		cancelButton.setContentAreaFilled(false);
		cancelButton.setFocusPainted(false);
		cancelButton.setFocusable(false);
		cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
		cancelButton.setIconTextGap(-22);
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setPreferredSize(new Dimension(102, 39));
		cancelButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		layoutPanel.add(cancelButton, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(20, 30, 10, 30);
		add(layoutPanel, gridBagConstraints);
	}

	private void goButtonActionPerformed(ActionEvent evt) {

			// An empty field closes the dialog without changing the page; otherwise the typed
			// value is sent, with the field's own 1 to page count limits applied to input.
			if (pageText.getText().length() > 0) {
				int Page = pageText.getIntValue();
				ChangePage(Page);
			}

			setVisible(false);
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		setVisible(false);
	}

	/**
	 * Sends the page to the system; any failure is passed to the shared sys-io error handler
	 * instead of propagating to the caller.
	 */
	private void ChangePage(int Page) {
		try {
            SystemIO.Current.System_SetPage(Page);
		}
		catch (Exception ex) {
			ExceptionHandling.ProcessSysIo(ex, true);
		}
	}

	private JPanel layoutPanel;
	private IntegerField pageText;
	private JPanel ButtonArrayPanel;
	private JLabel Title;
	private JLabel pageLabel;
	private JButton goButton;
	private JButton cancelButton;
}
