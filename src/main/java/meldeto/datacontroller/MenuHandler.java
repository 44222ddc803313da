/*
 * Wires the bottom menu's buttons and the hardware buttons to the input, selection and scene
 * actions while the handler is active, and keeps a thru-mode flag that colours the registered
 * buttons. Activate attaches six stored listeners, registers the menu's thru button for styling
 * and subscribes to hardware buttons; Deactivate undoes each step, so the two calls must come in
 * pairs. Hardware presses are routed through doClick on the matching menu button, so both paths
 * run the same listener. Channel, release and clear-all switch thru mode off, and SelectionState
 * reads the flag to build range selections.
 */
package meldeto.datacontroller;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;

import meldeto.application.ExceptionHandling;
import meldeto.controls.BottomMenu;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.realtime.HardwareButtonProcessor;
import meldeto.realtime.RealTimeUpdates;
import meldeto.styles.Styles;

public class MenuHandler extends Base implements HardwareButtonProcessor
{
	private final BottomMenu _Menu;
	/**
	 * Starts false; the thru button flips it, and thruModeOff clears it.
	 */
	private boolean _ThruModeToggled;

	/**
	 * Kept in fields because removeActionListener in Deactivate needs the same instances that
	 * Activate added.
	 */
	private final ActionListener _ChannelButtonListener, _ThruButtonListener, _ReleaseButtonListener, _GroupButtonListener, _ClearAllButtonListener;
	private final ActionListener _captureStageListener;

	MenuHandler(DataController parent, BottomMenu Menu)
	{
		super(parent);
		_Menu = Menu;
		_ChannelButtonListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				channelButtonActionPerformed(evt);
			}
		};
		_ThruButtonListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				thruButtonActionPerformed(evt);
			}
		};
		_ReleaseButtonListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				releaseButtonActionPerformed(evt);
			}
		};
		_GroupButtonListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				groupButtonActionPerformed(evt);
			}
		};
		_ClearAllButtonListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				clearAllActionPerformed(evt);
			}
		};
		_captureStageListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				captureStageActionPerformed(e);
			}
		};
	}

	private void updateMenuState()
	{
		// The channel command is enabled only while this handler is active and the parent is not
		// read-only.
		_Menu.setChannelCommandState(isActive() && !_Parent.isReadOnly());
		updateThruButtonState();
	}

	/**
	 * Static, so it counts active handlers across every instance; it should be 0 before Activate
	 * and 1 after.
	 */
	private static int s_debugActivationCount = 0;

	@Override
	void Activate()
	{
		// A non-zero count means another handler is still active; it is reported and reset so that
		// the increment below brings it back to 1.
		if (s_debugActivationCount != 0)
		{
			ExceptionHandling.LogAndReport(new Exception("Multiple menu handlers are active, this indicates a bug."));
			s_debugActivationCount = 0;
		}
		s_debugActivationCount++;

		_Menu.getChannelButton().addActionListener(_ChannelButtonListener);
		_Menu.getThruButton().addActionListener(_ThruButtonListener);
		_Menu.getReleaseButton().addActionListener(_ReleaseButtonListener);
		_Menu.getGroupButton().addActionListener(_GroupButtonListener);
		_Menu.getClearAllButton().addActionListener(_ClearAllButtonListener);
		_Menu.getCaptureStageButton().addActionListener(_captureStageListener);
		// Each Activate appends the thru button again, so a missed Deactivate would leave
		// duplicates in _ThruButtons.
		registerThruButtonStyling(_Menu.getThruButton());
		RealTimeUpdates.addHardwareButtonListener(this);

		// Runs after the listeners are attached so the enabled state and thru colours match the
		// current flags.
		updateMenuState();
	}

	@Override
	void Deactivate()
	{
		s_debugActivationCount--;

		_Menu.getChannelButton().removeActionListener(_ChannelButtonListener);
		_Menu.getThruButton().removeActionListener(_ThruButtonListener);
		_Menu.getReleaseButton().removeActionListener(_ReleaseButtonListener);
		_Menu.getGroupButton().removeActionListener(_GroupButtonListener);
		_Menu.getClearAllButton().removeActionListener(_ClearAllButtonListener);
		_Menu.getCaptureStageButton().removeActionListener(_captureStageListener);
		unregisterThruButtonStyling(_Menu.getThruButton());
		RealTimeUpdates.removeHardwareButtonListener(this);
	}

	/**
	 * Buttons whose foreground follows the thru flag; other code can add its own buttons, and
	 * duplicates are allowed.
	 */
	private final List<AbstractButton> _ThruButtons = Lists.newArrayList();

	public void registerThruButtonStyling(AbstractButton button)
	{
		_ThruButtons.add(button);
		// Colours the new button at once rather than waiting for the next toggle.
		updateThruButtonState();
	}

	public void unregisterThruButtonStyling(AbstractButton button)
	{
		// The button keeps whatever foreground it had when it was removed.
		_ThruButtons.remove(button);
	}

	public void releaseMenus()
	{
		// Disables the channel command regardless of state; the next updateMenuState recomputes
		// it.
		_Menu.setChannelCommandState(false);
	}

	@Override
	void setReadOnly(boolean isReadOnly)
	{
		super.setReadOnly(isReadOnly);
		// Re-evaluates the channel command because it depends on the read-only flag.
		updateMenuState();
	}

	@Override
	public void hardwareButtonClicked(HardwareButtonEvent evt)
	{
		// Stays true unless a case clears it; only handled events are consumed.
		boolean Handled = true;
		switch (evt.getButton())
		{
			case CHANNEL:
				// doClick fires the listeners registered on the button, so a hardware press
				// behaves like an on-screen click.
				_Menu.getChannelButton().doClick();
				break;
			case GROUP:
				_Menu.getGroupButton().doClick();
				break;
			case RELEASE:
				_Menu.getReleaseButton().doClick();
				break;
			case THRU:
				_Menu.getThruButton().doClick();
				break;
			case LEVEL:
				_Parent.getInput().showLevelDialog();
				break;
			case ENTER:
				// ENTER counts as handled only while clear is also pressed, which triggers
				// clear-all; a plain ENTER is left unconsumed.
				if (evt.isClearPressed())
					_Menu.getClearAllButton().doClick();
				else
					Handled = false;
				break;
			default:
				Handled = false;
		}
		if (Handled)
			evt.consume();
	}

	private void updateThruButtonState()
	{
		for (AbstractButton button : _ThruButtons)
			button.setForeground(!isThruModeToggled() ? Styles.bottomMenuButtonNormal : Styles.bottomMenuButtonHighlight);
	}

	public boolean isThruModeToggled()
	{
		return _ThruModeToggled;
	}

	/**
	 * Also called by SelectionState once a range selection has been made.
	 */
	public void thruModeOff()
	{
		_ThruModeToggled = false;
		updateThruButtonState();
	}

	public void channelButtonActionPerformed(ActionEvent evt)
	{
		thruModeOff();
		_Parent.getInput().showChannelDialog();
	}

	public void thruButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		// Only flips the flag; the next grid click reads it to decide whether to build a range.
		_ThruModeToggled = !_ThruModeToggled;
		updateThruButtonState();
	}

	public void releaseButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		thruModeOff();
		_Parent.getSelectionState().release();
	}

	private void clearAllActionPerformed(ActionEvent evt)
	{
		thruModeOff();
		_Parent.getSceneManager().clearAll();
	}

	/**
	 * Group and capture-stage leave thru mode as it is, unlike channel, release and clear-all.
	 */
	private void groupButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		_Parent.getInput().showGroupsDialog();
	}

	private void captureStageActionPerformed(ActionEvent evt)
	{
		_Parent.getSceneManager().captureStage();
	}
}
