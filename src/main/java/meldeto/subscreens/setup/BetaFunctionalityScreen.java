/*
 * A setup sub-screen of experimental diagnostic tools, with a column of buttons on the left and a
 * read-only text area and save button on the right. The text area and save button stay hidden
 * until a diagnostic first writes output. The Get Active Scenes, Show Monitor Info and Encoder
 * Debugging actions all pass their text to showOutput, which replaces the text, reveals both
 * controls and detaches any encoder listener. The encoder tool then registers a listener that
 * keeps appending until another report is shown or the screen is deactivated. Exit asks the parent
 * SetupScreen, supplied through setParent, to switch to the main sub-screen.
 */
package meldeto.subscreens.setup;

import com.google.common.collect.Iterables;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.application.FileSystemServices;
import meldeto.datamodel.FixtureState;
import meldeto.datamodel.TheModel;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.AttributeValuesForGroup;
import meldeto.datamodel.scene.FixtureData;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneData;
import meldeto.realtime.HardwareEncoderListener;
import meldeto.realtime.RealTimeUpdates;
import meldeto.styles.StyleManager;
import meldeto.subscreens.SubScreen;
import meldeto.sysio.SystemIO;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class BetaFunctionalityScreen extends SubScreen implements SetupScreen.ChildScreen
{
  /**
   * Null until SetupScreen calls setParent; while null, Exit does nothing.
   */
  private SetupScreen parent;
	@Override
	public void setParent(SetupScreen parent) {
		this.parent = parent; 		
	}

	public BetaFunctionalityScreen() 
	{
		super(false, false);
		initComponents();
	}
	
	/**
	 * Unregisters the encoder listener so events stop appending to a text area that is no longer
	 * on screen; clearing the field lets a later showOutput skip the removal.
	 */
	@Override
  public void screenDeactivated() 
	{
		if (_encoderListener != null)
		{
			RealTimeUpdates.removeEncoderEventListener(_encoderListener);
	    _encoderListener = null;
		}
  }

	@SuppressWarnings("serial")
  private void initComponents()
	{
		setMinimumSize(new Dimension(980, 520));		
		
		// Columns are a 50px inset, the button column, a 20px gap and a growing output column;
		// rows hold the label, the output area and the save button.
		setLayout(new MigLayout("", "50[]20[grow]10", "[]10[]10[]"));
		
		// Shared button constraint: the size group gives every button the same width, the height
		// is fixed at 0.4 inch, and wrap puts each button on its own row.
		final String ButtonStyle = "sizegroup button, height 0.4in!, wrap";

		final JLabel text = new JLabel("This functionality is under development, and may not work correctly (or at all).");	
		StyleManager.Apply(text);
		add(text, "wrap, spanx 2");

		final JPanel buttonPanel = new JPanel(new MigLayout("fill", "" , "10[]"));
		buttonPanel.setBackground(null);
		add(buttonPanel, "aligny top");

		final JButton exitButton = new JButton("Exit");		
		StyleManager.Apply(exitButton);
		exitButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { Exit_Clicked(); }
		});
		buttonPanel.add(exitButton, ButtonStyle + ", gapbottom 20");

		final JButton showChannelSourceButton = new JButton("Show Channel Sources");
		showChannelSourceButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { ShowChannelSource_Clicked(); }
		});
		StyleManager.Apply(showChannelSourceButton);
		buttonPanel.add(showChannelSourceButton, ButtonStyle);

		
		final JButton flashLogging = new JButton("USB Flash logging");
		flashLogging.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { UsbFlashLogging_Clicked(); }
		});
		StyleManager.Apply(flashLogging);
		// The logging dialog is only reachable when Application.isEmbedded() is true.
		flashLogging.setEnabled(Application.isEmbedded());			
		buttonPanel.add(flashLogging, ButtonStyle);
		
		final JButton showMonitorInfo = new JButton("Show Monitor Info");
		showMonitorInfo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { showMonitorInfo_Clicked(); }
		});
		StyleManager.Apply(showMonitorInfo);		
		buttonPanel.add(showMonitorInfo, ButtonStyle);
		
		final JButton getActiveScenes = new JButton("Get Active Scenes");
		getActiveScenes.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { getActiveScenes_Clicked(); }
		});
		StyleManager.Apply(getActiveScenes);		
		buttonPanel.add(getActiveScenes, ButtonStyle);
		
		final JButton encoderDebugging = new JButton("Encoder Debugging");
		encoderDebugging.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { encoderDebugging_Clicked(); }
		});
		StyleManager.Apply(encoderDebugging);		
		buttonPanel.add(encoderDebugging, ButtonStyle);

		diagOutput = new JTextArea();
		diagOutput.setEditable(false);
		diagOutput.setLineWrap(true);
		diagOutput.setTabSize(4);
		// The output area goes in the second column and second row; it stays hidden until
		// showOutput runs.
		outputPanel = new JScrollPane(diagOutput);
		outputPanel.setVisible(false);
		add(outputPanel, "cell 1 1, growy, growx");

		copyToFlash = new JButton("Save diagnostic output to file");
		copyToFlash.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) { copyToFlash_Clicked(); }
		});
		StyleManager.Apply(copyToFlash);		
		copyToFlash.setVisible(false);
		add(copyToFlash, "cell 1 2, alignx center, height 0.4in!");

  }

	private JTextArea diagOutput;
	private JScrollPane outputPanel;
	private JButton copyToFlash;
	
	private void ShowChannelSource_Clicked()
	{
		ShowSourcesWindow dlg = new ShowSourcesWindow();
		dlg.showModal(Application.getWindow());
	}
	
	/**
	 * Returns "N/C" for a null or empty label, so null becomes "N/C" and "Red" stays "Red".
	 */
	private String formatLabelName(String labelName)
	{
	  return (labelName != null && ! labelName.isEmpty()) ? labelName : "N/C";			            
	}

	/**
	 * Builds one block per fixture in the composite of active scenes: its name, its Color, Beam
	 * and Position labels, then the overridden attribute values for each group. It then appends
	 * the raw JSON response indented by 4 spaces. If any step throws, the text gathered so far is
	 * kept, the exception is appended, and the result is still shown.
	 */
	private void getActiveScenes_Clicked()
	{		
		StringBuilder output = new StringBuilder();		
		try
		{		  
			SceneData Scene = SystemIO.Current.Scenes_GetActiveScenesAsComposite();			
			for (Map.Entry<Integer, FixtureData> entry : Scene.getFixtureData().entrySet())
			{				
				FixtureState fs = TheModel.getInstance().getAllFixtures().get(entry.getKey());
				FixtureData sceneData = entry.getValue();				
				output.append(fs.Name).append("\n");
				output.append("\tC: ").append(formatLabelName(sceneData.getLabel(PropertyGroup.Color))).
				       append("\tB: ").append(formatLabelName(sceneData.getLabel(PropertyGroup.Beam))).
				       append("\tP: ").append(formatLabelName(sceneData.getLabel(PropertyGroup.Position))).append("\n");													
				
				for (PropertyGroup group: PropertyGroup.values())
				{				  
				  AttributeValuesForGroup values = sceneData.getAttributeOverrides(group);
				  // Groups without overrides are skipped, so no empty "Attr:" line is printed.
				  if (! Iterables.isEmpty(values))
				  {
		        output.append("\t").append(group.toString()).append(" Attr: ");				      
		        // Iterates the fixture type's attributes rather than the overrides, so values
		        // print in the type's attribute order. Override keys that match no attribute of
		        // the type are not printed.
		        for (Attribute attr: fs.Type.GetAttributesForGroup(group))
		        {		          
		          Integer val = values.getValue(attr.getKey());
		          if (val != null)
		          {
  		          output.append(attr.getName()).append(": ").append(val).
  		                 append("\t");
		          }
		        }
				  }
				}				
				output.append("\n");
			}
			JSONObject raw = SystemIO.Current.RawRequest("/RT/System/GetActiveScenes", null, null);
			output.append("Raw data:\n\n").append(raw.toString(4)).append("\n");
		}
		catch(Exception ex)
		{
			output.append("Unhandled Exception:\n\n").append(ex).append("\n");
		}		
		showOutput(output.toString());		
  }
	
	/**
	 * The single registered encoder listener, or null; showOutput and screenDeactivated unregister
	 * and clear it.
	 */
	private HardwareEncoderListener _encoderListener;
	/**
	 * showOutput replaces the text first and removes any earlier listener, so only one listener
	 * appends at a time.
	 */
	private void encoderDebugging_Clicked()
	{
		showOutput("Move the encoders to get a realtime display of the messages.\nSee if they respond correctly.\nSave the output to a file and email if needed.\n\n\n");
		_encoderListener = new HardwareEncoderListener() 
		{
			// Starts at listener creation, so the first event's "From Last" is the time since the
			// button was pressed. Each later event shows the milliseconds since the previous one,
			// for example 1500 then 1620 gives 120.
			private long _lastTime = System.currentTimeMillis();  
			@Override
			public void hardwareEncoderChanged(HardwareEncoderEvent evt) 
			{  
				long now = System.currentTimeMillis();
        appendOutput("\nGot encoder event. Encoder ID:" + evt.getInstanceID() + " Amount: " + evt.getChangeAmount() + " From Last: " + (now - _lastTime));
        _lastTime = now;
			}
		};			
		RealTimeUpdates.addEncoderEventListener(_encoderListener);    
	}

	private void copyToFlash_Clicked()
	{
		// A null file means the user cancelled the save, and nothing is written.
		final File file = FileSystemServices.getSavePath(this, "Save Diagnostic Output", "LpcDiagnostics.txt", ".txt");
		if (file != null)
		{
			try
			{					
				FileWriter out = null;
				try
				{
					// Opened with append false, so an existing file is overwritten: first the
					// diagnostic text, then the marker, then the detailed error report.
					out = new FileWriter(file, false);
					out.write(diagOutput.getText());                            
					out.write("\r\n**error log\r\n:");
					out.write(ExceptionHandling.getDetailedErrorReport());
				}
				finally
				{
					// Closing in finally releases the file even when a write fails, and
					// flushBuffers runs either way; any failure ends in the error message box.
					if (out != null)
						out.close();
					FileSystemServices.flushBuffers();
				}
			}
			catch(Exception ex)
			{
				Application.ShowMessageBox("Could not write file", "Failed to output the diagnostic logs:\n\n" + ex.toString(), JOptionPane.ERROR_MESSAGE);
			}
		}				
	}

	private void showOutput(String output)
	{
		if (_encoderListener != null)
		{
			RealTimeUpdates.removeEncoderEventListener(_encoderListener);
			_encoderListener = null;
		}
		outputPanel.setVisible(true);
		diagOutput.setText(output);
		// Putting the caret at 0 scrolls a fresh report to its top; appendOutput instead moves the
		// caret to the end so the newest line stays visible.
		diagOutput.setCaretPosition(0);
		copyToFlash.setVisible(true);		
	}
	
	private void appendOutput(String output)
	{		
		diagOutput.append(output);
		diagOutput.setCaretPosition(diagOutput.getDocument().getLength());
	}
		
	/**
	 * Logging state is held on the USB drive by which folder exists. "lpclog.d" means enabled.
	 * Disabling renames it to "lpclog.d_disabled", and enabling renames it back or creates it.
	 * Both paths are resolved once, when the class loads.
	 */
	private static File s_LogFolderPath = FileSystemServices.getUsbAbsolutePath("lpclog.d"); 
	private static File s_LogFolderDisabledPath = FileSystemServices.getUsbAbsolutePath("lpclog.d_disabled");
	
	private void UsbFlashLogging_Clicked()
	{
		String Status = "USB flash not found.";
		if (FileSystemServices.isUsbFlashAvailable())
			Status = s_LogFolderPath.exists() ? "Enabled" : "Disabled"; 
	
		String Message = "This dialog can be used to enable or disable logging to a USB flash drive.\n\nLogging Status: " + Status;
		String[] Operations = new String[] { "Enable Logging", "Disable Logging", "Cancel" };
		// Returns the chosen index, 0 to enable, 1 to disable or 2 to cancel, or -1 if the dialog
		// is closed; Cancel is the default.
		int Choice = JOptionPane.showOptionDialog(
		    Application.getWindow(),
		    Message,
		    "USB Flash Logging",
		    JOptionPane.DEFAULT_OPTION,
		    JOptionPane.PLAIN_MESSAGE,
		    null,
		    Operations,
		    Operations[Operations.length - 1]
		);
		
		// Acts only on Enable or Disable, and only when ensureFlash returns true. Choosing the
		// state already in force changes nothing on disk but still shows the status box.
		if ( (Choice == 0 || Choice == 1) && FileSystemServices.ensureFlash() )
		{				
			try
			{
				if ( Choice == 0 && !s_LogFolderPath.exists())
				{				  
					// Renaming the disabled folder back keeps its earlier logs; a new empty folder
					// is made only when none exists.
					if (s_LogFolderDisabledPath.exists())
					{
						s_LogFolderDisabledPath.renameTo(s_LogFolderPath);
					}
					else
					{
  					s_LogFolderPath.mkdirs();
					}
				}
				else if ( Choice == 1 && s_LogFolderPath.exists() )
				{
				  // delete the _disabled folder contents.
				  if (s_LogFolderDisabledPath.exists())
				  {
				    // The old disabled folder is emptied first because File.delete removes a
				    // directory only when it is empty. It must be gone before the rename can use
				    // its name.
				    for (File file: s_LogFolderDisabledPath.listFiles())
				    {
				      file.delete();
				    }
				    s_LogFolderDisabledPath.delete();
				  }

					long GiveUpWhen = System.currentTimeMillis() + 10000;
					
					// keep retrying the rename until it succeeds or the time runs out
					do
          {
					  // Reset on every pass, so the timeout's cause is the exception from the
					  // final attempt only, or null if renameTo just returned false.
					  Exception last = null;
					  try
					  {					    
					    if (s_LogFolderPath.renameTo(s_LogFolderDisabledPath))
					    {
					      break;
					    }
					  }
					  catch(Exception ex)
					  {					    
					    last = ex;
					  }
					  
					  if (System.currentTimeMillis() > GiveUpWhen)
					  {
					    throw new Exception("Time out while trying to disable logging.", last);
					  }
          } while (true);
				}
				// The state is read back from disk, so the message reflects what actually
				// happened.
				Application.ShowMessageBox("USB Flash Logging", "USB Flash logging is now " + (s_LogFolderPath.exists() ? "Enabled" : "Disabled"), JOptionPane.INFORMATION_MESSAGE);
				
			}
			catch(Exception ex)
			{
				// Failures, including the 10-second rename timeout, are logged and reported here
				// instead of reaching the caller.
				ExceptionHandling.LogAndReport(ex);
			}
		}
	}

	/**
	 * Lists each screen device's default configuration bounds, with a blank line between devices.
	 * For example, two monitors would give "Device #1 of 2" followed by a line such as "left: 0
	 * top: 0   1920 x 1080".
	 */
	private void showMonitorInfo_Clicked()
	{
	  StringBuilder info = new StringBuilder();	  
	  GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	  GraphicsDevice[] gs = ge.getScreenDevices();

	  for (int j = 0; j < gs.length; j++) 
	  {
	    if(j>0)
	    {
	    info.append("\n");
	    }

	    info.append("Device #").append(j + 1).append(" of ").append(gs.length).append("\n");
	    
	    GraphicsConfiguration config = gs[j].getDefaultConfiguration();                             

	    Rectangle bounds = config.getBounds();
    
	    info.append("\t").append(String.format("left: %d top: %d   %d x %d", bounds.x, bounds.y, bounds.width, bounds.height)).append("\n");	    
	  }
	  
	  showOutput(info.toString());	  
  }
	
	private void Exit_Clicked()  
	{
		if (parent != null)
		{
			parent.setSubScreen(new MainSubScreen());
		}
	}  
}
