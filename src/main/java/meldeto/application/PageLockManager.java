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
    }
  }

  private void ensureValues()
  {
    if (_locks == null)
      try
      {
        // The map is assigned before the request, so a failed load leaves it empty or partial. It
        // is not reloaded until the area changes.
        _locks = Maps.newHashMap();

        for (Location l : SystemIO.Current.Scenes_GetPageLocks(_area))
          _locks.put(l.getNumber(), l.getPage());
      }
      catch (Exception ex)
      {
        ExceptionHandling.ProcessSysIo(ex, true);
      }

  }

  public Integer getLockedPage(int number)
  {
    ensureValues();
    // Returns null for a number with no lock.
    return _locks.get(number);
  }

  public void setLock(int number, Integer page) throws Exception
  {
    ensureValues();

    // The cache is updated before the server call. If that call throws, the cache still holds the
    // new page.
    _locks.put(number, page);
    SystemIO.Current.Scenes_SetPageLock(_area, number, page);
  }
}
