/*
 * Builds a setup screen where the user picks a fixture type, then one of that type's control
 * features, and then applies the feature to fixtures. Choosing a type reloads the feature list
 * from SystemIO and rebuilds the fixture grid. Choosing a feature shows the activation area.
 * Activation goes through activate(), which re-reads both current selections and passes fixture
 * IDs to SystemIO. The inner FixtureStateProvider both drives the grid's cell states and receives
 * its clicks. It briefly highlights cells by setting shared flash fields, notifying listeners and
 * sleeping 400 ms before clearing them.
 */
package meldeto.subscreens.setup;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.controls.ListBox;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.FixtureTypeState;
import meldeto.datamodel.ModelChangeListener;
import meldeto.datamodel.ModelEventObject;
import meldeto.datamodel.TheModel;
import meldeto.encoders.EncoderDispatcher;
import meldeto.fixtureselectview.LtpFixtureGrid;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.subscreens.SubScreen;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ChannelSelect;
import meldeto.util.IntegerRange;
import meldeto.util.ListItem;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ControlFeatures extends SubScreen
{

    // <editor-fold defaultstate="collapsed" desc="Private Fields">
    private ListBox fixtureTypes;

    private ListBox controlFeatures;

    private JButton newFeature;
    private JButton deleteFeature;

    private JButton editFeature;

    private JPanel activateArea;

    private LtpFixtureGrid activateGrid;

    private JLabel helpText;

    // </editor-fold>

    public ControlFeatures()
    {
        // Calls the SubScreen constructor with two false flags, then builds the UI; all widgets
        // are created once here and reused across activations.
        super(false, false);
        initComponents();
    }

    private void initComponents()
    {

        // Two columns 20 px apart: labels sit on the first row, and the two lists sit on the row
        // below, added with "newline".
        setLayout(new MigLayout("insets 10 10", "[]20[]", ""));

        JLabel temp;

        temp = new JLabel("Fixture Type:");
        StyleManager.Apply(temp);
        add(temp, "aligny bottom");

        temp = new JLabel("Control Features:");
        StyleManager.Apply(temp);
        add(temp, "aligny bottom");

        fixtureTypes = new ListBox("Fixt. Type");
        StyleManager.Apply(fixtureTypes);
        fixtureTypes.setFocusable(true);
        fixtureTypes.setFixedCellHeight(Styles.listItemHeight);
        fixtureTypes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fixtureTypes.addListSelectionListener(new ListSelectionListener()
        {

            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                fixtureTypes_SelectionChanged(e);
            }
        });
        // The scroll pane, viewport and scrollbars are made unfocusable so keyboard focus lands on
        // the list itself rather than on its wrapper.
        JScrollPane pane = new JScrollPane(fixtureTypes);
        pane.setFocusable(false);
        pane.getViewport().setFocusable(false);
        pane.getHorizontalScrollBar().setFocusable(false);
        pane.getVerticalScrollBar().setFocusable(false);
        pane.setBorder(null);
        // Both lists share the "listbox" size group, so they stay the same size as the window
        // grows.
        add(pane, "newline, sizegroup listbox, growx, growy, width 300");

        controlFeatures = new ListBox("C. Feature");
        StyleManager.Apply(controlFeatures);
        controlFeatures.setFocusable(true);
        controlFeatures.setModel(new DefaultListModel<String>());
        controlFeatures.setFixedCellHeight(Styles.listItemHeight);
        controlFeatures.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Starts disabled until a fixture type is chosen; every later enable toggle fires the
        // listener below.
        controlFeatures.setEnabled(false);
        controlFeatures.addPropertyChangeListener("enabled", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Any change to the list's enabled state asks the encoder dispatcher to recompute
                // its targets, so encoders follow whichever list is currently usable.
                EncoderDispatcher.updateEncoderTargets();
            }
        });
        controlFeatures.addListSelectionListener(new ListSelectionListener()
        {

            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                controlFeatures_SelectionChanged(e);
            }
        });
        pane = new JScrollPane(controlFeatures);
        pane.setFocusable(false);
        pane.getViewport().setFocusable(false);
        pane.getHorizontalScrollBar().setFocusable(false);
        pane.getVerticalScrollBar().setFocusable(false);
        pane.setBorder(null);
        add(pane, "sizegroup listbox, growx, growy, width 300");

        newFeature = new JButton("New");
        newFeature.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {

            }
        });

        editFeature = new JButton("Edit");
        editFeature.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {

            }
        });

        deleteFeature = new JButton("Delete");
        deleteFeature.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {

            }
        });

        JButton[] Buttons = new JButton[]
        {
            newFeature, editFeature, deleteFeature
        };
        // With "flowy" and "split 3", all three buttons stack vertically in one cell with a shared
        // fixed height of 0.4 inch.
        String buttonStyle = "sizegroup b1, flowy, gaptop 10, aligny top, height 0.4in!, growx 0, split " + Buttons.length;
        for (JButton button : Buttons)
        {
            StyleManager.Apply(button);
            add(button, buttonStyle);
            // The buttons start disabled and hidden; the selection handlers later change only
            // their enabled state.
            button.setEnabled(false);
            button.setVisible(false);
        }

        helpText = StyleManager.createHelpText(false);
        add(helpText, "newline, spanx, gaptop 10, gapbottom 10");

        activateArea = new JPanel(new MigLayout("fill"));
        // Copies the screen's background so the activation panel blends with its parent.
        activateArea.setBackground(getBackground());
        add(activateArea, "newline, spanx, growx");

        temp = new JLabel("Activate Control Feature:");
        StyleManager.Apply(temp);
        activateArea.add(temp, "");

        JButton activateAll = new JButton("Activate For All");
        StyleManager.Apply(activateAll);
        activateAll.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                activateAll_Clicked();
            }
        });
        // The per-fixture grid is added to this same panel later by updateActivateArea, on a new
        // row below this label and button.
        activateArea.add(activateAll, "height 0.4in!");
    }

    // <editor-fold defaultstate="collapsed" desc="SubScreen Overrides">
    @Override
    public void screenActivated()
    {
        // Rebuilds the type list from the model on each activation, so types added elsewhere
        // appear here.
        super.screenActivated();

        // Refresh the fixture type list.
        DefaultListModel<ListItem<FixtureTypeState>> typeModel = new DefaultListModel<>();
        for (FixtureTypeState Type : TheModel.getInstance().GetFixtureTypes())
        {
            typeModel.addElement(new ListItem<>(Type, Type.DisplayName));
        }
        fixtureTypes.setModel(typeModel);
        // Clears the type selection so the screen opens with no type chosen; the type handler then
        // resets the dependent controls.
        fixtureTypes.setSelectedIndexForceEvent(-1);
    }
    // </editor-fold>

    private void refreshControlFeatures()
    {
        // Refresh the control feature list for the selected fixture type.
        FixtureTypeState Type = (FixtureTypeState) ListItem.getSelectedValue(fixtureTypes);

        // A fresh model is built on every call, so features of a previously selected type never
        // carry over.
        DefaultListModel<String> features = new DefaultListModel<>();
        if (Type != null)
        {
            try
            {
                for (String Name : SystemIO.Current.ControlFeature_GetList(Type.TypeName))
                {
                    features.addElement(Name);
                }
            }
            catch (Exception ex)
            {
                // A SystemIO failure is routed to the shared handler, and the list keeps whatever
                // names were read before the failure.
                ExceptionHandling.ProcessSysIo(ex, true);
            }
        }
        controlFeatures.setModel(features);
        // Clears any feature selection, so the activation area and the Edit/Delete buttons fall
        // back to the no-selection state.
        controlFeatures.setSelectedIndexForceEvent(-1);

        // If we have no features, disable the list.
        controlFeatures.setEnabled(!features.isEmpty());

        if (features.isEmpty())
        {
            // The placeholder is added after the list has been disabled, so it shows as text but
            // cannot be selected; it reads "None Available" for a type with no features and a
            // prompt when no type is selected.
            features.addElement(Type != null ? "None Available" : "Please select a fixture.");
        }
    }

    /**
     * Swaps the fixture grid to match the selected type; the old grid is removed first so the
     * panel never holds two grids.
     */
    private void updateActivateArea()
    {
        FixtureTypeState Type = (FixtureTypeState) ListItem.getSelectedValue(fixtureTypes);

        if (activateGrid != null)
        {
            activateArea.remove(activateGrid);
            activateGrid = null;
        }
        if (Type != null)
        {
            // The single provider instance is passed to the constructor and also set as the state
            // provider, so clicks and cell states both go through it.
            activateGrid = new LtpFixtureGrid(Type.Fixtures, fixtureStateProvider, ChannelSelect.ChannelType.SmallerNoLevel);
            activateGrid.setFixtureStateProvider(fixtureStateProvider);
            activateArea.add(activateGrid, "newline, spanx, growx, growy");
        }
    }

    private void updateHelpText()
    {
        // The checks run in order, so the message always points to the first missing choice: type,
        // then feature, then the activation hint.
        if (fixtureTypes.getSelectedIndex() == -1)
        {
            helpText.setText("Please select a fixture type.");
        }
        else if (controlFeatures.getSelectedIndex() == -1)
        {
            helpText.setText("Select a control feature.");
        }
        else
        {
            helpText.setText("Click a fixture below to activate your control feature, "
                    + "or click \"Activate For All\" to activate it for all the fixtures below.");
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Event Handlers">
    private void fixtureTypes_SelectionChanged(ListSelectionEvent e)
    {
        // Acts only on the final event of a selection change, so each user pick reloads features
        // from SystemIO once.
        if (!e.getValueIsAdjusting())
        {
            boolean hasSelection = (fixtureTypes.getSelectedIndex() != -1);

            // This handler enables the feature list, but refreshControlFeatures, run last,
            // overrides it by disabling the list when the type has no features.
            controlFeatures.setEnabled(hasSelection);

            newFeature.setEnabled(hasSelection);

            updateHelpText();
            // The grid is rebuilt before the features refresh, so it already matches the new type
            // when the feature selection is cleared.
            updateActivateArea();
            refreshControlFeatures();
        }
    }

    private void controlFeatures_SelectionChanged(ListSelectionEvent e)
    {
        if (!e.getValueIsAdjusting())
        {
            boolean hasSelection = (controlFeatures.getSelectedIndex() != -1);

            editFeature.setEnabled(hasSelection);
            deleteFeature.setEnabled(hasSelection);

            updateHelpText();
            // The activation area is visible only while a feature is selected, which keeps
            // activateAll_Clicked and grid clicks tied to a chosen feature.
            activateArea.setVisible(hasSelection);
        }
    }

    private void activateAll_Clicked()
    {
        FixtureTypeState Type = (FixtureTypeState) ListItem.getSelectedValue(fixtureTypes);
        String Feature = (String) controlFeatures.getSelectedValue();

        if (Type != null && Feature != null)
        {
            // Asks for confirmation because the activation targets every fixture of the type at
            // once.
            if (Application.ConfirmOperation(
                    "Activate for All?",
                    String.format("Are you sure you want to activate \n"
                            + " the \"%s\" feature for ALL the \"%s\" fixtures?",
                            Feature, Type.DisplayName), true))
            {
                activate(FixtureState.toFixtureIDs(Type.Fixtures));
                // Runs only after activate returns and highlights every cell together for about
                // 400 ms as feedback.
                fixtureStateProvider.flashAll();
            }
        }
    }

    private void activateSingle(FixtureState fixture)
    {
        activate(FixtureState.toFixtureIDs(Lists.newArrayList(fixture)));
    }

    private void activate(Iterable<Integer> fixtureIDs)
    {
        try
        {
            // Selections are read again at call time rather than passed in, so both the single and
            // the all paths use whatever is selected now.
            FixtureTypeState Type = (FixtureTypeState) ListItem.getSelectedValue(fixtureTypes);
            String Feature = (String) controlFeatures.getSelectedValue();

            if (Type != null && Feature != null)
            {
                // A single SystemIO call carries the whole ID list; for one clicked fixture, the
                // list holds one ID.
                SystemIO.Current.ControlFeature_Activate(Type.TypeName, Feature, fixtureIDs);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="FixtureStateProvider">
    private class FixtureStateProvider implements LtpFixtureGrid.Controller, LtpFixtureGrid.FixtureStateProvider
    {

        // <editor-fold defaultstate="collapsed" desc="Private Fields">
        private final List<ModelChangeListener> listeners = Lists.newArrayList();
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="FixtureStateProvider Implementation">
        @Override
        public void addModelChangeListener(ModelChangeListener listener)
        {
            listeners.add(listener);
        }

        @Override
        public byte getDirtyState(FixtureState Fixture)
        {
            // The same value is returned for every fixture, whatever its state.
            return 2;
        }

        @Override
        public ChannelSelect.ChannelState getFixtureState(FixtureState Fixture)
        {
            // A cell is drawn as Selected while the all-flash flag is set or when its ID matches
            // the ID being flashed; otherwise it is Unselected_NotInScene.
            return (flashAll || flashFixtureID == Fixture.FixtureID)
                    ? ChannelSelect.ChannelState.Selected
                    : ChannelSelect.ChannelState.Unselected_NotInScene;
        }

        @Override
        public void removeModelChangeListener(ModelChangeListener listener)
        {
            listeners.remove(listener);
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Private Methods">
        private void fireChanged()
        {
            // One event object, with the provider as its source, is shared by all listeners, which
            // are called in the order they registered.
            ModelEventObject evt = new ModelEventObject(this);
            for (ModelChangeListener listener : listeners)
            {
                listener.modelChanged(evt);
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Controller Implementation">
        @Override
        public void CellClicked(LtpFixtureGrid Source, int PressedModelIndex, Integer RangeReleasedModelIndex)
        {
            // Each index between the pressed and released cells is handled in turn, so activating
            // n fixtures blocks for at least n × 400 ms; a range of three cells, for example,
            // takes at least 1.2 s.
            for (int ModelIndex : new IntegerRange(PressedModelIndex, RangeReleasedModelIndex))
            {
                FixtureState Fixture = Source.getFixtureFromModelIndex(ModelIndex);
                flashFixtureID = Fixture.FixtureID;
                fireChanged();
                // Painting immediately makes the highlight appear before the blocking activation
                // call and the sleep, which would otherwise hold back a normal repaint.
                activateGrid.paintImmediately(0, 0, activateGrid.getWidth(), activateGrid.getHeight());
                activateSingle(Fixture);
                try
                {
                    Thread.sleep(400);
                }
                catch (InterruptedException ie)
                {
                }
                // Resetting to 0 clears the highlight, because getFixtureState compares each
                // fixture's ID against this value.
                flashFixtureID = 0;
                fireChanged();
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Public Methods">
        public void flashAll()
        {
            flashAll = true;
            fireChanged();
            // Painting synchronously makes every cell show as Selected during the 400 ms sleep
            // that follows.
            activateGrid.paintImmediately(0, 0, activateGrid.getWidth(), activateGrid.getHeight());
            try
            {
                Thread.sleep(400);
            }
            catch (InterruptedException ie)
            {
            }
            flashAll = false;
            fireChanged();
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Private Fields">
        private int flashFixtureID = 0;
        /**
         * Both flash fields are read by getFixtureState and written only by CellClicked and
         * flashAll().
         */
        private boolean flashAll = false;
        // </editor-fold>
    }
    // </editor-fold>

    private final FixtureStateProvider fixtureStateProvider = new FixtureStateProvider();
}
