/*
 * Owns one instance of each controller section, and all of them share this controller and the
 * model singleton. Activation and read-only changes are passed to every section in a fixed order.
 * Activation is counted: sections are activated or deactivated only when the count crosses zero.
 * processChanges forwards to the model unless suspended. Suspensions nest through a counter, and
 * the outermost resume runs processChanges once.
 */
package meldeto.datacontroller;

import meldeto.controls.BottomMenu;
import meldeto.datamodel.TheModel;
import meldeto.realtime.IntensityDataSource;

public class DataController {
    private final InputCommands _Input;
    private final MenuHandler _MenuHandler;
    private final SelectionState _SelectionState;
    private final UiIntensity _Intensity;
    private final SceneManager _SceneManager;
    private final TimingManager _TimingManager;
    private final Labels _Labels;
    private final Attributes _Attributes;
    private final Effects _Effects;
    private final Base[] _All;
    private final IntensityDataSource _DataSource;

    final TheModel _Model;

    private final boolean _AssignDefaultsToNewFixtures;

    public DataController(BottomMenu Menu, IntensityDataSource DataSource, boolean AssignDefaultsToNewFixtures) {
        _AssignDefaultsToNewFixtures = AssignDefaultsToNewFixtures;
        _DataSource = DataSource;
        _Input = new InputCommands(this);
        _MenuHandler = new MenuHandler(this, Menu);
        _SelectionState = new SelectionState(this);
        _Intensity = new UiIntensity(this);
        _SceneManager = new SceneManager(this);
        _TimingManager = new TimingManager(this);
        _Labels = new Labels(this);
        _Attributes = new Attributes(this);
        _Effects = new Effects(this);
        _Model = TheModel.getInstance();

        // Array order sets the order of Activate, Deactivate and setReadOnly calls; deactivation
        // uses the same order, not the reverse.
        _All = new Base[] {
                _Input, _MenuHandler, _Intensity, _SelectionState, _SceneManager, _TimingManager,
                _Labels, _Attributes, _Effects
        };
    }

    public boolean assignDefaultsToNewFixtures() {
        return _AssignDefaultsToNewFixtures;
    }

    public IntensityDataSource getIntensityDataSource() {
        return _DataSource;
    }

    public InputCommands getInput() {
        return _Input;
    }

    public UiIntensity getIntensity() {
        return _Intensity;
    }

    public MenuHandler getMenuHandler() {
        return _MenuHandler;
    }

    public SelectionState getSelectionState() {
        return _SelectionState;
    }

    public SceneManager getSceneManager() {
        return _SceneManager;
    }

    public Labels Labels() {
        return _Labels;
    }

    public Attributes Attributes() {
        return _Attributes;
    }

    public Effects Effects() {
        return _Effects;
    }

    public TimingManager getTimingManager() {
        return _TimingManager;
    }

    public void setActive(boolean Active) {
        boolean WasActive = isActive();

        if (Active) {
            _activeCount += 1;
        } else {
            _activeCount -= 1;
        }

        // For example, going from a count of 1 to 2 calls nothing, while going from 1 to 0
        // deactivates every section.
        if (isActive() != WasActive) {
            for(Base b : _All) {
                if (isActive()) {
                    b.Activate();
                } else {
                    b.Deactivate();
                }
            }
        }
    }

    /**
     * Unbalanced setActive(false) calls push this below zero, and later true calls must bring it
     * back above zero before sections activate.
     */
    private int _activeCount;

    public boolean isActive() {
        return (_activeCount > 0);
    }

    private boolean _isReadOnly = false;

    public boolean isReadOnly() {
        return _isReadOnly;
    }

    public void setReadOnly(boolean isReadonly) {
        this._isReadOnly = isReadonly;

        for (Base b  : _All) {
            b.setReadOnly(isReadonly);
        }
    }

    public void processChanges() {
        // While suspended, calls are dropped rather than queued; the final resume triggers a
        // single run.
        if (_suspendChangeProcessingCount == 0) {
            this._Model.Controller_processChanges();
        }
    }


    private int _suspendChangeProcessingCount = 0;

    void suspendChangeProcessing() {
        _suspendChangeProcessingCount += 1;
    }

    void resumeChangeProcessing() {
        // For example, two suspends give 2; the first resume gives 1 and does nothing, and the
        // second gives 0 and processes changes.
        _suspendChangeProcessingCount -= 1;

        if (_suspendChangeProcessingCount == 0) {
            processChanges();
        }
    }
}
