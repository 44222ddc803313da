package meldeto.application;

import com.google.common.collect.Maps;

import java.util.Map;

import meldeto.sysio.Area;
import meldeto.sysio.Location;
import meldeto.sysio.SystemIO;

/**
 * Caches the page lock for each number in one area, loaded from the server on first use.
 */
public class PageLockManager
{
  private Map<Integer, Integer> _locks;
  /** Set after a failed load, so the retries that follow are logged but not reported again. */
  private boolean _loadFailed;

  private Area _area;

  /// <summary>
  ///   Sets the area; the cached locks are reloaded from the server when the area changes.
  /// </summary>
  public void setArea(Area area)
  {
    if (_area != area)
    {
      _area = area;
      _locks = null;
      _loadFailed = false;
    }
  }

  private void ensureValues()
  {
    if (_locks == null)
      try
      {
        // The map is assigned only after the request succeeds, so a failed load is retried on
        // next use. Only the first failure in a row is reported to the user.
        Map<Integer, Integer> locks = Maps.newHashMap();

        for (Location l : SystemIO.Current.Scenes_GetPageLocks(_area))
          locks.put(l.getNumber(), l.getPage());
        _locks = locks;
        _loadFailed = false;
      }
      catch (Exception ex)
      {
        ExceptionHandling.ProcessSysIo(ex, !_loadFailed);
        _loadFailed = true;
      }

  }

  public Integer getLockedPage(int number)
  {
    ensureValues();
    // Returns null for a number with no lock.
    return _locks == null ? null : _locks.get(number);
  }

  public void setLock(int number, Integer page) throws Exception
  {
    ensureValues();

    // The cache is updated only after the server call succeeds.
    SystemIO.Current.Scenes_SetPageLock(_area, number, page);
    if (_locks != null)
      _locks.put(number, page);
  }
}
