/*
 * Swing dialog for creating, editing, cloning and deleting the fixture types held by
 * SystemIO.Current. Choosing an entry in the type combo box loads that type's info fields and
 * attribute list into the editor. The attribute table shows one row per DMX channel, with
 * placeholder rows for channels no attribute uses, and the selected row is edited in an
 * AttributeForm. Edits set hasChanges, which enables Save; switching type, Close, Clone and mode
 * hardware buttons first go through handleUnsavedChanges. Saving unwraps the attributes, adds or
 * drops a virtual dimmer, sends everything to FixtureType_SaveType and reloads the list with the
 * saved type selected.
 */
package meldeto.subscreens.setup.fixturetype;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.UnexpectedEnumerationException;
import meldeto.controls.ComboBox;
import meldeto.controls.IntegerField;
import meldeto.controls.Table;
import meldeto.controls.TextField;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.AttributeType;
import meldeto.osk.KeyboardMode;
import meldeto.osk.Offset;
import meldeto.osk.OnScreenKeyboardTarget;
import meldeto.osk.OskActionCommand;
import meldeto.osk.OskPosition;
import meldeto.realtime.HardwareButtonEvent;
import meldeto.styles.ButtonClass;
import meldeto.styles.StyleManager;
import meldeto.styles.Styles;
import meldeto.sysio.SystemIO;
import meldeto.sysio.ValidationException;
import meldeto.uielements.ChildrenInContainerOrderFocusTraversalPolicy;
import meldeto.util.Iterables2;
import meldeto.util.ListItem;
import meldeto.util.Utilities;
import meldeto.windows.TextInputDialog;
import meldeto.windows.TransparentPanelDialogBase;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class FixtureTypeEdit extends TransparentPanelDialogBase {

    public FixtureTypeEdit() {
        super(Application.getWindow());

        // Guava's filter gives a live view, not a copy, so it always reflects the current contents
        // of attributes. It hides VIRTUAL_DIMMER attributes but keeps placeholders, whose
        // attribute is null. Indices into this view are the table model's row indices, and the
        // view must exist before initComponents hands it to the table model.
        displayAttributes = Iterables.filter(attributes, new Predicate<AttributeEditWrapper>() {

            @Override
            public boolean apply(AttributeEditWrapper wrap) {
                return (wrap.getAttribute() == null) || (wrap.getAttribute().getType() != AttributeType.VIRTUAL_DIMMER);
            }
        });

        // Development mode is the only case in which the Clone Fixture button is created.
        initComponents(Application.isDevelopmentMode());
    }

    private ComboBox                    typeList;
    private Table<AttributeTableModel>  attributeTable;
    private TextField                   fixtureName;
    private TextField                   manufacturerName;
    private TextField                   dmxMode;
    private IntegerField                channelCount;
    private JTextArea                   notes;
    private JButton                     saveButton;
    private JButton                     deleteAttribute;
    /**
     * Edits the attribute of the selected table row and reports each change back through its
     * attribute-changed listener.
     */
    private AttributeForm               attributeForm;
    /**
     * CardLayout holder that switches between the attribute editor card and the "specify a channel
     * count" card.
     */
    private JPanel                      attributeContents;
    private JButton                     cloneButton;

    /**
     * Card names for attributeContents. NO_CHANNEL is shown while the channel count is empty or
     * not positive; CHANNEL is shown otherwise.
     */
    private static final String NO_CHANNEL  = "NO_CHANNEL";
    private static final String CHANNEL = "CHANNEL";

    /**
     * Highest attribute key seen in the loaded type. createNewAttribute increments it, so new
     * attributes get keys above every loaded one.
     */
    private int lastUsedAttributeKey;
    /**
     * Full editing list: real attributes, virtual dimmers and placeholder wrappers. This is what
     * gets saved, while the table only sees displayAttributes.
     */
    private final List<AttributeEditWrapper> attributes = Lists.newArrayList();
    private final Iterable<AttributeEditWrapper> displayAttributes;

    private boolean hasChanges;
    /**
     * Item from the most recent DESELECTED combo event, restored when the user cancels leaving the
     * current type.
     */
    private Object lastSeletion;

    private void initComponents(boolean enableCloning) {
        // Four rows: the title row, the top form with the side buttons, the "Attributes:" label,
        // and the attribute area, which takes the leftover height.
        setLayout(new MigLayout("fill, insets 10 10, gap 0 0", "", "[][][][]push"));

        JButton exitButton = new JButton("Close");
        StyleManager.Apply(exitButton, ButtonClass.Normal);
        exitButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                exitButton_clicked();
            }
        });
        // Placed by absolute position in the top-right corner, outside the normal flow, so it does
        // not shift the title row.
        add(exitButton, "pos 1al 0, height 0.4in");
        // Registered with the base dialog as its cancel button.
        super.setCancelButton(exitButton);

        JLabel titleLabel = new JLabel("Fixture Type Edit: ");
        StyleManager.Apply(titleLabel);
        titleLabel.setFont(Styles.dialogTitleFont);
        add(titleLabel, "split, spanx");

        typeList = new ComboBox("Type");
        typeList.setMaximumRowCount(15);
        typeList.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                typeList_itemStateChanged(e);
            }
        });
        add(typeList, "gapleft 20, height 32!, width 180, aligny top, wrap");

        // Shared by the notes area, whose "text" property fires on every edit, so any notes change
        // marks the editor dirty.
        final PropertyChangeListener genericChangeListerner = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setHasChanges();
            }
        };
        // Attached to each text field's document. Insert, remove and attribute changes all count
        // as edits.
        final DocumentListener genericDocumentListener = new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                setHasChanges();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                setHasChanges();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                setHasChanges();
            }
        };

        // Two label/field column pairs. The left pair flows row by row; the right pair (Dmx Mode,
        // Notes) is placed with explicit cell coordinates.
        JPanel topForm = new JPanel(new MigLayout("fill, insets 0 0", "[]5[]15[]5[]5", "10[]5[]5[]5[]10"));

        JLabel nameLabel = new JLabel("Name:");
        StyleManager.Apply(nameLabel);
        topForm.add(nameLabel, "alignx right");

        fixtureName = new TextField();
        StyleManager.Apply(fixtureName);
        fixtureName.setColumns(15);
        fixtureName.getDocument().addDocumentListener(genericDocumentListener);
        topForm.add(fixtureName, "wrap");

        JLabel manufacturerLabel = new JLabel("Manufacturer:");
        StyleManager.Apply(manufacturerLabel);
        topForm.add(manufacturerLabel, "alignx right");

        manufacturerName = new TextField();
        StyleManager.Apply(manufacturerName);
        manufacturerName.setColumns(15);
        manufacturerName.getDocument().addDocumentListener(genericDocumentListener);
        topForm.add(manufacturerName, "wrap");

        JLabel channelCountLbl = new JLabel("Channel Count:");
        StyleManager.Apply(channelCountLbl);
        topForm.add(channelCountLbl, "alignx right");

        channelCount = new IntegerField("Chan Count");
        StyleManager.Apply(channelCount);
        // The DMX range 1..512 is enforced by the field. Null is allowed so the field can be
        // empty, which selects the NO_CHANNEL card.
        channelCount.setMinimumValue(1);
        channelCount.setMaximumValue(512);
        channelCount.setAllowNull(true);
        // Enter commits the typed text, or reverts it if invalid, so the "value" property change
        // fires without leaving the field.
        channelCount.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    channelCount.commitOrRevert();
                }
            }
        });
        // Only committed value changes arrive here, so keystrokes alone do not switch cards or
        // rebuild placeholders.
        channelCount.addPropertyChangeListener("value", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                channelCount_ValueChange();
            }
        });
        topForm.add(channelCount, "wrap");

        JLabel dmxModeLbl = new JLabel("Dmx Mode:");
        StyleManager.Apply(dmxModeLbl);
        topForm.add(dmxModeLbl, "cell 2 0, alignx right");

        dmxMode = new TextField();
        StyleManager.Apply(dmxMode);
        dmxMode.setColumns(15);
        dmxMode.getDocument().addDocumentListener(genericDocumentListener);
        // Moves the on-screen keyboard button slightly, relative to the field's right and top
        // edges.
        dmxMode.setOskButtonOffset(new Offset().FromRight(-2).FromTop(-5));
        topForm.add(dmxMode, "cell 3 0");

        JLabel notesLbl = new JLabel("Notes:");
        StyleManager.Apply(notesLbl);
        topForm.add(notesLbl, "cell 2 1, spany, alignx right, aligny top");

        // MyTextArea turns every document edit into a "text" property change, which is what lets
        // the generic property listener below detect notes edits.
        notes = new MyTextArea();
        notes.setFont(Styles.smallTextFont);
        notes.setColumns(20);
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setRows(4);
        notes.addPropertyChangeListener("text", genericChangeListerner);
        JScrollPane notesPane = new JScrollPane(notes);
        // Neither the scroll pane nor its viewport takes focus, so Tab traversal lands directly on
        // the text area.
        notesPane.setFocusable(false);
        notesPane.getViewport().setFocusable(false);
        topForm.add(notesPane, "cell 3 1, spany, aligny top");

        // Focus moves through the top form's fields in the order they were added, not by screen
        // position.
        topForm.setFocusTraversalPolicy(new ChildrenInContainerOrderFocusTraversalPolicy(topForm));
        topForm.setFocusTraversalPolicyProvider(true);
        add(topForm, "");

        saveButton = new JButton("Save Changes");
        StyleManager.Apply(saveButton);
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveButton_clicked();
            }
        });
        // The split count must match the number of buttons stacked in this cell: 3 when the clone
        // button is added, otherwise 2. flowy stacks them vertically.
        add(saveButton, "split " + (enableCloning ? "3" : "2") + ", flowy, height 0.4in!, alignx right, sizegroup sd, gapbottom 10px");

        JButton deleteFixtureButton = new JButton("Delete Fixture");
        StyleManager.Apply(deleteFixtureButton);
        deleteFixtureButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                deleteFixture_clicked();
            }
        });
        add(deleteFixtureButton, "height 0.4in!, alignx right, sizegroup sd");

        // Without cloning, cloneButton stays null; setFixtureInfoData checks for that before
        // enabling it.
        if (enableCloning) {
            cloneButton = new JButton("Clone Fixture");
            StyleManager.Apply(cloneButton);
            cloneButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    cloneFixture_clicked();
                }
            });
            add(cloneButton, "height 0.4in!, gaptop 10px, alignx right, sizegroup sd");
        }

        JLabel attributesLbl = new JLabel("Attributes:");
        StyleManager.Apply(attributesLbl);
        attributesLbl.setFont(Styles.tabLabelsFont);
        add(attributesLbl, "newline, gapbottom 10, spanx, wrap");

        initAttributeContents();
        add(attributeContents, "spanx, grow");
    }

    private void initAttributeContents() {
        // Two cards share this panel; only one is visible at a time, chosen by
        // channelCount_ValueChange.
        attributeContents = new JPanel(new CardLayout());

        // *** attributes group ***
        JPanel hasAttributesPanel = new JPanel(new MigLayout("fill, insets 0 0, hidemode 0", "[]5[]", "[]20[]push[]0[]"));

        attributeTable = new Table<AttributeTableModel>();
        attributeTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        // The model reads the live filtered view, so changes to attributes only need a
        // fire*Changed call, not a new model.
        attributeTable.setModel(new AttributeTableModel(displayAttributes));
        attributeTable.setAutoCreateRowSorter(true);
        // A first toggle on an unsorted column sorts it ascending, so rows start in DMX channel
        // order.
        attributeTable.getRowSorter().toggleSortOrder(Columns.IndexOf(Columns.DmxOffset));
        attributeTable.setCellSelectionEnabled(false);
        attributeTable.setRowSelectionAllowed(true);
        attributeTable.setColumnSelectionAllowed(false);
        // The table never takes focus; rows are chosen by clicking, which keeps keyboard focus in
        // the text fields.
        attributeTable.setFocusable(false);
        attributeTable.getTableHeader().setFocusable(false);

        // we want the table contents left justified with a little padding (except the Offset column, which is right justified)
        // the trick here is to intercept the renderer after it's done its default stuff and add a little padding to the cell's
        // border
        attributeTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // Lets the default renderer set colors and text first, then wraps its border with
                // 5 px of left padding. It is applied to every column that has no renderer of its
                // own.
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)));
                return this;
            }
        });

        Dimension headerSize = attributeTable.getTableHeader().getPreferredSize();
        // Only the height is overridden; the header keeps its computed preferred width.
        headerSize.height = 30;
        attributeTable.getTableHeader().setPreferredSize(headerSize);
        StyleManager.Apply(attributeTable);
        attributeTable.setRowHeight(40);
        attributeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        //  *** Dmx Offset column styles ***
        TableColumnModel columnModel = attributeTable.getColumnModel();
        // Columns.IndexOf gives the model index. It matches the view index here because the
        // columns have not been moved yet.
        TableColumn dmxOffsetCol = columnModel.getColumn(Columns.IndexOf(Columns.DmxOffset));
        dmxOffsetCol.setMinWidth(60);
        dmxOffsetCol.setPreferredWidth(60);
        dmxOffsetCol.setMaxWidth(100);
        dmxOffsetCol.setResizable(true);

        // A column renderer takes precedence over the table's default renderer, so the Dmx column
        // is right aligned and does not get the padded left-aligned default.
        DefaultTableCellRenderer RightAlignedRenderer = new DefaultTableCellRenderer();
        RightAlignedRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        dmxOffsetCol.setCellRenderer(RightAlignedRenderer);

        //*** Type column styles ***
        TableColumn typeCol = columnModel.getColumn(Columns.IndexOf(Columns.Type));
        typeCol.setMinWidth(120);
        typeCol.setPreferredWidth(120);
        typeCol.setMaxWidth(140);
        typeCol.setResizable(true);

        // All attribute-form binding happens in attributeTable_selectionChanged, including turning
        // placeholders into real attributes.
        attributeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                attributeTable_selectionChanged(e);
            }
        });

        JScrollPane pane = new JScrollPane(attributeTable);
        pane.setBorder(null);
        pane.setFocusable(false);
        pane.getViewport().setFocusable(false);
        hasAttributesPanel.add(pane, "grow, spany");

        // Hidden until a row is selected; attributeTable_selectionChanged toggles it together with
        // the delete button.
        attributeForm = new AttributeForm();
        attributeForm.setVisible(false);
        attributeForm.addAttributeChangedListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                attributeForm_attributeChanged();
            }
        });
        hasAttributesPanel.add(attributeForm, "growx, wrap");

        deleteAttribute = new JButton("Delete Attribute");
        StyleManager.Apply(deleteAttribute);
        // Shown only while a row is selected, which is what lets deleteAttribute_clicked rely on a
        // valid selected row.
        deleteAttribute.setVisible(false);
        deleteAttribute.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                deleteAttribute_clicked();
            }
        });
        hasAttributesPanel.add(deleteAttribute, "height 0.4in!, alignx center, sizegroup attributebuttons, wrap");

        JButton newAttribute = new JButton("Create New Attribute");
        StyleManager.Apply(newAttribute);
        newAttribute.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                newAttribute_clicked();
            }
        });
        hasAttributesPanel.add(newAttribute, "height 0.4in!, alignx center, sizegroup attributebuttons, wrap");

        attributeContents.add(hasAttributesPanel, CHANNEL);

        // *** no attributes group *** //
        JPanel noAttributesPanel = new JPanel(new MigLayout("fill, insets 0 0, flowy", "", "100[]5[]push"));
        JLabel messageLabel = new JLabel("Before defining attributes, please specify a Channel Count above.");
        StyleManager.Apply(messageLabel);
        noAttributesPanel.add(messageLabel, "alignx center");

        JButton doneButton = new JButton("Done");
        StyleManager.Apply(doneButton);
        // Committing fires the value change, which switches to the CHANNEL card when the count is
        // positive. If the field is still empty, focus goes back to it so the user can type a
        // count.
        doneButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                channelCount.commitOrRevert();
                if (channelCount.getIntValue() == null) {
                    channelCount.requestFocusInWindow();
                }
            }
        });
        noAttributesPanel.add(doneButton, "height 0.4in!, alignx center");
        attributeContents.add(noAttributesPanel, NO_CHANNEL);

        ((CardLayout) attributeContents.getLayout()).show(attributeContents, NO_CHANNEL);
    }

    // -----------------------------------------------------------------------------------------------------------------------------
    // window events
    // -----------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void initialize() {
        // Loads the type list with no preferred type. The combo model then selects its first
        // entry, and that type is loaded into the editor.
        super.initialize();
        refreshTypeList(null);
    }

    /**
     * Overrides the base deactivation without calling it.
     */
    @Override
    protected void deactivate() {
        // keep the current contents
    }


    // -----------------------------------------------------------------------------------------------------------------------------
    // private methods and event handlers
    // -----------------------------------------------------------------------------------------------------------------------------
    private void setFixtureInfoData(JSONObject fixtureInfo) {
        // A null fixtureInfo is treated as an empty object, so every field is cleared. Cloning is
        // enabled only when the info carries a TypeName. Setting these fields fires the document
        // and value listeners, which mark the editor dirty, so callers must clear hasChanges
        // afterwards. A missing ChannelCount sets the field to null, which shows the NO_CHANNEL
        // card.
        if (fixtureInfo == null) {
            fixtureInfo = new JSONObject();
        }
        if (cloneButton != null) {
            cloneButton.setEnabled(fixtureInfo.has("TypeName"));
        }
        fixtureName.setText(fixtureInfo.optString("DisplayName"));
        manufacturerName.setText(fixtureInfo.optString("Manufacturer"));
        dmxMode.setText(fixtureInfo.optString("DmxMode"));
        channelCount.setIntValue(fixtureInfo.optIntegerObject("ChannelCount", null));
        notes.setText(fixtureInfo.optString("Notes"));
        // Scrolls long notes back to their first line instead of leaving the caret at the end of
        // the inserted text.
        notes.setCaretPosition(0);
    }


    private boolean handleUnsavedChanges() {
        // Commits the focused field first so that text still being typed counts towards
        // hasChanges.
        TextField.commitCurrentFocusOwner();
        boolean canProceed = true;
        // Returns true when nothing is dirty, when the user answers No, or when the user answers
        // Yes and the save succeeds. Cancel, a closed dialog or a failed save return false, so the
        // caller stays on the current type.
        if (hasChanges) {
            int choice = Application.ConfirmOperation("Save Changes?", "You haven't saved your changes to the current fixture.\n\n" +
                    "Would you like to save them before proceeding?", JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            if (choice == JOptionPane.YES_OPTION) {
                canProceed = performSave();
            } else if (choice == JOptionPane.NO_OPTION) {
                canProceed = true;
            } else {
                canProceed = false;
            }
        }
        return canProceed;
    }

    private boolean performSave() {
        boolean succeeded = false;
        try {
            // A null type name means a new type. The save call returns the name under which the
            // type was stored, and that name is then selected.
            String typeName = _currentEditType != null ? _currentEditType.getString("TypeName") : null;
            // Built from the full attributes list, so virtual dimmers are included. The copy lets
            // prepareAttributesForSave add or remove entries without touching the editor's own
            // list.
            Set<Attribute> allAttributes = Sets.newHashSet(AttributeEditWrapper.unwrap(attributes));
            prepareAttributesForSave(allAttributes);
            typeName = SystemIO.Current.FixtureType_SaveType(typeName, fixtureName.getText(), manufacturerName.getText(),
                    dmxMode.getText(), notes.getText(), channelCount.getIntValue(), allAttributes);
            // Reloading the list also reloads the saved type into the editor and clears hasChanges
            // through typeList_selectionChanged.
            refreshTypeList(typeName);
            succeeded = true;
        } catch (ValidationException vex) {
            StringBuilder message = new StringBuilder();
            message.append("Could not save your fixture type due to the following errors:\n");
            // Each validation error goes on its own line under the heading.
            for (String validationMsg : vex.getValidationErrors()) {
                message.append("\n").append(validationMsg);
            }
            message.append("\n\nPlease correct these errors and retry saving.");
            Application.ShowMessageBox("Save Failed", message.toString(), JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            // Any other failure leaves succeeded false and the editor unchanged.
            ExceptionHandling.ProcessSysIo(ex, true);
        }
        return succeeded;
    }

    private void prepareAttributesForSave(Set<Attribute> attributes) {
        // A virtual dimmer is needed only when no attribute matches Attribute.IsDimmer and at
        // least one COLOR attribute uses virtual intensity. Example: {Red: COLOR with virtual
        // intensity, Pan} gives true. Adding a matching dimmer, or turning virtual intensity off,
        // gives false.
        boolean needsVirtualDimmer = (!Iterables2.containsIf(attributes, Attribute.IsDimmer()) && Iterables2.containsIf(attributes, new Predicate<Attribute>() {

            @Override
            public boolean apply(Attribute a) {
                return a.getUseVirtualIntensity() && a.getType() == AttributeType.COLOR;
            }
        }));
        if (needsVirtualDimmer) {
            // Avoids a second virtual dimmer when one already exists. A new one takes the next
            // attribute key.
            if (!Iterables2.containsIf(attributes, Attribute.IsAttributeType(AttributeType.VIRTUAL_DIMMER))) {
                Attribute newVirtualDimmer = createNewAttribute();
                newVirtualDimmer.setType(AttributeType.VIRTUAL_DIMMER);
                newVirtualDimmer.setName("Virtual Dimmer");
                attributes.add(newVirtualDimmer);
            }
        } else {
            // When no virtual dimmer is needed, every virtual dimmer is dropped from the set being
            // saved.
            Iterables2.removeIf(attributes, Attribute.IsAttributeType(AttributeType.VIRTUAL_DIMMER));
        }
    }

    private void exitButton_clicked() {
        if (handleUnsavedChanges()) {
            // The dialog is hidden only when unsaved changes were saved or discarded.
            setVisible(false);
        }
    }

    private void saveButton_clicked() {
        TextField.commitCurrentFocusOwner();
        performSave();
    }

    private void cloneFixture_clicked() {
        // The selected value is null for the "<Create New>" entry, so cloning only happens for an
        // existing type.
        JSONObject json = (JSONObject) ListItem.getSelectedValue(typeList);
        if (json != null && handleUnsavedChanges()) {
            List<ListItem<JSONObject>> types = ListItem.getAll(typeList.getModel());
            final HashSet<String> existingNames = Sets.newHashSet(Iterables.transform(types, new Function<ListItem<JSONObject>, String>() {

                @Override
                public String apply(ListItem<JSONObject> f) {
                    // Names are compared exactly as stored, with case. The null-valued "<Create
                    // New>" entry contributes an empty string, which the validator rejects anyway.
                    return f.getValue() != null ? f.getValue().optString("DisplayName", "") : "";
                }
            }));
            String newDisplayName = TextInputDialog.getTextInput("What do you want to name the new fixture type?", "Copy Of " + json.optString("DisplayName"),
                    null, new TextInputDialog.ValidateData() {

                @Override
                public boolean IsValid(String text) {
                    // Rejects null, empty or already-used display names. Returning false keeps the
                    // input dialog open with the error shown.
                    if (text == null || text.isEmpty() || existingNames.contains(text)) {
                        Application.ShowMessageBox("Invalid name", "You must provide a name and it must be unique.", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    return true;
                }
            });
            // A null result skips the clone.
            if (newDisplayName != null) {
                String newTypeName = null;
                try {
                    newTypeName = SystemIO.Current.FixtureType_CloneType(json.getString("TypeName"), newDisplayName);
                } catch (Exception ex) {
                    ExceptionHandling.ProcessSysIo(ex, true);
                }
                clearHasChanges();
                refreshTypeList(newTypeName);
            }
        }
    }

    private void deleteFixture_clicked() {
        JSONObject json = (JSONObject) ListItem.getSelectedValue(typeList);
        if (json == null) {
            // The "<Create New>" entry is selected, so nothing exists to delete. Its unsaved edits
            // are discarded after confirmation (asked only when dirty), and the blank form is
            // reloaded.
            if (!hasChanges || Application.ConfirmOperation("Discard Changes?", "Are you sure you want to discard your new fixture?", true)) {
                clearHasChanges();
                typeList_selectionChanged();
            }
        } else if (json.optBoolean("InUse", true)) {
            Application.ShowMessageBox("Cannot Delete Fixture Type", "You cannot delete this fixture type because it is currently in use.\n\n" +
                    "Please delete the fixtures in your show first.", JOptionPane.ERROR_MESSAGE);
        } else {
            if (Application.ConfirmOperation("Delete Fixture?", "Are you sure you want to delete this fixture:" +
                    "\n\n" + json.optString("DisplayName", "unnamed") + "\n\n This operation cannot be undone.",
                    true)) {
                try {
                    SystemIO.Current.FixtureType_DeleteTypeFromShow(json.getString("TypeName"));
                } catch (Exception ex) {
                    ExceptionHandling.ProcessSysIo(ex, true);
                }
                clearHasChanges();
                // After deletion the list reloads with no preferred type, so its first entry
                // becomes selected.
                refreshTypeList(null);
            }
        }
    }

    private void newAttribute_clicked() {
        // Looks for an existing placeholder row, by model index, so a free channel is reused
        // before anything is added.
        int modelRow = Iterables2.findIndex(displayAttributes, new Predicate<AttributeEditWrapper>() {

            @Override
            public boolean apply(AttributeEditWrapper wrap) {
                return (wrap.getAttribute() == null);
            }
        });
        if (modelRow < 0) {
            // Reachable only from the CHANNEL card, which is shown only when the count is
            // positive. The wrapper's offset is the last channel: a count of 12 gives offset 11,
            // shown as Dmx 12.
            AttributeEditWrapper wrap = new AttributeEditWrapper(channelCount.getIntValue() - 1);
            attributes.add(wrap);
            fireAttributeModelChanged();
            // The filter keeps list order and shows null-attribute wrappers, so the appended
            // wrapper is the last row of the view.
            modelRow = Iterables.size(displayAttributes) - 1;
        }
        int row = attributeTable.convertRowIndexToView(modelRow);
        // Selecting the row fires attributeTable_selectionChanged, which turns the placeholder
        // into a real attribute and opens it in the form.
        attributeTable.getSelectionModel().setSelectionInterval(row, row);
    }

    private void deleteAttribute_clicked() {
        if (Application.ConfirmOperation("Delete Attribute?", "Are you sure you want to delete this attribute?\n\n" +
                "This will remove all label and show data associated\nwith this attribute, and cannot be undone.", false)) {
            // The button is visible only while a row is selected, so getSelectedRow is valid here.
            int index = attributeTable.convertRowIndexToModel(attributeTable.getSelectedRow());
            AttributeEditWrapper wrap = Iterables.get(displayAttributes, index);
            // For the low half of a 16-bit pair, the parent's low-key link is cleared so it does
            // not point to a removed attribute.
            if (wrap.getAttribute() != null && wrap.getAttribute().getParentHighAttribute() != null) {
                wrap.getAttribute().getParentHighAttribute().set16BitLowKey(null);
            }
            // Clearing the selection first hides the form and the delete button, so the form is no
            // longer bound to the wrapper being removed.
            attributeTable.clearSelection();
            fireAttributeModelChanged();
            attributes.remove(wrap);
            setHasChanges();
            // Puts a placeholder back at the freed channel, then redraws the table.
            ensureAttributePlaceholders();
            fireAttributeModelChanged();
        }
    }

    /**
     * Raised only inside selectTypeWithoutPrompt, so the selection it makes does not trigger
     * another unsaved-changes prompt.
     */
    private boolean rollingBackTypeListSelection = false;
    /**
     * JSON of the type loaded in the editor, or null for "<Create New>". performSave takes its
     * TypeName from here.
     */
    private JSONObject _currentEditType;
    /**
     * JComboBox sends DESELECTED for the old item before SELECTED for the new one. The old item is
     * stored so a cancel can restore it.
     */
    private void typeList_itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            lastSeletion = e.getItem();
        } else if (rollingBackTypeListSelection) {
            // selection is being restored, nothing to do
        } else if (handleUnsavedChanges()) {
            // Saving may have rebuilt the combo model, so the chosen item is found again by
            // TypeName before the editor loads it.
            reselectType((ListItem<?>) e.getItem());
            typeList_selectionChanged();
        } else {
            // The user cancelled, so the previous entry is reselected without a new prompt and the
            // editor contents stay as they are.
            selectTypeWithoutPrompt(lastSeletion);
        }
    }

    /**
     * Every selection made through here is ignored by typeList_itemStateChanged, which avoids a
     * prompt loop.
     */
    private void selectTypeWithoutPrompt(Object item) {
        try {
            // The flag is cleared in finally so that an exception while selecting cannot leave
            // the combo box ignoring every later selection.
            rollingBackTypeListSelection = true;
            typeList.setSelectedItem(item);
        } finally {
            rollingBackTypeListSelection = false;
        }
    }

    private void reselectType(ListItem<?> wanted) {
        // A null value stands for "<Create New>" and matches only the null-valued entry. Otherwise
        // TypeNames are compared without case, as in refreshTypeList. If no entry matches, the
        // selection is left as it is.
        JSONObject wantedJson = (JSONObject) wanted.getValue();
        List<ListItem<JSONObject>> items = ListItem.getAll(typeList.getModel());
        for (ListItem<JSONObject> item : items) {
            JSONObject json = item.getValue();
            if (wantedJson == null ? json == null
                    : json != null && wantedJson.optString("TypeName").equalsIgnoreCase(json.optString("TypeName"))) {
                selectTypeWithoutPrompt(item);
                return;
            }
        }
    }

    private void typeList_selectionChanged() {
        // Loads whatever the combo currently shows. For "<Create New>" the info stays an empty
        // JSON object and no attributes are fetched.
        _currentEditType = (JSONObject) ListItem.getSelectedValue(typeList);
        JSONObject fixtureInfo = new JSONObject();
        if (_currentEditType != null) {
            try {
                fixtureInfo = SystemIO.Current.FixtureType_GetInfo(_currentEditType.getString("TypeName"));
            } catch (Exception ex) {
                // A failed info fetch is logged and reported; the form is then filled from the
                // empty object.
                ExceptionHandling.LogAndReport(ex);
            }
        }
        setFixtureInfoData(fixtureInfo);

        // retrieve the attribute list
        attributes.clear();
        // Becomes the largest loaded key. For keys 3, 7 and 5 it ends at 7, so the next new
        // attribute gets 8.
        lastUsedAttributeKey = 0;
        if (_currentEditType != null) {
            try {
                for (Attribute attribute : SystemIO.Current.FixtureType_GetAttributeList(_currentEditType.getString("TypeName"))) {
                    lastUsedAttributeKey = Math.max(lastUsedAttributeKey, attribute.getKey());
                    attributes.add(new AttributeEditWrapper(attribute));
                }
            } catch (Exception ex) {
                ExceptionHandling.LogAndReport(ex);
            }
        }
        // Fills channels without attributes before the table is redrawn.
        ensureAttributePlaceholders();
        fireAttributeModelChanged();
        // Must come last: loading the fields above fired change listeners that set hasChanges.
        clearHasChanges();
    }

    private void channelCount_ValueChange() {
        // Any committed count change, even to null, counts as an edit.
        setHasChanges();
        String CardView;
        // Lowering the count removes only placeholders beyond the new range; real attributes on
        // higher channels stay in the list.
        if (channelCount.getIntValue() == null || channelCount.getIntValue() <= 0) {
            CardView = NO_CHANNEL;
        } else {
            attributeForm.setChannelCount(channelCount.getIntValue());
            ensureAttributePlaceholders();
            CardView = CHANNEL;
        }
        ((CardLayout) attributeContents.getLayout()).show(attributeContents, CardView);
    }

    private void attributeForm_attributeChanged() {
        setHasChanges();
        AttributeTableModel model = (AttributeTableModel) attributeTable.getModel();
        int selectedRow = attributeTable.getSelectedRow();
        // Table model events use model indices, so the selected view row is converted before the
        // one changed row is redrawn.
        if (selectedRow > -1) {
            int modelRow = attributeTable.convertRowIndexToModel(selectedRow);
            model.fireTableRowsUpdated(modelRow, modelRow);
        }
    }

    private void attributeTable_selectionChanged(ListSelectionEvent e) {
        // Ignores intermediate events while a selection is still being dragged or changed.
        if (!e.getValueIsAdjusting()) {
            int row = attributeTable.getSelectedRow();
            // Commits any pending form text before the form is rebound to another row.
            TextField.commitCurrentFocusOwner();

            deleteAttribute.setVisible(row > -1);
            attributeForm.setVisible(row > -1);
            if (row > -1) {
                int modelRow = attributeTable.convertRowIndexToModel(row);
                AttributeEditWrapper wrap = Iterables.get(displayAttributes, modelRow);
                // Selecting a placeholder turns it into a real COLOR attribute with a new key on
                // that channel. Selecting alone is therefore an edit and enables Save.
                if (wrap.getAttribute() == null) {
                    Attribute attribute = createNewAttribute();
                    attribute.setDmxOffset(wrap.getDmxOffset());
                    wrap.setAttribute(attribute);
                    setHasChanges();
                    AttributeTableModel model = (AttributeTableModel) attributeTable.getModel();
                    model.fireTableRowsUpdated(modelRow, modelRow);
                }
                // The form receives the full list, including virtual dimmers, together with the
                // selected wrapper.
                attributeForm.setAttribute(wrap, attributes);
            }
        }
    }

    private void fireAttributeModelChanged() {
        ((AbstractTableModel) attributeTable.getModel()).fireTableDataChanged();
    }

    private void setHasChanges() {
        // The Save button's enabled state always follows hasChanges.
        hasChanges = true;
        saveButton.setEnabled(true);
    }

    private void clearHasChanges() {
        hasChanges = false;
        saveButton.setEnabled(false);
    }

    /**
     * Ensures all attributes offsets have an entry in the attributes list,
     * using placeholder as necessary for attributes not actually assigned. <br/>
     * This will also remove any placeholder attributes outside of the
     * Channel Count range.
     */
    private void ensureAttributePlaceholders() {
        // Only displayAttributes is checked, so a virtual dimmer does not occupy a channel.
        // Example: count 4 with attributes on offsets 0 and 2 adds placeholders for 1 and 3.
        // Lowering the count to 2 then removes the placeholder at 3 and keeps the attribute at 2.
        // A null count does nothing.
        boolean hasChange = false;
        if (channelCount.getIntValue() != null) {
            for (int dmxOffset = 0; dmxOffset <= channelCount.getIntValue() - 1; dmxOffset++) {
                boolean alreadyExists = false;
                for (AttributeEditWrapper wrap : displayAttributes) {
                    if (wrap.getDmxOffset() != null && wrap.getDmxOffset() == dmxOffset) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (!alreadyExists) {
                    attributes.add(new AttributeEditWrapper(dmxOffset));
                    hasChange = true;
                }
            }
            // remove placeholders falling outside of the channel count range
            for (int index = attributes.size() - 1; index >= 0; index--) {
                AttributeEditWrapper wrap = attributes.get(index);
                if (wrap.getAttribute() == null && wrap.getDmxOffset() != null &&
                        wrap.getDmxOffset() >= channelCount.getIntValue()) {
                    attributes.remove(index);
                    hasChange = true;
                }
            }
            // The table is redrawn only when a placeholder was added or removed.
            if (hasChange) {
                fireAttributeModelChanged();
            }
        }
    }

    private Attribute createNewAttribute() {
        // Keys come from lastUsedAttributeKey, so they stay above every loaded key during this
        // edit. Each new attribute starts as an unnamed COLOR attribute.
        lastUsedAttributeKey++;
        return new Attribute(lastUsedAttributeKey, "", AttributeType.COLOR);
    }

    private void refreshTypeList(String selectTypeName) {
        // A fresh model is built each time, so stale entries never survive a reload.
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        try {
            final Comparator<JSONObject> ByDisplayName = new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject left, JSONObject right) {
                    // Sorted by display name without case, so "beam" and "Beam" sort together.
                    return String.CASE_INSENSITIVE_ORDER.compare(left.optString("DisplayName"), right.optString("DisplayName"));
                }
            };
            List<JSONObject> types = Utilities.toList(SystemIO.Current.FixtureType_GetShowList());
            for (JSONObject json : Iterables2.sortedCopy(types, ByDisplayName)) {
                model.addElement(new ListItem<JSONObject>(json, json.getString("DisplayName")));
                if (selectTypeName != null && selectTypeName.equalsIgnoreCase(json.optString("TypeName"))) {
                    // DefaultComboBoxModel already selects the first element added. When the
                    // requested TypeName appears later, this call replaces that choice; with no
                    // match the first sorted type stays selected.
                    model.setSelectedItem(model.getElementAt(model.getSize() - 1));
                }
            }
        } catch (Exception ex) {
            // Fetch failures are reported without ending the dialog, leaving only the types added
            // before the error.
            ExceptionHandling.ProcessSysIo(ex, false);
        }
        // "<Create New>" is always the last entry and the only one with a null value, which is how
        // the rest of the dialog tells it apart.
        model.addElement(new ListItem<JSONObject>(null, "<Create New>"));
        typeList.setModel(model);
        // The new selection is loaded into the editor directly, which also clears hasChanges.
        typeList_selectionChanged();
    }

    @Override
    public void hardwareButtonClicked(HardwareButtonEvent evt) {
        // A mode or submode press would leave this screen, so unsaved changes are handled first. A
        // cancel consumes the event so the base class does not switch screens.
        if (evt.isClick() && evt.isModeOrSubMode()) {
            if (!handleUnsavedChanges()) {
                evt.consume();
            }
        }

        if (!evt.isConsumed()) {
            super.hardwareButtonClicked(evt);
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // local class
    // ------------------------------------------------------------------------------------------------------------------------------
    /**
     * Columns enumeration for the Attribute table
     **/
    private enum Columns {
        /**
         * Declaration order defines column order. DmxOffset has custom header text; the others use
         * their constant names.
         */
        DmxOffset("Dmx"),
        Type,
        Name;

        private Columns() {
            this(null);
        }

        private Columns(String headerText) {
            _HeaderText = headerText;
        }

        private final String _HeaderText;

        public String getHeaderText() {
            return _HeaderText != null ? _HeaderText : toString();
        }

        /**
         * Returns the position in values(), which equals the ordinal; a null argument gives -1.
         */
        public static int IndexOf(Columns value) {
            int result = -1;
            int index = 0;
            for (Columns item : Columns.values()) {
                if (value == item) {
                    result = index;
                    break;
                }
                index++;
            }
            return result;
        }

    }

    /**
     * Simple table model to map Attributes to Table Columns
     **/
    private static class AttributeTableModel extends AbstractTableModel {

        /**
         * The live filtered view from the dialog, not a copy. Iterables.size and get walk it on
         * every call, so row lookups take time linear in the list length.
         */
        private final Iterable<AttributeEditWrapper> attributes;

        public AttributeTableModel(Iterable<AttributeEditWrapper> attributes) {
            this.attributes = attributes;
        }

        @Override
        public int getColumnCount() {
            return Columns.values().length;
        }

        @Override
        public int getRowCount() {
            return Iterables.size(attributes);
        }

        private AttributeEditWrapper getRowValue(int rowIndex) {
            return Iterables.get(attributes, rowIndex);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return getValue(getRowValue(rowIndex), Columns.values()[columnIndex]);
        }

        private Object getValue(AttributeEditWrapper editwrap, Columns which) {
            Attribute attribute = editwrap.getAttribute();
            Object result;
            switch (which) {
                case Name:
                    // Placeholders, and attributes with a null name, show the prompt text instead.
                    result = (attribute != null && attribute.getName() != null ? attribute.getName() : "<Placeholder: click to create>");
                    break;
                case DmxOffset:
                    // Dmx offsets are 0 based internally, but shown 1 based in the table
                    result = editwrap.getDmxOffset() != null ? editwrap.getDmxOffset() + 1 : null;
                    break;
                case Type:
                    // Placeholders have no type, so the cell stays empty.
                    result = (attribute == null) ? null : attribute.getType().getDisplayText();
                    break;
                default:
                    throw new UnexpectedEnumerationException(which);
            }
            return result;
        }

        @Override
        public String getColumnName(int column) {
            return Columns.values()[column].getHeaderText();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            Class<?> result;
            switch (Columns.values()[columnIndex]) {
                // Reporting Integer lets the row sorter compare the Dmx column as numbers, so 10
                // sorts after 9 instead of the text "10" before "2". Other columns fall back to
                // Object and sort by their text.
                case DmxOffset:
                    result = Integer.class;
                    break;
                default:
                    result = super.getColumnClass(columnIndex);
                    break;
            }
            return result;
        }
    }

    private static class MyTextArea extends JTextArea implements OnScreenKeyboardTarget {

        public MyTextArea() {
            setFont(Styles.textBoxFont);
            // Document edits do not change a JTextArea's "text" property by themselves, so each
            // edit fires one here. With null as both old and new value the event is still
            // delivered.
            getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void insertUpdate(DocumentEvent e) {
                    firePropertyChange("text", null, null);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    firePropertyChange("text", null, null);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    firePropertyChange("text", null, null);
                }
            });
        }

        // provide focus highlights...
        private Color savedBackgroundColor;

        /**
         * Highlights the area while focused and restores the earlier background on focus loss. The
         * null check skips a restore when no gain was recorded.
         */
        @Override
        protected void processFocusEvent(FocusEvent e) {
            if (e.getID() == FocusEvent.FOCUS_GAINED) {
                savedBackgroundColor = getBackground();
                setBackground(Styles.focusColor);
            } else if (e.getID() == FocusEvent.FOCUS_LOST) {
                if (savedBackgroundColor != null) {
                    setBackground(savedBackgroundColor);
                    savedBackgroundColor = null;
                }
            }
            super.processFocusEvent(e);
        }

        @Override
        protected void processKeyEvent(KeyEvent e) {
            // A pressed Tab moves focus forward and Shift+Tab moves it backward, instead of
            // inserting a tab. Other events carrying the Tab key code are dropped; all other keys
            // go to normal text handling.
            if (e.getKeyCode() == KeyEvent.VK_TAB) {
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    if (e.isShiftDown()) {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
                    } else {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                    }
                }
            } else {
                super.processKeyEvent(e);
            }
        }

        @Override
        public void customizeOskPanelPosition(OskPosition position) {
        }

        @Override
        public void onOskPanelShowing(boolean isShowing) {
        }

        @Override
        public Offset getOskButtonOffset() {
            // Puts the on-screen keyboard button to the left of the area, vertically centered.
            return new Offset().FromLeft(-10).CenterVertically();
        }

        @Override
        public KeyboardMode getOskMode() {
            // The on-screen keyboard opens in text mode for notes.
            return KeyboardMode.Text;
        }

        @Override
        public void onOskActionCommand(OskActionCommand command) {
        }
    }
}
