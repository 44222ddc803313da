/*
 * A Swing window that imports one fixture type into a Microsoft Access database through the SysIo
 * service and shows the import log. When the window opens, the fixture types are fetched from
 * SystemIO.Current.FixtureType_GetShowList and loaded into the combo box as ListItem entries.
 * Browse fills the path field from a file chooser limited to .mdb files. Import Fixture asks for
 * confirmation, then posts the path and the selected type name to /MLDB/ImportFixtureType and
 * writes the returned "Results" text, or the failure, into the text area. initComponents must run
 * before any handler, because every handler uses the fields it creates.
 */
package meldeto.mldb;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.FileSystemServices;
import meldeto.sysio.SystemIO;
import meldeto.util.ListItem;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovingLightDatabase extends JFrame {
    
    /**
     * Builds the layout only; the fixture list is filled later by the windowOpened listener
     * registered in initComponents.
     */
    public MovingLightDatabase() {
        initComponents();
    }

    /**
     * Each JSON entry must have TypeName and DisplayName; a missing key throws, and control jumps
     * to the catch before the new model is installed.
     */
    private void WindowOpened(java.awt.event.WindowEvent e) {                              
        try {
            JSONArray fixtureTypes = SystemIO.Current.FixtureType_GetShowList();
            DefaultComboBoxModel Model = new DefaultComboBoxModel();
            for (int i = 0; i < fixtureTypes.length(); i++) {
                JSONObject fixtureType = fixtureTypes.getJSONObject(i);
                Model.addElement(new ListItem(fixtureType.getString("TypeName"), fixtureType.getString("DisplayName")));
            }
            // The new model replaces the old one, so the earlier items are dropped rather than
            // added to.
            fixtureTypeName.setModel(Model);
        } catch (Exception Ex) {
            // If the request fails, the combo box keeps its previous model, which is empty on
            // first open.
            ExceptionHandling.ProcessSysIo(Ex, true);
        }
    }                             
    
    private void initComponents() {
        jLabel1 = new JLabel();
        databasePath = new JTextField();
        Browse = new JButton();
        Exit = new JButton();
        jLabel2 = new JLabel();
        fixtureTypeName = new JComboBox();
        ImportFixture_ = new JButton();
        jLabel3 = new JLabel();
        jScrollPane3 = new JScrollPane();
        results = new JTextArea();

        // Closing the window disposes it, the same as Exit does, instead of only hiding it or
        // ending the application.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("LPC Moving Light Database");
        setMinimumSize(new Dimension(400, 200));
        setPreferredSize(new Dimension(500, 300));
        setLocation(10, 10);
        // The first column holds the labels and does not grow; columns are 10 px apart. The row
        // spec is empty, so rows come from the "newline" constraints below.
        getContentPane().setLayout(new MigLayout(
            "fill, insets 10 10",
            // columns
            "[grow 0]10[]10[][]",
            // rows
            ""));
        // The fixture list is loaded from here, so the request runs only once the window is
        // actually shown.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                WindowOpened(e);
            }
        });
        
        // ---- jLabel1 ----
        jLabel1.setText("Database Path:");
        add(jLabel1, "align right");
        
        // ---- databasePath ----
        databasePath.setText("");
        add(databasePath, "growx, pushx");
        
        // ---- Browse ----
        Browse.setText("Browse");
        Browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                BrowseActionPerformed(e);
            }
        });
        add(Browse, "");
        
        // ---- Exit ----
        Exit.setText("Exit");
        Exit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ExitActionPerformed(e);
            }
        });
        // Skips one cell and spans two rows, so Exit sits to the right of both the path row and
        // the fixture row.
        add(Exit, "skip 1, spany 2");
        
        // ---- jLabel2 ----
        jLabel2.setText("Fixture:");
        add(jLabel2, "newline, align right");
        
        // ---- fixtureTypeName ----
        add(fixtureTypeName, "span 2");
        
        // ---- ImportFixture_ ----
        ImportFixture_.setText("Import Fixture");
        ImportFixture_.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ImportFixture_ActionPerformed(e);
            }
        });
        add(ImportFixture_, "newline, skip 1");
        
        // ---- jLabel3 ----
        jLabel3.setText("Results:");
        add(jLabel3, "newline, spanx, split 2, gapright 10");
        
        // ======== jScrollPane3 ========
        {
            
            // ---- results ----
            results.setColumns(20);
            // A monospaced font keeps columns in the import log aligned.
            results.setFont(new Font("Courier New", Font.PLAIN, 13));
            results.setRows(5);
            results.setTabSize(4);
            jScrollPane3.setViewportView(results);
        }
        add(jScrollPane3, "newline, spanx, growx, growy, push");
        pack();
    }

    /**
     * The chooser starts from whatever is typed in the path field. If the user cancels, it returns
     * null and the field is left unchanged.
     */
    private void BrowseActionPerformed(java.awt.event.ActionEvent evt) {
        File selected = FileSystemServices.getOpenPath(
                this,
                "Locate Access Database",
                databasePath.getText(),
                new FileFilter[]{
                    FileSystemServices.CreateFilter(
                            "MS Access Databases (*.mdb)",
                            new String[] {".mdb"})});
        if (selected != null) {
            databasePath.setText(selected.getAbsolutePath());
        }
    }

    /**
     * Every error, including an empty path or no selected fixture, is shown in the results area as
     * "Failed" plus the exception text, not passed to ExceptionHandling.
     */
    private void ImportFixture_ActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            if (Application.ConfirmOperation("Import Fixture",
                    "Importing a fixture will replace any existing definition in your Access database.\n\nAre you sure you want to proceed?",
                    true)) {
                JSONObject Params = new JSONObject();
                Params.put("MLDB_Path", databasePath.getText());
                // The selected item's value is cast to String; a value of another type throws
                // ClassCastException, which is reported as a failure.
                Params.put("TypeName", (String) ListItem.getSelectedValue(fixtureTypeName));
                //Request Url: {SysIo}/MLDB/ImportFixtureType
                //Request Body: {"MLDB_Path":{DB Path},"TypeName":{FixtureTypeName}}
                //Response Body: the import log in "Results".
                JSONObject response = SystemIO.Current.RawRequest("/MLDB/ImportFixtureType", Params, null);
                // A response without a "Results" string makes getString throw, which also ends up
                // as a "Failed" report.
                results.setText(response.getString("Results"));
            }
        } catch (Exception Ex) {
            results.setText("Failed\n\n" + Ex.toString());
        }
    }

    private void ExitActionPerformed(java.awt.event.ActionEvent evt) {
        // Hides the window and then releases its native resources, ending this window's life.
        setVisible(false);
        dispose();
    }

    private JLabel jLabel1;
    private JTextField databasePath;
    private JButton Browse;
    private JButton Exit;
    private JLabel jLabel2;
    private JComboBox fixtureTypeName;
    private JButton ImportFixture_;
    private JLabel jLabel3;
    private JScrollPane jScrollPane3;
    private JTextArea results;
}
