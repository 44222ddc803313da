/*
 * Lets the user park channels and DMX addresses at fixed levels and shows what is parked, with all
 * state held behind SystemIO.Current. Each of the two input panels feeds an Add handler, and each
 * list has a Delete button that removes the selected entries. After any add or delete,
 * refreshDisplay reads the whole park list again, rebuilds both list models while keeping the
 * selection, and updates the application's park status. Hardware buttons move focus between the
 * number and level fields. While the screen has focus, it listens for keyboard focus changes to
 * choose which Add button is the default; screenGotFocus registers that listener and
 * screenLostFocus removes it, so the two calls must stay paired.
 */
package meldeto.subscreens.setup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.ResourceManager;
import meldeto.controls.BottomMenu;
import meldeto.controls.DmxLinePicker;
import meldeto.controls.IntegerField;
import meldeto.controls.LevelField;
import meldeto.controls.ListBox;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.Styles;
import meldeto.subscreens.SubScreen;
import meldeto.sysio.SystemIO;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.uielements.RoundedCornersBorder;
import meldeto.util.DmxAddress;
import meldeto.util.Level;
import meldeto.util.ListItem;

import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Implements PropertyChangeListener so the screen itself can be registered with the
 * KeyboardFocusManager for "focusOwner" changes, which drive the default-button choice in
 * propertyChange.
 */
public class ParkScreen extends SubScreen implements PropertyChangeListener
{
    //======================================================================
    // Constructor

    public ParkScreen()
    {
        super(false,false);
        // Builds every control once; both lists stay empty until screenActivated calls
        // refreshDisplay.
        initComponents();
    }

    //======================================================================
     // Initialize the screen's controls.

    private void initComponents()
    {
        JPanel Panel;
        JLabel Label;
        GridBagConstraints GridBagConstraints;
        JScrollPane ScrollPane;

        setMinimumSize(new Dimension(980, 520));
        // AbsoluteLayout places each child at the x, y, width and height given in its
        // AbsoluteConstraints; a width or height of -1 uses the child's preferred size, as with
        // the Delete buttons.
        setLayout(new AbsoluteLayout());

        // Add by Channel Panel

        Panel = new JPanel();
        Panel.setBackground(getBackground());
        Panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(
                Styles.groupBorder, 2), BorderFactory.createEmptyBorder(0, 0, 0, 0)));
        Panel.setFocusable(false);
        Panel.setLayout(new GridBagLayout());

        Label = new JLabel();
        Label.setFont(Styles.labelFont);
        Label.setHorizontalAlignment(SwingConstants.RIGHT);
        Label.setText("Channel:");
        Label.setFocusable(false);
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 0;
        GridBagConstraints.gridy = 0;
        GridBagConstraints.anchor = GridBagConstraints.EAST;
        Panel.add(Label, GridBagConstraints);

        ChannelField = new IntegerField();
        ChannelField.setBorder(Styles.createInputFieldBorder());
        // An empty field yields a null value, and addChannelButtonActionPerformed treats that as
        // "nothing to add" rather than an error.
        ChannelField.setAllowNull(true);
        // Valid channel numbers run from 1 to the count reported by Capabilities, so the field
        // limits input to that range.
        ChannelField.setMaximumValue(Capabilities.getNumberOfChannels());
        ChannelField.setMinimumValue(1);
        ChannelField.setName("Channel");
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 1;
        GridBagConstraints.gridy = 0;
        GridBagConstraints.insets = new Insets(5, 5, 5, 10);
        Panel.add(ChannelField, GridBagConstraints);

        Label = new JLabel();
        Label.setFont(Styles.labelFont);
        Label.setHorizontalAlignment(SwingConstants.RIGHT);
        Label.setText("Level:");
        Label.setFocusable(false);
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 0;
        GridBagConstraints.gridy = 1;
        GridBagConstraints.anchor = GridBagConstraints.EAST;
        Panel.add(Label, GridBagConstraints);

        channelLevelField = new LevelField();
        channelLevelField.setBorder(Styles.createInputFieldBorder());
        // The hardware LEVEL button moves focus here from ChannelField, as handled in
        // hardwareButtonClicked.
        channelLevelField.setIntensityEncoderAction(LevelField.IntensityEncoderAction.WhenFocused);
        channelLevelField.setName("Level");
        channelLevelField.setOskButtonOffset(null);
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 1;
        GridBagConstraints.gridy = 1;
        GridBagConstraints.insets = new Insets(5, 5, 5, 10);
        Panel.add(channelLevelField, GridBagConstraints);

        addChannelButton = new JButton();
        addChannelButton.setFont(Styles.buttonsFont);
        addChannelButton.setForeground(new Color(255, 255, 255));
        addChannelButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        addChannelButton.setMnemonic('A');
        addChannelButton.setText("Add");
        addChannelButton.setBorderPainted(false);
        addChannelButton.setContentAreaFilled(false);
        // The disabled icon is the same image as the normal icon, so a disabled button keeps its
        // usual look.
        addChannelButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        addChannelButton.setFocusPainted(false);
        // Because the button cannot take focus, clicking it leaves keyboard focus in the input
        // field, so propertyChange does not switch the default button away from this panel.
        addChannelButton.setFocusable(false);
        addChannelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // Together with the centered horizontal text position, the negative gap draws the caption
        // on top of the button image instead of beside it.
        addChannelButton.setIconTextGap(-22);
        addChannelButton.setMargin(new Insets(0, 0, 0, 0));
        addChannelButton.setPreferredSize(new Dimension(102, 39));
        addChannelButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        addChannelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent AEvt)
            {
                addChannelButtonActionPerformed(AEvt);
            }
        });
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 0;
        GridBagConstraints.gridy = 2;
        GridBagConstraints.gridwidth = 2;
        GridBagConstraints.anchor = GridBagConstraints.EAST;
        Panel.add(addChannelButton, GridBagConstraints);

        add(Panel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 140, 180, 140));

        Label = new JLabel();
        Label.setFont(Styles.tabLabelsFont);
        Label.setHorizontalAlignment(SwingConstants.LEFT);
        Label.setText("Channels");
        Label.setFocusable(false);
        Label.setHorizontalTextPosition(SwingConstants.CENTER);
        Label.setMaximumSize(new Dimension(100, 33));
        Label.setPreferredSize(new Dimension(100, 33));
        Label.setVerticalTextPosition(SwingConstants.TOP);
        add(Label, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 20, 270, 33));

        deleteChannelButton = new JButton();
        deleteChannelButton.setFont(Styles.buttonsFont);
        deleteChannelButton.setForeground(new Color(255, 255, 255));
        deleteChannelButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        deleteChannelButton.setMnemonic('D');
        deleteChannelButton.setText("Delete");
        deleteChannelButton.setBorderPainted(false);
        deleteChannelButton.setContentAreaFilled(false);
        deleteChannelButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        deleteChannelButton.setFocusPainted(false);
        deleteChannelButton.setFocusable(false);
        deleteChannelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteChannelButton.setIconTextGap(-22);
        deleteChannelButton.setMargin(new Insets(0, 0, 0, 0));
        deleteChannelButton.setPreferredSize(new Dimension(102, 39));
        deleteChannelButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        deleteChannelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent AEvt)
            {
                deleteChannelButtonActionPerformed(AEvt);
            }
        });
        // Placed above the Channels list at its preferred size; it starts disabled in
        // screenActivated and is enabled only while the list has a selection.
        add(deleteChannelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 60, -1, -1));

        ScrollPane = new JScrollPane();
        ScrollPane.setBorder(BorderFactory.createCompoundBorder(new RoundedCornersBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        ScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        ScrollPane.setFocusable(false);
        ScrollPane.setPreferredSize(new Dimension(800, 480));
        ScrollPane.getViewport().setFocusable(false);

        channelList = new ListBox();
        channelList.setBackground(Styles.listBackground);
        channelList.setForeground(Styles.listForeground);
        // This must stay a DefaultListModel, because refreshDisplay casts the model to
        // DefaultListModel<ListItem<Integer>> in order to clear and refill it.
        channelList.setModel(new DefaultListModel<>());
        channelList.setFocusable(false);
        channelList.setFont(Styles.listBoxFont);
        channelList.setName("Parked Chan");
        channelList.setSelectionBackground(Styles.listSelectionBackground);
        channelList.setSelectionForeground(Styles.listSelectionForeground);
        channelList.setVisibleRowCount(20);
        // Selection changes only toggle the Delete button; the selected entries are read when
        // Delete is pressed.
        channelList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent AEvt)
            {
                channelListValueChanged(AEvt);
            }
        });
        ScrollPane.setViewportView(channelList);

        add(ScrollPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 60, 270, 460));

        Label = new JLabel();
        Label.setFont(Styles.labelFont);
        Label.setHorizontalAlignment(SwingConstants.RIGHT);
        Label.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png")));
        // The embedded newlines split the note across lines; a standard JLabel UI does not break
        // text on them, which is why MultiLineLabelUI is installed below.
        Label.setText("Note: Park settings are \nnon-permanent and will \nNOT be saved with the \nshow.");
        Label.setVerticalAlignment(SwingConstants.TOP);
        Label.setFocusable(false);
        Label.setVerticalTextPosition(SwingConstants.TOP);
        Label.setUI(new MultiLineLabelUI());
        add(Label, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 340, 200, 120));
        Label.getAccessibleContext().setAccessibleName("");

        // Add by Line/Dmx Panel

        Panel = new JPanel();
        Panel.setBackground(getBackground());
        Panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(
                Styles.groupBorder, 2), BorderFactory.createEmptyBorder(0, 0, 0, 0)));
        Panel.setFocusable(false);
        Panel.setLayout(new GridBagLayout());

        Label = new JLabel();
        Label.setFont(Styles.labelFont);
        Label.setHorizontalAlignment(SwingConstants.RIGHT);
        Label.setText("DMX Line:");
        Label.setFocusable(false);
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 0;
        GridBagConstraints.anchor = GridBagConstraints.EAST;
        Panel.add(Label, GridBagConstraints);

        // Supplies the line half of a DMX address; addDmxButtonActionPerformed combines it with
        // the number typed in dmxField.
        dmxLinePicker = new DmxLinePicker();
        dmxLinePicker.setBackground(getBackground());
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 1;
        GridBagConstraints.gridy = 0;
        GridBagConstraints.insets = new Insets(5, 5, 5, 5);
        GridBagConstraints.anchor = GridBagConstraints.WEST;
        Panel.add(dmxLinePicker, GridBagConstraints);

        Label = new JLabel();
        Label.setFont(Styles.labelFont);
        Label.setHorizontalAlignment(SwingConstants.RIGHT);
        Label.setText("DMX Address:");
        Label.setFocusable(false);
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 0;
        GridBagConstraints.gridy = 1;
        GridBagConstraints.anchor = GridBagConstraints.EAST;
        Panel.add(Label, GridBagConstraints);

        dmxField = new IntegerField();
        dmxField.setBorder(Styles.createInputFieldBorder());
        dmxField.setAllowNull(true);
        // The address is a position within a single line, so the range is 1 to ADDRESSES_PER_LINE
        // rather than a global address.
        dmxField.setMaximumValue(Capabilities.ADDRESSES_PER_LINE);
        dmxField.setMinimumValue(1);
        dmxField.setName("DMX");
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 1;
        GridBagConstraints.gridy = 1;
        GridBagConstraints.insets = new Insets(5, 5, 5, 5);
        GridBagConstraints.anchor = GridBagConstraints.WEST;
        Panel.add(dmxField, GridBagConstraints);

        Label = new JLabel();
        Label.setFont(Styles.labelFont);
        Label.setHorizontalAlignment(SwingConstants.RIGHT);
        Label.setText("Level:");
        Label.setFocusable(false);
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 0;
        GridBagConstraints.gridy = 2;
        GridBagConstraints.anchor = GridBagConstraints.EAST;
        Panel.add(Label, GridBagConstraints);

        dmxLevelField = new LevelField();
        dmxLevelField.setBorder(Styles.createInputFieldBorder());
        dmxLevelField.setIntensityEncoderAction(LevelField.IntensityEncoderAction.WhenFocused);
        dmxLevelField.setName("Level");
        dmxLevelField.setOskButtonOffset(null);
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 1;
        GridBagConstraints.gridy = 2;
        GridBagConstraints.insets = new Insets(5, 5, 5, 5);
        GridBagConstraints.anchor = GridBagConstraints.WEST;
        Panel.add(dmxLevelField, GridBagConstraints);

        addDmxButton = new JButton();
        addDmxButton.setFont(Styles.buttonsFont);
        addDmxButton.setForeground(new Color(255, 255, 255));
        addDmxButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        addDmxButton.setMnemonic('A');
        addDmxButton.setText("Add");
        addDmxButton.setBorderPainted(false);
        addDmxButton.setContentAreaFilled(false);
        addDmxButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        addDmxButton.setFocusPainted(false);
        addDmxButton.setFocusable(false);
        addDmxButton.setHorizontalTextPosition(SwingConstants.CENTER);
        addDmxButton.setIconTextGap(-22);
        addDmxButton.setMargin(new Insets(0, 0, 0, 0));
        addDmxButton.setPreferredSize(new Dimension(102, 39));
        addDmxButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        addDmxButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent AEvt)
            {
                addDmxButtonActionPerformed(AEvt);
            }
        });
        GridBagConstraints = new GridBagConstraints();
        GridBagConstraints.gridx = 0;
        GridBagConstraints.gridy = 3;
        GridBagConstraints.gridwidth = 2;
        GridBagConstraints.anchor = GridBagConstraints.EAST;
        Panel.add(addDmxButton, GridBagConstraints);

        add(Panel, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 140, 210, 140));

        Label = new JLabel();
        Label.setFont(Styles.tabLabelsFont);
        Label.setHorizontalAlignment(SwingConstants.LEFT);
        Label.setText("DMX Addresses");
        Label.setFocusable(false);
        Label.setHorizontalTextPosition(SwingConstants.CENTER);
        Label.setMaximumSize(new Dimension(100, 33));
        Label.setPreferredSize(new Dimension(100, 33));
        Label.setVerticalTextPosition(SwingConstants.TOP);
        add(Label, new org.netbeans.lib.awtextra.AbsoluteConstraints(710, 20, 270, 33));

        deleteDmxButton = new JButton();
        deleteDmxButton.setFont(Styles.buttonsFont);
        deleteDmxButton.setForeground(new Color(255, 255, 255));
        deleteDmxButton.setIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        deleteDmxButton.setMnemonic('D');
        deleteDmxButton.setText("Delete");
        deleteDmxButton.setBorderPainted(false);
        deleteDmxButton.setContentAreaFilled(false);
        deleteDmxButton.setDisabledIcon(new ImageIcon(ResourceManager.getResource("images/standard_button.png")));
        deleteDmxButton.setFocusPainted(false);
        deleteDmxButton.setFocusable(false);
        deleteDmxButton.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteDmxButton.setIconTextGap(-22);
        deleteDmxButton.setMargin(new Insets(0, 0, 0, 0));
        deleteDmxButton.setPreferredSize(new Dimension(102, 39));
        deleteDmxButton.setPressedIcon(new ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
        deleteDmxButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent AEvt) {
                deleteDmxButtonActionPerformed(AEvt);
            }
        });
        add(deleteDmxButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(600, 60, -1, -1));

        ScrollPane = new JScrollPane();
        ScrollPane.setBorder(BorderFactory.createCompoundBorder(new RoundedCornersBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        ScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        ScrollPane.setFocusable(false);
        ScrollPane.setPreferredSize(new Dimension(800, 480));
        ScrollPane.getViewport().setFocusable(false);

        dmxList = new ListBox();
        dmxList.setBackground(Styles.listBackground);
        dmxList.setForeground(Styles.listForeground);
        // As with channelList, refreshDisplay depends on this being a DefaultListModel of
        // ListItem<Integer>.
        dmxList.setModel(new DefaultListModel<>());
        dmxList.setFocusable(false);
        dmxList.setFont(Styles.listBoxFont);
        dmxList.setName("Parked Dmx");
        dmxList.setSelectionBackground(Styles.listSelectionBackground);
        dmxList.setSelectionForeground(Styles.listSelectionForeground);
        dmxList.setVisibleRowCount(20);
        dmxList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent AEvt)
            {
                dmxListValueChanged(AEvt);
            }
        });
        ScrollPane.setViewportView(dmxList);

        add(ScrollPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(710, 60, 270, 460));
    }

    //======================================================================
    // Event handlers

    private void channelListValueChanged(ListSelectionEvent AEvt)
    {
        // getSelectedIndex returns -1 when nothing is selected, which includes the moment
        // refreshDisplay clears the model.
        deleteChannelButton.setEnabled(channelList.getSelectedIndex() != -1);
    }

    private void deleteChannelButtonActionPerformed(ActionEvent AEvt)
    {
        try {
                // The values are the channel numbers that refreshDisplay stored as the keys of
                // each ListItem, so they can be passed straight to Park_DeleteChannel.
                ArrayList<Integer> Selected = ListItem.getSelectedValues(channelList);
                for (var Channel : Selected) {
                    // Each selected channel is deleted in turn; if one call throws, the remaining
                    // deletes and the refresh are skipped, and the error goes to
                    // ExceptionHandling.
                    SystemIO.Current.Park_DeleteChannel(Channel);
                }

                refreshDisplay();
        } catch (Exception Ex)
        {
            ExceptionHandling.ProcessSysIo(Ex, true);
        }
    }

    private void addChannelButtonActionPerformed(ActionEvent AEvt)
    {
        // An empty channel field makes Add do nothing: no call to SystemIO and no refresh.
        if (ChannelField.getIntValue() != null)
        {
            try {
                // The level field is read as a percentage and converted to a Level before the
                // call.
                SystemIO.Current.Park_AddChannel(ChannelField.getIntValue(),Level.fromPercent(channelLevelField.getIntValue()));
            } catch (Exception Ex)
            {
                ExceptionHandling.ProcessSysIo(Ex, true);
            }

            // The refresh runs even when the add threw, so the list shows whatever SystemIO
            // actually holds.
            refreshDisplay();
        }
    }

    private void dmxListValueChanged(ListSelectionEvent AEvt)
    {
        deleteDmxButton.setEnabled(dmxList.getSelectedIndex() != -1);
    }

    private void deleteDmxButtonActionPerformed(ActionEvent AEvt)
    {
        try {
            // Each value is the raw integer that refreshDisplay read from "DMXAddress", so new
            // DmxAddress(Value) rebuilds the same address that was displayed.
            ArrayList<Integer> Selected = ListItem.getSelectedValues(dmxList);
            for (var Value : Selected) {
                SystemIO.Current.Park_DeleteDmxAddress(new DmxAddress(Value));
            }

            refreshDisplay();
        } catch (Exception Ex)
        {
            ExceptionHandling.ProcessSysIo(Ex, true);
        }
    }

    private void addDmxButtonActionPerformed(ActionEvent AEvt)
    {
        if (dmxField.getIntValue() != null)
        {
            try {
                // The address is built from the currently picked line plus the typed number, so
                // changing the picker changes which line is parked.
                SystemIO.Current.Park_AddDmxAddress(new DmxAddress(dmxLinePicker.getSelectedLine(), dmxField.getIntValue()),
                    Level.fromPercent(dmxLevelField.getIntValue()));
            } catch (Exception Ex)
            {
                ExceptionHandling.ProcessSysIo(Ex, true);
            }

            // As with channels, the list is refreshed even if the add failed.
            refreshDisplay();
        }
    }

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent AEvt)
    {
        var Button = AEvt.getButton();

        // Only clicks are handled here; other button events, and clicks this switch does not
        // consume, go to SubScreen's handler below.
        if (AEvt.isClick())
        {
            switch (Button)
            {
                case CHANNEL:
                    ChannelField.requestFocusInWindow();
                    AEvt.consume();
                    break;
                case DIMMER:
                    dmxField.requestFocusInWindow();
                    AEvt.consume();
                    break;
                // LEVEL only jumps from a number field to the level field of the same panel; from
                // anywhere else, including a level field, the event stays unconsumed and goes to
                // the default handling.
                case LEVEL:
                    if (ChannelField.isFocusOwner())
                    {
                        channelLevelField.requestFocusInWindow();
                        AEvt.consume();
                    }
                    else if (dmxField.isFocusOwner())
                    {
                        dmxLevelField.requestFocusInWindow();
                        AEvt.consume();
                    }
                    break;

            }
        }

        // Consuming an event in the switch stops SubScreen from also acting on the same button.
        if (!AEvt.isConsumed())
        {
            super.hardwareButtonClicked(AEvt);
        }
    }

    @Override
    public void screenActivated()
    {
        super.screenActivated();

        // Both Delete buttons start disabled, since the lists have not been populated yet on
        // activation.
        deleteChannelButton.setEnabled(false);
        deleteDmxButton.setEnabled(false);

        refreshDisplay();

        // With the focus listener registered, focusing this field makes the channel panel's Add
        // button the default through propertyChange.
        ChannelField.requestFocusInWindow();
    }

    @Override
    public void propertyChange(PropertyChangeEvent AEvt)
    {
        // The new focus owner can be null, for example when focus leaves the application; null
        // matches no field here, and isAncestorOf(null) returns false, so the default button is
        // cleared.
        var FocusOwner = AEvt.getNewValue();

        if (FocusOwner == ChannelField || FocusOwner == channelLevelField || FocusOwner == addChannelButton)
        {
            setDefaultButton(addChannelButton);
        }
        else if (FocusOwner == dmxField || FocusOwner == dmxLevelField || FocusOwner == dmxLinePicker || dmxLinePicker.isAncestorOf((Component) FocusOwner) || FocusOwner == addDmxButton)
        {
            setDefaultButton(addDmxButton);
        }
        else
        {
            // With focus anywhere else, such as the non-focusable lists, no default button is set,
            // so Enter does not add to either list.
            setDefaultButton(null);
        }
    }

    @Override
    public void screenGotFocus(BottomMenu AMenu)
    {
        // Registered for "focusOwner" only while the screen has focus; screenLostFocus removes the
        // same listener, and without that removal the screen would keep changing default buttons
        // after it is left.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", this);
        super.screenGotFocus(AMenu);
    }

    @Override
    public void screenLostFocus()
    {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("focusOwner", this);
        super.screenLostFocus();
    }

    /**
     * Rebuilds both lists from one Park_GetList call; every add and delete handler and
     * screenActivated calls it, so it is the only code that fills the list models.
     */
    private void refreshDisplay()
    {
        try
        {
            JSONObject Data = SystemIO.Current.Park_GetList();
            String s;

            // optJSONArray returns null when the key is missing, and in that case the channel list
            // is left empty rather than failing.
            var Channels = Data.optJSONArray("Channels");

            @SuppressWarnings("unchecked")
            var channelModel = (DefaultListModel<ListItem<Integer>>) channelList.getModel();
            // The selected channel numbers are taken before clear() and restored by value after
            // refilling, so entries that still exist stay selected and removed ones drop out of
            // the selection.
            ArrayList<Integer> selectedValues = ListItem.getSelectedValues(channelList);
            channelModel.clear();
            if (Channels != null)
            {
                for (int i=0 ; i<Channels.length() ; i++)
                {
                    JSONObject Item = Channels.getJSONObject(i);
                    // Each row shows the channel number, " @ ", and the level as a percent string;
                    // an item with "Channel" 12 and a raw "Level" v shows as 12 @ followed by the
                    // percent text of v.
                    s = Item.getInt("Channel") + " @ " + Level.fromValue(Item.getInt("Level")).toPercentString();
                    // The ListItem key is the plain channel number, which is what
                    // deleteChannelButtonActionPerformed reads back.
                    ListItem<Integer> LI = new ListItem<>(Item.getInt("Channel"), s);
                    channelModel.addElement(LI);
                }
            }
            ListItem.setSelectedValues(channelList, selectedValues);

            var DMXAddresses = Data.optJSONArray("DMXAddresses");

            @SuppressWarnings("unchecked")
            var dmxModel = (DefaultListModel<ListItem<Integer>>) dmxList.getModel();
            // The DMX selection is saved and restored the same way as the channel selection, on
            // its own list.
            selectedValues = ListItem.getSelectedValues(dmxList);
            dmxModel.clear();
            if (DMXAddresses != null)
            {
                for (int i=0 ; i<DMXAddresses.length() ; i++)
                {
                    JSONObject Item = DMXAddresses.getJSONObject(i);
                    // The key stays as the raw integer from "DMXAddress", while the text uses
                    // DmxAddress.toString on that integer, so the delete handler can rebuild the
                    // address from the key.
                    s = DmxAddress.toString(Item.getInt("DMXAddress")) + " @ " + Level.fromValue(Item.getInt("Level")).toPercentString();
                    ListItem<Integer> LI = new ListItem<>(Item.getInt("DMXAddress"), s);
                    dmxModel.addElement(LI);
                }
            }
            ListItem.setSelectedValues(dmxList, selectedValues);

            // Runs only after both lists are rebuilt; any exception before this point skips the
            // status update.
            Application.refreshParkStatus();
        }
        catch (Exception Ex)
        {
            // Errors from the refresh are reported with false as the second argument, while the
            // button handlers pass true.
            ExceptionHandling.ProcessSysIo(Ex, false);
        }
    }

    private javax.swing.JButton addChannelButton;
    private javax.swing.JButton addDmxButton;
    private javax.swing.JButton deleteDmxButton;
    private meldeto.controls.LevelField channelLevelField;
    private meldeto.controls.ListBox channelList;
    private javax.swing.JButton deleteChannelButton;
    /**
     * The target of the CHANNEL hardware button and the field focused when the screen is
     * activated.
     */
    private meldeto.controls.IntegerField ChannelField;
    private meldeto.controls.LevelField dmxLevelField;
    private meldeto.controls.DmxLinePicker dmxLinePicker;
    /**
     * The target of the DIMMER hardware button; its value is the address within the line chosen in
     * dmxLinePicker.
     */
    private meldeto.controls.IntegerField dmxField;
    private meldeto.controls.ListBox dmxList;
}
