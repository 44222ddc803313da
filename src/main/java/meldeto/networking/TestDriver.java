/*
 * A Swing window for sending hand-built HTTP requests to a server over TCP or UDP and showing the
 * response status, headers, body and elapsed time. The constructor builds the form, then loads
 * request templates from a bundled text resource into a sorted combo box and preselects one.
 * Picking a template fills the URL and body fields and switches the content type to its third
 * entry. Execute reads the fields and sends either through HttpServices with a listener (TCP) or
 * through HttpUdp (UDP). Both paths end in displayRequest, which may pretty-print JSON and
 * tabulate a ChannelData field.
 */
package meldeto.networking;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import meldeto.application.ResourceManager;
import meldeto.sysio.SystemIO;
import meldeto.util.Level;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.json.JSONObject;

public class TestDriver extends JFrame
{
	/**
	 * The protocol radio buttons write these into the port field. The field is parsed only at
	 * execute time, so a port typed by hand is the one used.
	 */
	private final int DEFAULT_TCP_PORT = 5000; 
	private final int DEFAULT_UDP_PORT = 4031; 

	private JComboBox ContentType;
	private JButton ExecuteButton;
	private JButton Exit;
	private JTextField Port;
	private JTextArea RequestContents;
	private JTextArea ResponseBody;
	private JTextArea ResponseHeaders;
	private JLabel ResponseSummary;
	private JTextField Server;
	private JTextField Url;
	private JComboBox commandTemplatesList;
	private JRadioButton protocolTCP;
	private JRadioButton protocolUDP;
	private JCheckBox reformatJSON;

	/** Creates new form TestDriver */
	public TestDriver()
	{
		// Must run first, because the template loading below fills commandTemplatesList, which is
		// created there.
		initComponents(); 

		ArrayList<Command> List = new ArrayList<Command>();
		
		// An IOException is swallowed. The list keeps the templates already flushed, but the
		// template being read when the error happened is lost.
		try
		{
			// Read command templates from the text file.
			BufferedReader Reader = 
				new BufferedReader(
					new InputStreamReader(ResourceManager.getStream("/meldeto/networking/CommandTemplates.txt")));
			
			try
			{		
				StringBuilder Request = new StringBuilder();
				String Url = null;
                
				String line;
	            // Format: a line starting with "/" opens a new template whose URL is that line,
	            // and the following lines up to the next "/" line form its body, each ending in
	            // "\n". For example "/A", "x", "y", "/B" gives Command("/A", "x\ny\n"). Lines
	            // before the first URL are dropped.
	            while ((line = Reader.readLine()) != null)
	            {
	            	if(line.startsWith("/"))
	            	{
	            		// Flushes the previous template before starting the next one. The first
	            		// URL line has nothing to flush.
	            		if(Url != null)
	            			List.add(new TestDriver.Command(Url, Request.toString()));

	            		Url = line;
	            		Request.setLength(0);
	            	}
	            	else
	            	{
	            		if(Url != null)
	            		{
	            			Request.append(line);
	            			Request.append("\n");
	            		}
	            	}
	            }

	            // The last template has no following "/" line, so it is flushed here.
	            if(Url != null)
        			List.add(new TestDriver.Command(Url, Request.toString()));
			}
			finally
			{
		        Reader.close();
			}
		}
		catch(IOException ex) {}

		// Sorting uses case-sensitive String.compareTo on the URL, so uppercase letters sort
		// before lowercase.
		Collections.sort(List, new Comparator<TestDriver.Command>()
		{
			@Override
			public int compare(TestDriver.Command o1, TestDriver.Command o2) 
			{
				return o1.Url.compareTo(o2.Url);
			}
		});

		// Command.toString returns the URL, so the combo box lists URLs.
		commandTemplatesList.setModel(new DefaultComboBoxModel(List.toArray()));
		// Guava's Iterables.find throws NoSuchElementException when nothing matches, so the
		// template resource must hold this URL (matched ignoring case). Selecting it fires the
		// combo's action listener, which fills the URL and body fields.
		commandTemplatesList.setSelectedItem(
			Iterables.find(List, new Predicate<Command>()
			{
				@Override
				public boolean apply(Command input)
				{
					return input.Url.equalsIgnoreCase("/System/GetCapabilities");
				}
			}));
	}

	private void initComponents() 
	{
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("LPC Network Testing");
		setMinimumSize(new Dimension(750, 400));
		setPreferredSize(new Dimension(750, 600));
		setLocation(10, 10);
		// Four columns, the first of which does not grow. Rows are started by the "newline"
		// constraints below.
		getContentPane().setLayout(new net.miginfocom.swing.MigLayout("fill, insets 10 10", "[grow 0]10[]10[][]", ""));

		add(new javax.swing.JLabel("Server:"), "align right");

		this.Server = new javax.swing.JTextField();
		Server.setText("localhost");
		add(Server, "growx, pushx");

		Exit = new javax.swing.JButton();
		Exit.setText("Exit");
		Exit.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt) 
			{
				TestDriver.this.ExitActionPerformed(evt);
			}
		});
		// "skip 1" leaves a cell empty so Exit lands in the last column, spanning the server and
		// protocol rows.
		add(Exit, "skip 1, spany 2");
		
		add(new javax.swing.JLabel("Protocol:"), "newline, align right");
		
		// The group makes TCP and UDP mutually exclusive.
		ButtonGroup protocol = new javax.swing.ButtonGroup();

		protocolTCP = new JRadioButton();
		protocol.add(protocolTCP);
		protocolTCP.setSelected(true);
		protocolTCP.setText("TCP");
		protocolTCP.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				TestDriver.this.protocolTCPActionPerformed(evt);
			}
		});

		protocolUDP = new JRadioButton();
		protocol.add(protocolUDP);
		protocolUDP.setText("UDP");
		protocolUDP.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				TestDriver.this.protocolUDPActionPerformed(evt);
			}
		});

		// "split 4" packs TCP, UDP, the port label and the port field into one cell.
		add(protocolTCP, "split 4");
		add(protocolUDP, "");

		JLabel portlabel = new javax.swing.JLabel("Port:");
		portlabel.setHorizontalAlignment(SwingConstants.RIGHT);
		add(portlabel, "pushx, growx");
			
		this.Port = new javax.swing.JTextField();
		Port.setColumns(5);
		// Starts at the TCP default because TCP is preselected.
		Port.setText(Integer.toString(DEFAULT_TCP_PORT));
		add(Port, "");

		add(new javax.swing.JLabel("Stock Requests:"), "");

		add(new javax.swing.JLabel("Url:"), "newline, align right");

		Url = new javax.swing.JTextField();
		add(Url, "growx");

		commandTemplatesList = new JComboBox();
		commandTemplatesList.setMaximumRowCount(15);
		commandTemplatesList.addActionListener(new java.awt.event.ActionListener() 
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				TestDriver.this.commandTemplatesListActionPerformed(evt);
			}
		});
		add(commandTemplatesList, "");

		add(new javax.swing.JLabel("Content Type:"), "newline, align right");

		ContentType = new javax.swing.JComboBox();
		// Index 0 is a placeholder meaning no content type and no body are sent. SetHttpPostUI
		// selects index 2.
		ContentType.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "***GET***", "text/plain", "application/json" }));
		ContentType.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt) 
			{
				TestDriver.this.ContentTypeActionPerformed(evt);
			}
		});
		add(ContentType, "span 2");

		javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();

		RequestContents = new javax.swing.JTextArea();
		RequestContents.setColumns(20);
		RequestContents.setRows(5);
		RequestContents.setTabSize(4);
		jScrollPane1.setViewportView(RequestContents);

		add(new javax.swing.JLabel("Request Contents:"), "newline, spanx");
		add(jScrollPane1, "newline, spanx, growx, wrap");

		ExecuteButton = new javax.swing.JButton();
		ExecuteButton.setText("Execute Request");
		ExecuteButton.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				TestDriver.this.ExecuteButtonActionPerformed(evt);
			}
		});
		add(ExecuteButton, "spanx, split 3");

		add(new javax.swing.JLabel("Response:"), "gapleft 10");

		ResponseSummary = new javax.swing.JLabel();
		add(ResponseSummary, "spanx, growx");

		add(new javax.swing.JLabel("Response Headers:"), "newline, gaptop 15, spanx");

		javax.swing.JScrollPane jScrollPane4 = new javax.swing.JScrollPane();

		ResponseHeaders = new javax.swing.JTextArea();
		ResponseHeaders.setColumns(20);
		ResponseHeaders.setRows(5);
		ResponseHeaders.setTabSize(4);
		jScrollPane4.setViewportView(ResponseHeaders);

		add(jScrollPane4, "newline, spanx, growx");

		add(new javax.swing.JLabel("Response Body:"), "newline, spanx, split 2, gapright 10");
		
		reformatJSON = new JCheckBox();
		reformatJSON.setSelected(true);
		reformatJSON.setText("Reformat JSON");
		add(reformatJSON, "spanx");

		JScrollPane jScrollPane3 = new javax.swing.JScrollPane();

		ResponseBody = new javax.swing.JTextArea();
		ResponseBody.setColumns(20);
		// A fixed-width font keeps the channel table from transformBody in aligned columns.
		ResponseBody.setFont(new java.awt.Font("Courier New", 0, 13));
		ResponseBody.setRows(5);
		ResponseBody.setTabSize(4);
		jScrollPane3.setViewportView(ResponseBody);

		add(jScrollPane3, "newline, spanx, growx, growy, push");
		pack();
	}

	/**
	 * Sends one request from the current field values and reports the result; any exception
	 * replaces the body with its text and leaves the headers area as it was.
	 */
	private void ExecuteButtonActionPerformed(java.awt.event.ActionEvent evt) 
	{
		String type = null;
		String contents = null;

		// With the placeholder selected, type and contents stay null even if the text area holds
		// text.
		if (ContentType.getSelectedIndex() > 0) 
		{   
			type = (String) ContentType.getSelectedItem();
			contents = RequestContents.getText();
		}
        
		try 
		{
			// Taken before connecting, so the reported time includes connection setup.
			long StartTime = System.currentTimeMillis();
			long EndTime;

			if(protocolTCP.isSelected())
			{
				DiagnosticResponseParser Parser = new DiagnosticResponseParser();
		        // Integer.parseInt throws NumberFormatException on a non-numeric port, which lands
		        // in the catch below as "Failed".
		        HttpServices.Request(Server.getText(), Integer.parseInt(Port.getText()), 
		        		Url.getText(), type, contents, null,
		        		Parser);
		        // The end time is stamped by the listener in OnResponse, not when Request returns.
		        EndTime = Parser.EndTime;
			}
			else
			{
				// Starts as null so the finally block closes the socket only if the constructor
				// succeeded.
				HttpUdp Udp = null;
				try
				{
					Udp = new HttpUdp(Server.getText(), Integer.parseInt(Port.getText()));

					HttpResponse Response = Udp.MakeRequest(Url.getText(), type, contents);
			        // Stamped before header joining and display, so formatting is not counted.
			        EndTime = System.currentTimeMillis();
					
					StringBuilder header = new StringBuilder();
					for(String Line : Response.getHeaderLines())
						header.append(Line).append("\n");
					
					displayRequest(Response.findHeaderValue("Content-Type"), 
									Response.findHeaderValue("Content-Length"),
									header.toString(),
									Response.getBodyAsString());
				}
				finally
				{
					if(Udp != null)
						Udp.close();
				}
			}

	        long Diff = EndTime - StartTime;
		    ResponseSummary.setText("Complete. Time Taken: " + Diff + " ms");	
		} 
		catch(Exception Ex) 
		{
			ResponseSummary.setText("Failed");
			ResponseBody.setText(Ex.toString());
		}
	}

	private void ContentTypeActionPerformed(java.awt.event.ActionEvent evt) 
	{
		// The body can be edited only when a real content type is chosen.
		RequestContents.setEnabled(ContentType.getSelectedIndex() > 0);
	}
	
	private void commandTemplatesListActionPerformed(java.awt.event.ActionEvent evt)
	{
		// An index of -1 means nothing is selected.
		if(commandTemplatesList.getSelectedIndex() > -1)
		{
			Command Current = (Command)commandTemplatesList.getSelectedItem();
			// Every template is loaded as a request with a body, which switches the content type
			// to index 2.
			SetHttpPostUI(Current.Url, Current.Request);
		}
	}

	private void ExitActionPerformed(java.awt.event.ActionEvent evt) 
	{
		setVisible(false);
		dispose(); 
	}

	private void protocolUDPActionPerformed(java.awt.event.ActionEvent evt)
	{
		// Switching protocol overwrites any port typed by hand.
		Port.setText(Integer.toString(DEFAULT_UDP_PORT));
	}
	
	private void protocolTCPActionPerformed(java.awt.event.ActionEvent evt)
	{
		Port.setText(Integer.toString(DEFAULT_TCP_PORT));
	}

	@SuppressWarnings("unused")
	private void SetHttpGetUI(String url)
	{
		ContentType.setSelectedIndex(0);
		Url.setText(url);
		RequestContents.setText(null);
	}
	
	private void SetHttpPostUI(String url, String PostContents)
	{
		// Selecting index 2 fires the content-type listener, which enables the body area.
		ContentType.setSelectedIndex(2);
		Url.setText(url);
		RequestContents.setText(PostContents);
	}
	
	/**
	 * Callback for the TCP path: it stamps the finish time, builds the header text and hands
	 * everything to displayRequest.
	 */
	private class DiagnosticResponseParser implements HttpServices.HttpResponseListener
	{
		// Public
		public long EndTime;
		public boolean Success;
	
		// Overrides
		@Override
		public void OnResponse(int StatusCode, HttpMethod Response) throws Exception 
		{
            // Stamped first, so reading the body is not counted in the time shown.
            EndTime = System.currentTimeMillis();
			
			String Body = Response.getResponseBodyAsString();

			// Either header may be absent. A missing one is passed on as null, and a null content
			// type skips body transformation.
			Header temp = Response.getResponseHeader("Content-Type");
			
			String ContentType = null;
			String ContentLength = null;
			
			if(temp != null)
				ContentType = temp.getValue();

			temp = Response.getResponseHeader("Content-Length");
			if(temp != null)
				ContentLength = temp.getValue();
			
			StringBuilder Head = new StringBuilder();
			// The status line comes first. No separator is added between headers, so the line
			// breaks must come from toExternalForm's own output.
			Head.append(Response.getStatusLine().toString()).append("\n");
			for(Header H : Response.getResponseHeaders())
				Head.append(H.toExternalForm());
			
			displayRequest(ContentType, ContentLength, Head.toString(), Body);
			
    		// True only for status 200; any other code, including other 2xx, counts as
    		// unsuccessful.
    		Success = (StatusCode == 200);
		}
	};
	
	private void displayRequest(String ContentType, String ContentLength, String Headers, String Body)
	{
		// Transforms only when both the type and the body are known.
		if(ContentType != null && Body != null)
			Body = transformBody(ContentType, ContentLength, Body);
		
		ResponseBody.setText(Body);
		// Moves the caret to the start so the view shows the top of the body.
		ResponseBody.setCaretPosition(0);
		ResponseHeaders.setText(Headers);
	}
	
	private String transformBody(String ContentType, String ContentLength, String Body)
	{
		// Drops parameters, so "application/json; charset=utf-8" becomes "application/json".
		if(ContentType.contains(";"))
			ContentType = ContentType.substring(0, ContentType.indexOf(';'));
		
		// Needs a positive Content-Length, so JSON without that header is shown untouched.
		// parseInt runs outside the try, so a non-numeric length propagates to the caller's catch.
		if(ContentType.equalsIgnoreCase("application/json") 
			&& (ContentLength != null && Integer.parseInt(ContentLength) > 0))
		{
			try
			{
				// Only a top-level JSON object parses here; an array or any invalid text goes to
				// the catch.
				JSONObject J = new JSONObject(Body);
				
				if(reformatJSON.isSelected())
					Body = J.toString(4);

				// The marker is appended whether or not the body was reformatted.
				Body += "\n\n//[JSON Validated]";

				if(J.has("ChannelData"))
				{
					// The field is decoded from base64 with one byte per channel, and channels are
					// numbered from 1.
					byte[] Channels = SystemIO.FromBase64(J.getString("ChannelData"));
					StringBuilder ChannelRow = new StringBuilder();
					StringBuilder ValueRow = new StringBuilder();

					for(int Index = 0, Channel = 1; Index < Channels.length; ++Index, ++Channel)
					{
						ChannelRow.append(String.format(" %3d", Channel));
						ValueRow.append(" ");

						Level L = Level.fromValue(Channels[Index]);
						// A zero level shows blanks. Otherwise the percent is padded to width 4 to
						// match " %3d": 5 gives "   5", 42 gives "  42", 100 gives " 100".
						if(L.getValue() == 0)
							ValueRow.append("   ");
						else
						{
							if(L.getPercent() < 100)
								ValueRow.append(" ");
							if(L.getPercent() < 10)
								ValueRow.append(" ");

							ValueRow.append(L.getPercent());
						}
						
						// Emits a pair of rows every 12 channels. With 30 channels, rows for 1–12
						// and 13–24 are written here, and 25–30 are written after the loop.
						if((Channel % 12) == 0)
						{
							Body += "\n" + ChannelRow.toString() + "\n" + ValueRow.toString();
							ChannelRow.setLength(0);
							ValueRow.setLength(0);
						}
					}

					if(ChannelRow.length() > 0)
						Body += "\n" + ChannelRow.toString() + "\n" + ValueRow.toString();
				}
			}
			catch(Exception Ex) 
			{
				// A failure during channel tabulation lands here after the validated marker was
				// already appended, so both markers can appear.
				Body += "\n\n//[Not valid Json!\n" + Ex.toString() + "]";
			}
		}
		
		return Body;
	}

	/**
	 * A request template: a URL and its body text. toString returns the URL so the combo box shows
	 * it.
	 */
	public static class Command
	{
		// Public Data
		public String Url;
		public String Request;
		
		// Construction
		public Command(String url, String request)
		{
			Url = url;
			Request = request;
		}
		
		// Overrides
		@Override
		public String toString() 
		{
			return Url;
		}
	}

	// *************************************************************************
	// *  Main
	// *************************************************************************
	public static void main(String[] args) 
	{
		// Builds and shows the window on the Swing event thread.
		java.awt.EventQueue.invokeLater(new Runnable() 
		{
			public void run() 
			{
				new TestDriver().setVisible(true);
			}
		});
	}
}
