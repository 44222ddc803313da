/*
 * Builds the fixture selection panel, which has a header row of section-title buttons, an optional
 * grid of conventional channels and one FixtureTypeSection per fixture type, all arranged by
 * FixtureSelectLayout. The conventionals header button toggles the channel section and stores that
 * visibility in the model's channel data. The two title buttons of each fixture type share one
 * listener that queues a DataController.processChanges call on the event thread. Section titles
 * use "[+]" when the section is collapsed and "[-]" when it is expanded.
 */
package meldeto.fixtureselectview;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.SortedSet;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import meldeto.application.Application;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.TheModel;
import meldeto.styles.Styles;
import meldeto.uielements.ChannelSelect;
import meldeto.uielements.WrapLayout;
import meldeto.util.Utilities;

public class FixtureSelect extends JPanel
{

    private JPanel headerPanel;
    private final DataController _Controller;
    private JPanel conventionalSection;
    private ChannelGrid channelGrid;

    public FixtureSelect(DataController Controller, boolean showConventionals, ChannelSelect.ChannelType channelType)
    {
        // Assigned before initComponents, which hands the controller to the layout, the channel
        // grid and each fixture type section.
        _Controller = Controller;
        initComponents(showConventionals, channelType);
    }
    
    public ChannelGrid getChannelGrid()
    {
    	return channelGrid;
    }

    public void setBackground(Color bk)
    {
        Utilities.SetComponentsBackground(this, bk, getBackground());
        // headerPanel is null if this runs before initComponents has built it, for example while
        // the JPanel constructor installs the default colours.
        if (headerPanel != null)
        {
        	Utilities.SetComponentsBackground(headerPanel, bk, getBackground());
        }
        super.setBackground(bk);
    }

    /// 
    /// <param name="showConventionals">true to show the conventionals</param>
    private void initComponents(boolean showConventionals, ChannelSelect.ChannelType channelType)
    {
        // Custom layout class
        this.setLayout(new FixtureSelectLayout(_Controller));
        setFocusable(false);

        // Create header first
        headerPanel = new JPanel(new WrapLayout(0,0,0));
        headerPanel.setFocusable(false);
        add(headerPanel);

        if (showConventionals)
        {
            // Channel grid first
        	SortedSet<Integer> Channels = Application.getBoardChannelsToDisplay();
            // The controller's selection state receives the grid's channel clicks.
            channelGrid = new ChannelGrid(TheModel.getInstance(), _Controller.getSelectionState(), Channels);
            channelGrid.setChannelType(channelType);
            channelGrid.setVerticalSeparation(5);

            // The grid is still built for an empty channel set, but it is only placed in a section
            // and given a header button when channels exist.
            if (!Channels.isEmpty())
            {
            	conventionalSection = new ConventionalSection(channelGrid);
	            // Initial visibility comes from the stored model flag, so the collapsed or
	            // expanded state is kept across rebuilds of this panel.
	            conventionalSection.setVisible(TheModel.getInstance().getChannelData().isConventionalsActive());
	            add(conventionalSection);
	        
	            // Header button after
	            JButton Conventionals = CreateSectionTitleButton("Conventionals", !conventionalSection.isVisible());
	            Conventionals.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						FixtureSelect.this.Conventionals_actionPerformed(e);
					}
	            });
	            headerPanel.add(Conventionals);
            }
        }

        SortedSet<FixtureTypeState> FixtureTypes = TheModel.getInstance().GetFixtureTypes();
        // With no fixture types the whole header panel is hidden, including any Conventionals
        // button added above.
        if (FixtureTypes.isEmpty())
        {
            headerPanel.setVisible(false);        // Nothing to display so no point to a header
        }
        else
        {
            for (FixtureTypeState Type : FixtureTypes)
            {
                CreateSection(Type, headerPanel, channelType);
            }
        }
    }

    /// 
    /// <param name="Name">Section title</param>
    /// <param name="Expander">true to use + display, false for -</param>
    /// <returns>The corresponding button</returns>
    static JButton CreateSectionTitleButton(String Name, boolean Expander)
    {
    	JButton rv;
        rv = new JButton(GetSectionTitle(Name, Expander));
        rv.setFont(Styles.fixtureSelectSectionTitle);
        rv.setFocusable(false);
        rv.setBorderPainted(false);
        rv.setContentAreaFilled(false);
        rv.setOpaque(true);
        rv.setHorizontalTextPosition(SwingConstants.LEFT);
        rv.setBorder(new EmptyBorder(5, 0, 5, 5));
        
        return rv;
    }
    
    static String GetSectionTitle(String Name, boolean Expander)
    {
    	// For example, ("Conventionals", true) gives "Conventionals [+]".
    	return Name + " [" + (Expander ? "+" : "-") + "]"; 
    }
    
    private Iterable<FixtureTypeSection> allFixtureTypeSections()
    {
    	// getComponents is read once per call, so the returned iterable filters the components
    	// present at that moment and keeps only FixtureTypeSection instances.
    	return Iterables.filter(Arrays.asList(getComponents()), FixtureTypeSection.class);
    }
    
    public void showDetailsButtons(boolean show)
    {
    	for (FixtureTypeSection section : allFixtureTypeSections())
    	{
    		section.showDetailsButton(show);
    	}
    }
    
    public Iterable<LtpFixtureGrid> getLtpFixtureGrids()
    {
    	// The view is lazy, so getFixtureGrid is called on each section every time the result is
    	// iterated.
    	return Iterables.transform(allFixtureTypeSections(), new Function<FixtureTypeSection, LtpFixtureGrid>() {
				@Override
				public LtpFixtureGrid apply(FixtureTypeSection in) {
					return in.getFixtureGrid();
				}
    	});
   }

    /// 
    /// <param name="Type">Fixture type</param>
    private FixtureTypeSection CreateSection(FixtureTypeState Type, JPanel HeaderPanel, ChannelSelect.ChannelType channelType)
    {
        // Main expanded button
        JButton HideButton = CreateSectionTitleButton(Type.DisplayName, false);

        // Hidden section button
        JButton TopHeaderButton = CreateSectionTitleButton(Type.DisplayName, true);
        HeaderPanel.add(TopHeaderButton);
        // The header copy of the title starts hidden while the section is expanded; both buttons
        // share one listener.
        TopHeaderButton.setVisible(false);

        ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fixtureHideOrShowButton_Clicked();
			}
        };
        TopHeaderButton.addActionListener(al);
        HideButton.addActionListener(al);
        
        FixtureTypeSection rv = new FixtureTypeSection(Type, HideButton, TopHeaderButton, _Controller, channelType);
        add(rv);
        return rv;
    }
    
    private void Conventionals_actionPerformed(ActionEvent e)
    {
       JButton Conventionals = (JButton)e.getSource();
       // Visibility is flipped first, and the new state is then stored in the model and used for
       // the button text, so all three stay consistent.
       conventionalSection.setVisible(!conventionalSection.isVisible());
        TheModel.getInstance().getChannelData().setConventionalsActive(conventionalSection.isVisible());

       Conventionals.setText(FixtureSelect.GetSectionTitle("Conventionals", !conventionalSection.isVisible()));
    }
    
    private void fixtureHideOrShowButton_Clicked()
    {
    	// Run on UI thread, after all updates have been made
        SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				_Controller.processChanges();
			}
        });
    }

}
