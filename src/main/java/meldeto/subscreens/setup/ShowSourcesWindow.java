/*
 * Provides a dialog that lists the current sources for one board channel. The user enters a
 * channel from 1 up to Capabilities.getNumberOfChannels() and presses Show Sources, the default
 * button, which queries SystemIO.Current and replaces the list contents. Close only hides the
 * window.
 */
package meldeto.subscreens.setup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.controls.IntegerField;
import meldeto.controls.ListBox;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.sysio.Source;
import meldeto.sysio.SystemIO;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

public class ShowSourcesWindow extends TransparentPanelDialogBase {
    
    /**
     * Display-only list whose model is replaced on each query.
     */
    ListBox sources;
    IntegerField boardChannel;
    
    public ShowSourcesWindow() {
        super(null);
        
        initComponents();    
    }

    private void initComponents() {
        // The columns are a filling column, a 5-pixel gap, a second column, a 35-pixel gap and a
        // third column; the rows start below a 0.4-inch top gap and end in a filling row for the
        // list.
        super.setLayout(new MigLayout("fill, insets 10 10, gap 0 0", "[fill]5[]35[]", "0.4in[]10[fill]"));
        
        // === BUTTONS ===
        JButton Exit = new JButton("Close");
        StyleManager.Apply(Exit, ButtonClass.Normal);
        Exit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ShowSourcesWindow.this.setVisible(false);
            }
        });
        // The Close button is placed at an absolute position at the right edge instead of taking a
        // grid cell.
        super.add(Exit, "pos 1al 0, height 0.4in");
        super.setCancelButton(Exit);        
        
        JLabel boardChannelLbl = new JLabel("Board Channel:");
        StyleManager.Apply(boardChannelLbl);
        super.add(boardChannelLbl);
        boardChannel = new IntegerField("Brd. Channel");
        StyleManager.Apply(boardChannel);
        // Null is not allowed, and the field starts at 1, the lowest allowed channel.
        boardChannel.setAllowNull(false);
        boardChannel.setMinimumValue(1);
        boardChannel.setMaximumValue(Capabilities.getNumberOfChannels());
        boardChannel.setValue(1);
        super.add(boardChannel, "");
        
        JButton showSources = new JButton("Show Sources");
        StyleManager.Apply(showSources);
        showSources.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ShowSources_Clicked();
            }
        });
        super.add(showSources, "wrap, height 0.4in");
        super.setDefaultButton(showSources);
        
        JLabel text = new JLabel("Current Sources:");
        StyleManager.Apply(text);
        super.add(text, "spanx, wrap");
        
        sources = new ListBox();
        StyleManager.Apply(sources);
        sources.setVisibleRowCount(10);
        sources.setFocusable(false);
        // Passing false for selection and focus keeps every row looking unselected, which suits
        // the non-focusable, display-only list.
        sources.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, value, index, false, false);
            }
            
        });
        
        JScrollPane scroll = new JScrollPane(sources);
        scroll.setFocusable(false);
        super.add(scroll, "grow, spanx");
        
    }
    
    private void ShowSources_Clicked() {
        try {
            
            // The sources are fetched again on every click for the channel currently in the field.
            Iterable<Source> SourceData = SystemIO.Current.System_GetSourceInfo(boardChannel.getIntValue());
            
            DefaultListModel model = new DefaultListModel();
            
            for(Source s : SourceData)
                model.addElement(s);
            
            // A text row is shown instead of an empty list when the channel has no sources.
            if(model.isEmpty())
                model.addElement("No current sources for that channel");
            
            sources.setModel(model);
            
        } catch(Exception ex) {
            // On failure the list keeps the model from the previous successful query.
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }
    
}
