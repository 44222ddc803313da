package meldeto.application;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import meldeto.uielements.FileChooser;

/// <summary>
///   Provides file system services to the application.  It primarily goes through a file chooser,
///   but it is also responsible for ensuring the flash drive is present when it's required.
/// </summary>
public class FileSystemServices
{
  private static final File s_UsbRoot = new File("/mnt/flash");

  // Both devices must exist for the flash drive to be considered connected.
  private static final File s_DeviceA = new File("/dev/sda");
  private static final File s_DeviceB = new File("/dev/sdb");

  private static FileChooser s_fileChooser;
  private static FileFilter s_zipFilter;

  /// <summary>
  ///   Gets a file path relative to the USB flash drive.
  /// </summary>
  /// <remarks>Just strips off the root part of the path</remarks>
  public static String getUsbRelativePath(File fullPath)
  {
    String rv = fullPath.getAbsolutePath();
    // For example, "/mnt/flash/shows/a.zip" becomes "/shows/a.zip" with the leading separator
    // kept. Paths outside the root are returned whole.
    if (fullPath.getAbsoluteFile().toPath().startsWith(s_UsbRoot.getAbsolutePath()))
      rv = rv.substring(s_UsbRoot.getAbsolutePath().length());
    return rv;
  }

  public static File getUsbAbsolutePath(String relativePath)
  {
    return new File(s_UsbRoot, relativePath);
  }


  // Consider moving this to another location, but since it affects the file system only the FS
  // thing is done here.
  private static boolean allowUsbFlashOnly()
  {
    return Application.isEmbedded();
  }

  private static boolean usbFlashDeviceExists()
  {
    // see above
    return (s_DeviceA.exists() && s_DeviceB.exists());
  }

  /**
   * Any exception while probing counts as unavailable.
   */
  public static boolean isUsbFlashAvailable()
  {
    boolean rv = false;
    try
    {
      // Checks for a device and we can read it.
      if (usbFlashDeviceExists() && s_UsbRoot.exists())
      {
        s_UsbRoot.list();
        rv = s_UsbRoot.canRead();
      }
    }
    catch (Exception ex)
    {
    }
    return rv;
  }

  public static boolean isPathOnUsbFlash(File path)
  {
    boolean rv = false;
    if (path != null)
    {
      try
      {
        // Canonical paths resolve ".." and symbolic links before the prefix test. An IOException
        // makes the answer false.
        String usbRoot = s_UsbRoot.getCanonicalPath();
        Path pathRoot = path.getCanonicalFile().toPath();

        if (pathRoot.startsWith(usbRoot))
          rv = true;
      }
      catch (IOException ex)
      {
      }
    }
    return rv;
  }

  public static File getCurrentDirectory()
  {
    File rv = null;
    // On embedded units this returns null when the user gives up waiting for the flash drive.
    if (ensureFlashIfRequired())
    {
      ensureFileChooser();
      rv = s_fileChooser.getCurrentDirectory();
    }
    return rv;
  }


  public static void flushBuffers()
  {
    if (Application.isEmbedded())
    {
      try
      {
        Runtime.getRuntime().exec("sync").waitFor();
      }
      catch (Exception ex)
      {
        ExceptionHandling.LogAndReport(ex);
      }
    }
  }

  /// <summary>
  ///   Gets a path for the user to save a file.  The behaviour is currently different between
  ///   embedded and not.
  /// </summary>
  /// <remarks>
  ///   - This should be used for more than saving, but saving is all it is used for now.
  ///   - Can return null.
  /// </remarks>
  public static File getSavePath(Component parent, String title, String defaultFileName, String defaultExtension)
  {
    File rv = null;
    if (ensureFlashIfRequired())
    {
      ensureFileChooser();

      s_fileChooser.setDialogTitle(title);
      // Pre-fills the default name in the chooser's current directory.
      s_fileChooser.setSelectedFile(new File(s_fileChooser.getCurrentDirectory(), defaultFileName));

      if (".zip".equals(defaultExtension))
        s_fileChooser.setFileFilter(s_zipFilter);
      else
        s_fileChooser.setFileFilter(s_fileChooser.getAcceptAllFileFilter());

      // Prevent the event loop from pumping while the dialog is up.
      int choice;
      try
      {
        Application.startSystemModal();
        choice = s_fileChooser.showSaveDialog(parent);
      }
      catch (Exception ex)
      {
        ExceptionHandling.LogAndReport(ex);
        choice = JFileChooser.CANCEL_OPTION;
      }
      finally
      {
        Application.endSystemModal();
      }

      if (choice == JFileChooser.APPROVE_OPTION)
      {
        rv = s_fileChooser.getSelectedFile_Safe();
        // For example, with ".zip", "show" becomes "show.zip", while "show.v2" is kept because it
        // already contains a dot.
        if (rv != null && !rv.exists() && !rv.getName().contains("."))
          // New files named without an extension get the default one.
          rv = new File(rv.getAbsolutePath() + defaultExtension);

        // Checked after the extension is added. A rejected path shows a warning and returns null,
        // the same as a cancel.
        if (rv != null && allowUsbFlashOnly() && !isPathOnUsbFlash(rv))
        {
          displayInvalidPathWarning(parent, rv);
          rv = null;
        }
      }
    }
    return rv;
  }

  public static File getOpenPath(Component parent, String title)
  {
    return getOpenPath(parent, title, "", null);
  }
  
  public static File getOpenPath(Component parent, String title,
      String currentFilePath, FileFilter[] acceptableFileTypes)
  {
    File rv = null;
    if (ensureFlashIfRequired())
    {
      ensureFileChooser();

      s_fileChooser.setDialogTitle(title);
      s_fileChooser.setSelectedFile(new File(currentFilePath));
      // The caller's filters replace the zip filter for this dialog only. The chooser is shared,
      // so they are swapped back once the dialog closes.
      if (acceptableFileTypes != null)
      {
          s_fileChooser.removeChoosableFileFilter(s_zipFilter);
          for (FileFilter filter : acceptableFileTypes)
              s_fileChooser.addChoosableFileFilter(filter);
      }

      // Prevent the event loop from pumping while the dialog is up.
      int choice;
      try
      {
        Application.startSystemModal();
        choice = s_fileChooser.showOpenDialog(parent);
      }
      catch (Exception ex)
      {
        ExceptionHandling.LogAndReport(ex);
        choice = JFileChooser.CANCEL_OPTION;
      }
      finally
      {
        Application.endSystemModal();
      }

      if (choice == JFileChooser.APPROVE_OPTION)
      {
        rv = s_fileChooser.getSelectedFile_Safe();
        // An open dialog never returns a file that does not exist.
        if (rv != null && !rv.exists())
          rv = null;
        if (rv != null && allowUsbFlashOnly())
          if (!isPathOnUsbFlash(rv))
          {
            displayInvalidPathWarning(parent, rv);
            rv = null;
          }
      }
      
      if (acceptableFileTypes != null)
      {
          for (FileFilter filter : acceptableFileTypes)
              s_fileChooser.removeChoosableFileFilter(filter);
          s_fileChooser.addChoosableFileFilter(s_zipFilter);
      }
    }

    return rv;
  }


  private static void displayInvalidPathWarning(Component parent, File path)
  {
    Application.ShowMessageBox(parent, "Path not allowed",
      "Path:\n" + path.getAbsolutePath() + "\n is not on removable media and is not allowed.",
      JOptionPane.ERROR_MESSAGE);
  }

  /// <summary>
  ///   Checks if the environment is embedded, and if so, makes sure the flash is present.
  /// </summary>
  /// <returns>False if the flash is required and the user cancelled waiting for it.</returns>
  private static boolean ensureFlashIfRequired()
  {
    boolean succeeded = true;
    if (allowUsbFlashOnly())
      succeeded = ensureFlash();
    return succeeded;
  }

  public static boolean ensureFlash()
  {
    boolean isCancelled = false;
    String message = "Could not find USB Flash drive.\n\n" +
        "Please make sure you have connected a valid USB flash drive directly to the unit.\n\n"
        + "Click OK to rescan.";
    try
    {
      Application.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // Polls every 500 ms and asks the user after 10 s without the drive. Each OK restarts the 10
      // s wait, and cancel returns false. The main window must exist because its cursor is
      // changed.
      long nextPromptTime = System.currentTimeMillis() + 10000L;

      while (!isUsbFlashAvailable())
      {
        if (System.currentTimeMillis() < nextPromptTime)
          try
          {
            Thread.sleep(500);
          }
          catch (InterruptedException ie)
          {
          }
        else
          if (!Application.ConfirmOperation("Could not find USB Flash drive", message, false))
          {
            isCancelled = true;
            break;
          }
          else
          {
            nextPromptTime = System.currentTimeMillis() + 10000L;
            Application.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          }
      }
    }
    finally
    {
      Application.getWindow().setCursor(Cursor.getDefaultCursor());
    }
    return !isCancelled;
  }


  private static void ensureFileChooser()
  {
    if (s_fileChooser == null)
    {
      // Created once and reused by every dialog. On embedded units the restricted view confines
      // browsing to the flash root.
      s_zipFilter = CreateFilter("Zip archives", new String[]
      {
        ".zip", ".gz"
      });
      s_fileChooser = new FileChooser();
      s_fileChooser.addChoosableFileFilter(s_zipFilter);

      if (allowUsbFlashOnly())
        s_fileChooser.setFileSystemView(new RestrictedFileSystemView(s_UsbRoot));
    }

    // Point back to a location that exists.
    if (allowUsbFlashOnly() && (s_fileChooser.getCurrentDirectory() == null ||
      !s_fileChooser.getCurrentDirectory().exists() ||
      !isPathOnUsbFlash(s_fileChooser.getCurrentDirectory())))
    {
      s_fileChooser.setCurrentDirectory(s_UsbRoot);
    }
  }

  /**
   * Create a file filter that accepts directories and files with any of the given extensions.
   * @param description A description used by the filter (used by the file chooser so users can easily pick what they're after).
   * @param fileExtensions Extensions including the '.', compared case-insensitively with the part of the name from the last '.'
   * @return The new filter.
   */
  public static FileFilter CreateFilter(final String description, String[] fileExtensions)
  {
    // Matching ignores case, so ".ZIP" matches ".zip". "backup.tar.gz" tests ".gz", and a file
    // name with no dot is rejected.
    final Set<String> extensions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    Collections.addAll(extensions, fileExtensions);
    return new FileFilter()
    {
      @Override
      public boolean accept(File f)
      {
        boolean accept = f.isDirectory();
        if (!accept)
        {
          int pos = f.getName().lastIndexOf('.');
          if (pos >= 0)
          {
            String extension = f.getName().substring(pos);
            accept = extensions.contains(extension);
          }
        }
        return accept;
      }

      @Override
      public String getDescription()
      {
        return description;
      }
    };
  }

}
