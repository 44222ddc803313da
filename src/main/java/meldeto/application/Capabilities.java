package meldeto.application;

import com.google.common.collect.Maps;

import java.util.Map;

import meldeto.sysio.Area;
import meldeto.sysio.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Returns information about the server's capabilities not enumerated by HWCap.
public class Capabilities
{
	public static final char LINE_1 = 'A';  // The first DMX line the UI uses
	public static final int ADDRESSES_PER_LINE = 512;  // How many addresses each line has
	public static final int MAX_LOOP_COUNT = 1000;
	
	/**
	 * Per-area limits read from the "Areas" array. An area the server did not list reads as Count
	 * 0, PageCount 0 and SupportsSteps false, because getAreaCapabilities supplies that entry.
	 */
	private static class AreaCapabilities
	{
		public int Count;
		
		// 1 for areas that don't support pages.
		public int PageCount;
		
		// True if this area type supports steps, and steps should be shown.
		public boolean SupportsSteps;
	}
	
	// Cached values.
	private static int s_numberOfChannels = -1;
	private static int s_numberOfDmxLines = -1;
	/**
	 * These stay at -1 until Update runs, and the getters return -1 until then.
	 */
	private static float s_MaxTimingValue = -1;
	private static int s_MaxChaseRateBpm = -1;
	private static int s_MinChaseRateBpm = -1;
	private static float s_MaxStackStep = -1;
	private static int s_softMenuKeyCount;
	private static String s_stackName;
	
	private static Map<Area, AreaCapabilities> s_AreaCapabilities = Maps.newEnumMap(Area.class);
	
	/// <summary>
	///   Updates with previously retrieved information about the server's capabilities.
	/// </summary>
	static void Update(JSONObject capabilities) throws JSONException {
		s_numberOfChannels = capabilities.getInt("ChannelCount");
		s_numberOfDmxLines = capabilities.getInt("DmxLineCount");
		s_MaxChaseRateBpm = capabilities.getInt("MaximumChaseRateBPM");
		s_MinChaseRateBpm = capabilities.getInt("MinimumChaseRateBPM");
		s_MaxTimingValue = (float)capabilities.getDouble("MaximumTiming");
		s_MaxStackStep = (float)capabilities.getDouble("MaximumStackStep");
		s_softMenuKeyCount = capabilities.optInt("SoftMenuKeyCount", 0);
		
		JSONArray areas = capabilities.getJSONArray("Areas");
		// A fresh map replaces the old one, so an area dropped from a later Update does not keep
		// its previous limits.
		s_AreaCapabilities = Maps.newEnumMap(Area.class);
		for (int i=0; areas != null && i < areas.length(); i++)
		{
			JSONObject item = areas.getJSONObject(i);
			Area key = Area.valueOfJson(item.getString("Area"));
			AreaCapabilities ac = new AreaCapabilities();
			ac.Count = item.getInt("Count");
			ac.PageCount = item.getInt("PageCount");
			ac.SupportsSteps = item.getBoolean("SupportsSteps");
			s_AreaCapabilities.put(key, ac);
		}

    // Any model number containing "XC" calls the stack "Stack". A missing model number falls back
    // to "Cue".
    s_stackName = capabilities.optString("ModelNumber", "").contains("XC") ? "Stack" : "Cue";
	}
	
	/// <summary>
	///   True if the capabilities returned from the server have been retrieved at least once.
	/// </summary>
	public static boolean isInitialized() {
		// The channel count serves as the marker. A server that reports 0 channels also reads as
		// not initialized.
		return s_numberOfChannels > 0;
	}
	
	public static int getMaxChaseRateBpm() {
		return s_MaxChaseRateBpm;
	}
	
	public static float getMaxStackStep() {
		return s_MaxStackStep;
	}
	
	public static float getMaxTimingValue() {
		return s_MaxTimingValue;
	}
	
	public static int getMinChaseRateBpm() {
		return s_MinChaseRateBpm;
	}
	
	public static int getNumberOfChannels() {
		return s_numberOfChannels;
	}
	
	public static int getNumberOfDmxLines() {
		return s_numberOfDmxLines;
	}
	
	public static int getCount(Area area) {
		return getAreaCapabilities(area).Count;
	}
	
	public static int getPageCount(Area area) {
		return getAreaCapabilities(area).PageCount;
	}
	
	public static boolean getSupportsPages(Area area) {
		// A PageCount of 1 means no pages. The 0 supplied for an unlisted area also means no
		// pages.
		return getAreaCapabilities(area).PageCount > 1;
	}
	
	/// <summary>
	///   Indicates if steps of the area are supported and should be shown.
	///   The stack always supports steps.
	/// </summary>
	public static boolean getSupportsSteps(Area area) {
		// STACK is answered before the lookup, which would throw if the server did not list the
		// stack.
		return area == Area.STACK || getAreaCapabilities(area).SupportsSteps;
	}
	
	/// <summary>
	///   Gets the display title of an area.
	///   For the stack, show "Stack" or "Cue" depending on the model, never pluralized.
	///   For submasters show "Playback" / "Playbacks" if steps are supported, otherwise "Submaster" / "Submasters".
	/// </summary>
	public static String getAreaTitle(Area area, boolean plural)
	{
		String rv;
		switch (area)
		{
			case SUBMASTERS: rv = Capabilities.getSupportsSteps(Area.SUBMASTERS) ?
				"Playback" : "Submaster"; break;
			case CHASE: rv = "Chase"; break;
			case SUPERFADER: rv = "Sub"; break;
			case QUICKLOOK: rv = "Quick Look"; break;
			case STACK: rv = s_stackName; plural = false; break;  // always singular
			default: throw new UnexpectedEnumerationException(area);
		}

		if (plural) {
			rv += "s";
		}

		return rv;
	}

	private static AreaCapabilities getAreaCapabilities(Area area)
	{
		AreaCapabilities rv = s_AreaCapabilities.get(area);
		
		if (rv == null)
		{
			// The stack never gets a default entry, so an unlisted stack fails here. Other
			// unlisted areas get an all-zero entry that is cached and returned on later calls.
			if (area == Area.STACK)
				throw new UnexpectedEnumerationException(area);
			rv = new AreaCapabilities();
			s_AreaCapabilities.put(area, rv);
		}
		
		return rv;
	}

	/// <summary>
	///   Gets the location following the specified location; moves to the first location of the
	///   next page after the last location on a page, or returns the specified location if there
	///   is no following one.
	/// </summary>
	public static Location getSuggestedNextLocation(Area area, Location location)
	{
		AreaCapabilities cap = getAreaCapabilities(area);
		Location rv;
		
		// For example, with Count 8 and PageCount 3, page 2 number 8 gives page 3 number 1, and
		// page 3 number 8 is returned unchanged. A null page counts as page 1, so number 8 moves
		// to page 2 number 1.
		if (location.getNumber() < cap.Count)
			rv = new Location(location.getPage(), location.getNumber() + 1);
		else if (cap.PageCount > 1
			&& (location.getPage() == null || location.getPage() < cap.PageCount))
		{
			int page = location.getPage() != null ? location.getPage() : 1;
			rv = new Location(page + 1, 1);
		}
		else
			rv = location;
		
		return rv;
	}

	public static int getSoftMenuKeyCount() {
		return s_softMenuKeyCount;
	}

	public static boolean isSupported(Area area) {
		// The stack always counts as supported and never reaches getCount, so it cannot throw
		// here.
		return area == Area.STACK || getCount(area) > 0;
	}
}
