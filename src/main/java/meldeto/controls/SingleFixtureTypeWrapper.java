package meldeto.controls;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.SortedSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.util.Utilities;

import net.miginfocom.swing.MigLayout;

/**
 * Container panel that wraps components that only work (well) when only one fixture
 * type is selected. This displays a special panel that allows selecting only a single
 * fixture type, when in the "mixed" state, rather than doing funky things like
 * disabling the entire contents.
 *
 */
public class SingleFixtureTypeWrapper extends JPanel
                                      implements SelectionChangeListener
{
	private final DataController controller;
	private JPanel mixedPanel;

	//TODO: Move colors to Styles and use Styles.setHeadingFont on the controls with better padding
	//TODO: Also need a Styles.sectionHeadingLayout that manages same padding
	
	private enum Cards
	{
		MIXED_TYPE,
		SINGLE_TYPE,
		NONE
	}

	/**
	 *  Creates a new instance. 
	 * @param contents The single-fixture type compatible contents.
	 */
	public SingleFixtureTypeWrapper(final DataController controller,
	                                final JComponent contents)
	{
		// Card layout with three cards: the given contents (SINGLE_TYPE), a blank panel (NONE),
		// and a MIXED_TYPE panel rebuilt on each update.
		super(new CardLayout(0,0));
		this.controller = controller;

		this.add(contents, Cards.SINGLE_TYPE.name());
		this.setFocusable(false);
		this.setOpaque(true);

		//TODO: Make this indicate region boundaries
		this.add(new JPanel(), Cards.NONE.name());
	}


	@Override
	public void setBackground(Color bk)
	{
		// Passes the current background as the old colour, before super.setBackground replaces it.
		Utilities.SetComponentsBackground(this, bk, getBackground());
		super.setBackground(bk);
	}

	
	//
	// Listen for selection changes only while shown
	//
	
	@Override
    public void addNotify() 
    {
		// Registers only while attached and refreshes at once, because selection changes made
		// while detached were not heard.
		TheModel.getInstance().addSelectionChangeListener(this);
		this.updateDisplay();
        super.addNotify();
    }	
    
    @Override
    public void removeNotify() 
    {
    	TheModel.getInstance().removeSelectionChangeListener(this);
        super.removeNotify();
    }
    
    
	//
	// Change Handling
	//
    
    private void updateDisplay()
    {
		final TheModel model = TheModel.getInstance();
		final CardLayout layout = (CardLayout)getLayout();
		
		final SortedSet<FixtureTypeState> fixtureTypes = model.getActiveSelectedFixtureTypes();

		// The mixed panel is rebuilt each time because its buttons list the current set of types;
		// removing the old one first keeps at most one MIXED_TYPE card.
		if (mixedPanel != null)
		{
			this.remove(mixedPanel);
			mixedPanel = null;
		}

		// No active selection shows the blank card rather than the wrapped contents.
		if (fixtureTypes.isEmpty())
		{
			layout.show(this, Cards.NONE.name());
		}
		else if (fixtureTypes.size() == 1)
		{
			layout.show(this, Cards.SINGLE_TYPE.name());
		}
		else
		{
			// Two or more types: one button per type, in the set's sorted order.
			mixedPanel = createMixedPanel(fixtureTypes);
			this.add(mixedPanel, Cards.MIXED_TYPE.name());
			layout.show(this, Cards.MIXED_TYPE.name());
		}
	}


    private JPanel createMixedPanel(final SortedSet<FixtureTypeState> fixtureTypes)
    {
		final JPanel rv = new JPanel(new MigLayout("", "",""));
		rv.setFocusable(false);

		rv.setBackground(this.getBackground());
		rv.setOpaque(true);
		
		JLabel temp = new JLabel("This control cannot be displayed when multiple fixture types are selected.");
		StyleManager.Apply(temp);
		rv.add(temp, "spanx, wrap");

		temp = new JLabel("Select Only:");
		StyleManager.Apply(temp);
		temp.setFont(Styles.smallTextFont);
		rv.add(temp, "spanx, wrap");
		
		final String buttonStyle = "sizegroup button, height 0.4in!";

		for (final FixtureTypeState type : fixtureTypes)
		{
			JButton button = new JButton(type.DisplayName);
			StyleManager.Apply(button);
			button.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Keeps only fixtures of the clicked type selected, so the selection holds a
					// single type.
					controller.getSelectionState().deselectAllNotOfType(type);
				}
			});
			
			rv.add(button, buttonStyle);
		}
		
		return rv;
	}


	@Override
	public void selectionOrVisibilityChanged(ModelEventObject evt)
	{
		updateDisplay();
	}	
}
