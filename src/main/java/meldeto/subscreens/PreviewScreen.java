/*
 * Points the system's edit target at a scene and offers timing editing for preview-mode screens.
 * In preview mode only, setTarget passes the target to SystemIO and loads the scene into the
 * inherited data controller. The timing helpers and the Timing button all go through that
 * controller's timing manager, so they share one current-timing state.
 */
package meldeto.subscreens;

import com.google.common.base.Supplier;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import meldeto.application.ExceptionHandling;
import meldeto.controls.SceneTimingField;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.SceneData;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;
import meldeto.styles.StyleManager;
import meldeto.sysio.Area;
import meldeto.sysio.EditTarget;
import meldeto.sysio.SystemIO;
import meldeto.windows.TimingEdit;

public abstract class PreviewScreen extends SubScreenWithFixtures
{
    /**
     * Holds the last edit target's title; it is null after a call with a null target or outside
     * preview mode.
     */
    private String editLocationTitle;
    
    protected PreviewScreen(boolean isPreview)
    {   
        super(true, isPreview);
    }
    
    public String getEditLocationTitle()
    {
        return editLocationTitle;
    }    
    
    protected void setTarget(EditTarget what, SceneData data)
    {   
        // This is cleared first so that a non-preview screen or a null target leaves no stale
        // title from an earlier call.
        editLocationTitle = null;
        if(_isPreview)
        {
            try
            {
                SystemIO.Current.Edit_SetTarget(what, data);
            }
            catch (Exception ex)
            {
                // A SystemIO failure is passed to ExceptionHandling and not rethrown, so the title
                // and scene below are still set.
                ExceptionHandling.ProcessSysIo(ex, false);
            }
            if(what!=null)
            {
                editLocationTitle = what.getTitle();
            }
            super.setSceneData(data, false);
        }     
    }
    
    protected void setCurrentTiming(Timing timing)
    {   
        _Controller.getTimingManager().setCurrentTiming(timing);
    }
    
    protected Timing getCurrentTiming()
    {
        return _Controller.getTimingManager().getCurrentTiming();
    }
    
    protected void bindTimingField(TimingType Type, SceneTimingField field)
    {
        _Controller.getTimingManager().bindTimingField(Type, field);
    }    
    
    /**
     * Wraps a fixed area in a Supplier so that both overloads share one button setup.
     */
    protected JButton createTimingButton(final Area area)
    {
        return createTimingButton(new Supplier<Area>(){

            @Override
            public Area get()
            {
                return area;
            }
        });
    }    
    
    protected JButton createTimingButton(final Supplier<Area> areaforTiming)
    {
        JButton TimingBtn = new JButton("Timing");        
        StyleManager.Apply(TimingBtn);
        TimingBtn.setPreferredSize(new Dimension(102, 39));
        TimingBtn.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The supplier is read on each click, not when the button is made, so the window
                // opens for whatever area it returns at that moment.
                TimingEdit.showWindow(_Controller.getTimingManager(), areaforTiming.get());
            }
        });

        // Hide this button when there's no fixture type loaded.
        if(TheModel.getInstance().GetFixtureTypes().isEmpty())
            {TimingBtn.setVisible(false);}

        // The fixture-type check above runs once, at creation, so a button hidden here stays
        // hidden if types are loaded later.
        return TimingBtn;
    }    
        
}
