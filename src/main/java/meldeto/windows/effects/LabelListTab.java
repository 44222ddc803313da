/*
 * Edits one label-list parameter of an effect for every fixture currently selected. refreshValues
 * reads the parameter from each selected fixture and shows either the shared list or, when the
 * lists differ, their intersection with a "mixed" warning. The remove, insert and move actions
 * change LabelListModel, and every change event the model fires writes the whole list back to all
 * selected fixtures. The ignoreListModelChanges flag keeps refreshes from being written back. The
 * tab listens for selection changes only between tabActivating and tabDeactivating, so those two
 * calls must stay paired.
 */
package meldeto.windows.effects;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import meldeto.application.Application;
import meldeto.application.ResourceManager;
import meldeto.controls.ListBox;
import meldeto.controls.MoveControls;
import meldeto.controls.PageManager;
import meldeto.controls.SingleFixtureTypeWrapper;
import meldeto.controls.labellist.LabelList;
import meldeto.controls.labellist.LabelListProvider;
import meldeto.controls.labellist.LabelListProvider_SingleSelection;
import meldeto.datacontroller.DataController;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.SelectionChangeListener;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.effects.EffectGroup;
import meldeto.datamodel.effects.LabelListParameter;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.util.Move;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

class LabelListTab extends TabControlBase implements SelectionChangeListener {
    private final EffectGroup group;
    private final LabelListParameter parameter;

    private ListBox includedLabels;
    private LabelListModel listModel;
    private JComponent mixedWarning;
    private LabelListProvider_SingleSelection allLabels;

    public LabelListTab(DataController controller, EffectGroup group, LabelListParameter parameter) {
        super(controller);
        this.group = group;
        this.parameter = parameter;

        initComponents();
    }

    /**
     * Registering and then refreshing means that each time the tab is shown it reflects the
     * current selection. A change made while the tab was hidden is picked up here and not through
     * the listener.
     */
    @Override public void tabActivating() {
        TheModel.getInstance().addSelectionChangeListener(this);
        refreshValues();
    }

    /**
     * Removing the listener stops a hidden tab from refreshing, and stops it from leaving a stale
     * listener on the shared model.
     */
    @Override public void tabDeactivating() {
        TheModel.getInstance().removeSelectionChangeListener(this);
    }

    private void initComponents() {
        setMinimumSize(new Dimension(600, 320));
        // The columns are the move controls (fixed to their content), the 150-pixel included list,
        // a 20-pixel gap, and the growing label picker. The header row does not grow; the content
        // row takes the rest of the height.
        setLayout(new MigLayout("fill, insets 0 0, gap 0 0", "[grow 0][150!]20[grow]", "[grow 0][grow]"));

        // ListBox
        JLabel temp = new JLabel("Included Labels:");
        StyleManager.Apply(temp);
        // "skip 1" leaves the move-controls column empty, so this header sits above the included
        // list.
        add(temp, "skip 1, aligny bottom");

        temp = new JLabel("Add/Insert Label:");
        StyleManager.Apply(temp);
        add(temp, "aligny bottom, wrap");

        MoveControls mc = new MoveControls();
        mc.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // The action command is turned into a constant with Move.valueOf. It must match a
                // Move constant's name exactly, or valueOf throws IllegalArgumentException.
                moveControls_Clicked(Move.valueOf(e.getActionCommand()));
            }
        });
            add(mc, "growy 0, growx 0, aligny top");

            includedLabels = new ListBox("Included");
            StyleManager.Apply(includedLabels);
            includedLabels.setFixedCellHeight(Styles.listItemHeight);
            includedLabels.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            listModel = new LabelListModel();
            // All three event kinds go to one handler, because each model change is written back
            // as the complete list, whatever kind of change it was.
            listModel.addListDataListener(new ListDataListener() {
                @Override public void intervalAdded(ListDataEvent e) { listModel_Changed(e); }
                @Override public void intervalRemoved(ListDataEvent e) { listModel_Changed(e); }
                @Override public void contentsChanged(ListDataEvent e) { listModel_Changed(e); }
            });
            includedLabels.setModel(listModel);

            JScrollPane jScrollPane1 = new JScrollPane(includedLabels);
            jScrollPane1.setFocusable(false);
            jScrollPane1.setBorder(null);
            jScrollPane1.getViewport().setFocusable(false);
            jScrollPane1.getHorizontalScrollBar().setFocusable(false);
            jScrollPane1.getVerticalScrollBar().setFocusable(false);
        // "split 2, flowy" stacks the scroll pane and the Remove button vertically in the same
        // grid cell.
        add(jScrollPane1, "split 2, flowy, growx, growy");

            JButton removeFromEffect = new JButton("Remove");
            removeFromEffect.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    removeFromEffect_Clicked();
                }
            });
            StyleManager.Apply(removeFromEffect);
        add(removeFromEffect, "height 0.4in!, alignx 50%");


        // Label Installer
            JPanel labelListPanel = new JPanel(new MigLayout("fill, gap 0 0, insets 0 0", "", "[]0[grow 0]0"));
            labelListPanel.setFocusable(false);
                allLabels = new LabelListProvider_SingleSelection(group.getPropertyGroup());
                allLabels.setLabelFilter(LabelListProvider.LabelFilter.SELECTED_UNION_DISTINCT);
                allLabels.setShowSystemLabels(false);
                allLabels.addLabelClickListener(new ActionListener() {
                    @Override public void actionPerformed(ActionEvent e) {
                        allLabels_LabelClicked();
                    }
                });

            LabelList list = new LabelList(allLabels);
                labelListPanel.add(list, "growx, growy, wrap");

            int PAGE_BUTTON_COUNT = 5;
            PageManager pageManager = new PageManager();
            pageManager.setPageButtonTextFormat("Page %s");
            // The PageManager drives paging of the label picker through the buttons registered
            // below. It is added with "external", so MigLayout does not lay it out.
            pageManager.setTarget(list);
                labelListPanel.add(pageManager, "external");
            // page buttons
            for (int ctr = 0; ctr < PAGE_BUTTON_COUNT; ctr++) {
                JButton pageButton = new JButton();
                StyleManager.Apply(pageButton);
                // All five buttons share one cell ("split" by the count) on their own row.
                // "hidemode 2" lets the PageManager hide buttons that are not needed.
                labelListPanel.add(pageButton, "height 38!, width 120!, spanx, hidemode 2, split " + PAGE_BUTTON_COUNT);
                pageManager.registerButton(pageButton);
            }
        SingleFixtureTypeWrapper wrap = new SingleFixtureTypeWrapper(controller, labelListPanel);
        add(wrap, "growx, growy, split 2, flowy");

            JLabel warning = new JLabel("Warning: Mixed Lists");
            warning.setIcon(new ImageIcon(ResourceManager.getResource("images/alert_icon.png")));
            warning.setVisible(true);
            JButton moreInfo = new JButton("Info");
            StyleManager.Apply(moreInfo);
            moreInfo.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    Application.ShowMessageBox("Mixed Label Lists",
                            "The selected fixtures have different label lists.\n" +
                            "The \"Included Labels\" list shows only the common labels\n\n" +

                            "If you make changes in this view, they will replace the existing lists.",
                            2);
                }
            });

        mixedWarning = new JPanel(new MigLayout("fill, insets 0 0, gap 0 0"));
        mixedWarning.add(warning);
        mixedWarning.add(moreInfo, "gapleft 0, width 80px, height 0.4in!");
        // The warning starts hidden. Its "hidemode 3" constraint means it takes no layout space
        // until refreshValues finds differing lists.
        mixedWarning.setVisible(false);

        add(mixedWarning, "hidemode 3");
    }

    @Override public void selectionOrVisibilityChanged(ModelEventObject evt) {
        refreshValues();
    }

    /**
     * Example: fixture A has [x,y,z] and fixture B has [y,z]. The lists differ, so mixed becomes
     * true and labels becomes [y,z]. A third fixture with [z,y] also counts as different, because
     * elementsEqual compares order. The result stays [y,z], in the first fixture's order.
     */
    private void refreshValues() {
        // gather the data
        TheModel model = TheModel.getInstance();

        //fetch the value from the first selected item. compare the rest, if different, set it to mixed.
        List<String> labels = null;
        boolean mixed = false;
        if (model.getActiveSelectedFixtureIDs().isEmpty()) {
            labels = Lists.newArrayList();
            mixed = false;
        }
        else {
            for (int fixtureID : model.getActiveSelectedFixtureIDs()) {
                JSONObject json = getEditEffect().getParameters(fixtureID);
                List<String> thisLabels = null;
                if (json != null) {
                    thisLabels = parameter.getSingleValue(json);
                }
                // A fixture with no parameters or no stored value counts as an empty list. If
                // other fixtures have labels, this empties the intersection.
                if (thisLabels == null) {
                    thisLabels = Lists.newArrayList();
                }
                if (labels == null) {
                    labels = thisLabels;
                }
                else {
                    if (!Iterables.elementsEqual(labels, thisLabels)) {
                        mixed = true;
                        // a tradeoff in efficiency here, but avoids a lot more work finding the new common list if it turns out we're back to a
                        // mixed state after previously having detected mixed states.
                        Set<String> otherLabels = Sets.newHashSet(thisLabels);
                        labels.retainAll(otherLabels); // make labels the intersection of the current state and the new state
                    }
                }
            }
        }

        // update the UI and control DataController callbacks
        try {
            // The flag is raised so that the contentsChanged event fired by setAll does not write
            // the displayed (possibly intersected) list back onto every fixture. The finally block
            // lowers it again even if setAll throws.
            ignoreListModelChanges = true;
            mixedWarning.setVisible(mixed);
            listModel.setAll(labels);
        }
        finally {
            ignoreListModelChanges = false;
        }
    }

    /**
     * After removal, the same position is reselected so the user can keep removing. If the last
     * item was removed, the selection clamps to the new last item. Example: with 3 items, removing
     * index 2 leaves size 2, and index becomes 1.
     */
    private void removeFromEffect_Clicked() {
        int index = includedLabels.getSelectedIndex();
        if (index >= 0) {
            listModel.remove(index);

            if (listModel.getSize() > 0) {
                if (index >= listModel.getSize()) {
                    index = listModel.getSize() - 1;
                }
                includedLabels.setSelectedIndex(index);
                includedLabels.ensureIndexIsVisible(index);
            }
        }
    }

    /**
     * The clicked label goes right after the selected item. With no selection (index -1), it is
     * appended at the end. LabelListModel.insert returns the actual position, which is then
     * selected.
     */
    private void allLabels_LabelClicked() {
        String name = allLabels.getSelectedLabelName();
        int index = includedLabels.getSelectedIndex();

        index = listModel.insert(index, name);
        includedLabels.setSelectedIndex(index);
        includedLabels.ensureIndexIsVisible(index);

    }

    private void moveControls_Clicked(Move which) {
        int index = includedLabels.getSelectedIndex();
        if (index >= 0 && index < listModel.getSize()) {
            // The returned destination comes from Move.getDestIndex. Selecting it keeps the moved
            // label highlighted.
            index = listModel.move(index, which);
            includedLabels.setSelectedIndex(index);
            includedLabels.ensureIndexIsVisible(index);
        }
    }

    /**
     * While this is true, model change events are not written back to the fixtures. Only
     * refreshValues sets it, and only around setAll.
     */
    boolean ignoreListModelChanges = false;

    private void listModel_Changed(ListDataEvent e) {
        if (!ignoreListModelChanges) {
            // A null here stands in for the second argument of
            // setEffectParameterForSelectedFixtures. After this write, all selected fixtures hold
            // the same list, so the mixed warning no longer applies.
            controller.Effects().setEffectParameterForSelectedFixtures(parameter, null, listModel.getAll());
            mixedWarning.setVisible(false);
        }
    }

    private static class LabelListModel extends AbstractListModel {
        private List<String> labelNames = Lists.newArrayList();

        @Override public Object getElementAt(int index) {
            return labelNames.get(index);
        }

        @Override public int getSize() {
            return labelNames.size();
        }

        public List<String> getList() {
            return labelNames;
        }

        /**
         * The values are copied into a fresh list, and contentsChanged is fired over 0 to size-1.
         * For an empty input, that range is 0 to -1.
         */
        public void setAll(Iterable<String> values) {
            labelNames = Lists.newArrayList(values);
            fireContentsChanged(this, 0, labelNames.size() - 1);
        }

        /**
         * This returns the live backing list, not a copy, so the controller receives the same
         * instance that later edits will change.
         */
        public List<String> getAll() {
            return labelNames;
        }

        /**
         * An out-of-range index, including -1, is treated as the last item. The increment then
         * places the name after it. Example: with size 3, index 1 inserts at 2, and index -1
         * inserts at 3 (an append). With an empty list, the position becomes 0.
         */
        public int insert(int index, String name) {
            if (index < 0 || index >= labelNames.size()) {
                index = labelNames.size() - 1;
            }

            index++;

            labelNames.add(index, name);
            fireIntervalAdded(this, index, index);

            return index;
        }

        /**
         * When getDestIndex returns a negative value, nothing changes and that value is returned.
         * Otherwise, contentsChanged covers every row between the old and new positions, because
         * all of them shift.
         */
        public int move(int index, Move which) {
            int destIndex = which.getDestIndex(index, labelNames.size());
            if (destIndex >= 0) {
                String label = labelNames.remove(index);
                labelNames.add(destIndex, label);
                fireContentsChanged(this, Math.min(index, destIndex), Math.max(index, destIndex));
            }
            return destIndex;
        }

        public void remove(int index) {
            labelNames.remove(index);
            fireIntervalRemoved(this, index, index);
        }
    }
}
