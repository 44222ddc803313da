package meldeto.fixtureselectview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import meldeto.util.Utilities;

class ConventionalSection extends JPanel
{
	private final ChannelGrid channelGrid;
    private ConventionalPageControls _PageControls;

    public ConventionalSection(ChannelGrid channelGrid)
    {
        super((LayoutManager)null);
        this.channelGrid = channelGrid;
        this.initComponents();
    }

    public void setBackground(Color bk)
    {
        Utilities.SetComponentsBackground(this, bk, getBackground());
        super.setBackground(bk);
    }
    
    @Override
    public void setBounds(int x, int y, int width, int height)
    {
    	// Height is cut to what the grid actually uses, so the pager and this section match it.
    	Dimension ChannelGridMaxSize = channelGrid.calculateRestrictedDimensions(width, height);
    	height = ChannelGridMaxSize.height;

    	// Does channelGrid have extra pages?
    	int PageCount = channelGrid.getPageCountForSize(ChannelGridMaxSize);
    	_PageControls.setVisible(PageCount > 1);

    	// First it estimates the most pages the grid could need beside a widest pager. Then it
    	// sizes the pager for that count, and the grid takes the rest.
    	if (_PageControls.isVisible())
    	{
       		// Based on only getting the ChannelGrid max size, what's the most number of page buttons we'll need for any leftover width size
       		int MaxPageCount = channelGrid.getPageCountForSize(new Dimension(width - _PageControls.calculateMaximumWidth(height), height));
       		
       		// Based on that knowledge, how wide are we going to need to be
    		int PagerWidth = _PageControls.calculateNeededWidth(height, MaxPageCount);
           	int ChannelWidth = width - PagerWidth;

           	channelGrid.setBounds(0, 0, ChannelWidth, height);

            // Compensate in case the actual allocated size was less 
           	ChannelWidth = channelGrid.getWidth();
           	_PageControls.setBounds(ChannelWidth, 0, width - ChannelWidth, height);
    	}
    	else
    	{
           	// Give the channel grid all of our received width
        	channelGrid.setBounds(0, 0, width, height);
    	}

        // The trimmed height is applied here too, so the section never extends below the grid.
        super.setBounds(x, y, width, height);
    }

    private void initComponents()
    {
        setPreferredSize(getMaximumSize());
        setFocusable(false);
        
        int MinWidth = channelGrid.getWidthForColumnCount(12);
        // The minimum is twelve columns wide, and two rows tall once there are more than 12
        // channels.
        setMinimumSize(new Dimension(MinWidth, channelGrid.getHeightForRowCount((channelGrid.getChannelCount() > 12) ? 2 : 1)));
        
        // ChannelGrid uses all available values
        add(channelGrid);
        
        _PageControls = new ConventionalPageControls(channelGrid);
        add(_PageControls);
    }
}
