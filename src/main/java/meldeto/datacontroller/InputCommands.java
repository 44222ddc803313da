/*
 * Opens the level, channel and group dialogs for the parent controller. Each method is guarded by
 * its own static flag, so a request made while the same dialog's call is still in progress does
 * nothing. The finally blocks clear the flag even if a dialog throws. Results reach the parent's
 * intensity control, and for channels its selection, only when the dialog was not cancelled.
 */
package meldeto.datacontroller;

import meldeto.application.Application;
import meldeto.util.Level;
import meldeto.windows.ChannelSelection;
import meldeto.windows.Groups;
import meldeto.windows.LevelPopUp;

public class InputCommands extends Base {
    InputCommands(DataController aParent) {
        super(aParent);
    }
    
    void showLevelDialog() {
        if (!s_LevelDialogOpen) {
            try {
                s_LevelDialogOpen = true;

                LevelPopUp Pop = new LevelPopUp(Application.getWindow());
                Pop.showModal();

                if (!Pop.isCancelled()) {
                    _Parent.getIntensity().setLevel(Pop.getLevel());
                }
            } finally {
                s_LevelDialogOpen = false;
            }
        }
    }

    void showChannelDialog() {
        if (!s_ChannelDialogOpen) {
            try {
                s_ChannelDialogOpen = true;

                ChannelSelection channelDialog = new ChannelSelection(Application.getWindow());
                channelDialog.setVisible(true);

                // The selection is replaced with the chosen channels before the level is set. The
                // dialog's level is a percent and is converted through Level.fromPercent.
                if (!channelDialog.isCancelled()) {
                    int level = channelDialog.getLevel();
                    _Parent.getSelectionState().replaceSelection(
                            channelDialog.getChannels(), null);
                    _Parent.getIntensity().setLevel(Level.fromPercent(level));
                }
            } finally {
                s_ChannelDialogOpen = false;
            }
        }
    }

    void showGroupsDialog() {
        if (!s_GroupsDialogOpen) {
            try {
                s_GroupsDialogOpen = true;

                Groups dlg = new Groups(Application.getWindow(), _Parent);
                dlg.setVisible(true);
            } finally {
                s_GroupsDialogOpen = false;
            }
        }
    }

    /**
     * These flags are static, so they are shared by every InputCommands instance rather than kept
     * per controller.
     */
    private static boolean s_LevelDialogOpen;
    private static boolean s_ChannelDialogOpen;
    private static boolean s_GroupsDialogOpen;
}
