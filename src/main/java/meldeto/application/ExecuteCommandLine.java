package meldeto.application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs an external command and captures its output (standard output and error together).
 */
public class ExecuteCommandLine
{
  private final String[] _Command;
  private final ByteArrayOutputStream _Output = new ByteArrayOutputStream();

  public ExecuteCommandLine(String... command)
  {
    _Command = command;
  }

  /**
   * Runs the command and waits up to timeoutMs for it to end. A command still running then is
   * killed; the output read so far is kept.
   */
  public void ExcuteAndWait(long timeoutMs) throws IOException, InterruptedException
  {
    final Process process = new ProcessBuilder(_Command).redirectErrorStream(true).start();
    process.getOutputStream().close();
    // Read on a separate thread so a full pipe cannot block the command.
    Thread reader = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        byte[] buffer = new byte[4096];
        try (InputStream in = process.getInputStream())
        {
          int count;
          while ((count = in.read(buffer)) > 0)
          {
            synchronized (_Output)
            {
              _Output.write(buffer, 0, count);
            }
          }
        }
        catch (IOException ex)
        {
          // The stream closes when the process is killed.
        }
      }
    }, "ExecuteCommandLine output");
    reader.setDaemon(true);
    reader.start();
    if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS))
    {
      process.destroyForcibly();
    }
    reader.join(500);
  }

  public String getOutput()
  {
    synchronized (_Output)
    {
      return _Output.toString();
    }
  }
}
