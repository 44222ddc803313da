/*
 * A Swing setup screen for the console's system settings: manual fader mode, DMX line mode,
 * work-lamp intensity, black-out, LTP channel suggestion, channel grid display and, when the
 * system reports ArtNet support, an ArtNet network, subnet and per-line universe map. loadSettings
 * pulls every value from SystemIO.Current and Application into the controls when the screen is
 * activated, and saveSettings writes them back when Save is pressed or the user confirms on
 * leaving. Every control's change handler calls dataChanged, which raises hasUnsavedChanges;
 * loading or a successful save clears it, and screenDeactivated checks it to offer a save. The
 * screen also listens for work-lamp intensity changes made elsewhere while it is active.
 */
package meldeto.subscreens.setup;

import com.google.common.collect.Lists;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.controls.BottomMenu;
import meldeto.controls.ComboBox;
import meldeto.controls.CustomNumericField;
import meldeto.controls.FlashMessage;
import meldeto.controls.LevelField;
import meldeto.controls.Table;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.subscreens.SubScreen;
import meldeto.sysio.ArtNetConfiguration;
import meldeto.sysio.DmxMode;
import meldeto.sysio.ManualModeOperation;
import meldeto.sysio.SystemIO;
import meldeto.uielements.MultiLineLabelUI;
import meldeto.util.Level;
import meldeto.util.ListItem;
import meldeto.windows.WorkLightIntensity;

import net.miginfocom.swing.MigLayout;

public class SettingsScreen 
	extends SubScreen 
	implements SetupScreen.ChildScreen, PropertyChangeListener {
	
    /** Creates new form SettingsScreen */
    public SettingsScreen() {
        // Both constructor flags are false; their meaning lives in SubScreen.
        super(false, false);
        
        // Builds and places the fixed controls before the optional ArtNet panel is filled in.
        initComponents();
        
		try {
	        // The panel starts hidden and is only shown after its contents are built, so if the
	        // capability query or the build throws, the panel stays hidden; loadSettings and
	        // saveSettings test isVisible() to decide whether the ArtNet combo boxes and table
	        // exist at all.
	        artNetPanel.setVisible(false);

	        // Check system support before doing additional initialization
	        if (SystemIO.Current.System_GetCapabilities(false).optBoolean("ArtNet", true)) {
				// optBoolean defaults to true, so a capabilities object with no "ArtNet" key still
				// gets the ArtNet panel.
				initArtNetComponents(artNetPanel);
				artNetPanel.setVisible(true);
	        }
		}
		catch (Exception ex) {
			// A failure here is passed on with false, the same flag loadSettings uses;
			// saveSettings passes true.
			ExceptionHandling.ProcessSysIo(ex, false);
		}
    }
    
    /**
     * Set by the owning SetupScreen; stays null until then, and the Set Defaults button does
     * nothing while it is null.
     */
    private SetupScreen parent;
    @Override
	public void setParent(SetupScreen parent) {
		this.parent = parent;
	}    		

	/**
	 * Raised by dataChanged on any user edit, cleared at the end of loadSettings and after a
	 * successful saveSettings; screenDeactivated reads it to decide whether to ask about saving.
	 */
	private boolean hasUnsavedChanges = false;
    
    /**
     * Column layout of the ArtNet map table; the declaration order fixes the column indexes, so
     * Line is column 0 and Universe is column 1.
     */
    private enum Columns {
    	Line,
        Universe;
    	
    	 private final String _HeaderText;

         Columns() {
             // No header text is given, so getHeaderText falls back to the constant's name, giving
             // the headers "Line" and "Universe".
             this(null);
         }

         Columns(String HeaderText) {
             _HeaderText = HeaderText;
         }

         public String getHeaderText() {
             return _HeaderText != null ? _HeaderText : toString();
         }

         /**
          * Walks values() in declaration order and returns the position of the match, which equals
          * the constant's ordinal; -1 is only returned when Value matches no constant, for example
          * when it is null.
          */
         public static int IndexOf(Columns Value)
         {
             int rv = -1;
             int Index = 0;

             for(Columns Item: Columns.values()) {
                 if (Value == Item) {
                     rv = Index;
                     break;
                 }
                 Index++;
             }

             return rv;
         }
     };
    
    /**
     * Table model over one ArtNetConfiguration: one row per DMX line, the first column shows the
     * line letter and the second the universe mapped to it. Edits to the Universe column are
     * written straight into the held configuration, which saveSettings later sends as a whole.
     */
    private class ArtNetMapTableModel
    	extends AbstractTableModel {

    	/**
    	 * The same configuration object is read back by saveSettings through getData, so cell
    	 * edits made here are what gets saved.
    	 */
    	private final ArtNetConfiguration _Data;
    	
    	public ArtNetConfiguration getData()
    	{
    		return _Data;
    	}
    	
    	public ArtNetMapTableModel(ArtNetConfiguration Data) {
    		_Data = Data;
    	}

		@Override
		public int getColumnCount() {
			
			return Columns.values().length;
		}

		@Override
		public int getRowCount() {
			// The row count follows the hardware's DMX line count, so a one-line system shows a
			// single row for line A.
			return Capabilities.getNumberOfDmxLines();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Any column other than Line falls through to the mapping lookup, so column 1 returns
			// the universe value (possibly null) for the line.
			char Line = getLineForRow(rowIndex);
			
			if (columnIndex == Columns.IndexOf(Columns.Line)) {
				return Line;
			}
			
			return _Data.getLineMapping(Line);
		}
		
		private char getLineForRow(int RowIndex) {
			// Row index is offset from 'A': row 0 gives 'A', row 1 gives 'B'.
			return (char)('A' + (char)RowIndex);
		}
		
		@Override
		public String getColumnName(int column) {
			return Columns.values()[column].getHeaderText();
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the Universe column can be edited; the line letter is fixed by the row.
			return  columnIndex == Columns.IndexOf(Columns.Universe);
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			char Line = getLineForRow(rowIndex);
			
			// The editor hands back the selected ListItem rather than a bare number, so its value
			// is unwrapped here; a "Disabled" item carries a null value, which is stored as the
			// mapping.
			switch (Columns.values()[columnIndex]) {
			
				case Universe:
					_Data.setLineMapping(Line, (Integer)((ListItem<Integer>)aValue).getValue());
					// A table edit counts as an unsaved change just like a button click.
					dataChanged();
					break;
			}
		}
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Each ButtonGroup makes its radio buttons mutually exclusive; saveSettings reads
        // selections through these groups.
        manualModeButtonGroup = new javax.swing.ButtonGroup();
        dmxModeGroup = new javax.swing.ButtonGroup();
        blackOutGroup = new javax.swing.ButtonGroup();
        channelGridGroup = new javax.swing.ButtonGroup();
        settingsLabel = new javax.swing.JLabel();
        manualModeLabel = new javax.swing.JLabel();
        wideButton = new javax.swing.JRadioButton();
        twoSceneButton = new javax.swing.JRadioButton();
        crossfadeWarning = new javax.swing.JLabel();
        dmxModeLabel = new javax.swing.JLabel();
        dmxModeNormal = new javax.swing.JRadioButton();
        dmxModeMirrored = new javax.swing.JRadioButton();
        liteIntensityField = new LevelField();
        percentLabel = new javax.swing.JLabel();
        blackoutLabel = new javax.swing.JLabel();
        blackOutEnabled = new javax.swing.JRadioButton();
        blackOutDisabled = new javax.swing.JRadioButton();
        saveMessage = new FlashMessage();
        saveButton = new javax.swing.JButton();
        autoSuggestChannelsForLtp = new javax.swing.JCheckBox();
        defaultsButton = new javax.swing.JButton();
        liteLabel = new javax.swing.JLabel();
        artNetPanel = new javax.swing.JPanel();
        channelModeLabel = new javax.swing.JLabel();
        channelGridAll = new javax.swing.JRadioButton();
        channelGridGaps = new javax.swing.JRadioButton();

        setFocusable(false);
        setMinimumSize(new java.awt.Dimension(980, 520));
        // AbsoluteLayout places every control at fixed pixel coordinates given in each add call.
        setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        settingsLabel.setFont(Styles.tabLabelsFont);
        settingsLabel.setText("Settings:");
        settingsLabel.setFocusable(false);
        add(settingsLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 40, -1, -1));

        manualModeLabel.setFont(Styles.labelFont);
        manualModeLabel.setText("Manual Fader Mode:");
        manualModeLabel.setFocusable(false);
        add(manualModeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 110, -1, -1));

        wideButton.setBackground(getBackground());
        manualModeButtonGroup.add(wideButton);
        wideButton.setFont(Styles.labelFont);
        wideButton.setText("Wide");
        wideButton.setFocusable(false);
        // The item listener keeps the crossfade warning in step with the selection, including
        // selections made by loadSettings; the action listener below only fires on user clicks and
        // marks the settings as changed.
        wideButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                manualModeItemStateChanged(evt);
            }
        });
        wideButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
        add(wideButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 140, -1, -1));

        twoSceneButton.setBackground(getBackground());
        manualModeButtonGroup.add(twoSceneButton);
        twoSceneButton.setFont(Styles.labelFont);
        twoSceneButton.setText("Two Scene Preset");
        twoSceneButton.setFocusable(false);
        twoSceneButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                manualModeItemStateChanged(evt);
            }
        });
        twoSceneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
        add(twoSceneButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 170, -1, -1));

        crossfadeWarning.setFont(Styles.labelFont);
        crossfadeWarning.setIcon(new javax.swing.ImageIcon(getClass().getResource("/meldeto/resources/images/alert_icon.png"))); // NOI18N
        crossfadeWarning.setText("Note: Switching to two scene preset mode \nduring live performance can be disruptive.");
        crossfadeWarning.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        crossfadeWarning.setFocusable(false);
        crossfadeWarning.setIconTextGap(8);
        crossfadeWarning.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        // MultiLineLabelUI lets the embedded newline in the warning text break the label onto two
        // lines.
        crossfadeWarning.setUI(new MultiLineLabelUI());
        add(crossfadeWarning, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 110, 440, 20));

        dmxModeLabel.setFont(Styles.labelFont);
        dmxModeLabel.setText("DMX Mode (2 universe):");
        dmxModeLabel.setFocusable(false);
        add(dmxModeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 210, -1, -1));

        dmxModeNormal.setBackground(getBackground());
        dmxModeGroup.add(dmxModeNormal);
        dmxModeNormal.setFont(Styles.labelFont);
        dmxModeNormal.setText("Normal (A & B lines)");
        dmxModeNormal.setFocusable(false);
        dmxModeNormal.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
        add(dmxModeNormal, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 240, -1, -1));

        dmxModeMirrored.setBackground(getBackground());
        dmxModeGroup.add(dmxModeMirrored);
        dmxModeMirrored.setFont(Styles.labelFont);
        dmxModeMirrored.setText("Mirrored (A mirrored to B)");
        dmxModeMirrored.setFocusable(false);
        dmxModeMirrored.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
        add(dmxModeMirrored, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 270, -1, -1));

        liteIntensityField.setBorder(Styles.createInputFieldBorder());
        // With the encoder action set to Always, the intensity field can presumably be driven by
        // the hardware encoder; its text changes reach liteIntensityFieldPropertyChange.
        liteIntensityField.setIntensityEncoderAction(LevelField.IntensityEncoderAction.Always);
        liteIntensityField.setName("Littlite %"); // NOI18N
        // Property change listener, not an action listener: the field reports edits as a "Text"
        // property change, which is what marks the settings dirty.
        liteIntensityField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                liteIntensityFieldPropertyChange(evt);
            }
        });
        add(liteIntensityField, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 400, 50, -1));

        percentLabel.setBackground(getBackground());
        percentLabel.setFont(Styles.labelFont);
        percentLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        percentLabel.setText("%");
        percentLabel.setFocusable(false);
        percentLabel.setOpaque(true);
        add(percentLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 400, 50, 20));

        blackoutLabel.setFont(Styles.labelFont);
        blackoutLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        blackoutLabel.setText("Black Out:");
        blackoutLabel.setFocusable(false);
        add(blackoutLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 430, 130, 23));

        blackOutEnabled.setBackground(getBackground());
        blackOutGroup.add(blackOutEnabled);
        blackOutEnabled.setFont(Styles.labelFont);
        blackOutEnabled.setText("Enabled");
        blackOutEnabled.setFocusable(false);
        blackOutEnabled.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
        add(blackOutEnabled, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 430, 90, -1));

        blackOutDisabled.setBackground(getBackground());
        blackOutGroup.add(blackOutDisabled);
        blackOutDisabled.setFont(Styles.labelFont);
        blackOutDisabled.setText("Disabled");
        blackOutDisabled.setFocusable(false);
        blackOutDisabled.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
        add(blackOutDisabled, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 430, 130, -1));

        saveMessage.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        saveMessage.setText("Settings Saved.");
        saveMessage.setFocusable(false);
        add(saveMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 480, 260, 39));

        saveButton.setFont(Styles.buttonsFont);
        saveButton.setForeground(new java.awt.Color(255, 255, 255));
        saveButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button.png"))); // NOI18N
        saveButton.setMnemonic('S');
        saveButton.setText("Save");
        saveButton.setBorderPainted(false);
        saveButton.setContentAreaFilled(false);
        saveButton.setFocusPainted(false);
        saveButton.setFocusable(false);
        saveButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        saveButton.setIconTextGap(-22);
        saveButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        saveButton.setPreferredSize(new java.awt.Dimension(102, 39));
        saveButton.setPressedIcon(new javax.swing.ImageIcon(getClass().getResource("/meldeto/resources/images/standard_button_selected.png"))); // NOI18N
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        add(saveButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 480, -1, -1));

        autoSuggestChannelsForLtp.setBackground(getBackground());
        autoSuggestChannelsForLtp.setFont(Styles.labelFont);
        autoSuggestChannelsForLtp.setText("Auto Suggest Channels for LTP fixtures");
        autoSuggestChannelsForLtp.setFocusPainted(false);
        autoSuggestChannelsForLtp.setFocusable(false);
        autoSuggestChannelsForLtp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
        add(autoSuggestChannelsForLtp, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 460, -1, -1));

        defaultsButton.setFont(Styles.buttonsFont);
        defaultsButton.setForeground(new java.awt.Color(255, 255, 255));
        defaultsButton.setMnemonic('D');
        defaultsButton.setText("Set Defaults");
        defaultsButton.setBorderPainted(false);
        defaultsButton.setContentAreaFilled(false);
        defaultsButton.setFocusPainted(false);
        defaultsButton.setFocusable(false);
        defaultsButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        defaultsButton.setIconTextGap(-22);
        defaultsButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        defaultsButton.setPreferredSize(new java.awt.Dimension(102, 39));
        // Unlike Save, this button gets its look from StyleManager instead of explicit icons.
        meldeto.styles.StyleManager.Apply(defaultsButton);
        defaultsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                defaultsButtonmenuButtonActionPerformed(evt);
            }
        });
        add(defaultsButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 40, 130, -1));

        liteLabel.setFont(Styles.labelFont);
        liteLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        liteLabel.setText("Littlite Intensity:");
        liteLabel.setFocusable(false);
        add(liteLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 400, 130, 20));

        // Left empty here; initArtNetComponents fills and shows it only when ArtNet is supported.
        add(artNetPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(640, 180, 250, 280));

        channelModeLabel.setFont(Styles.labelFont);
        channelModeLabel.setText("Channel Grid Display:");
        channelModeLabel.setFocusable(false);
        add(channelModeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 300, -1, -1));

        channelGridAll.setBackground(getBackground());
        channelGridGroup.add(channelGridAll);
        channelGridAll.setFont(Styles.labelFont);
        channelGridAll.setText("Show all channels, from 1 to the highest patched channel");
        channelGridAll.setFocusable(false);
        channelGridAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
        add(channelGridAll, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 330, -1, -1));

        channelGridGaps.setBackground(getBackground());
        channelGridGroup.add(channelGridGaps);
        channelGridGaps.setFont(Styles.labelFont);
        channelGridGaps.setText("Only show patched channels, so the grid may have gaps");
        channelGridGaps.setFocusable(false);
        channelGridGaps.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
        add(channelGridGaps, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 360, -1, -1));
    }// </editor-fold>//GEN-END:initComponents

    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
        saveSettings();
    }//GEN-LAST:event_saveButtonActionPerformed

    private void manualModeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_manualModeItemStateChanged
        // The warning is shown only while Two Scene Preset is selected.
        crossfadeWarning.setVisible(twoSceneButton.isSelected());
    }//GEN-LAST:event_manualModeItemStateChanged

    private void defaultsButtonmenuButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_defaultsButtonmenuButtonActionPerformed
		if (parent != null) {
			// Replaces this screen's content with the defaults screen via the parent; unsaved
			// changes here are handled by screenDeactivated when this screen is left.
			parent.setSubScreen(new DefaultsScreen());
		}
	}//GEN-LAST:event_defaultsButtonmenuButtonActionPerformed

    private void genericButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_genericButtonActionPerformed
		dataChanged();
    }//GEN-LAST:event_genericButtonActionPerformed

    private void liteIntensityFieldPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_liteIntensityFieldPropertyChange
        // The field fires many property changes; only "Text" reflects a value edit.
        if (evt.getPropertyName().equalsIgnoreCase("Text")) {
			dataChanged();
		}
    }//GEN-LAST:event_liteIntensityFieldPropertyChange

    private void dataChanged() {
		hasUnsavedChanges = true;
	}

	@Override
	public void initializeOnce(BottomMenu Menu) {
		super.initializeOnce(Menu);
		
		wideButton.requestFocusInWindow();
		// Makes Save the default button of the screen through the SubScreen helper.
		setDefaultButton(saveButton);
	}
    
    /**
     * Builds the ArtNet group inside container: a titled border, Network and LPC Subnet combo
     * boxes in a two-column MigLayout, and the line-to-universe table spanning both columns.
     * Called once from the constructor, only when ArtNet is supported; it assigns artNetNetwork,
     * artNetSubnet and artnetMap, which stay null otherwise.
     */
    private void initArtNetComponents(JPanel container) {
    	final List<ListItem<Integer>> subnetItems = Lists.newArrayList();
    	
    	// First entry has a null value, so "Disabled" maps to null for both the subnet and
    	// per-line universes; with values 0 to 15 that makes 17 entries.
    	subnetItems.add(new ListItem<Integer>(null, "Disabled"));
    	
    	for (int Subnet = 0; Subnet < 16; Subnet++) {
    		subnetItems.add(new ListItem<Integer>(Subnet, Integer.toString(Subnet)));
    	}
    	
    	final List<ListItem<String>> networkItems = Lists.newArrayList();
    	
    	// Each entry pairs the stored value with the text shown in the combo box; saveSettings
    	// passes the string value to the configuration.
    	networkItems.add(new ListItem<String>("2", "2.0.0"));
    	networkItems.add(new ListItem<String>("10", "10.0.0"));
    	
		container.setBorder( new CompoundBorder( new EmptyBorder(10,10,10,10), BorderFactory.createLineBorder(Styles.groupBorder, 2) ) );
		container.setFocusable(false);
		container.setOpaque(true);
		container.setBackground( getBackground() );
		// The column spec "10[]5[]10" gives a label column and a control column; rows are
		// separated by 10 pixels.
		container.setLayout(new MigLayout("fill, insets 20 0 0 0", "10[]5[]10", "20[]10[]10"));
		
		JLabel label = new JLabel("ArtNet Configuration:");
		StyleManager.Apply(label);
		label.setOpaque(true);
		label.setBackground( getBackground() );
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setBorder(new EmptyBorder(0, 10, 0, 10));
		// Positioned absolutely rather than in a grid cell and painted opaque in the screen
		// background, so it sits apart from the label/control rows.
		container.add(label, "pos 20 -10");
		
		label = new JLabel("Network:");
		StyleManager.Apply(label);
		container.add(label, "");
		
		artNetNetwork = new ComboBox();
		artNetNetwork.setModel(new DefaultComboBoxModel(networkItems.toArray()));
		artNetNetwork.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
		// "wrap" ends the row after the control so the next label starts a new row.
		container.add(artNetNetwork, "wrap, growx");
		
		label = new JLabel("LPC Subnet:");
		StyleManager.Apply(label);
		container.add(label, "");
		
    	artNetSubnet = new ComboBox();
    	artNetSubnet.setModel(new DefaultComboBoxModel(subnetItems.toArray()));
    	artNetSubnet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genericButtonActionPerformed(evt);
            }
        });
    	container.add(artNetSubnet, "wrap, growx");
    	
    	artnetMap = new Table<ArtNetMapTableModel>();
    	artnetMap.setRowHeight(25);
    	// This placeholder configuration only exists so the columns can be built now; loadSettings
    	// swaps in the real configuration.
    	artnetMap.setModel(new ArtNetMapTableModel(new ArtNetConfiguration()));
    	// With automatic column creation turned off after the first model, later setModel calls in
    	// loadSettings keep the columns built below along with their renderer, width limits and
    	// editor.
    	artnetMap.setAutoCreateColumnsFromModel(false);
    	

    	TableColumnModel colModel = artnetMap.getColumnModel();

    	// Line column, rendered centered
    	{
    		TableColumn LineCol = colModel.getColumn(Columns.IndexOf(Columns.Line));
    		
    		LineCol.setCellRenderer( new DefaultTableCellRenderer() {
    			@Override
    			public Component getTableCellRendererComponent(JTable table,
    					Object value, boolean isSelected, boolean hasFocus,
    					int row, int column) {

    				// Reuses the default label renderer and only changes its alignment, so the
    				// line letter is centred.
    				Component rv = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    				
    				((JLabel)rv).setHorizontalAlignment(JLabel.CENTER);
    				
    				return rv;
    			}
			});
    		
			LineCol.setMaxWidth(100);
    	}

    	
    	// Universe Column
    	{
    		TableColumn UniverseCol = colModel.getColumn( Columns.IndexOf(Columns.Universe) );
    		
    		ComboBox editor = new ComboBox();		
    		// The universe editor shares the subnet item list, so a line can be mapped to
    		// "Disabled" or any of 0 to 15.
    		editor.setModel(new DefaultComboBoxModel(subnetItems.toArray()));
    		
			UniverseCol.setMinWidth(45);
			UniverseCol.setPreferredWidth(45);
			UniverseCol.setResizable(true);
			
			UniverseCol.setCellEditor( new DefaultCellEditor(editor) {
				@Override
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
					
					// The combo box is reused for every cell; before showing it, the item whose
					// value equals the cell's current universe is selected, so an unmapped line
					// (null) starts on "Disabled".
					ComboBox editor = (ComboBox)super.getTableCellEditorComponent(table, value, isSelected, row, column);
					
					ListItem.setSelectedValue(editor, (Integer)value);
					
					return editor;
				}
			});
    	}
    	
    	container.add(new JScrollPane(artnetMap), "spanx 2");
    }


    @Override
    public void screenActivated() {
		// Registers before loading so lamp intensity changes made elsewhere while the screen is
		// shown update the field.
		WorkLightIntensity.addWorkLampIntensityChangeListener(this);    	
    	
		super.screenActivated();
    	
        // Reloads on every activation, which also clears any unsaved flag left from an earlier
        // visit.
        loadSettings();
    }
    
    @Override
    public void screenDeactivated() {
    	// Commits a half-typed numeric field first, so its value counts toward the unsaved-changes
    	// check and a save made from the prompt.
    	CustomNumericField.commitCurrentFocusOwner();
    	
    	if (hasUnsavedChanges) {
        	// The final argument's meaning lives in Application.ConfirmOperation; declining leaves
        	// the settings unsaved and still lets the screen close.
        	final boolean Save = Application.ConfirmOperation("Unsaved changes", 
				"You have made changes to the settings and haven't saved them.\n\n" +
				"Would you like to save them now?", true);
        	
			if (Save) {
				saveSettings();
			}
		}

		// Unregistered on every exit, matching the registration in screenActivated.
		WorkLightIntensity.removeWorkLampIntensityChangeListener(this);
		
    	super.screenDeactivated();
    }
    
    private void loadSettings() {
    	try {
    		// NOT_APPLICABLE means the hardware has no manual fader mode; both mode buttons are
    		// then disabled and neither is selected, which later makes saveSettings skip the mode.
    		ManualModeOperation mode = SystemIO.Current.System_GetManualModeOperation();

    		final boolean ManualModeSupported = mode != ManualModeOperation.NOT_APPLICABLE;
    		
    		wideButton.setEnabled(ManualModeSupported);
    		twoSceneButton.setEnabled(ManualModeSupported);
    		
        	if (!ManualModeSupported) {
    			crossfadeWarning.setVisible(false);
    		}
        	
    		wideButton.setSelected(mode == ManualModeOperation.WIDE);
            twoSceneButton.setSelected(mode == ManualModeOperation.CROSSFADE);

    		// A single-line system cannot mirror, so Normal is forced and both choices are locked;
    		// the disabled Mirrored button is what makes saveSettings skip the DMX mode.
    		if (Capabilities.getNumberOfDmxLines() == 1) {
    			dmxModeNormal.setEnabled(false);
    			dmxModeNormal.setSelected(true);
    			dmxModeMirrored.setEnabled(false);
    		}
    		else {
    			final DmxMode dmxMode = SystemIO.Current.System_GetDmxOperation();
    			
    			dmxModeMirrored.setSelected( dmxMode == DmxMode.MIRRORED );
    			dmxModeNormal.setSelected( dmxMode == DmxMode.NORMAL );
    		}
    		
        	final Level level = SystemIO.Current.System_GetWorkLampIntensity();
        	
        	// The lamp level is shown as a whole percentage and converted back with
        	// Level.fromPercent on save.
        	liteIntensityField.setIntValue(level.getPercent());
        	
        	final boolean boEnabled = SystemIO.Current.System_GetBlackOutOperation();

        	blackOutEnabled.setSelected(boEnabled);
        	blackOutDisabled.setSelected(!boEnabled);
        	
        	autoSuggestChannelsForLtp.setSelected( Application.getAutoSuggestLtpBoardChannels() );    		
    		// Cleared after the controls are filled, since setting the intensity text fires the
    		// property change that marks the screen dirty.
    		hasUnsavedChanges = false;
    		
    		{
    			// Exactly one of the two grid buttons is selected, matching the stored All or
    			// Patched display mode.
    			channelGridGroup.setSelected(channelGridAll.getModel(), 	Application.getChannelDisplayMode() == Application.ChannelDisplayMode.All);
    			channelGridGroup.setSelected(channelGridGaps.getModel(),	Application.getChannelDisplayMode() == Application.ChannelDisplayMode.Patched);
    		}
    	    		
    		if (artNetPanel.isVisible()) {
    			final ArtNetConfiguration config = SystemIO.Current.System_GetArtNetConfiguration();
    			
    			// The table gets a model over the configuration just read, so the configuration
    			// object whose lines the user edits is the one saveSettings will send.
    			artnetMap.setModel(new ArtNetMapTableModel(config));
    			
    			ListItem.setSelectedValue(artNetSubnet, config.getSubnet());
    			ListItem.setSelectedValue(artNetNetwork, config.getNetwork());
    			// Selecting the loaded values raises change events that are not user edits.
    			hasUnsavedChanges = false;
    		}
		} catch (Exception ex) {
			// On a failure the controls keep whatever was loaded before the exception.
			ExceptionHandling.ProcessSysIo(ex, false);
		}
    }
    
    /**
     * Writes each setting to SystemIO.Current or Application in turn, then flashes the saved
     * message and clears the unsaved flag. If any write throws, the remaining writes are skipped,
     * no message is shown and the flag stays set, so leaving the screen will prompt again.
     */
    private void saveSettings() {
		try {
			CustomNumericField.commitCurrentFocusOwner();
			
			// Disabled buttons mean loadSettings found no manual mode support, so nothing is
			// written. Otherwise anything but Wide, including neither button selected, is saved as
			// CROSSFADE.
			if (wideButton.isEnabled()) {
				ManualModeOperation mode = ManualModeOperation.CROSSFADE;
				
				if(manualModeButtonGroup.isSelected(wideButton.getModel())) {
					mode = ManualModeOperation.WIDE;
				}
				
				SystemIO.Current.System_SetManualModeOperation(mode);
			}
			
			// Skipped on one-line systems, where loadSettings disabled the mirrored choice.
			if (dmxModeMirrored.isEnabled()) {
				SystemIO.Current.System_SetDmxOperation(dmxModeGroup.isSelected(dmxModeMirrored.getModel()) ? DmxMode.MIRRORED : DmxMode.NORMAL);
			}
			
			SystemIO.Current.System_SetWorkLampIntensity( Level.fromPercent(liteIntensityField.getIntValue()) );
				
			// Black-out is written as enabled unless Disabled is selected, so with neither button
			// selected it is saved as enabled.
			SystemIO.Current.System_SetBlackOutOperation(!blackOutGroup.isSelected(blackOutDisabled.getModel()));
			SystemIO.Current.System_SetAutoSuggestLtpBoardChannels(autoSuggestChannelsForLtp.isSelected());
			
    		if (artNetPanel.isVisible()) {
    			// This configuration already holds the per-line universes edited in the table;
    			// only the subnet and network are copied in from the combo boxes before it is
    			// sent.
    			final ArtNetConfiguration config = artnetMap.getModel().getData();
    			
    			// A "Disabled" subnet selection yields a null value here.
    			config.setSubnet((Integer)ListItem.getSelectedValue(artNetSubnet));
    			config.setNetwork((String)ListItem.getSelectedValue(artNetNetwork));
    			
    			SystemIO.Current.System_SetArtNetConfiguration(config);
    		}
    		
    		// Anything other than the All button being selected saves the Patched mode.
    		Application.setChannelDisplayMode(channelGridGroup.isSelected(channelGridAll.getModel()) ? Application.ChannelDisplayMode.All : Application.ChannelDisplayMode.Patched);
			
			saveMessage.display();
			
			hasUnsavedChanges = false;
    	} catch (Exception ex) {
    		// Passes true here, unlike the false used when loading.
    		ExceptionHandling.ProcessSysIo(ex, true);
    	}
    }
    
    @Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only work-lamp intensity events are acted on; the field shows the new level pushed from
		// elsewhere.
		if (evt.getPropertyName().equalsIgnoreCase("WorkLampIntensity")) {
			liteIntensityField.setValue((Level)evt.getNewValue());
		}
	}
    
	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel artNetPanel;
    private javax.swing.JCheckBox autoSuggestChannelsForLtp;
    private javax.swing.JRadioButton blackOutDisabled;
    private javax.swing.JRadioButton blackOutEnabled;
    private javax.swing.ButtonGroup blackOutGroup;
    private javax.swing.JRadioButton channelGridAll;
    private javax.swing.JRadioButton channelGridGaps;
    private javax.swing.ButtonGroup channelGridGroup;
    private javax.swing.JLabel channelModeLabel;
    private javax.swing.JLabel crossfadeWarning;
    private javax.swing.JButton defaultsButton;
    private javax.swing.ButtonGroup dmxModeGroup;
    private javax.swing.JRadioButton dmxModeMirrored;
    private javax.swing.JRadioButton dmxModeNormal;
    private javax.swing.JLabel manualModeLabel;
    private javax.swing.JLabel dmxModeLabel;
    private javax.swing.JLabel percentLabel;
    protected meldeto.controls.LevelField liteIntensityField;
    private javax.swing.JLabel liteLabel;
    private javax.swing.ButtonGroup manualModeButtonGroup;
    protected javax.swing.JButton saveButton;
    private meldeto.controls.FlashMessage saveMessage;
    private javax.swing.JLabel settingsLabel;
    private javax.swing.JRadioButton twoSceneButton;
    private javax.swing.JRadioButton wideButton;
    private javax.swing.JLabel blackoutLabel;
    // End of variables declaration//GEN-END:variables
    
    private ComboBox artNetNetwork;
    private ComboBox artNetSubnet;
    /**
     * Its model is replaced on each load; saveSettings reads the current model's configuration.
     */
    private Table<ArtNetMapTableModel> artnetMap;
}
