/*
 * Edits scenes that live at an area, page, number and, for some areas, a step. A selector picks
 * the slot, and refreshDisplay loads that slot's step data, chase link, timing and properties from
 * SystemIO into the form and the preview base. saveScene writes the form back to the same slot.
 * Selection changes, the properties dialog and deletions all route back through the selector and
 * end in refreshDisplay or a title refresh. _isSceneInUse, set through onSceneLoaded, decides
 * whether saving prompts to overwrite or insert. Static fields remember the last save across
 * instances so the next visit can suggest where to save; preview mode instead jumps to the first
 * active scene.
 */
package meldeto.subscreens.submaster;

import com.google.common.collect.Iterables;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import meldeto.application.Application;
import meldeto.application.Capabilities;
import meldeto.application.ExceptionHandling;
import meldeto.application.PageLockManager;
import meldeto.application.ResourceManager;
import meldeto.controls.BottomMenu;
import meldeto.controls.ComboBox;
import meldeto.controls.IntegerField;
import meldeto.controls.TextField;
import meldeto.datamodel.scene.SceneData;
import meldeto.datamodel.scene.Timing;
import meldeto.datamodel.scene.TimingType;
import meldeto.styles.ButtonClass;
import meldeto.styles.Styles;
import meldeto.subscreens.chase.ChaseSelector;
import meldeto.subscreens.submaster.playbackproperties.PlaybackPropertiesDialog;
import meldeto.sysio.Area;
import meldeto.sysio.EditTarget;
import meldeto.sysio.InsertMode;
import meldeto.sysio.Location;
import meldeto.sysio.SystemIO;
import meldeto.util.Formatting;
import meldeto.util.ListItem;
import meldeto.windows.CopyScene;
import meldeto.windows.OverwritePromptDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Base class to handle the Submaster and Snapshot edit screens.
 */
public abstract class EditScreenBase extends meldeto.subscreens.PreviewScreen
{
    /**
     * Last saved area, location and step, shared by every instance of every subclass because they
     * are static. saveScene writes all three together and suggestNextLocation reads them. A null
     * s_LastLocation means nothing has been saved yet, or clearLastSavedData ran, and the
     * suggestion then starts at page 1, number 1.
     */
    protected static Area s_LastArea = Area.SUBMASTERS;
    protected static Location s_LastLocation = null;
    protected static Integer s_LastStep = null;

    /**
     * The flag passed here is read later as _isPreview. It decides which buttons show and whether
     * activation jumps to an active scene or to the next save slot.
     */
    protected EditScreenBase(boolean isPreview)
    {
        super(isPreview);
    }

    /**
     * Areas this screen may edit, in priority order. The selector offers only these, preview
     * activation searches them in this order, and element 0 is the fallback in
     * getLastAreaOrDefault and screenActivated, so the array must not be empty.
     */
    protected abstract Area[] getAllowedAreas( );

    @Override
    protected JPanel createTopControls( )
    {
        // Fields assigned in this method stay null until it runs. initializeOnce, refreshDisplay
        // and every handler below dereference them.
        JPanel rv = new JPanel( );
        location = new selectorControl(getAllowedAreas( ));
        titleLabel = new JLabel();
        titleTextField = new meldeto.controls.TextField();
        JLabel linkedChaseLabel = new JLabel();
        JLabel chaseRateLabel = new JLabel();

        rv.setLayout(new AbsoluteLayout());

        location.setBackground(getBackground());
        // Every selection change, whatever its source, goes to locationSelectionChanged, which
        // either reloads the form or jumps to the scene's current step.
        location.addSelectionChangedListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                locationSelectionChanged(evt);
            }
        });
        rv.add(location, new AbsoluteConstraints(10, 10, -1, -1));

        JLabel upFadeLabel = new JLabel();
        upFadeLabel.setFont(meldeto.styles.Styles.labelFont);
        upFadeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        upFadeLabel.setText("Up Fade:");
        upFadeLabel.setFocusable(false);
        rv.add(upFadeLabel, new AbsoluteConstraints(320, 50, 110, -1));

        upFadeTextField = new meldeto.controls.SceneTimingField("Up Fade");
        // Created here, ahead of its own label, because upFadeTextField.setPushToField on the next
        // lines needs the instance.
        downFadeTextField = new meldeto.controls.SceneTimingField("Down Fade");
        upFadeTextField.setBorder(meldeto.styles.Styles.createInputFieldBorder( ));
        upFadeTextField.setPushToField(downFadeTextField);
        super.bindTimingField(TimingType.INTENSITY_UP_FADE, upFadeTextField);
        rv.add(upFadeTextField, new AbsoluteConstraints(440, 50, 100, -1));

        JLabel downFadeLabel = new JLabel();
        downFadeLabel.setFont(meldeto.styles.Styles.labelFont);
        downFadeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        downFadeLabel.setText("Down Fade:");
        downFadeLabel.setFocusable(false);
        rv.add(downFadeLabel, new AbsoluteConstraints(320, 90, 110, -1));

        downFadeTextField.setBorder(meldeto.styles.Styles.createInputFieldBorder( ));
        super.bindTimingField(TimingType.INTENSITY_DOWN_FADE, downFadeTextField);
        rv.add(downFadeTextField, new AbsoluteConstraints(440, 90, 100, -1));

        titleLabel.setFont(meldeto.styles.Styles.labelFont);
        titleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        titleLabel.setText("Title:");
        titleLabel.setFocusable(false);
        rv.add(titleLabel, new AbsoluteConstraints(320, 130, 110, -1));

        titleTextField.setBorder(meldeto.styles.Styles.createInputFieldBorder( ));
        titleTextField.setFont(meldeto.styles.Styles.labelFont);
        rv.add(titleTextField, new AbsoluteConstraints(440, 130, 180, 20));

        // Title edits go into sceneProperties when committed, not when saving, so saveScene and
        // the properties dialog both see them. The null check covers a commit that arrives before
        // the first refreshDisplay has loaded properties.
        titleTextField.addEditCommitListener(new meldeto.controls.TextField.EditCommitListener( ){
            @Override
            public void editCommitted(java.util.EventObject evt)
            {
                if( sceneProperties != null )
                {
                    sceneProperties.setTitle(titleTextField.getText());
                }
            }

        });

        linkedChaseLabel.setFont(Styles.labelFont);
        linkedChaseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        linkedChaseLabel.setText("Linked Chase:");
        linkedChaseLabel.setFocusable(false);
        rv.add(linkedChaseLabel, new AbsoluteConstraints(565, 50, 120, -1));

        linkedChaseBox = new ComboBox("Link Chase");
        linkedChaseBox.setBorder(null);
        linkedChaseBox.setMaximumRowCount(25);
        linkedChaseBox.setFont(Styles.labelFont);
        linkedChaseBox.setKeySelectionManager(new meldeto.controls.NumericKeySelectionManager<>());
        linkedChaseBox.setOskMode(meldeto.osk.KeyboardMode.Numeric);
        rv.add(linkedChaseBox, new AbsoluteConstraints(700, 50, 200, -1));

        chaseRateLabel.setFont(Styles.labelFont);
        chaseRateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        chaseRateLabel.setText("Chase Rate:");
        chaseRateLabel.setFocusable(false);
        rv.add(chaseRateLabel, new AbsoluteConstraints(565, 90, 120, -1));

        chaseRateTextField = new IntegerField("Rate BPM");
        chaseRateTextField.setBorder(Styles.createInputFieldBorder( ));
        // A blank rate is allowed and yields null, which createJSON passes through as the chase
        // rate. Non-blank values are held to the capability bounds.
        chaseRateTextField.setAllowNull(true);
        chaseRateTextField.setMaximumValue(Capabilities.getMaxChaseRateBpm());
        chaseRateTextField.setMinimumValue(Capabilities.getMinChaseRateBpm());
        rv.add(chaseRateTextField, new AbsoluteConstraints(700, 90, 100, -1));

        submasterEmpty = new JLabel();
        submasterEmpty.setFont(meldeto.styles.Styles.labelFont);
        submasterEmpty.setIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/alert_icon.png")));
        submasterEmpty.setText("That scene is empty.");
        submasterEmpty.setFocusable(false);
        rv.add(submasterEmpty, new AbsoluteConstraints(230, 170, 280, -1));

        playbackPropertiesBtn = new JButton( Capabilities.getAreaTitle(Area.SUBMASTERS, false) + " Properties" );
        meldeto.styles.StyleManager.Apply(playbackPropertiesBtn, ButtonClass.Normal);
        playbackPropertiesBtn.addActionListener(new java.awt.event.ActionListener( ){
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                playbackPropertiesButtonActionPerformed(evt);
            }
        });
        // Right-aligns the button so its right edge sits 25 px left of x = 770, where the preview
        // copy button starts. For example, a preferred width of 150 gives x = 595.
        int x = 770 - playbackPropertiesBtn.getPreferredSize().width - 25;
        rv.add( playbackPropertiesBtn, new AbsoluteConstraints(x, 0, -1, 39));

        deleteButton = new JButton();
        deleteButton.setFont(meldeto.styles.Styles.buttonsFont);
        deleteButton.setForeground(new Color(255, 255, 255));
        deleteButton.setIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button.png")));
        deleteButton.setMnemonic('D');
        deleteButton.setText("Delete...");
        deleteButton.setBorderPainted(false);
        deleteButton.setContentAreaFilled(false);
        deleteButton.setFocusPainted(false);
        deleteButton.setFocusable(false);
        deleteButton.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteButton.setIconTextGap(-22);
        deleteButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        deleteButton.setPreferredSize(new java.awt.Dimension(102, 39));
        deleteButton.setPressedIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button_selected.png")));
        deleteButton.addActionListener(new java.awt.event.ActionListener( ){
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                deleteButtonActionPerformed(evt);
            }
        });
        rv.add(deleteButton, new AbsoluteConstraints(880, 0, -1, -1));

        submasterInUseLabel = new JLabel();
        submasterInUseLabel.setFont(meldeto.styles.Styles.labelFont);
        submasterInUseLabel.setIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/alert_icon.png")));
        submasterInUseLabel.setText("That scene is already in use.");
        submasterInUseLabel.setFocusable(false);
        rv.add(submasterInUseLabel, new AbsoluteConstraints(230, 165, 280, -1));

        pageLockWarning = new JLabel( );
        meldeto.styles.StyleManager.Apply( pageLockWarning );
        pageLockWarning.setIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/lock.png")));
        rv.add(pageLockWarning, new AbsoluteConstraints(229, 188, 400, -1));
        // Hidden until refreshDisplay finds this number locked to a different page.
        pageLockWarning.setVisible(false);

        buttonFlowPanel = new JPanel();
        buttonFlowPanel.setFocusable(false);
        buttonFlowPanel.setOpaque(false);
        buttonFlowPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        saveMessage = new meldeto.controls.FlashMessage();
        saveMessage.setHorizontalAlignment(SwingConstants.RIGHT);
        saveMessage.setText("Saved");
        saveMessage.setFocusable(false);
        buttonFlowPanel.add(saveMessage);

        saveButton = new JButton();
        saveButton.setFont(meldeto.styles.Styles.buttonsFont);
        saveButton.setForeground(new Color(255, 255, 255));
        saveButton.setIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button.png")));
        saveButton.setMnemonic('S');
        saveButton.setText("Save");
        saveButton.setBorderPainted(false);
        saveButton.setContentAreaFilled(false);
        saveButton.setFocusPainted(false);
        saveButton.setFocusable(false);
        saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
        saveButton.setIconTextGap(-22);
        saveButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        saveButton.setPreferredSize(new java.awt.Dimension(102, 39));
        saveButton.setPressedIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button_selected.png")));
        saveButton.addActionListener(new java.awt.event.ActionListener( ){
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                saveButtonActionPerformed(evt);
            }
        });
        buttonFlowPanel.add(saveButton);

        exitPreviewButton = new JButton();
        exitPreviewButton.setFont(meldeto.styles.Styles.buttonsFont);
        exitPreviewButton.setForeground(new Color(255, 255, 255));
        exitPreviewButton.setIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button.png")));
        exitPreviewButton.setMnemonic('E');
        exitPreviewButton.setText("Exit");
        exitPreviewButton.setBorderPainted(false);
        exitPreviewButton.setContentAreaFilled(false);
        exitPreviewButton.setFocusPainted(false);
        exitPreviewButton.setFocusable(false);
        exitPreviewButton.setHorizontalTextPosition(SwingConstants.CENTER);
        exitPreviewButton.setIconTextGap(-22);
        exitPreviewButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        exitPreviewButton.setPreferredSize(new java.awt.Dimension(102, 39));
        exitPreviewButton.setPressedIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button_selected.png")));
        exitPreviewButton.addActionListener(new java.awt.event.ActionListener( ){
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                exitPreviewButtonActionPerformed(evt);
            }
        });
        buttonFlowPanel.add(exitPreviewButton);

        rv.add(buttonFlowPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(528, 150, 460, 50));

        nextButton = new JButton();
        nextButton.setFont(meldeto.styles.Styles.buttonsFont);
        nextButton.setForeground(new Color(255, 255, 255));
        nextButton.setIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button.png")));
        nextButton.setMnemonic('N');
        nextButton.setText("Next");
        nextButton.setBorderPainted(false);
        nextButton.setContentAreaFilled(false);
        nextButton.setFocusPainted(false);
        nextButton.setFocusable(false);
        nextButton.setHorizontalTextPosition(SwingConstants.CENTER);
        nextButton.setIconTextGap(-22);
        nextButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        nextButton.setPreferredSize(new java.awt.Dimension(102, 39));
        nextButton.setPressedIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button_selected.png")));
        nextButton.addActionListener(new java.awt.event.ActionListener( ){
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                nextButtonActionPerformed(evt);
            }
        });
        rv.add(nextButton, new AbsoluteConstraints(110, 160, -1, -1));

        previousButton = new JButton();
        previousButton.setFont(meldeto.styles.Styles.buttonsFont);
        previousButton.setForeground(new Color(255, 255, 255));
        previousButton.setIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button.png")));
        previousButton.setMnemonic('P');
        previousButton.setText("Previous");
        previousButton.setBorderPainted(false);
        previousButton.setContentAreaFilled(false);
        previousButton.setFocusPainted(false);
        previousButton.setFocusable(false);
        previousButton.setHorizontalTextPosition(SwingConstants.CENTER);
        previousButton.setIconTextGap(-22);
        previousButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        previousButton.setPreferredSize(new java.awt.Dimension(102, 39));
        previousButton.setPressedIcon(new javax.swing.ImageIcon(meldeto.application.ResourceManager.getResource("images/standard_button_selected.png")));
        previousButton.addActionListener(new java.awt.event.ActionListener( ){
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                previousButtonActionPerformed(evt);
            }
        });
        rv.add(previousButton, new AbsoluteConstraints(10, 160, -1, -1));

        // The supplier reads the selector's area each time it is called, so the timing button
        // follows area changes made after this panel was built.
        rv.add( createTimingButton(new com.google.common.base.Supplier<Area>(){
            @Override
            public Area get()
            {
                return location.getArea( );
            }
        }), new AbsoluteConstraints(880, 114, -1, -1));

        // Copy exists only in preview mode. The other mode-specific controls built above are
        // always created and are shown or hidden in initializeOnce instead.
        if( _isPreview )
        {
            // add the copy button
            JButton copyButton = new JButton();
            copyButton.setFont(Styles.buttonsFont);
            copyButton.setForeground(new Color(255, 255, 255));
            copyButton.setIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button.png")));
            copyButton.setMnemonic('C');
            copyButton.setText("Copy");
            copyButton.setBorderPainted(false);
            copyButton.setContentAreaFilled(false);
            copyButton.setFocusPainted(false);
            copyButton.setFocusable(false);
            copyButton.setHorizontalTextPosition(SwingConstants.CENTER);
            copyButton.setIconTextGap(-22);
            copyButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
            copyButton.setPreferredSize(new java.awt.Dimension(102, 39));
            copyButton.setPressedIcon(new javax.swing.ImageIcon(ResourceManager.getResource("images/standard_button_selected.png")));
            copyButton.addActionListener(new java.awt.event.ActionListener( ){
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    copyButtonActionPerformed(evt);
                }
            });
            rv.add(copyButton, new AbsoluteConstraints(770, 0, -1, -1));
        }
         
        return rv;
    }

    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        onSave();
    }

    private void exitPreviewButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Application.ChangePreview(false);
    }

    private void playbackPropertiesButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Commits a pending title edit into sceneProperties first, so the dialog receives the
        // current title.
        TextField.commitCurrentFocusOwner();

        PlaybackPropertiesDialog dlg = new PlaybackPropertiesDialog(
                this.location.getArea( ),
                this.location.get_Location( ),
                this.location.getStepCount( ),
                sceneProperties,
                this.location.getStep( ));
        dlg.showModal(Application.getWindow( ));

        // Read after the dialog closes but before stepCountsInvalidated, so it still reflects the
        // step count the selector held before any deletion.
        boolean hadSteps = this.location.getStepCount( ) > 0;
        boolean alreadyRefreshed = false;

        if( dlg.wereStepsDeleted( ) )
        {
            // stepCountsInvalidated reports whether the selector already refreshed itself. If it
            // did, no second refreshDisplay runs.
            alreadyRefreshed =  this.location.stepCountsInvalidated();
        }

        // A full reload is needed when the last step vanished (for example 2 steps before, 0
        // after) or when the step on screen was edited. Otherwise only the title may have changed,
        // so only that is pushed back to the form.
        if (!alreadyRefreshed && ((hadSteps && this.location.getStepCount( ) == 0) || 
                dlg.wasStepModified(this.location.getStep( ))))
        {
            refreshDisplay( );
        }
        else
        {
            pushScenePropertiesToForm( );
        }
    }

    private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {
        DeleteDialog dlg = new DeleteDialog(Application.getWindow( ));
        dlg.setVisible(true);

        // Cached step counts are dropped after the dialog in every case, since a deletion may have
        // removed steps.
        this.location.stepCountsInvalidated();

        // Only an in-use scene can go from full to empty, so the store is queried again only then.
        // An IsEmpty reply clears the in-use flag so the next save does not prompt to overwrite.
        // If the query fails, the error is reported and the flag stays as it was.
        if (this._isSceneInUse)
        {
            try
            {
                JSONObject scene = SystemIO.Current.Scenes_GetStep(
                        this.location.getArea( ),
                        this.location.get_Location( ),
                        this.location.getStep( ));
                if (scene.has("IsEmpty"))
                {
                    this.onSceneLoaded(true);
                }
            }
            catch (Exception ex)
            {
                ExceptionHandling.ProcessSysIo(ex, false);
            }
        }
    }

    private void nextButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Only moves the selector; no reload is done in this handler.
        this.location.moveNextLocation();
    }

    private void previousButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        this.location.movePreviousLocation();
    }

    private void copyButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        try
        {
            // Serializes the current form contents, which may be unsaved, rather than the stored
            // scene, and hands them to the copy dialog with the current area.
            CopyScene.showDialog( createJSON( ), this.location.getArea( ) );
        }
        catch( JSONException ex )
        {
            ExceptionHandling.LogAndReport( ex );
        }
    }

    private void locationSelectionChanged(java.awt.event.ActionEvent evt)
    {
        // Page locks are per area, so the lock manager is re-pointed before refreshDisplay
        // consults it.
        _pageLocks.setArea( this.location.getArea( ) );

        // Step-capable areas get the properties button and an area-prefixed label, the area title
        // followed by "Title:". Other areas show plain "Title:".
        boolean hasSteps = Capabilities.getSupportsSteps( this.location.getArea( ) );
        playbackPropertiesBtn.setVisible( hasSteps );

        String title = "Title:";
        if (hasSteps)
        {
            title = Capabilities.getAreaTitle(this.location.getArea(), false) + " " + title; 
        }
        titleLabel.setText( title );

        // On an area, page or number change, select the step the scene is currently on
        // instead of refreshing the display here.
        boolean skipRefresh = false;

        if( hasSteps )
        {
            String which = evt.getActionCommand();
            // Only area, page or number changes trigger the jump to the scene's step. Any other
            // command, such as a step change, always refreshes.
            if( "Area".equals(which) || "Page".equals(which) || "Number".equals(which) )
            {
                try
                {
                    JSONObject data = findSceneStatus(this.location.getArea( ), this.location.get_Location( ));
                    // optInt defaults to 1, so a missing Step, or a scene on step 1, falls through
                    // to an ordinary refresh. Only a later step, for example 3, is selected on the
                    // selector, and the refresh in this call is skipped.
                    if( data != null && data.optInt("Step", 1) > 1 )
                    {
                        this.location.setStep( data.getInt("Step") );
                        skipRefresh = true;
                    }
                }
                catch( Exception ex )
                {
                    // A failed status lookup is only logged and leaves skipRefresh false, so the
                    // form still loads.
                    ExceptionHandling.Log(ex);
                }
            }
        }

        if( !skipRefresh )
        {
            refreshDisplay();
        }
    }

    @Override
    public void initializeOnce(BottomMenu Menu)
    {
        super.initializeOnce(Menu);

        // Preview shows Exit, Next and Previous and hides Delete; edit mode does the reverse. The
        // chase list is filled here, before refreshDisplay selects an index in it, and both
        // warnings start hidden.
        this.deleteButton.setVisible( !_isPreview );
        this.exitPreviewButton.setVisible( _isPreview );
        initializeListModels();
        submasterEmpty.setVisible(false);
        submasterInUseLabel.setVisible(false);
        setDefaultButton(saveButton);
        nextButton.setVisible(_isPreview);
        previousButton.setVisible(_isPreview);
    }

    @Override
    public void screenActivated()
    {
        super.screenActivated();

        if (_isPreview)
        {
            try
            {
                // Searches the allowed areas in order and selects the first one with an active
                // scene, along with that scene's step, or null when the entry has no Step.
                boolean foundActive = false;
                for (Area area : getAllowedAreas())
                {
                    JSONObject select = findFirstActive(area);
                    if (select != null)
                    {
                        Location parsed = new Location(select);
                        location.setSelection(area, parsed.getPage(), parsed.getNumber(), select.optIntegerObject("Step", null));
                        foundActive = true;
                        break;
                    }
                }

                // With no active scene in any area, falls back to the first allowed area, its
                // current page (1 if unreported) and number 1.
                if (!foundActive)
                {
                    Area a = getAllowedAreas()[0];
                    JSONObject Status = SystemIO.Current.Scenes_GetCurrentStatus(a);
                    location.setSelection(a,Status.optInt("CurrentPage", 1), 1);
                }
            }
            catch (Exception ex)
            {
                ExceptionHandling.ProcessSysIo(ex, false);
            }
        }
        else
        {
            // Edit mode instead positions on the slot after the last save.
            suggestNextLocation();
        }
        location.requestFocusInWindow();
    }

    /**
     * Callback for processSceneStatus. Returning false stops the iteration early.
     */
    private interface SceneStatusHandler
    {
        boolean Handle(JSONObject Data, Location Location, boolean IsActive);
    }

    private void processSceneStatus(Area area, SceneStatusHandler handler) throws Exception
    {
        // Fetches the area's current status and feeds each entry of its Array to the handler in
        // order. Each entry comes with a Location parsed from it and an active flag that is true
        // only for a Level above 0; a missing Level counts as 0.
        JSONObject Status = SystemIO.Current.Scenes_GetCurrentStatus(area);
        JSONArray List = Status.getJSONArray("Array");
        for (int i=0; (List != null) && (i<List.length( )); i++)
        {
            JSONObject data = List.getJSONObject(i);
            boolean isActive = (data.optInt("Level") > 0);
            Location l = new Location(data);
            if (false == handler.Handle(data, l, isActive))
            {
                break;
            }
        }
    }

    /**
     * Returns the first status entry whose page, compared null-safely, and number both match l,
     * and stops the scan there. Returns null if nothing matches or the list is empty.
     */
    private JSONObject findSceneStatus(Area area, Location l) throws Exception
    {
        class Handler implements SceneStatusHandler
        {
            JSONObject rv = null;

            @Override
            public boolean Handle(JSONObject Data, Location testLocation, boolean IsActive)
            {
                if (java.util.Objects.equals(l.getPage(), testLocation.getPage()) && l.getNumber() == testLocation.getNumber())
                {

                    rv = Data;
                    return false;
                }
                return true;
            }
        }
        Handler h = new Handler( );
        processSceneStatus(area, h);
        return h.rv;
    }

    /**
     * Returns the active entry with the lowest number in the area's status, regardless of page.
     * Ties keep the first one seen because the comparison is strict, so active numbers 5, 2, 2
     * yield the first 2. The initial lastNumber of 0 is never compared, since the rv == null test
     * takes the first active entry.
     */
    private JSONObject findFirstActive(Area area) throws Exception
    {
        class Handler implements SceneStatusHandler
        {
            JSONObject rv = null;
            int lastNumber = 0;

            @Override
            public boolean Handle(JSONObject Data, Location location, boolean IsActive)
            {
                if (IsActive && (rv == null || location.getNumber() < lastNumber))
                {
                    rv = Data;
                    lastNumber = location.getNumber();
                }
                return true;
            }
        }
        Handler h = new Handler( );
        processSceneStatus(area, h);
        return h.rv;
    }

    protected void onSceneLoaded(boolean empty)
    {
        // The in-use flag drives the overwrite prompt in onSave and the empty check after delete.
        // refreshDisplay, saveScene and the delete handler set it.
        this._isSceneInUse = !empty;
    }

    private void refreshDisplay( )
    {
        try 
        {
            // Reloads everything for the selector's current area, location and step.
            // sceneProperties is replaced on every call, which discards title edits not yet saved.
            EditTarget Target = this.location.createEditTarget();
            Area area = this.location.getArea( );
            Location which = this.location.get_Location( );
            JSONObject scene = SystemIO.Current.Scenes_GetStep(area,which, this.location.getStep( ));

            this.sceneProperties = new SceneProperties( SystemIO.Current.Scenes_GetProperties(area, which) );

            SceneData Data;
            Timing sceneTiming;
            if (scene.has("IsEmpty"))
            {
                // Index 0 is the blank entry inserted by initializeListModels. An empty slot
                // therefore shows no linked chase, a blank rate and the application's default
                // timing.
                this.linkedChaseBox.setSelectedIndex(0);
                this.chaseRateTextField.setIntValue(null);
                Data = new SceneData();
                sceneTiming = new Timing(Application.getDefaultSubmasterAndSnapshotTiming());
                onSceneLoaded(true);
            }
            else
            {
                // LinkedChase is used directly as a list index, and is 0 (the blank entry) when
                // absent.
                this.linkedChaseBox.setSelectedIndex(scene.optInt("LinkedChase", 0));
                if (scene.has("LinkedChaseRateBPM"))
                {
                    this.chaseRateTextField.setIntValue(scene.getInt("LinkedChaseRateBPM"));
                }
                else
                {
                    this.chaseRateTextField.setValue(null);
                }
                Data = new SceneData(scene);
                sceneTiming = new Timing(scene);

                onSceneLoaded(false);
            }

            // sceneProperties was reassigned above, so the title shown matches the scene just
            // loaded.
            pushScenePropertiesToForm();
            this.setCurrentTiming(sceneTiming);
            super.setTarget(Target, Data);

            // Only the visible preview buttons are enabled against the selector's bounds; in edit
            // mode they stay hidden.
            if (previousButton.isVisible())
            {
                previousButton.setEnabled(this.location.hasPreviousLocation());
                nextButton.setEnabled(this.location.hasNextLocation());
            }

            Integer lockedPage = this._pageLocks.getLockedPage(which.getNumber());
            // Warns when this number is locked to another page in an area that has pages. For
            // example, number 3 viewed on page 2 but locked to page 5 shows "... 3 is currently
            // locked to Page 5". With no lock, or a lock to the same page, the warning is hidden.
            if (Capabilities.getSupportsPages(area) && (lockedPage != null)
                    && (lockedPage.intValue() != which.getPage().intValue()))
            {
                this.pageLockWarning.setText(String.format(
                        "Warning: %s %d is currently locked to Page %d",
                        Capabilities.getAreaTitle(area,false),
                        which.getNumber(),
                        lockedPage));
                this.pageLockWarning.setVisible(true);
            }
            else
            {
                this.pageLockWarning.setVisible(false);
            }

        }
        catch (Exception ex)
        {
            // Any load failure goes to SysIo handling with true, unlike the false passed by the
            // delete and activation handlers.
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }

    protected void onSave()
    {
        // Cancel aborts the save and REPLACE overwrites. Any other choice saves as an INSERT_LIST
        // insertion at the selected step.
        InsertMode Mode = getOverwriteMode(_isSceneInUse);
        if (Mode != InsertMode.UI_Cancel )
        {
            saveScene(Mode == InsertMode.REPLACE);
        }
    }

    protected InsertMode getOverwriteMode(boolean isSceneInUse)
    {
        // A scene not in use is replaced without asking. Only an in-use scene brings up the
        // overwrite dialog, whose answer is returned as is.
        InsertMode rv = InsertMode.REPLACE;
        if (isSceneInUse)
        {
            rv = OverwritePromptDialog.ShowDialog( );
        }

        return rv;
    }

    private JSONObject createJSON( ) throws JSONException
    {
        // The selected item's value is the chase number, 0 for the blank entry. The rate may be
        // null when the field is blank. The JSON combines the current timing, chase link, scene
        // data with output intensity, and the area.
        int linkedChase = (Integer) ListItem.getSelectedValue(this.linkedChaseBox);
        Integer chaseRateBPM  = this.chaseRateTextField.getIntValue( );

        JSONObject rv = SystemIO.Current.Scene_CreateJSON(
                getCurrentTiming( ),
                linkedChase,
                chaseRateBPM,
                getSceneDataAndOutputIntensity( ),
                this.location.getArea( )
          );

        return rv;
    }

    private void saveScene(boolean replace)
    {
        try
        {
            // Commits a field still being edited, so the title reaches sceneProperties and the
            // latest values reach createJSON.
            TextField.commitCurrentFocusOwner( );

            JSONObject Scene = createJSON( );

            Area area = this.location.getArea( );
            Location l = this.location.get_Location( );
            int step = this.location.getStep( );
            // Returns the slot's step count after the write. The selector is updated with it
            // below, so its step range covers an inserted step.
            int stepCount = SystemIO.Current.Scenes_SetStep(
                    area,
                    l,
                    step,
                    replace ? InsertMode.REPLACE : InsertMode.INSERT_LIST,
                    Scene);

            // Properties are written only when something changed, then marked clean so a later
            // save skips them.
            if( this.sceneProperties.hasChanges( ) )
            {
                SystemIO.Current.Scenes_SetProperties(
                    area,
                    l,
                    this.sceneProperties.ToJson( ) );
                this.sceneProperties.setHasChanges( false );
            }

            saveMessage.display("Scene saved:\n" + Formatting.Location(area, l, step));

            this.location.setUpdatedStepCount(area, l, stepCount);
            // Remembers this save for suggestNextLocation, in this and every other instance.
            s_LastArea = area;
            s_LastLocation = l;
            s_LastStep = step;

            // Edit mode moves on to the suggested next slot. Preview stays on the same slot and
            // marks the scene in use, since it now holds data.
            if (!_isPreview)
            {
                suggestNextLocation();
            }
            else
            {
                onSceneLoaded(false);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandling.ProcessSysIo(ex, true);
        }
    }

    protected void suggestNextLocation( )
    {
        // With nothing saved yet, starts at page 1, number 1 of the remembered or fallback area,
        // with no step.
        if (s_LastLocation == null)
        {
            this.location.setSelection(getLastAreaOrDefault( ), Integer.valueOf(1), 1, (Integer) null );
        }
        else
        {
            Area area = getLastAreaOrDefault( );
            // Step-capable areas advance only the selector's step, so a last saved step 3 becomes
            // step 4; area and location stay as selected. Other areas take the next location that
            // Capabilities suggests after the last saved one.
            if( meldeto.application.Capabilities.getSupportsSteps(area) )
            {
                this.location.setStep(s_LastStep + 1);
            }
            else
            {
                Location suggested = Capabilities.getSuggestedNextLocation(area, s_LastLocation);

                this.location.setSelection(area, suggested);
            }
        }
    }

    /**
     * Forgets the last save, so the next suggestion starts over at page 1, number 1 of the default
     * area. s_LastStep is left unchanged but is read only while s_LastLocation is set, and
     * saveScene always writes both.
     */
    public static void clearLastSavedData( )
    {
        s_LastLocation = null;
        s_LastArea = Area.SUBMASTERS;
    }

    private Area getLastAreaOrDefault( )
    {
        // Uses the remembered area only if this screen allows it, and otherwise the first allowed
        // area. A save on one screen may leave behind an area that another subclass does not
        // offer.
        Area rv = s_LastArea;
        if( !Iterables.contains(Arrays.asList(getAllowedAreas()), rv) )
        {
            rv = getAllowedAreas()[0];
        }

        return rv;
    }

    private void initializeListModels()
    {
        DefaultComboBoxModel chases;
        try
        {
            // If the chase list cannot be built, the failure is logged and an empty list is used,
            // so the combo box still holds the blank entry.
            chases = ChaseSelector.createPatternListModel( true, true, false);
        }
        catch (Exception ex)
        {
            ExceptionHandling.Log(ex);
            chases = new DefaultComboBoxModel<ListItem>( );
        }
        // Index 0 is always the blank "no chase" item with value 0. refreshDisplay selects it for
        // empty scenes, and createJSON turns it into chase 0.
        chases.insertElementAt(new ListItem( 0, ""), 0);
        linkedChaseBox.setModel(chases);
    }

    private void pushScenePropertiesToForm()
    {
        // Needs sceneProperties to have been loaded by refreshDisplay first.
        titleTextField.setText(this.sceneProperties.getTitle());
    }

    private JButton playbackPropertiesBtn;
    protected meldeto.controls.TextField titleTextField;
    private JLabel titleLabel;

    protected JLabel submasterEmpty;

    protected meldeto.controls.SceneTimingField downFadeTextField;
    protected JButton nextButton;
    protected JLabel submasterInUseLabel;
    protected JButton deleteButton;
    protected JLabel pageLockWarning;

    protected selectorControl location;
    protected meldeto.controls.SceneTimingField upFadeTextField;

    protected JButton saveButton;
    protected javax.swing.JPanel buttonFlowPanel;
    protected meldeto.controls.ComboBox linkedChaseBox;
    protected meldeto.controls.IntegerField chaseRateTextField;
    protected JButton exitPreviewButton;
    protected JButton previousButton;

    protected meldeto.controls.FlashMessage saveMessage;

    /**
     * Lock lookup owned by this instance. Its area follows the selector through
     * locationSelectionChanged.
     */
    private final PageLockManager _pageLocks = new PageLockManager( );
    /**
     * True when the loaded step holds data; see onSceneLoaded.
     */
    private boolean _isSceneInUse;

    /**
     * Loaded fresh by each refreshDisplay. It is null before the first load, which the title
     * commit listener checks for.
     */
    private SceneProperties sceneProperties;

}
