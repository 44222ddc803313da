/*
 * Base class for the record window's per-area panels. The host calls activate, which runs the
 * subclass's reinitialize only on the first call after construction or uninitialize, then
 * refreshes the default button and focuses the policy's default component. SaveAction ties an
 * Action to one button, using that button's text as a format string and hiding the button whenever
 * the action is disabled. Subclasses supply the area, the save content panel and the default
 * button choice, while helpers route timing binding and scene data through the host.
 */
package meldeto.windows.record;

import java.awt.Component;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import meldeto.controls.SceneTimingField;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;
import meldeto.styles.Styles;
import meldeto.sysio.Area;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
abstract class RecordControls extends JPanel
{
    /**
     * The button's text at construction becomes a format string whose %s is filled from
     * getSaveLocationText on each updateText.
     */
    protected abstract class SaveAction extends AbstractAction
    {
        private final JButton _linkedButton;

        private String _labelText;

        public SaveAction(JButton linkedButton)
        {
            _linkedButton = linkedButton;
            _labelText = linkedButton.getText();
            // Until updateText runs, the action name is the raw format, for example "Replace %s",
            // and a button using this action shows it verbatim.
            putValue(Action.NAME, _labelText);
        }

        public JButton getLinkedButton()
        {
            return _linkedButton;
        }

        public void setTextFormat(String buttonText)
        {
            _labelText = buttonText;
            updateText();
        }

        protected void updateText()
        {
            // The label format may be null if the linked button had no text.
            if (_labelText != null)
                putValue(Action.NAME, String.format(_labelText, getSaveLocationText()));
        }

        abstract String getSaveLocationText();

        @Override
        public void setEnabled(boolean newValue)
        {
            // Visibility follows the enabled state, so disabled save buttons vanish rather than
            // turning grey.
            super.setEnabled(newValue);
            _linkedButton.setVisible(newValue);
        }
    }

    protected final RecordControlHost _host;

    private boolean _isInitialized;

    public RecordControls(RecordControlHost host)
    {
        _host = host;

        // Focus traversal follows the direct children in container order.
        setFocusable(false);
        // The policy follows the direct children in the order they were added.
        setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(this));
        setFocusTraversalPolicyProvider(true);
    }

    protected abstract void reinitialize();

    public void uninitialize()
    {
        // Forces the next activate to call reinitialize again.
        _isInitialized = false;
    }

    public void activate()
    {
        // Calling activate twice in a row runs reinitialize only once; the default button and
        // focus are refreshed on both calls.
        if (!_isInitialized)
        {
            reinitialize();
            _isInitialized = true;
        }

        refreshDefaultButton();

        // Put initial focus on the default component of the focus traversal policy.
        Component focus = getFocusTraversalPolicy().getDefaultComponent(this);
        if (focus != null)
        {
            // Deferred to the EDT so pending layouts are processed first.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    focus.requestFocusInWindow();
                }
            });
        }
    }

    /**
     * Does nothing by default.
     */
    public void deactivate()
    {
    }

    /**
     * Right alignment lines field labels up against the inputs placed to their right.
     */
    protected static JLabel createFieldLabel(String text)
    {
        JLabel rv = new JLabel(text);
        rv.setFont(Styles.labelFont);
        rv.setHorizontalAlignment(SwingConstants.RIGHT);
        rv.setFocusable(false);
        return rv;
    }

    protected void bindTimingField(TimingType Type, SceneTimingField field)
    {
        _host.getController().getTimingManager().bindTimingField(Type, field);
    }

    protected void setCurrentTiming(Timing Timing)
    {
        _host.getController().getTimingManager().setCurrentTiming(Timing);
    }

    public abstract Component getSaveContent();

    protected JSONObject getSceneData() throws JSONException
    {
        // The host builds the scene data for this panel's area, as given by getArea.
        return _host.getSceneData(getArea());
    }

    public abstract Area getArea();

    protected abstract void refreshDefaultButton();
}
