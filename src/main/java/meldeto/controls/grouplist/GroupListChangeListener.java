/*
 * Defines the callbacks GroupList fires on selection, deselection, double click and model changes,
 * plus an event type that records the group name when it is created.
 */
package meldeto.controls.grouplist;

import java.util.EventListener;
import java.util.EventObject;

import meldeto.sysio.GroupInfo;

public interface GroupListChangeListener extends EventListener
{
    public void groupSelected(GroupEventObject evt);

    public void groupDoubleClicked(GroupEventObject evt);

    public void groupDeselected(GroupEventObject evt);

    public void modelStateChanged(EventObject evt);

    public static class GroupEventObject extends EventObject
    {
        private String groupName;

        public String getGroupName()
        {
            return groupName;
        }

        /**
         * Package-private, so only classes in this package can create the event.
         */
        GroupEventObject(Object source, GroupInfo group)
        {
            super(source);
            groupName = group.getName();
        }
    }

}
