/*
 * Logs exceptions and, for failures the user started, shows an error dialog that can save a
 * detailed report to a file picked through FileSystemServices. The report is one CRLF-separated
 * text block: the UI log, component versions and Hub errors fetched over HTTP, Java and OS
 * properties, an HTTP echo and a UDP probe, and, when embedded, console scrapes, top output and a
 * log file. Each section catches its own exception and writes the failure text in its place, so
 * one unreachable service does not stop the rest of the report. ProcessSysIo reports to the user
 * only when userInitiated is true.
 */
package meldeto.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import meldeto.networking.HttpJsonException;
import meldeto.networking.HttpUdp;
import meldeto.sysio.SystemIO;

import org.json.JSONArray;
import org.json.JSONObject;

/// <summary>
///   Provide methods to either handle exceptions or let the user know there was a problem.
///   Differentiates between user initiated and background exceptions.
/// </summary>
public class ExceptionHandling
{
  private static final String SupportEmail = "support@vendor.example";

  public static synchronized void Log(Exception ex)
  {
    // A null message is passed with the exception as the thrown value, so the record carries the
    // exception and its stack trace.
    Logger.getLogger("LPC").log(Level.SEVERE, null, ex);
  }

  public static void LogAndReport(Exception ex)
  {
    Log(ex);
    Report(ex);
  }


  /// <summary>
  ///   Provide an error to the user, offering to save an error report.
  /// </summary>
  public static void Report(Exception ex)
  {
    // Without an exception message the simple class name is shown, e.g. "NullPointerException".
    String message = "An unexpected error ocurred.\n\nDetails:\n";
    if (ex.getMessage() != null)
      message += ex.getMessage();
    else
      message += ex.getClass().getSimpleName();

    // With no main window there is no parent for the option dialog, so a plain message box is
    // shown and saving a report is not offered.
    if (Application.getWindow() == null)
    {
      Application.ShowMessageBox("Error", message, JOptionPane.ERROR_MESSAGE);
      return;
    }

    int value = JOptionPane.showOptionDialog(Application.getWindow(), message,
      "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
        new String[] { "Ok", "Save Error Report" }, "Ok");
    // showOptionDialog returns the index of the chosen button, so 1 is "Save Error Report";
    // closing the dialog gives CLOSED_OPTION (-1) and is handled like "Ok".
    if (value == 1)
    {
      String filePath = promptAndSaveErrorReportToFile();
      // A null path means no report was written (chooser cancelled, flash wait cancelled, path
      // refused, or the write failed and its error was already shown).
      if (filePath != null)
        Application.ShowMessageBox("Error Report Saved", 
            "Your error report was saved to:\n\n\t" + filePath + 
            "\n\nPlease email the file as an attachment to:\n\n\t\t" + SupportEmail, 
            JOptionPane.INFORMATION_MESSAGE);
    }
  }

  public static String promptAndSaveErrorReportToFile()
  {
    // getSavePath can return null, in which case nothing is written and null is returned.
    File file = FileSystemServices.getSavePath(Application.getWindow(), "Save Error Report", "LpcErrorReport.log", ".log");
    String rv = null;
    if (file != null)
    {
      try
      {
        FileWriter out = null;
        try
        {
          // Passing false truncates an existing file rather than appending to it.
          out = new FileWriter(file, false);
          out.write(getDetailedErrorReport());
        }
        finally
        {
          if (out != null)
            out.close();
          // flushBuffers runs "sync" on embedded systems so the file reaches the flash drive
          // before the user removes it; being in finally, it runs even after a failed write.
          FileSystemServices.flushBuffers();
        }
        // Set only once writing and closing succeeded; any exception leaves rv null.
        rv = file.getAbsolutePath();
      }
      catch (Exception ex)
      {
        Application.ShowMessageBox("Could not write Error Report",
          "Failed to output the error report:\n\n" + ex.toString(), JOptionPane.ERROR_MESSAGE);
      }
    }
    return rv;
  }

  public static void ProcessSysIo(Exception ex, boolean userInitiated)
  {
    Log(ex);
    if (userInitiated)
      Report(ex);
  }

  public static String getDetailedErrorReport()
  {
    StringBuilder rv = new StringBuilder();
    final String newline = "\r\n";
    final String blankLine = newline + newline;

    rv.append("Please email to:   " + SupportEmail);
    if (!Application.isEmbedded())
        rv.append(newline).append(new Date());
    
    // Log from this thread, if any.
    String logOutput = Application.getLogOutput();
    rv.append(blankLine).append((logOutput != null) ? logOutput : "No UI log available");

    rv.append(blankLine).append("Versions:");
    // Shared by the HTTP requests and the UDP client, so each network step waits at most about 1.5
    // s.
    final int timeoutMs = 1500;
    try
    {
      String versionLine = newline + "%s: %s";
      // The UI version is appended before the request, so it stays in the report if the version
      // query fails.
      rv.append(String.format(versionLine, "Video UI", Application.getVersion()));
      JSONObject response = SystemIO.Current.RawRequest("/System/GetComponentVersions", null, timeoutMs);
      JSONArray components = response.getJSONArray("Array");
      
      for (int i=0; i < components.length(); i++)
      {
        JSONObject component = components.getJSONObject(i);
        rv.append(String.format(versionLine,
            component.getString("ComponentName"), component.getString("Version")));
      }
    }
    catch (Exception ex)
    {
      rv.append("\r\nFailed to get versions:\r\n").append(ex).append(blankLine);
    }
    
    rv.append(blankLine).append("Hub Error log:");
    try
    {
      JSONObject response = SystemIO.Current.RawRequest("/System/GetErrors", null, timeoutMs);
      JSONArray items = response.getJSONArray("Errors");
      
      if (items.length() > 0)
      {
        for (int i=0; i < items.length(); i++)
        {
          // Converts the Hub's bare "\n" line breaks to CRLF to match the rest of the report.
          String error = items.getString(i).replaceAll("\n", newline);
          rv.append(blankLine).append(error);
        }
        rv.append(newline);
      }
      else
        rv.append(newline).append("None reported");
    }
    catch (Exception ex)
    {
      rv.append("Failed to get Hub Exceptions:\r\n").append(ex).append(blankLine);
    }
    
    try
    {
      // sun.os.patch.level has no default, so String.format prints "null" when the property is
      // absent.
      rv.append(String.format(blankLine + "Java: %s", System.getProperty("java.version", "?")))
        .append(String.format("\r\nOS: %s (%s)", System.getProperty("os.name", "?"),
            System.getProperty("os.version", "?")))
        .append(String.format("\r\nArchitecture: %s", System.getProperty("os.arch", "?")))
        .append(String.format("\r\nOS Patch Level: %s", System.getProperty("sun.os.patch.level")));
    }
    catch (Exception ex)
    {
      rv.append("Failed to get OS Version:\r\n").append(ex).append(blankLine);
    }
    
    rv.append(blankLine);
    
    try
    {
      // Check that the Hub answers over HTTP.
      SystemIO.Current.RawRequest("/Echo", null, timeoutMs);
      rv.append("Hub Echo Succeeded.\r\n");
    }
    catch (Exception ex)
    {
      rv.append("Hub Echo failed:\r\n").append(ex).append(blankLine);
    }
    
    HttpUdp udp = null;
    try
    {
      // Do an over UDP call for a request that doesn't exist.  It should fail, but only to
      // ensure the communication path works to the RT side.

      udp = new HttpUdp("localhost", 4031, timeoutMs);
      try
      {
        udp.MakeRequest("/Echo", new JSONObject());
      }
      catch (HttpJsonException ex)
      {
        // The RT side answering with the expected "Not Valid Command" error, or with details
        // lacking an "error" object, counts as a working round trip.
        JSONObject error = ex.getDetails().optJSONObject("error");
        
        // Expect an error for an unknown command, but re-throw any other reported error.
        if (error != null && !"Not Valid Command".equals(error.optString("message")))
          throw ex;
      }
      rv.append("RT Echo Succeeded.\r\n");
    }
    catch (Exception ex)
    {
      rv.append("RT Echo Failed:\r\n").append(ex).append(blankLine);
    }
    finally
    {
      // Closed in finally so the UDP client is released whether the probe succeeded or threw.
      if (udp != null)
        udp.close();
    }
    
    if (Application.isEmbedded())
    {
      rv.append(newline);
      // Reads the RT and Hub consoles from their /dev virtual console devices; each shell command
      // below is given up to 2000 ms.
      ScrapeConsole("vcs9", "RT", rv);
      rv.append(newline);
      ScrapeConsole("vcs10", "Hub", rv);
      rv.append(newline);
      GetLinuxSystemPerformance(rv);
      rv.append(newline);
      AppendFile("/Show/Temp/lpc.log", rv);
    }
    else
      rv.append(newline).append("Not on linux, skipping console scrape.");

    rv.append(blankLine + "*Log Complete*");
    return rv.toString();
  }

  /**
   * Maps the whole file read-only and decodes it with the platform default charset; a missing file
   * is noted and any read error is written into the log instead of thrown.
   */
  private static void AppendFile(String path, StringBuilder outputLog)
  {
    // Append the specified file and its contents to the log
    try
    {
      File file = new File(path);
      if (!file.exists())
        outputLog.append("File not found: ").append('"').append(path).append("\"\r\n");
      else
      {
        FileInputStream in = new FileInputStream(new File(path));
        try
        {
          FileChannel channel = in.getChannel();
          MappedByteBuffer memBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
          outputLog.append(path).append(":\r\n");
          outputLog.append(Charset.defaultCharset().decode(memBuffer).toString());
          outputLog.append("\r\nEnd of ").append(path);
        }
        finally
        {
          in.close();
        }
      }
    }
    catch (Exception ex)
    {
      outputLog.append("Append file: \"").append(path).append("\" failed:\r\n")
        .append(ex).append("\r\n\r\n");
    }
  }

  private static void GetLinuxSystemPerformance(StringBuilder outputLog)
  {
    try
    {
      // top in batch mode for a single iteration gives one plain-text snapshot instead of an
      // interactive display.
      ExecuteCommandLine exec = new ExecuteCommandLine("/bin/sh", "-c", "sudo top -b -n1");
      exec.ExcuteAndWait(2000);
      outputLog.append("System Stats (top):\r\n");
      outputLog.append(exec.getOutput());
    }
    catch (Exception ex)
    {
      outputLog.append(" \"top\" failed:\r\n").append(ex).append("\r\n\r\n");
    }
  }
  private static void ScrapeConsole(String vcs, String appName, StringBuilder outputLog)
  {
    try
    {
      // fold -w128 wraps the console text at 128 columns so long lines stay readable in the
      // report.
      ExecuteCommandLine exec = new ExecuteCommandLine("/bin/sh", "-c", "sudo cat /dev/" + vcs + " | fold -w128");
      exec.ExcuteAndWait(2000);
      outputLog.append(appName).append(" console Scrape:\r\n");
      outputLog.append(exec.getOutput());
    }
    catch (Exception ex)
    {
      outputLog.append(appName).append(" console scrape failed:\r\n").append(ex).append("\r\n\r\n");
    }
  }
}
