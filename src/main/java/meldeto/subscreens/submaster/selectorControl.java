/*
 * A Swing panel for choosing an area, page, number and, where supported, a step, reporting each
 * change to listeners as an ActionEvent whose command names the control that changed. The
 * constructor keeps only areas supported by Capabilities and builds the layout: no area chooser
 * for one area, radio buttons for two, a combo box for more. It then calls setArea, which rebuilds
 * the page, number and step lists and reloads step counts from SystemIO. Step counts are cached
 * per Location, and updateStepModel lists the existing steps plus a trailing "<New (n)>" entry. A
 * suspend counter batches events so that nested changes reach listeners as a single event.
 */
package meldeto.subscreens.submaster;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.controls.ComboBox;
import meldeto.controls.NumericKeySelectionManager;
import meldeto.osk.KeyboardMode;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.sysio.EditTarget;
import meldeto.sysio.Location;
import meldeto.sysio.SystemIO;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.util.ListItem;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class selectorControl extends JPanel {

    /**
     * Listeners are stored under ActionListener.class, and each one gets a fresh event on every
     * fire.
     */
    private EventListenerList _selectionChangedListeners = new EventListenerList();
    /**
     * Step counts for the current area only, keyed by location; cleared and reloaded on each area
     * change, and a missing key means zero steps.
     */
    private Map<Location, Integer> currentAreaStepCount = Maps.newHashMap();

	/**
	 * Supported areas in the caller's order. The first becomes the initial area, and the count
	 * selects the kind of area chooser.
	 */
	private final Area[] _allowedAreas;

	/**
	 * Throws when Capabilities supports none of the given areas; initComponents must run before
	 * setArea because setArea fills the combo boxes it creates.
	 */
	public selectorControl(Area[] allowedAreas) {
        _allowedAreas = Iterables.toArray(Iterables.filter(
            Arrays.asList(allowedAreas),
            new Predicate<Area>() {

                @Override
                public boolean apply(Area item) {
                    return Capabilities.isSupported(item);
                }}),
            Area.class);

	    if (_allowedAreas.length == 0) {
	        throw new UnsupportedOperationException("No areas are allowed!");
	    }

	    initComponents();        
        setArea(_allowedAreas[0]);
	}

	/**
	 * Defaults to three areas, which gives a combo-box area chooser unless capability filtering
	 * removes some.
	 */
	public selectorControl() {
	    this(new Area[] { Area.SUBMASTERS, Area.QUICKLOOK, Area.SUPERFADER });
	}
	
	public int getPageMaximumRowCount() {
		return pageBox.getMaximumRowCount();
	}

	public void setPageMaximumRowCount(int Count) {
		pageBox.setMaximumRowCount(Count);
	}

	public int getNumberListMaximumRowCount() {
		return numberBox.getMaximumRowCount();
	}

	public void setNumberListMaximumRowCount(int Count) {
		numberBox.setMaximumRowCount(Count);
	}

	/**
	 * Controls visibility of the area selection controls.
	 * @param show Value indicating whether the area selection controls should be visible.
	 */
	public void showAreaSelection(boolean show) {
	    // With one area neither chooser exists and the call does nothing.
	    if (areaRadioButtons != null) {
    		Enumeration<AbstractButton> e = areaRadioButtons.getElements();
    		while (e.hasMoreElements()) {
    			AbstractButton button = e.nextElement();
    			button.setVisible(show);
    		}
	    } else if (areaList != null) {
	        areaList.setVisible(show);
	    }
	}

	private void initComponents() {
        final int LabelWidth = 100;
        final int ListWidth = 125;
        final int ListHeight = 28;
        
		setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(this));
		setFocusTraversalPolicyProvider(true);
		// Two fixed-width columns, a 100-pixel label column and a 125-pixel list column, with a
		// 10-pixel gap; the first row holds the area chooser, followed by a fixed 28-pixel row.
		setLayout(new MigLayout(
		    "hidemode 3, insets 0 10 0 0, gap 0 0",
		    "[" + LabelWidth + "!, fill]" + 
		    "10" +
		    "[" + ListWidth + "!, fill]",
		    "[]" +
		    "8" +
		    "[" + ListHeight + "!]" +
		    "12"));

		// With a fixed area there is no chooser row, so the row constraints are replaced by a
		// 28-pixel top gap and two fixed rows for page and number.
		if (_allowedAreas.length == 1) {
		    ((MigLayout)getLayout()).setRowConstraints("28[" + ListHeight + "!]12[" + ListHeight + "!]");
		} else if (_allowedAreas.length == 2) {
	        initAreaRadioButtons();
		} else {
		    initAreaList();
		}

		// Page
		JLabel pageLabel = new JLabel("Page:");
		pageLabel.setFont(Styles.labelFont);
		pageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		pageLabel.setFocusable(false);

		// Starts a new row only when the area chooser occupies the first one; otherwise the page
		// label goes in the first row.
		add(pageLabel, _allowedAreas.length > 1 ? "newline" : "");
		pageBox = new ComboBox("Page");
		pageBox.setBorder(null);
		pageBox.setMaximumRowCount(21);
		pageBox.setFont(Styles.textBoxFont);
        pageBox.setKeySelectionManager(new NumericKeySelectionManager<>());
        pageBox.setOskMode(KeyboardMode.Numeric);
		// Page and number changes rebuild the step list (updateSteps true); a step change does
		// not.
		pageBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				fireSelectionChanged("Page", true);
			}
		});
		add(pageBox, "");
		
		// Number
		numberLabel = new JLabel("Number:");
		numberLabel.setFont(Styles.labelFont);
		numberLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		numberLabel.setFocusable(false);
		add(numberLabel, "newline");
		numberBox = new ComboBox("Number");
		numberBox.setBorder(null);
		numberBox.setMaximumRowCount(21);
		numberBox.setFont(Styles.textBoxFont);
        numberBox.setKeySelectionManager(new NumericKeySelectionManager<>());
        numberBox.setOskMode(KeyboardMode.Numeric);
		numberBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				fireSelectionChanged("Number", true);
			}
		});
		add(numberBox, "");

		// The step row exists only if at least one allowed area supports steps; otherwise stepBox
		// stays null, which is why every step method checks for null.
		if (Iterables.any(Arrays.asList(_allowedAreas), new Predicate<Area>() {

            @Override
            public boolean apply(Area t) {
                return Capabilities.getSupportsSteps(t);
            }})) {
    		// Steps (conditional based on capabilities support).
    		JLabel StepLabel = new JLabel("Step:");
    		StepLabel.setFont(Styles.labelFont);
    		StepLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    		StepLabel.setFocusable(false);
    		add(StepLabel, "newline");
    		stepBox = new ComboBox("Step");
    		stepBox.setBorder(null);
    		stepBox.setMaximumRowCount(21);
    		stepBox.setFont(Styles.textBoxFont);
            stepBox.setKeySelectionManager(new NumericKeySelectionManager<>());
            stepBox.setOskMode(KeyboardMode.Numeric);
    		stepBox.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent evt) {
    				fireSelectionChanged("Step", false);
    			}
    		});
    		add(stepBox, "");
		}
	}
	
    private void initAreaRadioButtons() {
        // Area selection radio buttons (only used for two areas.)
        areaRadioButtons = new ButtonGroup();
        // The first radio spans the row and splits it into one cell per area; later radios only
        // join the size group, so every button gets the same width.
        String runningButtonStyle = "spanx, split " + _allowedAreas.length + ", sizegroup radio, alignx center";
        for (Area a : _allowedAreas) {
            JRadioButton radio = new JRadioButton(Capabilities.getAreaTitle(a, true));
            StyleManager.Apply(radio);
            // The model carries its area, so getArea and the click handler read it back from the
            // selected button model.
            radio.setModel(new AreaButtonModel(a));
            radio.setOpaque(false);
            radio.setFocusable(false);
            radio.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    areaRadioButtonActionPerformed(evt);
                }
            });
            add(radio, runningButtonStyle);
            runningButtonStyle = "sizegroup radio, alignx center";
            areaRadioButtons.add(radio);
        }
    }

    private void initAreaList() {
        areaList = new ComboBox("Area");
        areaList.setBorder(null);
        // Sized so the drop-down lists every area without scrolling.
        areaList.setMaximumRowCount(_allowedAreas.length);
        areaList.setFont(Styles.textBoxFont);
        areaList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setArea((Area)ListItem.getSelectedValue(areaList));
            }
        });

        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (Area area : _allowedAreas) {
            model.addElement(new ListItem<Area>(area, Capabilities.getAreaTitle(area, true)));
        }
        areaList.setModel(model);

        add(areaList, "spanx, alignx left, width 80%!");
    }

    private void areaRadioButtonActionPerformed(ActionEvent evt) {
        AreaButtonModel model = (AreaButtonModel)((JRadioButton)evt.getSource()).getModel();
        setArea(model.area);
    }

    /**
     * Nesting depth of suspensions; listeners are notified only when it is zero.
     */
    private int _suppressSelectionChangedCount = 0;
    /**
     * Records that a change was requested while events were suspended.
     */
    private boolean _hasPendingSelectionChanged;

    private void suspendSelectionChanged() {
        _suppressSelectionChangedCount++;
    }
    
    /**
     * Only the outermost resume fires, once, under its own source name, for example "*" from
     * setSelection.
     */
    private void resumeSelectionChanged(String source) {
        _suppressSelectionChangedCount--;
        if ((_suppressSelectionChangedCount == 0) && _hasPendingSelectionChanged) {
            fireSelectionChanged(source, false);
        }        
    }
    
    /**
     * When updateSteps is set, the step rebuild can trigger the step box's own "Step" event, which
     * only marks a pending change because events are suspended. If this is the only suspension,
     * the pending mark is cleared, so the resume fires nothing and the caller's source is reported
     * just once below. Under an outer suspension the mark is kept, so the outer resume still
     * fires.
     */
    private void fireSelectionChanged(String source, boolean updateSteps) {
        if (updateSteps) {
            try {
                suspendSelectionChanged();
                updateStepModel(false);
            } finally {
                if (_suppressSelectionChangedCount == 1) {
                    _hasPendingSelectionChanged = false;
                }
                resumeSelectionChanged(source);
            } 
        }
        if (_suppressSelectionChangedCount == 0) {
            for (ActionListener listener : _selectionChangedListeners.getListeners(ActionListener.class)) {
                listener.actionPerformed(new  ActionEvent(this, ActionEvent.ACTION_PERFORMED, source));
            }
            _hasPendingSelectionChanged = false;
        } else {
            // Deferred until the outermost resumeSelectionChanged.
            _hasPendingSelectionChanged = true;
        }
    }

    public synchronized void addSelectionChangedListener(ActionListener listener) {
        _selectionChangedListeners.add(ActionListener.class, listener);
    }

    public synchronized void removeSelectionChangedListener(ActionListener listener) {
        _selectionChangedListeners.remove(ActionListener.class, listener);
    }

	/**
	 * Null when the area has a single page, because the page box is then disabled.
	 */
	private Integer getPage() {
	    return pageBox.isEnabled() ? (Integer)ListItem.getSelectedValue(pageBox) : null;
	}

	private int getNumber() {
	    return (Integer)ListItem.getSelectedValue(numberBox);
	}

	/**
	 * Returns 1 when there is no step box, when the area has no steps, or when nothing is
	 * selected.
	 */
	public int getStep() {
		Integer rv = stepBox != null && stepBox.isEnabled() ? (Integer)ListItem.getSelectedValue(stepBox) : null;
		return rv != null ? rv : 1;
	}

    public void setStep(int StepNumber) {
    	if (stepBox != null && stepBox.isEnabled()) {
    		// The item count includes the "<New>" entry. With 5 steps there are 6 items, so
    		// setStep(9) selects "<New (6)>" and setStep(0) selects step 1; a disabled step box
    		// ignores the call.
    		StepNumber = Math.min(StepNumber, stepBox.getItemCount());
    		StepNumber = Math.max(1, StepNumber);
    		ListItem.setSelectedValue(stepBox, StepNumber);
    	}
    }

	public void setSelection(Area area, Integer Page, int Number) {
		setSelection(area, Page, Number, null);
	}

	/**
	 * All changes are made under one suspension, so listeners get a single "*" event rather than
	 * one event per control.
	 */
	public void setSelection(Area area, Integer Page, int Number, Integer Step) {
        suspendSelectionChanged();
        try {
            setArea(area);
            if (Page != null) {
                ListItem.setSelectedValue(pageBox, Page, false);
            }
            ListItem.setSelectedValue(numberBox, Number, false);
            // The step is applied after the area and number, so it is clamped against the new
            // location's step list.
            if (Step != null) {
                setStep(Step);
            }
            
        } finally {
            resumeSelectionChanged("*");
        }
	}

	public void setSelection(Area area, Location location) {
		setSelection(area, location.getPage(), location.getNumber(), null);
	}
	
	/**
	 * Moves one entry in the number list without wrapping at either end.
	 */
	public void moveNextLocation() {
		if (hasNextLocation()) {
			numberBox.setSelectedIndex(numberBox.getSelectedIndex() + 1);
		}
	}

	public void movePreviousLocation() {
		if (hasPreviousLocation()) {
			numberBox.setSelectedIndex(numberBox.getSelectedIndex() - 1);
		}
	}

	public boolean hasPreviousLocation() {
		return numberBox.getSelectedIndex() > 0;
	}

	public boolean hasNextLocation() {
		return numberBox.getSelectedIndex() < numberBox.getModel().getSize() - 1;
	}

	public Area getArea() {
	    if (_allowedAreas.length == 1) {
	        return _allowedAreas[0];
	    } else if (areaRadioButtons != null) {
	        return ((AreaButtonModel)areaRadioButtons.getSelection()).getArea();
	    } else {
	        return (Area)ListItem.getSelectedValue(areaList);
	    }
	}

	/**
	 * Order matters: selectArea must update the chooser first, because refreshAreaStepCounts reads
	 * getArea. The page, number and step lists are then rebuilt, and the single "Area" event also
	 * rebuilds the step list for the new location.
	 */
	public void setArea(Area area) {
	    if ((_allowedAreas.length == 1) && (_allowedAreas[0] != area)) {
	        throw new UnsupportedOperationException("Area is fixed and cannot be changed.");
	    }
	    selectArea(area);

	    DefaultComboBoxModel Pages = new DefaultComboBoxModel();
		int PageCount = Capabilities.getPageCount(area);
		for (int Page = 1; Page <= PageCount; Page++) {
			Pages.addElement(new ListItem<Integer>(Page, Integer.toString(Page)));
		}
		pageBox.setModel(Pages);
		// A single page disables the box, which makes getPage return null.
		pageBox.setEnabled(PageCount > 1);

		DefaultComboBoxModel numberModel = new DefaultComboBoxModel();
		int NumberCount = Capabilities.getCount(area);
		for (int i = 1; i <= NumberCount; i++) {
			numberModel.addElement(new ListItem<Integer>(i, Integer.toString(i)));
		}
		numberBox.setModel(numberModel);
		numberLabel.setText(Capabilities.getAreaTitle(area, false) + ":");

		if (stepBox != null) {
			stepBox.setEnabled(Capabilities.getSupportsSteps(area));
			if (!stepBox.isEnabled()) {
				// A disabled step box gets one blank entry, so it shows no stale steps and getStep
				// returns 1.
				stepBox.setModel(new DefaultComboBoxModel(new Object[]{""}));
			}
		}
                
		refreshAreaStepCounts();
		fireSelectionChanged("Area", true);
	}

	/**
	 * Zero when no count is cached for the current location.
	 */
	public int getStepCount() {
		Integer rv = currentAreaStepCount.get(get_Location());
		return rv != null ? rv : 0;
	}

	/**
	 * Searches the radio models for the area; if none matches, model is left null.
	 */
	private void selectArea(Area area) {
        if (_allowedAreas.length != 1) {
            if (areaRadioButtons != null) {
                Enumeration<AbstractButton> e = areaRadioButtons.getElements();
                AreaButtonModel model = null;
                while (e.hasMoreElements()) {
                    model = (AreaButtonModel)e.nextElement().getModel();
                    if (model.getArea() == area) {
                        break;
                    }
                    model = null;
                }
                areaRadioButtons.setSelected(model, true);
            } else {
                ListItem.setSelectedValue(areaList, area);
            }
        }
	}

	public Location get_Location() {
		return new Location(getPage(), getNumber());
	}

	public EditTarget createEditTarget() {
		return EditTarget.Create(getArea(), get_Location(), getStep());
	}

	/**
	 * Returns true only when the selection was reset to the first item. Example: a location with 3
	 * steps gives 1, 2, 3 and "<New (4)>". With maintainSelection and current step 2, index 1 is
	 * kept; current step 5 is out of range, so the first item is selected. getStep is read before
	 * the new model is installed, so it reflects the old list.
	 */
	private boolean updateStepModel(boolean maintainSelection) {
		boolean rv = false;
		if (stepBox != null && stepBox.isEnabled()) {
			Integer temp = currentAreaStepCount.get(get_Location());
			int stepCount = temp == null ? 0 : temp;
			DefaultComboBoxModel steps = new DefaultComboBoxModel();
			for (int i = 1; i <= stepCount; i++) {
				steps.addElement(new ListItem<Integer>(i, Integer.toString(i)));
			}
			// Always appended, so a location without steps still offers "<New (1)>".
			steps.addElement(new ListItem<Integer>(stepCount + 1, String.format("<New (%d)>", stepCount + 1)));

			boolean selectFirstItem = true;
			if (maintainSelection) {
				int current = getStep();
				int Index = current - 1;
				if ((Index >= 0) && (Index < steps.getSize())) {
					steps.setSelectedItem(steps.getElementAt(Index));
					selectFirstItem = false;
				}
			}

			stepBox.setModel(steps);
			if (selectFirstItem) {
				stepBox.setSelectedIndex(0);
				rv = true;
			}
		}

		return rv;
	}

	/**
	 * The cache is cleared before loading, so a SystemIO failure, passed to ExceptionHandling,
	 * leaves only the entries read before it; missing entries count as zero steps.
	 */
	private void refreshAreaStepCounts() {
		if (stepBox != null) {
			currentAreaStepCount.clear();
			try {
				JSONArray array = SystemIO.Current.Scenes_GetList(getArea());
				for (int index = 0; index < array.length(); index++) {
					JSONObject item = array.getJSONObject(index);
					Location key = new Location(item);
					// Scenes without a StepCount entry count as one step.
					currentAreaStepCount.put(key, item.optInt("StepCount", 1));
				}
			} catch (Exception ex)  {
				ExceptionHandling.ProcessSysIo(ex, false);
			}
		}
	}

	/**
	 * Ignored for other areas because the cache holds only the current area; the step list is
	 * rebuilt only for the displayed location, keeping the chosen step if it is still in range.
	 */
	public void setUpdatedStepCount(Area area, Location location, int StepCount) {
		if (area == getArea()) {
			currentAreaStepCount.put(location, StepCount);
			if (location.equals(get_Location())) {
				updateStepModel(true);
			}
		}
    }
    
    /**
     * Reloads all counts and reports whether the step selection was reset to the first item.
     */
    public boolean stepCountsInvalidated() {
        refreshAreaStepCounts();
        return updateStepModel(true);
	}

    /**
     * A radio model that records which area its button selects.
     */
    private static class AreaButtonModel extends DefaultButtonModel {

        private final Area area;

        public AreaButtonModel(Area area) {
            this.area = area;
        }

        public Area getArea() {
            return area;
        }
    }

	// Variables declaration - do not modify                     
    private ComboBox pageBox;
    private ComboBox numberBox;
    /**
     * Null when no allowed area supports steps.
     */
    private ComboBox stepBox;
    private JLabel numberLabel;
    /**
     * Set only when there are exactly two areas; areaList is set only when there are three or
     * more.
     */
    private ButtonGroup areaRadioButtons;
    private ComboBox areaList;
    // End of variables declaration                   

}
