/*
 * Small popup that lets the user choose how the preview step is picked: following the active cue,
 * or chosen by hand. Show builds it over the application window and opens it modally, and a click
 * outside closes it. updateSizeAndPosition centres it horizontally just below the component passed
 * to Show. Either button stores the choice through MainScreen.setUseMainScreenPreview, hides the
 * popup and then calls Application.ChangePreview(true).
 */
package meldeto.subscreens.stack;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;

import meldeto.application.Application;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.util.Utilities;
import meldeto.windows.PanelDialogBase;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

public class ChangePreview extends TransparentPanelDialogBase
{
	// region Construction

	private final JComponent relativeTo;

	/**
	 * Creates new form ChangePreview
	 */
	private ChangePreview(JFrame parent, JComponent relativeTo)
	{
		super(parent);
		initComponents();

		// relativeTo is read by updateSizeAndPosition, so it must be set before the popup is
		// positioned. Here it is assigned only after the base constructor and initComponents have
		// run.
		this.relativeTo = relativeTo;
	}

	// endregion

	//<editor-fold defaultstate="collapsed" desc=" Public Methods ">

	public static void Show(JComponent relativeTo)
	{
		ChangePreview dlg = new ChangePreview(Application.getWindow(), relativeTo);

		dlg.showModal();
	}

	//</editor-fold>

	@Override
	protected MouseInputAdapter createMouseAdapter()
	{
		return new PanelDialogBase.CloseOnOutsideClickMouseAdapter();
	}

	@Override
	protected void updateSizeAndPosition(Component dialogRoot)
	{
		Point targetLocation = relativeTo.getLocationOnScreen();
		// getLocationOnScreen gives screen coordinates. They are converted to the application
		// window's coordinates, which is the space in which setBounds below places the dialog
		// root.
		targetLocation = Utilities.convertScreenCoordinatesToParent(targetLocation, Application.getWindow());

		Dimension targetSize = relativeTo.getSize();
		Dimension mySize = dialogRoot.getPreferredSize();

		// Centres on the target and places the popup 10 pixels below it. For a target at (100, 50)
		// of size 200x40 and a 300x90 popup, x = 100 + (200 - 300) / 2 = 50 and y = 50 + 40 + 10 =
		// 100. A popup wider than its target therefore starts to the left of the target.
		int x = targetLocation.x + (targetSize.width - mySize.width) / 2;
		int y = targetLocation.y + targetSize.height + 10;

		dialogRoot.setBounds(x, y, mySize.width, mySize.height);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		setFocusCycleRoot(true);
		setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(this));
		setFocusTraversalPolicyProvider(true);
		// Two columns: the buttons are sized to their content, then a 5-pixel gap, then a growing
		// label column. There are two rows, each fixed at 40 pixels.
		setLayout(new MigLayout("fill, insets 7", "[]5[grow]", "[40!][40!]"));

		JToggleButton cueOrderButton = new JToggleButton("Cue Order");
		StyleManager.Apply(cueOrderButton);
		// The manual button below gets the opposite pressed state, so the button for the current
		// mode is the one that shows as pressed.
		cueOrderButton.getModel().setPressed(MainScreen.getUseMainScreenPreview());
		cueOrderButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MainScreen.setUseMainScreenPreview(true);
				ChangePreview.this.setVisible(false);
				// The new mode is already stored before Application.ChangePreview runs.
				Application.ChangePreview(true);
			}
		});
		add(cueOrderButton, "sizegroup buttons, growy");

		JLabel text = new JLabel("preview step changes when the active cue changes");
		text.setFont(Styles.labelFont);
		text.setVerticalAlignment(SwingConstants.CENTER);
		text.setFocusable(false);
		add(text, "growy, wrap");

		JToggleButton manualButton = new JToggleButton("Manual");
		StyleManager.Apply(manualButton);
		manualButton.getModel().setPressed(!MainScreen.getUseMainScreenPreview());
		manualButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MainScreen.setUseMainScreenPreview(false);
				ChangePreview.this.setVisible(false);
				Application.ChangePreview(true);
			}
		});
		add(manualButton, "sizegroup buttons, growy");

		text = new JLabel("user selects a cue for preview, includes timing");
		text.setFont(Styles.labelFont);
		text.setFocusable(false);
		text.setVerticalAlignment(SwingConstants.CENTER);
		add(text, "growy");
	}// </editor-fold>//GEN-END:initComponents
}
