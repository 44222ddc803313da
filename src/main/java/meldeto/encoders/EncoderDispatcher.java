/*
 * Routes hardware encoder events to Swing controls through a single shared instance. initialize
 * must run first: it disposes any previous instance, builds the Mapping and the LCD labeler, and
 * registers with RealTimeUpdates. The first encoder event starts listening to permanent-focus
 * changes. Each focus change picks up to the value-encoder count of nearby input controls, marks
 * them with FocusIndicators keyed by encoder number, and sends their names to the LCD. Scroll and
 * click events then go through Mapping to a value control, a focus move, or the intensity
 * listeners.
 */
package meldeto.encoders;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import meldeto.application.UnexpectedEnumerationException;
import meldeto.controls.CustomNumericField;
import meldeto.realtime.HardwareEncoderListener;
import meldeto.realtime.RealTimeUpdates;
import meldeto.windows.details.AttributeValueField;

/**
 * Responsible for displaying on-screen UI hints for hardware encoders as well
 * as forwarding encoder events to the appropriate UI controls.
 */
public class EncoderDispatcher
    implements HardwareEncoderListener, PropertyChangeListener
{
    /**
     * Set only by initialize, and the static methods dereference it, so none of them may run
     * before initialize.
     */
    private static EncoderDispatcher s_Instance;

    /**
     * True once the focus-owner listener is registered. dispose checks it to decide whether to
     * unregister and blank the LCD.
     */
    private boolean _ShowingUiHints = false;
    private final Mapping _mapping;
    private final LcdFocusIndicator _lcdLabeler;
    /**
     * Keys are value-encoder numbers starting at 1, matching the Number of a Value EncoderInstance
     * looked up in hardwareEncoderChanged.
     */
    private Map <Integer, FocusIndicator>   _Indicators = Maps.newHashMap ();
    /**
     * Lets a deferred clear be cancelled when a non-null focus owner arrives before the queued
     * task runs.
     */
    private boolean _hasPendingFocusOwnerClear;

    private EncoderDispatcher (Mapping mapping, LcdFocusIndicator lcdLabeler)
    {
        this._mapping = mapping;
        this._lcdLabeler = lcdLabeler;
    }

    /**
     * Undoes everything initialize and showUiHints set up: listeners, LCD labels, indicators and
     * the LCD labeler. It is reached only when initialize replaces an existing instance.
     */
    private void dispose ()
    {
        if (_ShowingUiHints)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager ().removePropertyChangeListener (
                    "permanentFocusOwner",
                    this);

            _lcdLabeler.updateFieldNames (Collections.EMPTY_LIST);
        }

        RealTimeUpdates.removeEncoderEventListener (this);

        removeIndicators ();

        _lcdLabeler.dispose ();
    }

    public static void initialize (int EncoderCount, Dimension lcdDimensions)
    {
        if (s_Instance != null)
        {
            s_Instance.dispose ();
        }

        Mapping mapping = Mapping.Create (EncoderCount);
        s_Instance = new EncoderDispatcher (mapping, LcdFocusIndicator.Create (lcdDimensions, mapping.GetValueEncoderCount ()));
        RealTimeUpdates.addEncoderEventListener (s_Instance);
    }

    /**
     * Called on every encoder event, so hints first appear when an encoder is used. The flag keeps
     * the focus listener from being registered twice.
     */
    public static void showUiHints ()
    {
        if (!s_Instance._ShowingUiHints)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager ().addPropertyChangeListener ("permanentFocusOwner", s_Instance);
            s_Instance._ShowingUiHints = true;
        }
    }
    
    /**
     * Recomputes targets from the current permanent focus owner. FocusIndicator queues this when
     * its target is sized but no longer showing.
     */
    public static void updateEncoderTargets ()
    {
        s_Instance.UpdateUiHints (KeyboardFocusManager.getCurrentKeyboardFocusManager ().getPermanentFocusOwner ());
    }

    @Override
    public void propertyChange (PropertyChangeEvent evt)
    {
        Component newFocusOwner = (Component) evt.getNewValue ();

        // A null owner does not clear at once: the clear is queued, and if the else branch runs
        // with a new owner before it, the reset flag turns the queued task into a no-op.
        if (newFocusOwner == null)
        {
            // Minimize flash by suppressing clear if new focus owner is forthcoming
            _hasPendingFocusOwnerClear = true;
            SwingUtilities.invokeLater (new Runnable () {
                @Override
                public void run ()
                {
                    if (_hasPendingFocusOwnerClear)
                    {
                        _hasPendingFocusOwnerClear = false;
                        UpdateUiHints (null);
                    }
                }
            });
        }
        else
        {
            _hasPendingFocusOwnerClear = false;
            UpdateUiHints (newFocusOwner);
        }
    }

    /**
     * With a focus owner, it rebuilds the encoder-to-indicator map from the candidate list and
     * pushes one label per used slot to the LCD. With no focus owner, it removes all indicators
     * and blanks the LCD.
     */
    private void UpdateUiHints (Component Primary)
    {
        if (Primary != null)
        {
            List<JComponent> encoderCandidates = findEncoderCandidates (Primary);
            ApplySpecialCandidateFiltering (encoderCandidates, Primary);

            // Move existing FocusIndicators to temporary list
            // so they can be reused if the same target still has focus
            List<FocusIndicator> existing = Lists.newArrayList (_Indicators.values ());
            _Indicators.clear ();

            List<String>    labels = Lists.newArrayList ();
            int Encoder = 1;
            for (JComponent Target: encoderCandidates)
            {
                // A null gap from ApplySpecialCandidateFiltering also uses up a slot. For example,
                // with 4 encoders and Pan, null, Tilt, X, Y, only Pan, Tilt and X get indicators,
                // showing a, c and d.
                if (Encoder > _mapping.GetValueEncoderCount ())
                {
                    break;
                }

                if (Target != null)
                {
                    FocusIndicator efi = null;

                    // Reusing the indicator on the same target avoids swapping its border and
                    // label again. Removing it from existing leaves only stale indicators for the
                    // cleanup loop below.
                    for (int eIndex = 0; eIndex < existing.size (); eIndex++)
                    {
                        if (existing.get (eIndex).getTarget () == Target)
                        {
                            efi = existing.remove (eIndex);
                            break;
                        }
                    }

                    if (efi == null)
                    {
                        efi = new FocusIndicator (Target);
                    }

                    _Indicators.put (Encoder, efi);
                    labels.add (Target.getName ());
                    efi.setEncoderNumber (Encoder);
                }
                else
                {
                    // Holds the gap's position so LCD label positions stay aligned with encoder
                    // numbers.
                    labels.add (null);
                }

                Encoder++;
            }

            // Stale indicators are disposed immediately here, unlike removeIndicators, which
            // defers disposal to a later event.
            for (FocusIndicator efi: existing)
            {
                efi.hide ();
                efi.dispose ();
            }

            _lcdLabeler.updateFieldNames (labels);
        }
        else
        {
            removeIndicators ();

            _lcdLabeler.updateFieldNames (Collections.EMPTY_LIST);
        }
    }

    @SuppressWarnings("unchecked")
    private void removeIndicators ()
    {
        if (!_Indicators.isEmpty ())
        {
            final List<FocusIndicator> Copy = Lists.newArrayList (_Indicators.values ());
            _Indicators.clear ();
              for (FocusIndicator efi: Copy)
              {
                efi.hide ();
            }

            SwingUtilities.invokeLater (new Runnable () {
                @Override
                public void run ()
                {
                    for (FocusIndicator efi: Copy)
                    {
                        efi.dispose ();
                    }
                }
            });
        }
    }

    /**
     * Chooses the controls the value encoders will drive. It prefers an EncoderTraversalPolicy
     * implemented by the focus cycle root itself or by its traversal policy; otherwise it walks
     * the ordinary FocusTraversalPolicy. If neither exists, the result is empty.
     */
    private List<JComponent> findEncoderCandidates (Component Primary)
    {
        List<JComponent> rv = Lists.newArrayList ();

        Container parent = Primary.getFocusCycleRootAncestor ();
        FocusTraversalPolicy ftp = null;
        if (parent != null)
        {
            ftp = parent.getFocusTraversalPolicy ();
        }

        EncoderTraversalPolicy etp = null;
        if (parent instanceof EncoderTraversalPolicy)
        {
            etp = (EncoderTraversalPolicy) parent;
        }
        else if (ftp instanceof EncoderTraversalPolicy)
        {
            etp = (EncoderTraversalPolicy) ftp;
        }

        int valueEncoderCount = _mapping.GetValueEncoderCount ();
        if (etp != null)
        {
            List<Component> candidates = Lists.newArrayList (Iterables.filter (etp.getCandidates (Primary), new Predicate<Component> () {

                @Override
                public boolean apply (Component input)
                {
                    return canAcceptEncoderInput (input);
                }}));

            // The window starts at Primary but slides back so it stays full near the end. With 8
            // candidates, 4 encoders and Primary at 6, start becomes 4. A missing Primary (-1), or
            // fewer candidates than encoders, clamps start to 0.
            int StartIndex = candidates.indexOf (Primary);
            if (StartIndex + valueEncoderCount > candidates.size ())
            {
                StartIndex = candidates.size () - valueEncoderCount;
            }

            if (StartIndex < 0)
            {
                StartIndex = 0;
            }

            for (int Index = StartIndex; Index < candidates.size () && rv.size () < valueEncoderCount; Index++)
            {
                rv.add ((JComponent) candidates.get (Index));
            }
        }
        else if (ftp != null)
        {
            // First collects matches forward from Primary up to the cycle's last component. If
            // slots remain, it prepends matches walking backward from the component before
            // Primary, so the list stays in traversal order.
            Component Stop = ftp.getLastComponent (parent);
            Component Candidate = Primary;
            boolean SearchForwards = true;

            // Runs at most two passes: forward, then backward.
            while (rv.size () < valueEncoderCount)
            {
                Component LastFound = null;

                // Each pass ends on null, on leaving the focus cycle, or on repeating the previous
                // component. In the backward pass it also ends on reaching Stop, which means the
                // walk wrapped past the first component.
                while (Candidate != null && rv.size () < valueEncoderCount && Candidate.getFocusCycleRootAncestor () == parent &&
                        Candidate != LastFound && (SearchForwards || Candidate != Stop))
                {
                    if (canAcceptEncoderInput (Candidate))
                    {
                        if (SearchForwards)
                        {
                            rv.add ((JComponent) Candidate);
                        }
                        else
                        {
                            rv.add (0, (JComponent) Candidate);
                        }
                    }

                    LastFound = Candidate;

                    if (!SearchForwards)
                    {
                        Candidate = ftp.getComponentBefore (parent, Candidate);
                    }
                    else if (Candidate == Stop)
                    {
                        // The forward pass stops at the last component instead of wrapping to the
                        // first.
                        break;
                    }
                    else
                    {
                        Candidate = ftp.getComponentAfter (parent, Candidate);
                    }
                }

                if (!SearchForwards)
                {
                    // We are in the 2nd series, just stop here
                    break;
                }
                else
                {
                    // Switch to find components backwards
                    // starting from Primary
                    SearchForwards = false;
                    Candidate = ftp.getComponentBefore (parent, Primary);
                }
            }
        }

        return rv;
    }

    /**
     * Only showing numeric fields, combo boxes and lists can be encoder targets.
     */
    private boolean canAcceptEncoderInput (Component c)
    {
        boolean rv = false;
        if (c instanceof CustomNumericField || c instanceof JComboBox || c instanceof JList)
        {
            rv = c.isShowing ();
        }
        return rv;
    }

    /**
     * Every event first turns on hints. Scroll events are routed by encoder type. Non-scroll
     * events go to the value control registered under the instance number, whatever its type.
     */
    @Override
    public void hardwareEncoderChanged (HardwareEncoderEvent evt)
    {
        showUiHints ();
        if (evt.isScroll ())
        {
            EncoderInstance instance = _mapping.MapToInstance (evt.getInstanceID ());
            switch (instance.Type)
            {
            case Value:
                {
                    FocusIndicator efi = _Indicators.get (instance.Number);
                    if (efi != null)
                    {
                        dispatchToValueControl (evt, efi.getTarget ());
                    }
                }
                break;

            case EncoderFocus:
                {
                    Component current = KeyboardFocusManager.getCurrentKeyboardFocusManager ().getFocusOwner ();
                    if (current != null)
                    {
                        // A positive change moves focus forward; zero or negative moves it
                        // backward.
                        scrollEncoderFocus (current, evt.getChangeAmount () > 0);
                    }
                }
                break;

            case Intensity:
                fireIntensityScroll (evt.getChangeAmount ());
                break;

            default:
                throw new UnexpectedEnumerationException (instance.Type);
            }
        }
        else
        {
            EncoderInstance instance = _mapping.MapToInstance (evt.getInstanceID ());
            FocusIndicator efi = _Indicators.get (instance.Number);
            if (efi != null)
            {
                dispatchToValueControl (evt, efi.getTarget ());
            }
        }
    }

    /**
     * Moves keyboard focus to the nearest encoder-capable component in Primary's focus cycle,
     * without wrapping past the last or first component. If nothing qualifies, focus stays where
     * it is.
     */
    private void scrollEncoderFocus (Component Primary, boolean moveNext)
    {
        Component foundFocusTarget;

        Container parent = Primary.getFocusCycleRootAncestor ();
        FocusTraversalPolicy ftp = null;
        if (parent != null)
        {
            ftp = parent.getFocusTraversalPolicy ();
        }

        if (ftp != null)
        {
            Component stop = moveNext ? ftp.getLastComponent (parent) : ftp.getFirstComponent (parent);

            Component candidate = Primary;
            Component lastFound = null;
            foundFocusTarget = null;
            do
            {
                if (candidate == stop)
                {
                    break;
                }

                candidate = moveNext ? ftp.getComponentAfter (parent, candidate) : ftp.getComponentBefore (parent, candidate);

                // Null, a repeat, or a return to Primary means the policy cycled without a match.
                // The loop condition also ends the search once the candidate leaves Primary's
                // focus cycle.
                if (candidate == null ||
                    candidate == lastFound ||
                    candidate == Primary)
                {
                    break;
                }

                if (canAcceptEncoderInput (candidate))
                {
                    foundFocusTarget = candidate;
                    break;
                }
            } while (candidate.getFocusCycleRootAncestor () == parent);
        }
        else
        {
            foundFocusTarget = null;
        }

        if (foundFocusTarget != null)
        {
            foundFocusTarget.requestFocusInWindow ();
        }
    }

    private static void dispatchToValueControl (HardwareEncoderEvent evt, JComponent target)
    {
        // Disabled or hidden targets ignore encoder input entirely.
        if (target != null && target.isEnabled () && target.isShowing ())
        {
            if (evt.isScroll ())
            {
                if (target instanceof CustomNumericField)
                {
                    CustomNumericField CNF = (CustomNumericField) target;
                    // commitEdit runs only when stepValue reports a change. Any exception from the
                    // commit is caught and dropped, so event handling continues.
                    if (CNF.stepValue (evt.getChangeAmount ()))
                    {
                        try
                        {
                            CNF.commitEdit ();
                        }
                        catch (Exception ex)
                        {
                            // Ignored
                        }
                    }
                }
                else if (target instanceof JComboBox)
                {
                    // The change is negated, so a positive change moves toward index 0. For
                    // example, index 3 with a change of +2 gives 1. The result is clamped to the
                    // range 0 to itemCount - 1.
                    int Amount = -evt.getChangeAmount ();
                    JComboBox combo = (JComboBox) target;
                    int anIndex = combo.getSelectedIndex () + Amount;
                    anIndex = Math.max (anIndex, 0);
                    anIndex = Math.min (anIndex, combo.getItemCount () - 1);
                    combo.setSelectedIndex (anIndex);
                }
                else if (target instanceof JList)
                {
                    // Uses the same negated, clamped step as the combo box, then scrolls so the
                    // new selection is visible.
                    int Amount = -evt.getChangeAmount ();
                    JList list = (JList) target;
                    int anIndex = list.getSelectedIndex () + Amount;
                    anIndex = Math.max (anIndex, 0);
                    anIndex = Math.min (anIndex, list.getModel ().getSize () - 1);
                    list.setSelectedIndex (anIndex);
                    list.ensureIndexIsVisible (anIndex);
                }
            }
            else if (evt.isClick ())
            {
                // Clicks act only on AttributeValueField targets; other controls ignore them.
                if (target instanceof AttributeValueField)
                {
                    AttributeValueField AVF = (AttributeValueField) target;
                    AVF.encoderButtonClicked ();
                }
            }
        }
    }

    /**
     * Static, so registered listeners survive initialize replacing the instance.
     */
    private static final List<IntensityScrollListener> s_intensityScrollListeners = Lists.newArrayList ();

    public static void addIntensityScrollListener (IntensityScrollListener listener)
    {
        // Removing first means a repeated add leaves only one registration.
        removeIntensityScrollListener (listener);
        s_intensityScrollListeners.add (listener);
    }

    public static void removeIntensityScrollListener (IntensityScrollListener listener)
    {
        s_intensityScrollListeners.remove (listener);
    }

    /**
     * Listeners always run on the Swing event thread. A call from another thread re-posts itself
     * there with the same amount.
     */
    private static void fireIntensityScroll (final int changeAmount)
    {
        if (!SwingUtilities.isEventDispatchThread ())
        {
            SwingUtilities.invokeLater (new Runnable () {
                @Override
                public void run ()
                {
                    fireIntensityScroll (changeAmount);
                }
            });
        }
        else
        {
            for (IntensityScrollListener listener: s_intensityScrollListeners)
            {
                listener.intensityScroll (changeAmount);
            }
        }
    }

    private void ApplySpecialCandidateFiltering (List<JComponent> encoderCandidates, Component primaryComponent)
    {
        // Triggers only when the first two candidates are named Pan and Tilt, ignoring case, and
        // either they are the only two or Pan holds focus. Tilt then lands on encoder 3, and
        // UpdateUiHints' count limit may drop the last candidate.
        if (encoderCandidates.size () >= 2 &&
            "Pan".equalsIgnoreCase (encoderCandidates.get (0).getName ()) &&
            "Tilt".equalsIgnoreCase (encoderCandidates.get (1).getName ()))
        {
            if (encoderCandidates.size () == 2 ||
                primaryComponent == encoderCandidates.get (0))
            {
                // Leave a blank spot between Pan and Tilt
                encoderCandidates.add (1, null);
            }
        }
    }
}
