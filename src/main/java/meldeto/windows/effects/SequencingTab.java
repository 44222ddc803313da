/*
 * Builds a Swing tab that assigns staggered wait times to fixtures of the effect being edited.
 * Each activation rebuilds the left list from the model's fixtures that have parameters in the
 * edit effect, and prunes the right (sequence) list to match. The Add, Remove and move controls
 * edit the sequence list in place. Apply walks that list in order: the first fixture gets the
 * initial wait, and each later one gets the previous wait plus the gap. The results go through the
 * controller under the effect type's "Wait Time" parameter.
 */
package meldeto.windows.effects;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import meldeto.application.Application;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.controls.CustomNumericField;
import meldeto.controls.FlashMessage;
import meldeto.controls.ListBox;
import meldeto.controls.MoveControls;
import meldeto.controls.SceneTimingField;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.effects.Effect;
import meldeto.datamodel.effects.Parameter;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.util.Comparison;
import meldeto.util.FixedDecimal;
import meldeto.util.Iterables2;
import meldeto.util.Move;

import net.miginfocom.swing.MigLayout;

class SequencingTab extends TabControlBase
{
	private ListBox selectedFixtures;
	private ListBox allFixtures;
	private FlashMessage appliedMessage;
	private SceneTimingField waitGap;
	private SceneTimingField initialWait;

	public SequencingTab(DataController controller)
	{
		super(controller);
		initComponents();
	}

	@Override
	public boolean needsFixtureSelect()
	{
		// Overrides the base default of true; fixtures for this tab are chosen through its own two
		// lists.
		return false;
	}

	public void tabActivating()
	{
		// Rebuilding on every activation picks up fixtures added to or removed from the edit
		// effect elsewhere, and drops stale entries from the sequence list.
		refreshFixtureList();
	}

	public void tabDeactivating()
	{
	}
	private void initComponents()
	{
		// The four columns hold the source list, the Add/Remove buttons, the move controls and the
		// sequence list. The rows hold the help text, the labels, the growing lists and the timing
		// panel.
		setLayout(new net.miginfocom.swing.MigLayout("insets 0 0, gap 0 0", "[]10[]20[][]", "[][][grow]20[]"));
		JLabel help = StyleManager.createHelpText("<html><center>Use this screen to create staggered <b>Wait Times</b> between fixtures in this effect.<br />" +
			"Select the fixtures to sequence and put them in the order you want them to start.</center></html>", true);
		help.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		add(help, "spanx, growx, growy 0, wrap");
		JLabel temp = new JLabel("All Fixtures In Effect:");
		StyleManager.Apply(temp);
		add(temp, "aligny bottom");
		temp = new JLabel("Fixtures To Sequence:");
		StyleManager.Apply(temp);
		// skip 2 leaves the button and move-control columns empty, so this label sits above the
		// sequence list.
		add(temp, "aligny bottom, skip 2, wrap");
		allFixtures = new ListBox("All");
		StyleManager.Apply(allFixtures);
		allFixtures.setFocusable(false);
		allFixtures.setModel(new DefaultListModel());
		allFixtures.setFixedCellHeight(Styles.listItemHeight);
		allFixtures.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane pane = new JScrollPane(allFixtures);
		pane.setFocusable(false);
		pane.getViewport().setFocusable(false);
		pane.getHorizontalScrollBar().setFocusable(false);
		pane.getVerticalScrollBar().setFocusable(false);
		pane.setBorder(null);
		add(pane, "sizegroup listbox, growx, growy, width 300");
		// split 2 with flowy lets one cell hold the Add and Remove buttons stacked vertically.
		String buttonStyle = "sizegroup b1, split 2, flowy, gaptop 20, aligny top, height 0.4in!, growx 0";
		JButton b;
		b = new JButton("Add >>");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				add_Clicked();
			}
		});
		JButton remove = new JButton("<< Remove");
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				remove_Clicked();
			}
		});
		for(JButton button : new JButton[] {b, remove})
		{
			StyleManager.Apply(button);
			add(button, buttonStyle);
		}
		MoveControls mc = new MoveControls();
		mc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// The action command carries a Move constant name, which valueOf turns back into
				// the enum; a name with no matching constant throws IllegalArgumentException.
				moveControls_actionPerformed(Move.valueOf(e.getActionCommand()));
			}
		});
		add(mc, "growy 0, growx 0, aligny top, alignx right");
		selectedFixtures = new ListBox("Selected");
		StyleManager.Apply(selectedFixtures);
		selectedFixtures.setFocusable(false);
		selectedFixtures.setModel(new DefaultListModel());
		selectedFixtures.setFixedCellHeight(Styles.listItemHeight);
		selectedFixtures.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pane = new JScrollPane(selectedFixtures);
		pane.setFocusable(false);
		pane.getViewport().setFocusable(false);
		pane.getHorizontalScrollBar().setFocusable(false);
		pane.getVerticalScrollBar().setFocusable(false);
		pane.setBorder(null);
		add(pane, "sizegroup listbox, growx, growy, wrap");
		JPanel subPanel = new JPanel(new MigLayout("", "[][]40[][]", ""));
		temp = new JLabel("First fixture wait:");
		StyleManager.Apply(temp);
		subPanel.add(temp, "alignx right");
		initialWait = new SceneTimingField("First Wait");
		// Null is disallowed and the field starts at 0, so apply_Clicked reads a FixedDecimal here
		// without a null check; the same holds for waitGap.
		initialWait.setAllowNull(false);
		initialWait.setValue(0);
		StyleManager.Apply(initialWait);
		subPanel.add(initialWait, "");
		JButton apply = new JButton("Apply Sequenced Wait Times");
		StyleManager.Apply(apply);
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				apply_Clicked();
			}
		});
		subPanel.add(apply, "spany 2, aligny center, height 0.40in!");
		appliedMessage = new FlashMessage();
		appliedMessage.setText("Timing applied");
		subPanel.add(appliedMessage, "spany 2, aligny center");
		temp = new JLabel("Time between fixtures:");
		StyleManager.Apply(temp);
		subPanel.add(temp, "newline, alignx right");
		waitGap = new SceneTimingField("Wait Gap");
		waitGap.setAllowNull(false);
		waitGap.setValue(0);
		StyleManager.Apply(waitGap);
		subPanel.add(waitGap, "");
		add(subPanel, "spanx, growx, growy 0, aligny top");
	}

	private void refreshFixtureList()
	{
		// The TreeSet orders items by FixtureListItem.compareTo: by channel with unnumbered
		// fixtures last, then by name.
		SortedSet<FixtureListItem> all = Sets.newTreeSet();
		Effect effect = getEditEffect();
		for(FixtureState fs : TheModel.getInstance().getAllFixtures().values())
		{
			if(effect.hasFixtureParameters(fs.FixtureID))
			{
				all.add(new FixtureListItem(fs));
			}
		}
		// Pruning keeps the user's order for the fixtures that remain. Membership here is decided
		// by the TreeSet's ordering, so the test matches on channel and name.
		removeInvalidItems((DefaultListModel)selectedFixtures.getModel(), all);
		// The old selection is read before the clear so it can be found again by equality. When it
		// is absent, index 0 is selected.
		FixtureListItem selectedItem = (FixtureListItem)allFixtures.getSelectedValue();
		int selectIndex = 0;
		DefaultListModel allModel = (DefaultListModel)allFixtures.getModel();
		allModel.clear();
		for(FixtureListItem item : all)
		{
			allModel.addElement(item);
			if(item.equals(selectedItem))
			{
				selectIndex = allModel.getSize() - 1;
			}
		}
		allFixtures.setSelectedIndex(selectIndex);
	}
	private void removeInvalidItems(DefaultListModel model, Set<FixtureListItem> validItems)
	{
		// Walking from the end means each removal shifts only indices that have already been
		// visited.
		for(int index = model.getSize() - 1; index >= 0; --index)
		{
			if(!validItems.contains(model.get(index)))
			{
				model.remove(index);
			}
		}
	}

	private void add_Clicked()
	{
		FixtureListItem item = (FixtureListItem)allFixtures.getSelectedValue();
		// Nothing happens when no source item is selected, or when that item is already the
		// selected row of the sequence list.
		if(item != null && !item.equals(selectedFixtures.getSelectedValue()))
		{
			DefaultListModel listModel = (DefaultListModel)selectedFixtures.getModel();
			// The new item goes right after the sequence list's selected row, or at the end when
			// no row is selected.
			int insertIndex = selectedFixtures.getSelectedIndex();
			if(insertIndex == -1)
			{
				insertIndex = listModel.getSize();
			}
			else
			{
				insertIndex += 1;
			}
			// An item already in the list is moved, not duplicated. If it sat before the insert
			// point, its removal shifts the target down by one. Example: with A,B,C and C
			// selected, the insert index is 3; re-adding A (index 0) lowers it to 2, giving B,C,A.
			int existingIndex = listModel.indexOf(item);
			if(existingIndex > -1)
			{
				if(existingIndex < insertIndex)
				{
					--insertIndex;
				}
				listModel.removeElementAt(existingIndex);
			}
			listModel.add(insertIndex, item);
			selectedFixtures.setSelectedIndex(insertIndex);
			// The source selection advances one row, stopping at the last row, so repeated Add
			// clicks queue fixtures in sorted order.
			if(allFixtures.getSelectedIndex() < allFixtures.getModel().getSize() - 1)
			{
				allFixtures.setSelectedIndex(allFixtures.getSelectedIndex() + 1);
			}
		}
	}
	private void remove_Clicked()
	{
		int index = selectedFixtures.getSelectedIndex();
		if(index >= 0)
		{
			((DefaultListModel)selectedFixtures.getModel()).removeElementAt(index);
			// After removing the last row, the selection steps back one row so it stays inside the
			// shortened list.
			if(index >= selectedFixtures.getModel().getSize())
			{
				--index;
			}
			selectedFixtures.setSelectedIndex(index);
		}
	}
	private void moveControls_actionPerformed(Move move)
	{
		int index = selectedFixtures.getSelectedIndex();
		if(index >= 0)
		{
			int newIndex;
			// FIRST and LAST jump to the ends. UP and DOWN step one row, but leave the index
			// unchanged at the top or bottom.
			switch(move)
			{
				case FIRST:
				{
					newIndex = 0;
					break;
				}
				case UP:
				{
					if(index > 0)
					{
						newIndex = index - 1;
					}
					else
					{
						newIndex = index;
					}
					break;
				}
				case DOWN:
				{
					if(index < selectedFixtures.getModel().getSize() - 1)
					{
						newIndex = index + 1;
					}
					else
					{
						newIndex = index;
					}
					break;
				}
				case LAST:
				{
					newIndex = selectedFixtures.getModel().getSize() - 1;
					break;
				}
				default:
				{
					throw new UnexpectedEnumerationException(move);
				}
			}
			// Removing before inserting is correct because newIndex is already a position in the
			// final list. Example: moving index 0 to LAST in a 3-item list removes it and then
			// inserts it at 2.
			if(newIndex != index)
			{
				DefaultListModel listModel = (DefaultListModel)selectedFixtures.getModel();
				Object item = listModel.getElementAt(index);
				listModel.removeElementAt(index);
				listModel.add(newIndex, item);
				selectedFixtures.setSelectedIndex(newIndex);
			}
		}
	}
	private void apply_Clicked()
	{
		DefaultListModel listModel = (DefaultListModel)selectedFixtures.getModel();
		if(listModel.getSize() == 0)
		{
			Application.ShowMessageBox("No fixtures", "Please select some fixtures to sequence.", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			// Commits any value still being typed into a focused numeric field, so the gap and
			// initial wait read below are current.
			CustomNumericField.commitCurrentFocusOwner();
			FixedDecimal gap = waitGap.getFixedDecimalValue();
			// A zero gap gives every fixture the same wait, so the user must confirm. Declining
			// returns before anything is written.
			if(gap.equals(FixedDecimal.ZERO) && 
				!Application.ConfirmOperation("Zero Spacing", 
				"If you have zero seconds between fixtures, then all fixtures will start at the same time.\n\nDo you want to proceed?", true))
			{
				return;
			}
			// Waits accumulate in list order. With an initial wait of 2 and a gap of 0.5, three
			// fixtures get 2, 2.5 and 3. Each sum is computed in float before being wrapped again
			// as a FixedDecimal.
			FixedDecimal currentWait = initialWait.getFixedDecimalValue();
			// The map is keyed by FixtureID, so each fixture receives exactly one wait value.
			Map<Integer, Object> valuesPerFixture = Maps.newHashMap();
			for(int index = 0; index < listModel.getSize(); ++index)
			{
				FixtureListItem item = (FixtureListItem)listModel.elementAt(index);
				valuesPerFixture.put(item.fixture.FixtureID, currentWait);
				currentWait = new FixedDecimal(currentWait.floatValue() + gap.floatValue());
			}
			// The parameter is matched by title, ignoring case, among the edit effect type's
			// parameters; the first match wins.
			Parameter waitParameter = Iterables2.firstOrDefault(
				getEditEffect().getType().getParameters(), 
				new Predicate<Parameter>() {
					@Override public boolean apply(Parameter p) {
						return p.getTitle().equalsIgnoreCase("Wait Time");
					}
				});
			if(waitParameter == null)
			{
				Application.ShowMessageBox("Missing Parameter", "Error: Could not find Wait Time parameter.", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// All the fixture waits go to the controller in one call. The confirmation message
			// flashes only after that call returns.
			controller.Effects().setEffectParameters(waitParameter, null, valuesPerFixture);
			appliedMessage.display();
		}

	}
	/**
	 * Wraps a FixtureState for both lists. Its ordering (channel, then name) sorts the source
	 * list, while its equality defers to the fixture, so indexOf and selection restore match the
	 * same fixture.
	 */
	private static class FixtureListItem implements Comparable<FixtureListItem>
	{
		private final FixtureState fixture;
		public FixtureListItem(FixtureState fixture)
		{
			this.fixture = fixture;
		}
        @Override
        public int compareTo(FixtureListItem o)
        {
			// Null channels sort after numbered ones, and names break ties.
			int result = Comparison.CompareNullsLast(fixture.Channel, o.fixture.Channel);
			if(result == 0)
			{
				result = Comparison.Compare(fixture.Name, o.fixture.Name);
			}
			return result;
        }
        @Override
        public boolean equals(Object obj)
        {
            if(obj == null)
			{
                return false;
            }
            if(getClass() != obj.getClass())
			{
                return false;
            }
            final FixtureListItem other = (FixtureListItem)obj;
            // Two items are equal when both fixtures are the same reference, both are null, or the
            // fixtures' own equals returns true.
            if(this.fixture != other.fixture && (this.fixture == null || !this.fixture.equals(other.fixture)))
			{
                return false;
            }
            return true;
        }
        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = 71 * hash + (this.fixture != null ? this.fixture.hashCode() : 0);
            return hash;
        }
		@Override public String toString()
		{
			// The channel is padded to two digits, and unnumbered fixtures get three spaces, so
			// the names line up; channel 5 named Wash shows as " 5 Wash".
			return (fixture.Channel != null ? String.format("%2d ", fixture.Channel.intValue()) : "   ") + fixture.Name;
		}
	}
}
