/*
 * Settles a clash when a new cue would take a stack step that is already in use.
 * CheckForAvailableStackStepAndPrompt asks SystemIO for the insert choices around the desired
 * step. If that step is free it is returned unchanged; otherwise this dialog is filled with the
 * preceding and following steps and shown. Each button stores a result and hides the dialog: the
 * preceding step, the desired step, the following step, or 0. The caller reads that result once
 * setVisible(true) returns.
 */
package meldeto.subscreens.stack;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.styles.Styles;
import meldeto.sysio.SystemIO;
import meldeto.uielements.FocusButtonUI;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.util.Formatting;
import meldeto.util.Utilities;
import meldeto.windows.TransparentPanelDialogBase;

import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * @WBP.parent = org.netbeans.lib.awtextra.AbsoluteLayout
 */
public class GetInsertChoicesDialog extends TransparentPanelDialogBase
{
	/**
	 * Returns the step to use: the desired step when it is free, the chosen step, 0 after Cancel,
	 * or null when SystemIO fails. For example, with a desired step of 3 and choices Preceding 2.5
	 * and Following 3.5, Insert After returns 3.5 and Replace returns 3.
	 */
	public static Double CheckForAvailableStackStepAndPrompt(double DesiredStep)
	{
		Double rv = null;

		try
		{
			JSONObject choices = SystemIO.Current.Stack_GetInsertChoices(DesiredStep);

			// A reply without the IsAvailable flag counts as taken, so the dialog is shown.
			if (!choices.optBoolean("IsAvailable", false))
			{
				GetInsertChoicesDialog dlg = new GetInsertChoicesDialog(Application.getWindow(), DesiredStep);

				// A key missing from the reply leaves _Previous or _Next null, and initChoice then
				// disables that choice.
				if (choices.has("Preceding")) dlg.setPrevious(choices.getDouble("Preceding"));
				if (choices.has("Following")) dlg.setNext(choices.getDouble("Following"));
				dlg.setWhat("Cue " + Formatting.StackStep(DesiredStep) + " already exists.\nWhat would you like to do?");
				dlg.setVisible(true);
				if (dlg.getResult() > 0)
				{

				}
				// Read right after setVisible(true), so this depends on setVisible blocking until
				// a button hides the dialog.
				rv = dlg.getResult();
			}
			else
			{
				rv = DesiredStep;
			}
		}
		catch (Exception ex)
		{
			// The error is reported and rv stays null, so callers get null instead of a step.
			ExceptionHandling.ProcessSysIo(ex, true);
		}

		return rv;
	}

	private GetInsertChoicesDialog(JFrame parent, double currentStep)
	{
		super(parent);
		initComponents();

		setCancelButton(cancelButton);
		// The desired step, which Replace returns unchanged.
		_Current = currentStep;
	}

	@Override
	protected void initialize()
	{
		// The neighbour values are read here, so setPrevious and setNext must be called before
		// initialize runs.
		super.initialize();

		initChoice(_Previous, previousLabel, previousButton);
		initChoice(_Next, nextLabel, nextButton);
		Utilities.enterPressesWhenFocused(nextButton, currentButton, previousButton, cancelButton);
	}

	private void initChoice(Double value, JLabel label, JButton button)
	{
		boolean enabled = false;
		String text = "";

		// A null or zero neighbour means there is none: the label is blank and the button is
		// disabled. A neighbour of 2.5 enables the button and labels it "As " followed by 2.5 as
		// formatted by Formatting.StackStep.
		if (value != null && value != 0)
		{
			text = "As " + Formatting.StackStep(value);
			enabled = true;
		}

		label.setText(text);
		button.setEnabled(enabled);
	}

	public double getPrevious()
	{
		return _Previous;
	}

	public void setPrevious(double previous)
	{
		_Previous = previous;
	}

	public double getNext()
	{
		return _Next;
	}

	public void setNext(double next)
	{
		_Next = next;
	}

	public double getResult()
	{
		return _Result;
	}

	public void setWhat(String Text)
	{
		whatLabel.setText(Text);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        whatLabel = new JLabel();
        previousButton = new JButton();
        previousLabel = new JLabel();
        currentButton = new JButton();
        nextButton = new JButton();
        nextLabel = new JLabel();
        cancelButton = new JButton();

        setMinimumSize(new Dimension(798, 601));
        // Positions are absolute. The prompt runs across the top, the three choice buttons sit in
        // a row at y 80, the neighbour labels sit under Before and After at y 120, and Cancel sits
        // under Replace at y 160.
        setLayout(new AbsoluteLayout());

        // The prompt built in CheckForAvailableStackStepAndPrompt contains a newline, and this
        // label uses MultiLineLabelUI to show it.
        whatLabel.setUI(new MultiLineLabelUI());
        whatLabel.setFont(Styles.labelFont);
        whatLabel.setHorizontalAlignment(SwingConstants.CENTER);
        whatLabel.setText("What do you want to do?");
        whatLabel.setPreferredSize(new Dimension(400, 140));
        add(whatLabel, new AbsoluteConstraints(0, 10, 520, 50));

        previousButton.setUI(new FocusButtonUI());
        previousButton.setFont(Styles.buttonsFont);
        previousButton.setForeground(new Color(255, 255, 255));
        previousButton.setIcon(new ImageIcon(ResourceManager.getResource("images/wider_button.png"))); // NOI18N
        // Mnemonics follow the button texts: B for Before, R for Replace, A for After and C for
        // Cancel.
        previousButton.setMnemonic('B');
        previousButton.setText("Insert Before");
        previousButton.setBorderPainted(false);
        previousButton.setContentAreaFilled(false);
        previousButton.setFocusPainted(false);
        previousButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // The border and fill are turned off, and the text is drawn centred over the icon with a
        // negative gap, so the image forms the button. Pressing the button swaps in the selected
        // image.
        previousButton.setIconTextGap(-22);
        previousButton.setMargin(new Insets(0, 0, 0, 0));
        previousButton.setPreferredSize(new Dimension(102, 39));
        previousButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/wider_button_selected.png"))); // NOI18N
        previousButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                previousButtonActionPerformed(evt);
            }
        });
        add(previousButton, new AbsoluteConstraints(40, 80, 140, -1));

        previousLabel.setFont(Styles.labelFont);
        previousLabel.setHorizontalAlignment(SwingConstants.CENTER);
        previousLabel.setPreferredSize(new Dimension(400, 140));
        // Shows the step that Insert Before would use; initChoice sets this text.
        add(previousLabel, new AbsoluteConstraints(50, 120, 120, 30));

        currentButton.setUI(new FocusButtonUI());
        currentButton.setFont(Styles.buttonsFont);
        currentButton.setForeground(new Color(255, 255, 255));
        currentButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        currentButton.setMnemonic('R');
        currentButton.setText("Replace");
        currentButton.setBorderPainted(false);
        currentButton.setContentAreaFilled(false);
        currentButton.setFocusPainted(false);
        currentButton.setHorizontalTextPosition(SwingConstants.CENTER);
        currentButton.setIconTextGap(-22);
        currentButton.setMargin(new Insets(0, 0, 0, 0));
        currentButton.setPreferredSize(new Dimension(102, 39));
        currentButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        currentButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                currentButtonActionPerformed(evt);
            }
        });
        add(currentButton, new AbsoluteConstraints(200, 80, -1, -1));

        nextButton.setUI(new FocusButtonUI());
        nextButton.setFont(Styles.buttonsFont);
        nextButton.setForeground(new Color(255, 255, 255));
        nextButton.setIcon(new ImageIcon(ResourceManager.getResource("images/wider_button.png"))); // NOI18N
        nextButton.setMnemonic('A');
        nextButton.setText("Insert After");
        nextButton.setBorderPainted(false);
        nextButton.setContentAreaFilled(false);
        nextButton.setFocusPainted(false);
        nextButton.setHorizontalTextPosition(SwingConstants.CENTER);
        nextButton.setIconTextGap(-22);
        nextButton.setMargin(new Insets(0, 0, 0, 0));
        nextButton.setPreferredSize(new Dimension(102, 39));
        nextButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/wider_button_selected.png"))); // NOI18N
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });
        add(nextButton, new AbsoluteConstraints(320, 80, 150, -1));

        nextLabel.setFont(Styles.labelFont);
        nextLabel.setHorizontalAlignment(SwingConstants.CENTER);
        nextLabel.setPreferredSize(new Dimension(400, 140));
        // Shows the step that Insert After would use.
        add(nextLabel, new AbsoluteConstraints(330, 120, 130, 30));

        cancelButton.setUI(new FocusButtonUI());
        cancelButton.setFont(Styles.buttonsFont);
        cancelButton.setForeground(new Color(255, 255, 255));
        cancelButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png"))); // NOI18N
        cancelButton.setMnemonic('C');
        cancelButton.setText("Cancel");
        cancelButton.setBorderPainted(false);
        cancelButton.setContentAreaFilled(false);
        cancelButton.setFocusPainted(false);
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton.setIconTextGap(-22);
        cancelButton.setMargin(new Insets(0, 0, 0, 0));
        cancelButton.setPreferredSize(new Dimension(102, 39));
        cancelButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png"))); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        add(cancelButton, new AbsoluteConstraints(200, 160, -1, -1));
    }// </editor-fold>//GEN-END:initComponents

    private void previousButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_previousButtonActionPerformed
    {//GEN-HEADEREND:event_previousButtonActionPerformed
		// Stores the preceding step. Hiding the dialog lets setVisible(true) in
		// CheckForAvailableStackStepAndPrompt return.
		_Result = _Previous;
		setVisible(false);
    }//GEN-LAST:event_previousButtonActionPerformed

    private void currentButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_currentButtonActionPerformed
    {//GEN-HEADEREND:event_currentButtonActionPerformed
		_Result = _Current;
		setVisible(false);
    }//GEN-LAST:event_currentButtonActionPerformed

    private void nextButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_nextButtonActionPerformed
    {//GEN-HEADEREND:event_nextButtonActionPerformed
		_Result = _Next;
		setVisible(false);
    }//GEN-LAST:event_nextButtonActionPerformed

    private void cancelButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
    {//GEN-HEADEREND:event_cancelButtonActionPerformed
		// 0 marks Cancel; it is the same value that _Result starts with.
		_Result = (double) 0;
		setVisible(false);
    }//GEN-LAST:event_cancelButtonActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton cancelButton;
    private JButton currentButton;
    private JButton nextButton;
    private JLabel nextLabel;
    private JButton previousButton;
    private JLabel previousLabel;
    private JLabel whatLabel;
    // End of variables declaration//GEN-END:variables
	private Double _Previous;
	/**
	 * Boxed so that null can mean there is no following step; _Previous works the same way.
	 */
	private Double _Next;
	/**
	 * Stays 0 unless Before, Replace or After is pressed, so the caller cannot tell Cancel apart
	 * from a dialog that closed without a choice.
	 */
	private double _Result = 0;
	private final double _Current;
}
