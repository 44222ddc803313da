package meldeto.fixtureselectview;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

import meldeto.controls.PageManager;
import meldeto.controls.Pageable;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;

/**
 * Page buttons for a Pageable target. Buttons are created on demand and never removed.
 */
class ConventionalPageControls extends JPanel
{
    private static final Dimension PAGE_BUTTON_SIZE = new Dimension(56, 58);
    private static final int VERTICAL_GAP = 0;
    private static final int HORIZONTAL_GAP = 0;
    private static final int MINIMUM_PAGE_BUTTONS = 6;

    private MyPageManager _PageManager;
    
    public ConventionalPageControls(Pageable Target)
    {
        super (new FlowLayout(FlowLayout.LEFT, HORIZONTAL_GAP, VERTICAL_GAP));
        _PageManager = new MyPageManager();
        _PageManager.setTarget(Target);
        this.initComponents();
    }

    private void initComponents()
    {
        // start with 10 page buttons
        for (int i = 0; i < 10; i++)
        {
            createPageButton();
        }
        // The panel's minimum and preferred size is a single button; the real size comes from
        // setBounds.
        setMinimumSize(PAGE_BUTTON_SIZE);
        setPreferredSize(PAGE_BUTTON_SIZE);
        setFocusable(false);
        
        _PageManager.setMoreButtonText("<html>More</html>");
    }
    
    private void createPageButton()
    {
        JButton temp = new JButton("0");
        StyleManager.Apply(temp, ButtonClass.FixtureSelect_MiniPage);
        temp.setMinimumSize(PAGE_BUTTON_SIZE);
        temp.setPreferredSize(PAGE_BUTTON_SIZE);
        _PageManager.registerButton(temp);
        add(temp);
    }

    /**
     * Determine the maximum width needed for paging controls based on set height.  It is assumed that
     * this will be called with the same height as what is eventually used in {@link #setBounds(int, int, int, int)}
     * though that is not strictly necessary.
     * @param Height The height intended to be given in {@link #setBounds(int, int, int, int)}
     * @return Maximum width needed
     */
    public int calculateMaximumWidth(int Height)
    {
    	// Width for the capped count of 6 pages. For example, height 200 is vertical (200 >= 58*3)
    	// but below 58*6 = 348, so it needs 2 columns, which is 112 px.
    	return calculateNeededWidth(Height, MINIMUM_PAGE_BUTTONS);
    }

    /**
     * Determine the maximum size needed based on the rest of the requested size and page button count
     * @param Height Available height
     * @param MaximumPageCount Maximum # of paging buttons needed for the bounds
     * @return The width needed
     */
    public int calculateNeededWidth(int Height, int MaximumPageCount)
    {
    	// Minimal logic, just a guess
    	// Long lists (6+) will be in two columns, else in line
        int ButtonColumnsNeeded;
        // The page count is capped at MINIMUM_PAGE_BUTTONS (6), so no estimate exceeds six
        // buttons.
        int MinPageButtonCount = Math.min(MaximumPageCount, MINIMUM_PAGE_BUTTONS);
    	
    	if (isVertical(Height, MinPageButtonCount))
    	{
    		// Still vertical
    		int MaxHeight = (PAGE_BUTTON_SIZE.height + VERTICAL_GAP) * MinPageButtonCount;
    		ButtonColumnsNeeded = (Height >= MaxHeight) ? 1 : 2;
    	}
    	else
    	{
    		// Horizontal layout uses two rows, or one where the height fits only one, so the width
    		// covers the buttons of one row, rounded up. For example, 6 pages in two rows gives 3
    		// columns, which is 168 px.
    		int RowCount = (Height / (PAGE_BUTTON_SIZE.height + VERTICAL_GAP) == 1) ? 1 : 2;
    		ButtonColumnsNeeded = (MinPageButtonCount + RowCount - 1) / RowCount;
    	}
    	
    	return (PAGE_BUTTON_SIZE.width + HORIZONTAL_GAP) * ButtonColumnsNeeded;
    }
    
    private boolean isVertical(int Height, int PageCount)
    {
    	int MinPageButtonCount = Math.min(PageCount, MINIMUM_PAGE_BUTTONS);
    	// The layout is vertical when the height fits half the buttons, rounded down, stacked. For
    	// 6 pages that means 3 * 58 = 174 px.
    	return Height >= ((PAGE_BUTTON_SIZE.height + VERTICAL_GAP) * (MinPageButtonCount / 2)); 
    }
    
    @Override
    public void setBounds(int x, int y, int width, int height)
    {
    	// Buttons are reconfigured only when the size actually changes to a non-empty one. This
    	// runs after super.setBounds because the visible count reads the new getWidth and
    	// getHeight.
    	boolean NeedsPageConfigure = (width > 0) && (height > 0) && ((width != getWidth()) || (height != getHeight()));
    	super.setBounds(x, y, width, height);
    	if (NeedsPageConfigure)
    	{
    		_PageManager.configureButtons();
    	}
    }

	/**
	 * Based on the current bounds, determine button counts that can be shown
	 * @return Maximum buttons that can fit in the current bounds
	 */
	private int getMaxButtonsVisibleCount(int PageCount)
	{
		int MaxButtonsVisible;
		
		if (isVertical(getHeight(), PageCount))
		{
			// Based on height, is probably more than 6+ items so flow wrapped by 2 items horizontally
			int rowCount = getHeight() / (PAGE_BUTTON_SIZE.height + VERTICAL_GAP);
			// For example, 120 x 300 fits 5 rows and 2 columns, which is 10 buttons.
			int columnCount = getWidth() / (PAGE_BUTTON_SIZE.width + HORIZONTAL_GAP);
			MaxButtonsVisible = rowCount * columnCount; 
		} 
		else
		{
			// At most 2 lines of buttons possible
			int rowCount = Math.min(2, getHeight() / (PAGE_BUTTON_SIZE.height + VERTICAL_GAP));
			MaxButtonsVisible = (getWidth() / (PAGE_BUTTON_SIZE.width + HORIZONTAL_GAP)) * rowCount;
		}
		
		return MaxButtonsVisible;
	}

    private class MyPageManager extends PageManager
    {
        private int buttonsVisible;
        
        public int getButtonsVisible() {
        	return buttonsVisible;
        }

        public void setButtonsVisible(int buttonsVisible) {
        	this.buttonsVisible = buttonsVisible;
        }

	    @Override
	    protected int getAvailableButtonCount(int PageCount)
	    {
	    	int rv = getMaxButtonsVisibleCount(PageCount);
	    	// The button pool grows to the visible capacity and is never shrunk.
	    	while (rv > _PageButtons.size())
	    	{
	    		createPageButton();
	    	}
	        return rv;
	    }

	    @Override
        protected String formatButtonText(Pageable.ButtonConfiguration config)
        {
            // Convert config.Text "nnn-mmm" into "nnn-<br>mmm"
	        return "<html>" + config.Text.replace("-", "-<br>") + "</html>";
        }
    }
}
