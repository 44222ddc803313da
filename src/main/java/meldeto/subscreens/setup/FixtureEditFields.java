/*
 * Builds and drives a panel that edits one fixture's name, DMX line and start address, channel
 * count, internal channel and pan/tilt inversion, reading from and writing back to a JSONObject.
 * setData fills the controls and shows either the LTP-only or the HTP-only controls. getData,
 * hasChanges and validateDmxAddress then decide which keys apply from which controls are visible,
 * so setData should run before them. validateInput checks only the name, while validateDmxAddress
 * asks SystemIO for free DMX space and may move the selected address. Pan and tilt inversion is
 * held only in the button text, toggled between Normal and Inverted.
 */
package meldeto.subscreens.setup;

import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.controls.DmxLinePicker;
import meldeto.osk.Offset;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.SystemIO;
import meldeto.util.DmxAddress;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

//
// Edit the name and DMX address of a fixture.
//
public class FixtureEditFields extends javax.swing.JPanel {

    // Setup which controls are visible when we're editing an LTP or HTP.
    private ArrayList<java.awt.Component> ltpOnlyEditControls;
    /**
     * Controls shown only for HTP fixtures; showLtpOrHtp always gives them the opposite visibility
     * to the LTP list.
     */
    private ArrayList<java.awt.Component> htpOnlyEditControls;

    //
    // INITIALIZATION
    //
    public FixtureEditFields(boolean showNameLabel, boolean showFixtureType) {
        
        initComponents(showNameLabel, showFixtureType);
        
    }
    
    @Override
    public boolean requestFocusInWindow(){
        // The panel itself is made non-focusable in initComponents, so focus requests go to the
        // name field and the result is that field's answer.
        return this.fixtureName.requestFocusInWindow();
    }

    // CHECKSTYLE:OFF
    private void initComponents(boolean showNameLabel, boolean showFixtureType) {                               
    // CHECKSTYLE:ON

        // Setup which controls are visible when we're editing a LTP or HTP.
        ltpOnlyEditControls = new ArrayList<java.awt.Component>();
        htpOnlyEditControls = new ArrayList<java.awt.Component>();
        
        // Two equal columns of half the width each, with labels on the left and inputs on the
        // right. hidemode 3 makes hidden LTP or HTP controls take no space and leave no gaps, so
        // the rows close up when showLtpOrHtp hides them.
        setLayout(new MigLayout("fillx, insets 0 0 0 0, gapy 5!, hidemode 3", "[fill, 50%]5![fill, 50%]",""));
        setFocusable(false);

        fixtureTypeName = new javax.swing.JLabel("", JLabel.CENTER);
        StyleManager.Apply(fixtureTypeName);
        fixtureTypeName.setFont(Styles.valueFont);
        // The type label is always created because setData writes to it, but it is only added to
        // the layout when asked for.
        if (showFixtureType) {
            add(fixtureTypeName, "grow, span 2, wrap");
        }

        JLabel tempLabel;

        if (showNameLabel) {
            
            tempLabel = new JLabel("Name:", JLabel.RIGHT);
            StyleManager.Apply(tempLabel);
            add(tempLabel);

        }
        
        fixtureName = new meldeto.controls.TextField();
        fixtureName.setOskButtonOffset(new Offset().FromTop(-10).FromRight(1));
        StyleManager.Apply(fixtureName);
        // Without the Name label the first column would be empty, so the field spans both columns
        // instead.
        add(fixtureName, "grow, wrap, height 20!, gapright 20" + (showNameLabel==false?", span 2":"")); 
        
        
        //
        // INTERNAL (LIGHTPACK) CHANNEL
        //
       
        tempLabel = new JLabel("Int. Channel:", JLabel.RIGHT);
        StyleManager.Apply(tempLabel);
        this.ltpOnlyEditControls.add(tempLabel);
        add(tempLabel, "");
        

        ltpBoardChannel = new meldeto.controls.IntegerField("Int Channel");
        StyleManager.Apply(ltpBoardChannel);
        this.ltpOnlyEditControls.add(ltpBoardChannel);
        // Null is allowed so that a fixture without a BoardChannel key loads as an empty field;
        // getData passes the field's value to put as it is.
        ltpBoardChannel.setAllowNull(true);
        ltpBoardChannel.setMinimumValue(1);
        // The upper bound is read once from Capabilities when the panel is built.
        ltpBoardChannel.setMaximumValue(meldeto.application.Capabilities.getNumberOfChannels());
        add(ltpBoardChannel, "height 20!, width 40!, wrap");
        
        //
        // DMX ADDRESS
        //
        
        tempLabel = new JLabel("Dmx Line:", JLabel.RIGHT);
        StyleManager.Apply(tempLabel);
        add(tempLabel, "");
        
        dmxLinePicker = new meldeto.controls.DmxLinePicker();
        add(this.dmxLinePicker, "growx 0, wrap");

        tempLabel = new JLabel("Start:", JLabel.RIGHT);
        StyleManager.Apply(tempLabel);
        add(tempLabel, "");

        dmxStartAddress = new meldeto.controls.IntegerField("Dmx Start");
        dmxStartAddress.setMinimumValue(1);
        // The start value is relative to the chosen line, so its range is one line's address
        // count; getSelectedDmxAddress combines it with the picked line into one DmxAddress.
        dmxStartAddress.setMaximumValue(Capabilities.ADDRESSES_PER_LINE);
        StyleManager.Apply(dmxStartAddress);
        add(dmxStartAddress, "width 40!, wrap");
        

        tempLabel = new JLabel("Dmx Length:", JLabel.RIGHT);
        StyleManager.Apply(tempLabel);
        add(tempLabel, "");
        

        // LTP fixtures show their channel count as fixed text, while HTP fixtures get the editable
        // box split into the same cell, and only one of the two is visible at a time. The starting
        // text 20 is replaced by setData.
        channelCountStatic = new JLabel("20");
        StyleManager.Apply(channelCountStatic);
        channelCountStatic.setFont(Styles.valueFont);
        this.ltpOnlyEditControls.add(channelCountStatic);
        add(channelCountStatic, "gapleft 5, split");
        
        channelCountBox = new meldeto.controls.IntegerField("Chan. Count");
        StyleManager.Apply(channelCountBox);
        channelCountBox.setMinimumValue(1);
        channelCountBox.setMaximumValue(512);
        this.htpOnlyEditControls.add(channelCountBox);
        add(channelCountBox, "width 40!");
        
        

        
        //
        // INVERT OPTIONS
        //
       
        tempLabel = new JLabel("Pan:", JLabel.RIGHT);
        StyleManager.Apply(tempLabel);
        this.ltpOnlyEditControls.add(tempLabel);
        
        // Each Pan/Tilt row spans both columns and is split into label and button; the shared size
        // group gives both labels the same width so the two buttons line up.
        add(tempLabel, "newline, span 2, split 2, growx 0, alignx 60%, gapright 10!, sizegroup ptlabel");

        String PanTiltButtonStyle = "width 115!, height 40!, wrap";
        
        panState = new JButton("Normal");
        StyleManager.Apply(panState);
        this.ltpOnlyEditControls.add(panState);
        // Both buttons share one handler, which finds the pressed button from the event source.
        panState.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                pan_tilt_ActionPerformed(e);
            }
        });
        add(panState, PanTiltButtonStyle);

        tempLabel = new JLabel("Tilt:", JLabel.RIGHT);
        StyleManager.Apply(tempLabel);
        this.ltpOnlyEditControls.add(tempLabel);
        add(tempLabel, "span 2, split 2, growx 0, alignx 60%, gapright 10!, sizegroup ptlabel");

        tiltState = new JButton("Normal");
        StyleManager.Apply(tiltState);
        this.ltpOnlyEditControls.add(tiltState);
        tiltState.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                pan_tilt_ActionPerformed(e);
            }
        });
        add(tiltState, PanTiltButtonStyle);

    }//GEN-END:initComponents

    /**
     * Flips the pressed button between Normal and Inverted by reading its current text, which is
     * the only store of the inversion state later read by getData and hasChanges. Example: a
     * button showing Normal reads false, is negated to true and is set to show Inverted.
     */
    private void pan_tilt_ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_pan_tilt_ActionPerformed
    {//GEN-HEADEREND:event_pan_tilt_ActionPerformed
        
        javax.swing.AbstractButton button = (javax.swing.AbstractButton)evt.getSource();
        boolean IsInverted = this.getInvertedState(button);
        IsInverted = !(IsInverted);
        button.setText(this.getInvertedText(IsInverted));
        
    }//GEN-LAST:event_pan_tilt_ActionPerformed
    
    /**
     * Loads a fixture into the controls. Missing keys fall back to the org.json defaults: false
     * for IsLtp and the invert flags, 0 for ChannelCount and StartAddress, an empty string for the
     * names and null for BoardChannel.
     */
    public void setData(JSONObject Fixture) {
        
        //
        // Show or hide HTP/LTP specific options.
        //
        boolean isLtp = Fixture.optBoolean("IsLtp");
        // Visibility is set first because the panel's read methods use it to decide which fields
        // belong to this fixture.
        this.showLtpOrHtp(isLtp);
        
        this.fixtureTypeName.setText(Fixture.optString("TypeDisplayName"));
        this.fixtureName.setText(Fixture.optString("Name"));

        //
        // CHANNEL COUNT
        //
        int channelCount = Fixture.optInt("ChannelCount");
        if (isLtp){
            this.channelCountStatic.setText(Integer.toString(channelCount));
        } else {
            this.channelCountBox.setIntValue(channelCount);
        }

        // StartAddress holds one full address number, which DmxAddress splits into the line and
        // the line-relative start shown in the two controls.
        this.setSelectedDmxAddress(new DmxAddress(Fixture.optInt("StartAddress")));
        
        //
        // LTP ONLY
        //
        
        if (isLtp) {
            // For HTP fixtures these LTP-only fields keep their old values, but they stay hidden,
            // so getData and hasChanges ignore them.
            this.ltpBoardChannel.setIntValue(Fixture.optIntegerObject("BoardChannel", null));
            this.panState.setText(this.getInvertedText(Fixture.optBoolean("InvertPan")));
            this.tiltState.setText(this.getInvertedText(Fixture.optBoolean("InvertTilt")));
        }
        
    }

    /**
     * Writes the edited values into the given object in place. Name and StartAddress are always
     * written; ChannelCount for HTP, and BoardChannel, InvertPan and InvertTilt for LTP, only when
     * their control is visible, so keys of the other fixture kind are left as they were.
     * TypeDisplayName and IsLtp are never written.
     */
    public void getData(JSONObject Fixture) {

        Fixture.put("Name",this.fixtureName.getText());
        if (this.channelCountBox.isVisible()){
            Fixture.put("ChannelCount",this.channelCountBox.getIntValue());
        }
        
        Fixture.put("StartAddress",this.getSelectedDmxAddress().getFullAddress());
        
        if (this.ltpBoardChannel.isVisible()){
            Fixture.put("BoardChannel",this.ltpBoardChannel.getIntValue());
        }
        
        if (this.panState.isVisible()){
            Fixture.put("InvertPan",this.getInvertedState(this.panState));
        }
        if (this.tiltState.isVisible()){
            Fixture.put("InvertTilt",this.getInvertedState(this.tiltState));
        }

    }

    /**
     * Returns true when any value getData would write differs from the stored one, checking only
     * visible controls as getData does, and skipping the address when ExcludeStartAddress is set.
     * Missing keys compare against the same defaults setData uses; for example, no InvertPan key
     * reads false, so a pan button showing Normal counts as unchanged.
     */
    public boolean hasChanges(JSONObject Fixture, boolean ExcludeStartAddress) {

        boolean rv = true;

        if (!Fixture.optString("Name", "").equals(this.fixtureName.getText())
                || (this.channelCountBox.isVisible() && Fixture.optInt("ChannelCount") != this.channelCountBox.getIntValue())
                || (!ExcludeStartAddress && Fixture.optInt("StartAddress") != this.getSelectedDmxAddress().getFullAddress())
                || (this.ltpBoardChannel.isVisible() && !Objects.equals(Fixture.optIntegerObject("BoardChannel", null), this.ltpBoardChannel.getIntValue()))
                || (this.panState.isVisible() && Fixture.optBoolean("InvertPan") != this.getInvertedState(this.panState))
                || (this.tiltState.isVisible() && Fixture.optBoolean("InvertTilt") != this.getInvertedState(this.tiltState))) {
            // something changed!
        } else {
            rv = false;
        }
        
        return rv;
        
    }

    /**
     * Only an empty name fails, and the name field then gets focus and a beep sounds; a name of
     * only spaces passes.
     */
    public boolean validateInput() {

        boolean isValid = false;

        if (this.fixtureName.getText().length() == 0) {
            this.fixtureName.requestFocusInWindow();
        } else {
            // all is good.
            isValid = true;
        }

        if (!isValid) {
            Application.beep();
        }

        return isValid;

    }

    /**
     * Asks SystemIO for a start address with room for the channel count, passing FixtureID through
     * unchanged. No space gives an error box and false. A result other than the selected address
     * asks the user to move there, updating the controls and returning true only if they accept.
     * The same address returns true, and any exception goes to ExceptionHandling and yields false.
     */
    public boolean validateDmxAddress(Integer FixtureID, int FixtureTypeChannelCount) {
        
        boolean isValid = false;
        // An HTP fixture uses the count typed in the box; for an LTP fixture the box is hidden and
        // the caller's type count is used.
        int ChannelCount = (this.channelCountBox.isVisible() ? this.channelCountBox.getIntValue() : FixtureTypeChannelCount);
        
        DmxAddress CurrentAddress = this.getSelectedDmxAddress();

        try {
            
            DmxAddress StartAddress = SystemIO.Current.Fixture_FindAvailableDmx(CurrentAddress, ChannelCount, FixtureID);
            if (StartAddress == null){
                Application.ShowMessageBox("Out of Dmx Space","There isn't enough space available to add this fixture.",JOptionPane.ERROR_MESSAGE);
            }
            else if (StartAddress.getFullAddress() != CurrentAddress.getFullAddress()){
                
                // The suggested address is joined into the message through DmxAddress's string
                // form.
                String Message = "The address you've selected isn't available, or doesn't have room for this fixture.\n\nWould you like to move it to the first available address: " + StartAddress + "?";
                if (Application.ConfirmOperation("Invalid Address", Message, true)){
                    this.setSelectedDmxAddress(StartAddress);
                    isValid = true;
                }
                
            } else {
                isValid = true;
            }

        } catch (Exception Ex) {
            ExceptionHandling.ProcessSysIo(Ex, true);
        }

        return isValid;
        
    }

    /**
     * Sets the two lists to opposite visibility; controls in neither list, such as the name and
     * DMX fields, stay shown.
     */
    private void showLtpOrHtp(boolean IsLtp){
        
        for (java.awt.Component c : this.ltpOnlyEditControls)
            c.setVisible(IsLtp);
 
        for (java.awt.Component c : this.htpOnlyEditControls)
            c.setVisible(!IsLtp);
        
    }

    /**
     * Builds a fresh address from the picker's line and the relative start field on each call;
     * nothing is cached.
     */
    private DmxAddress getSelectedDmxAddress(){
        return new DmxAddress(this.dmxLinePicker.getSelectedLine(),this.dmxStartAddress.getIntValue()); 
    }
    
    public void setSelectedDmxAddress(DmxAddress dmxAddress){
        this.dmxLinePicker.setSelectedLine(dmxAddress.getLine());
        this.dmxStartAddress.setIntValue(dmxAddress.getRelativeAddress());
    }

    /**
     * The button text is the inversion state, so these words and getInvertedState must stay in
     * step.
     */
    private String getInvertedText(boolean isInverted) {
        return (isInverted ? "Inverted" : "Normal");
    }

    private boolean getInvertedState(javax.swing.AbstractButton button) {
        return this.getInvertedState(button.getText());
    }

    /**
     * Any text other than Inverted, ignoring case, counts as not inverted, including the Normal
     * text set at construction.
     */
    private boolean getInvertedState(String Text) {
        return this.getInvertedText(true).equalsIgnoreCase(Text);
    }

    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel fixtureTypeName;
    private meldeto.controls.TextField fixtureName;
    private meldeto.controls.IntegerField channelCountBox;
    private javax.swing.JLabel channelCountStatic;
    private meldeto.controls.IntegerField ltpBoardChannel;
    private DmxLinePicker dmxLinePicker; 
    private meldeto.controls.IntegerField dmxStartAddress;
    private javax.swing.JButton panState;
    private javax.swing.JButton tiltState;
    // End of variables declaration//GEN-END:variables
    
}
