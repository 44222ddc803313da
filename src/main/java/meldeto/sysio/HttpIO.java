/*
 * Implements the system I/O operations as calls to a remote server, each one a JSON request to a
 * fixed path such as /System/GetMode or /Data/Patch/SetActive. Nearly every method follows the
 * same path: build a JSONObject of parameters (or pass null), send it through the one HttpServices
 * instance made in the constructor, then cast the result to JSONObject and either read one key,
 * turn an array into typed objects, or return the raw JSON. The settings accessors share one pair
 * of calls, System_GetSettings and System_SetSettings. Each settings getter therefore fetches the
 * whole settings object, and each settings setter sends only its own key. Slow operations pass an
 * explicit timeout in milliseconds; the others call the three-argument Request.
 */
package meldeto.sysio;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import meldeto.datamodel.ControlFeatureStep;
import meldeto.datamodel.effects.Effect;
import meldeto.datamodel.effects.EffectGroup;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.IntensityData;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneData;
import meldeto.networking.HttpJsonException;
import meldeto.networking.HttpServices;
import meldeto.util.DmxAddress;
import meldeto.util.Iterables2;
import meldeto.util.Level;
import meldeto.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state apart from the HttpServices connection. Each public method is a single round trip
 * to the server and keeps no cache, so two calls in a row can return different data.
 */
public class HttpIO extends SystemIO {

    // Extended timeout for requests that can take a long time on the server side.
    private static final int LONG_TIMEOUT = 60 * 1000;

    /**
     * The constant names double as JSON keys in the settings object through name(), so renaming a
     * constant changes the key sent to and read from the server.
     */
    private enum SettingsParams{
        DMXOperation, BlackOutEnabled, WorkLampIntensity, ManualModeOperation, AutoSuggestLtpBoardChannels, 
        UserInterface

    }

    /**
     * Assigned once in the constructor and used by every request; all traffic for this instance
     * goes to the host and port given there.
     */
    private HttpServices _Services;

    public HttpIO(String host, int port){
        _Services = new HttpServices(host, port);
    }

    /**
     * Sends the flag under MaskedRecordOutput and passes the whole response object to the
     * IntensityData constructor.
     */
    public IntensityData System_GetIntensityOutput(boolean maskedRecordOutput) throws Exception {
        JSONObject params = new JSONObject();
        params.put("MaskedRecordOutput", maskedRecordOutput);
        return new IntensityData((JSONObject)_Services.Request("/System/GetIntensityOutput", params, true));
    }

    public JSONArray System_GetComponentVersions() throws Exception {
        // Sends no parameters; getJSONArray throws if the response lacks an Array key, so a
        // missing list is an error rather than an empty result.
        JSONObject Response = (JSONObject)_Services.Request("/System/GetComponentVersions", null, true);
        return Response.getJSONArray("Array");
    }

    /**
     * Returns the response object unchanged; FullReload is the only parameter.
     */
    public JSONObject System_GetCapabilities(boolean fullReload) throws Exception {
        JSONObject params = new JSONObject();
        params.put("FullReload", fullReload);
        JSONObject Response = (JSONObject)_Services.Request("/System/GetCapabilities", params, true);
        return Response;
    }

    public JSONArray System_GetInputEvents() throws Exception {
        // Same shape as the component version call: no parameters, and the result is the Array
        // value, which must be present.
        JSONObject Response = (JSONObject)_Services.Request("/System/GetInputEvents", null, true);
        return Response.getJSONArray("Array");
    }

    @Override
    public void System_PerformSoftwareUpdate(String filePath) throws Exception {
        JSONObject params = new JSONObject();
        params.put("Path", filePath);
        // Uses LONG_TIMEOUT, so the request may wait up to one minute for the server; the response
        // is not read.
        _Services.Request("/System/PerformSoftwareUpdate", params, false, LONG_TIMEOUT);
    }

    @Override
    public SceneData System_GetManualScene() throws Exception {
        // The whole response becomes the SceneData, with no key unwrapped.
        return new SceneData((JSONObject)_Services.Request("/System/GetManualScene", null, true));
    }

    @Override
    public void System_SetManualScene(SceneData data, EffectGroup optTargetEffectGroup, Effect optTargetEffect) throws Exception {
        JSONObject params = new JSONObject();
        // params starts empty and is handed to SetSceneData together with the scene and the
        // optional effect group and effect, so whatever SetSceneData writes is exactly what is
        // sent.
        SetSceneData(params, data, optTargetEffectGroup, optTargetEffect);
        _Services.Request("/System/SetManualScene", params, false);
    }

    @Override
    public String System_GetMode() throws Exception {
        JSONObject Response = (JSONObject)_Services.Request("/System/GetMode", null, true);
        // getString throws if Mode is missing, so a malformed response surfaces as an exception,
        // not a null mode.
        return Response.getString("Mode");
    }

    @Override
    public void System_SetMode(String mode) throws Exception {
        JSONObject params = new JSONObject();
        // The mode string is sent as given; no check against known modes happens on this side.
        params.put("Mode", mode);
        _Services.Request("/System/SetMode", params, false);
    }

    @Override
    public String System_GetSubMode() throws Exception {
        // Mirrors System_GetMode, reading the SubMode key instead.
        JSONObject Response = (JSONObject)_Services.Request("/System/GetSubMode", null, true);
        return Response.getString("SubMode");
    }

    @Override
    public void System_SetSubMode(String subMode) throws Exception {
        JSONObject params = new JSONObject();
        params.put("SubMode", subMode);
        _Services.Request("/System/SetSubMode", params, false);
    }

    @Override
    public int System_GetPage() throws Exception {
        JSONObject Response = (JSONObject)_Services.Request("/System/GetPage", null, true);
        // getInt throws if Page is missing or cannot be read as a number.
        return Response.getInt("Page");
    }

    @Override
    public void System_SetPage(int page) throws Exception {
        JSONObject params = new JSONObject();
        params.put("Page", page);
        _Services.Request("/System/SetPage", params, false);
    }

    @Override
    public ManualModeOperation System_GetManualModeOperation() throws Exception {
        // Fetches the full settings object just to read one key; DmxMode, blackout and work lamp
        // getters do the same round trip.
        JSONObject Response = this.System_GetSettings();
        // The stored string is turned back into the enum by ManualModeOperation.valueOfJson, while
        // the setter writes mode.name(), so both methods must agree on that text form.
        return ManualModeOperation.valueOfJson(Response.getString(SettingsParams.ManualModeOperation.name()));
    }

    @Override
    public void System_SetManualModeOperation(ManualModeOperation mode) throws Exception {
        JSONObject params = new JSONObject();
        // Only this one key is put in params, so the request carries a partial settings object.
        params.put(SettingsParams.ManualModeOperation.name(), mode.name());
        this.System_SetSettings(params);
    }

    public DmxMode System_GetDmxOperation() throws Exception {
        JSONObject Response = this.System_GetSettings();
        // DmxMode.valueOf throws IllegalArgumentException if the stored text is not exactly one of
        // the constant names, the same form the setter writes with name().
        return DmxMode.valueOf(Response.getString(SettingsParams.DMXOperation.name()));
    }

    @Override
    public void System_SetDmxOperation(DmxMode mode) throws Exception {
        JSONObject params = new JSONObject();
        // Written as mode.name(), the same text System_GetDmxOperation feeds back to
        // DmxMode.valueOf.
        params.put(SettingsParams.DMXOperation.name(),mode.name());
        this.System_SetSettings(params);
    }

    @Override
    public boolean System_GetBlackOutOperation() throws Exception {
        JSONObject Response = this.System_GetSettings();
        // getBoolean throws when BlackOutEnabled is missing or cannot be read as a boolean.
        return Response.getBoolean(SettingsParams.BlackOutEnabled.name());
    }

    @Override
    public void System_SetBlackOutOperation(boolean enable) throws Exception {
        JSONObject params = new JSONObject();
        params.put(SettingsParams.BlackOutEnabled.name(), enable);
        this.System_SetSettings(params);
    }

    @Override
    public void System_SetWorkLampIntensity(Level intensity) throws Exception {
        JSONObject params = new JSONObject();
        // The Level is stored as its integer from getValue, which the getter reads back with
        // Level.fromValue.
        params.put(SettingsParams.WorkLampIntensity.name(), intensity.getValue());
        this.System_SetSettings(params);
    }

    @Override
    public Level System_GetWorkLampIntensity() throws Exception {
        JSONObject Response = this.System_GetSettings();
        // getInt throws when the key is missing; the integer is converted back with
        // Level.fromValue.
        return Level.fromValue(Response.getInt(SettingsParams.WorkLampIntensity.name()));
    }

    @Override
    public boolean System_GetAutoSuggestLtpBoardChannels() throws Exception {
        JSONObject Response = this.System_GetSettings();
        // Read from the full settings object like the other getters; getBoolean throws if the key
        // is absent.
        return Response.getBoolean(SettingsParams.AutoSuggestLtpBoardChannels.name());
    }

    @Override
    public void _System_SetAutoSuggestLtpBoardChannels(boolean set) throws Exception {
        JSONObject params = new JSONObject();
        // Sends only AutoSuggestLtpBoardChannels inside the settings request.
        params.put(SettingsParams.AutoSuggestLtpBoardChannels.name(), set);
        this.System_SetSettings(params);
    }

    @Override
    public JSONObject System_GetUserIntefaceData() throws Exception {
        JSONObject Response = this.System_GetSettings();
        // Uses optJSONObject, so a missing or non-object UserInterface value gives null instead of
        // an exception.
        return Response.optJSONObject(SettingsParams.UserInterface.name());
    }

    @Override
    protected void _System_SetUserIntefaceData(JSONObject data) throws Exception {
        JSONObject params = new JSONObject();
        // The caller's JSONObject is placed as a nested value under UserInterface, not merged into
        // the top level.
        params.put(SettingsParams.UserInterface.name(), data);
        this.System_SetSettings(params);
    }

    @Override
    public ArtNetConfiguration System_GetArtNetConfiguration() throws Exception {
        JSONObject Response = this.System_GetSettings();
        // optJSONObject returns null when the key is missing or not an object.
        JSONObject Data = Response.optJSONObject("ArtNetConfiguration");
        if(Data == null){
            // An empty object replaces null, so ArtNetConfiguration is always built from a
            // non-null JSONObject.
            Data = new JSONObject();
        }
        return new ArtNetConfiguration(Data);
    }

    @Override
    public void System_SetArtNetConfiguration(ArtNetConfiguration config) throws Exception {
        JSONObject ANConfig = new JSONObject();
        // config writes its fields into the new object, which is then nested under the
        // ArtNetConfiguration key to match what the getter reads.
        config.toJson(ANConfig);
        JSONObject params = new JSONObject();
        params.put("ArtNetConfiguration", ANConfig);
        this.System_SetSettings(params);
    }

    protected JSONObject System_GetSettings() throws Exception {
        // Every settings getter in this class goes through here; the response is returned whole
        // and each caller picks its own key.
        JSONObject Response = (JSONObject)_Services.Request("/System/GetSettings", null, true);
        return Response;
    }

    protected void System_SetSettings(JSONObject settings) throws Exception {
        // Every settings setter builds a params object holding only its own key and sends it here.
        _Services.Request("/System/SetSettings", settings, false);
    }

    @Override
    public boolean System_ShutDown() throws Exception {
        JSONObject Response = (JSONObject)_Services.Request("/System/ShutDown", null, true);
        // Defaults to false when ExitManually is absent.
        return Response.optBoolean("ExitManually", false);
    }

    @Override
    public void System_UpdateLibrary(String path) throws Exception {
        // 3 * 60 * 1000 gives 180000 ms, three times LONG_TIMEOUT.
        int _3Minutes = 3 * 60 * 1000;
        JSONObject params = new JSONObject();
        params.put("Path", path);
        // Only the library update gets this longer local timeout.
        _Services.Request("/System/UpdateLibrary", params, false, _3Minutes); 
    }

    @Override
    public int System_GetHighestActiveBoardChannel() throws Exception {
        JSONObject Response = (JSONObject)_Services.Request("/System/GetHighestActiveBoardChannel", null, true);
        // getInt throws if Channel is missing.
        return Response.getInt("Channel");
    }

    @Override
    public Iterable<Source> System_GetSourceInfo(int board_channel) throws Exception {
        JSONObject params = new JSONObject();
        params.put("BoardChannel", board_channel);
        JSONObject Response = (JSONObject)_Services.Request("/System/GetSourceInfo", params, true);
        // optJSONArray returns null when Sources is missing, which the null check below turns into
        // an empty list.
        JSONArray Sources = Response.optJSONArray("Sources");
        List<Source> rv = Lists.newArrayList();
        if(Sources != null){
            // Each array element must be an object; getJSONObject throws on any other element
            // type.
            for(int Index = 0; Index < Sources.length(); Index++)
                rv.add(new Source(Sources.getJSONObject(Index)));
        }
        return rv;
    }

    @Override
    public void System_SetLeds(Map<String, LedState> values) throws Exception {
        JSONObject Params = new JSONObject();
        // Each map entry becomes one object holding ID and Value; Value is LedState.toString(), so
        // the wire text follows that method.
        for (Map.Entry<String, LedState> pairs : values.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("ID", pairs.getKey());
            item.put("Value", pairs.getValue().toString());
            // append creates the Array key on the first entry and adds to it after that; with an
            // empty map the key never exists and an object with no keys is sent.
            Params.append("Array", item);
        }

        _Services.Request("/System/SetLEDs", Params, false);
    }

    @Override
    public void System_DownloadAll() throws Exception {
        _Services.Request("/System/DownloadAll", null, false);
    }

    @Override
    protected void _Edit_SetTarget(EditTarget Target, SceneData data) throws Exception {
        JSONObject params = new JSONObject();
        // Target.getJSON() supplies the target value, and the scene is added next to it in the
        // same params.
        params.put("Target", Target.getJSON());
        // The typed nulls match the EffectGroup and Effect parameters of SetSceneData, so no
        // effect target is passed along with the scene.
        SetSceneData(params, data, (EffectGroup)null, (Effect)null);
        _Services.Request("/Edit/SetTarget", params, false);
    }

    @Override
    public void Edit_SetScene(SceneData data, EffectGroup optTargetEffectGroup, Effect optTargetEffect) throws Exception {
        JSONObject params = new JSONObject();
        // Same body as System_SetManualScene, only sent to /Edit/SetScene.
        SetSceneData(params, data, optTargetEffectGroup, optTargetEffect);
        _Services.Request("/Edit/SetScene", params, false);
    }

    @Override
    protected void _Edit_Exit() throws Exception {
        // Sends no parameters and does not read the response.
        _Services.Request("/Edit/Exit", null, false);
    }

    @Override
    public void Edit_SetChaseOverride(int pattern, int blend) throws Exception {
        JSONObject params = new JSONObject();
        // Pattern and Blend are passed through as plain integers with no range check here.
        params.put("Pattern", pattern);
        params.put("Blend", blend);
        _Services.Request("/Edit/SetChaseOverride", params, false);
    }

    @Override
    public int Patch_Copy(String title, int fromPatchId) throws Exception {
        JSONObject params = new JSONObject();
        params.put("Title", title);
        // Only a positive ID adds CopyFromPatchID; for example 3 sends Title plus CopyFromPatchID
        // 3, while 0 or -1 sends Title alone.
        if(fromPatchId > 0)
            params.put("CopyFromPatchID", fromPatchId);

        // Both copying and creating use /Data/Patch/CreateNew; the ID of the resulting patch is
        // read from PatchID.
        JSONObject Response = (JSONObject)_Services.Request("/Data/Patch/CreateNew", params, true);
        return Response.getInt("PatchID");
    }

    @Override
    public int Patch_CreateNew(String title) throws Exception {
        // Passing 0 fails the fromPatchId > 0 check in Patch_Copy, so only the title is sent.
        return Patch_Copy(title, 0);
    }

    @Override
    protected void Patch_DeleteCore(int patchId) throws Exception{
        JSONObject params = new JSONObject();
        params.put("PatchID", patchId);
        // Sends PatchID and does not read the response.
        _Services.Request("/Data/Patch/Delete", params, false);
    }

    @Override
    protected void Patch_DeleteMappingForChannelCore(int patchId, int channel) throws Exception {
        JSONObject params = new JSONObject();
        params.put("PatchID", patchId);
        params.put("Channel", channel);
        // Removes the mapping for one board channel within the given patch.
        _Services.Request("/Data/Patch/DeleteMappingForChannel", params, false);
    }

    @Override
    protected void Patch_DeleteMappingForDMXAddressCore(int patchId, int address) throws Exception {
        JSONObject params = new JSONObject();
        params.put("PatchID", patchId);
        params.put("DMXAddress", address);
        // Same as the channel variant but keyed by DMXAddress.
        _Services.Request("/Data/Patch/DeleteMappingForDMXAddress", params, false);
    }

    @Override
    public JSONArray Patch_GetList() throws Exception {
        JSONObject Response = (JSONObject)_Services.Request("/Data/Patch/GetList", null, true);
        // Returns the raw Array of patch entries; getJSONArray throws if it is missing.
        return Response.getJSONArray("Array");
    }

    @Override
    public List<PatchMappingByChannel>
    Patch_GetMappingsByChannel(int patchId) throws Exception {
        JSONObject params = new JSONObject();
        params.put("PatchID", patchId);
        // CompactResponse asks for nested arrays instead of objects, and the parsing below depends
        // on that layout.
        params.put("CompactResponse", true);

        JSONObject Response = (JSONObject)_Services.Request("/Data/Patch/GetMappingsByChannel", params, true);
        JSONArray mappings = Response.getJSONArray("Array");
        ArrayList<PatchMappingByChannel> rv = new ArrayList<PatchMappingByChannel>(mappings.length());
        for(int i = 0; i < mappings.length(); i++){
            // Each element is an array whose slot 0 is the channel and slot 1 is its list of
            // address pairs; for example [5, [[1, 255], [2, 128]]] yields channel 5 with two
            // mappings.
            JSONArray item = mappings.getJSONArray(i);
            PatchMappingByChannel byChan = new PatchMappingByChannel(item.getInt(0));
            JSONArray addresses = item.getJSONArray(1);
            for(int addrIndex = 0; addrIndex < addresses.length(); addrIndex++){
                JSONArray addressItem = addresses.getJSONArray(addrIndex);
                // Each pair is [address, level], with the level converted through Level.fromValue,
                // so the pair [2, 128] adds address 2 at Level.fromValue(128).
                byChan.AddMapping(addressItem.getInt(0), Level.fromValue(addressItem.getInt(1)));
            }
            // A channel with an empty address list is still added, holding no mappings.
            rv.add(byChan);
        }
        return rv;
    }

    /**
     * Same compact request as the channel variant, but every element is a flat three-integer
     * array.
     */
    public List<PatchMappingByDmx> Patch_GetMappingsByDMXAddress(int patchId) throws Exception {
        JSONObject params = new JSONObject();
        params.put("PatchID", patchId);
        params.put("CompactResponse", true);

        JSONObject Response = (JSONObject)_Services.Request("/Data/Patch/GetMappingsByDMXAddress", params, false);
        JSONArray mappings = Response.getJSONArray("Array");
        ArrayList<PatchMappingByDmx> rv = new ArrayList<PatchMappingByDmx>(mappings.length());
        for(int i = 0; i < mappings.length(); i++){
            JSONArray item = mappings.getJSONArray(i);
            // Slots 0 and 1 go to the constructor in order, and slot 2 is converted with
            // Level.fromValue; for example [7, 12, 255] gives PatchMappingByDmx(7, 12,
            // Level.fromValue(255)).
            rv.add(new PatchMappingByDmx(item.getInt(0), item.getInt(1), Level.fromValue(item.getInt(2))));
        }
        return rv;
    }

    /** Set the active Patch to use.
     * @param patchId ID of the Patch to activate.
     */
    @Override
    protected void Patch_SetActiveCore(int patchId) throws Exception {
        JSONObject params = new JSONObject();
        params.put("PatchID", patchId);
        // Sends PatchID and does not read the response.
        _Services.Request("/Data/Patch/SetActive", params, false);
    }

    /** Set the name/title of the Patch specified by <i>patchId</i>.
     * @param patchId The ID of the Patch to access.
     * @param title The new title to assign.
     */
    @Override
    public void Patch_SetTitle(int patchId, String title) throws Exception {
        JSONObject params = new JSONObject();
        params.put("PatchID", patchId);
        params.put("Title", title);
        // Sends the ID and new title in one request; the response is not read.
        _Services.Request("/Data/Patch/SetTitle", params, false);
    }

    @Override
    protected List<Integer>
    Patch_ProcessCommandCore(int patchId,final String command, final char optDmxLine) throws Exception {

        JSONObject params = new JSONObject();
        params.put("PatchID", patchId);
        params.put("Command", command);
        // The char is always sent, as a one-character string built by Character.toString, even
        // when the caller has no line in mind.
        params.put("DMXLine", Character.toString(optDmxLine));

        JSONObject Response = (JSONObject)_Services.Request("/Data/Patch/ProcessCommand", params, true);
        // InvalidAddresses must be present; getJSONArray throws otherwise, and Utilities.toList
        // turns the array into the returned list.
        return Utilities.toList(Response.getJSONArray("InvalidAddresses"));
    }

    @Override
    protected List<Integer>
    Patch_MapRangeCore(int patchId,final int startChannel, final int startDmxAddress, final Level level, final int count, final boolean clearExisting) throws Exception {

        JSONObject params = new JSONObject();
        params.put("PatchID", patchId);
        params.put("StartChannel", startChannel);
        params.put("StartDMXAddress", startDmxAddress);
        // The level goes out as its integer from getValue, the same encoding the settings and park
        // calls use.
        params.put("Level", level.getValue());
        params.put("Count", count);
        // ClearExisting is always sent, either true or false.
        params.put("ClearExisting", clearExisting);

        JSONObject Response = (JSONObject)_Services.Request("/Data/Patch/MapRange", params, true);
        // Same handling as the command call: InvalidAddresses is required and converted by
        // Utilities.toList.
        return Utilities.toList(Response.getJSONArray("InvalidAddresses"));
    }

    public JSONObject Scenes_GetCurrentStatus(Area area) throws Exception {
        JSONObject params = new JSONObject();
        // The Area value is stored as an object in params, and every scene call sends Area this
        // way.
        params.put("Area", area);
        return (JSONObject)_Services.Request("/Data/Scenes/GetCurrentStatus", params, true);
    }

	public JSONArray Scenes_GetList(Area Area) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Area", Area);
		JSONObject Response = (JSONObject)_Services.Request("/Data/Scenes/GetList", params, true);
		// getJSONArray throws if Array is missing.
		return Response.getJSONArray("Array");
	}

	public int Scenes_SetStep(Area area, Location location, int number, InsertMode Overwrite, JSONObject scene) throws Exception {
		// Only APPEND, REPLACE, INSERT_LIST and INSERT_STEP pass; any other mode throws before any
		// request is made.
		if(Overwrite != InsertMode.APPEND
				&& Overwrite != InsertMode.REPLACE 
				&& Overwrite != InsertMode.INSERT_LIST
				&& Overwrite != InsertMode.INSERT_STEP)
			throw new IllegalArgumentException("Unsupported InsertMode: " + Overwrite.name());

		// These puts write into the caller's scene object itself, so after the call it holds
		// OverwriteMode, Area, the location keys and Step, and any keys it already had under those
		// names are overwritten.
		scene.put("OverwriteMode", Overwrite.name());
		scene.put("Area", area);
		// location.toJson writes its own keys into the same object, next to Area.
		location.toJson(scene);
		scene.put("Step", number);

		JSONObject response
		= (JSONObject)_Services.Request("/Data/Scenes/SetStep", scene, false);
		// StepCount is read from the response; getInt throws if it is missing.
		return response.getInt("StepCount");
	}

	public JSONObject Scenes_GetStep(Area area, Location location, int step) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Area",  area);
		// Area, the location keys and Step together identify the step being read.
		location.toJson(params);
		params.put("Step", step);
		return (JSONObject)_Services.Request("/Data/Scenes/GetStep", params, true);
	}

	public int Scenes_DeleteSteps(Area area, Location location, Iterable<Integer> steps) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Area", area);
		location.toJson(params);
		// append builds the Steps array one entry at a time; with no steps the Steps key is never
		// created.
		for(Integer step : steps){
			params.append("Steps", step);
		}

		JSONObject response
		= (JSONObject)_Services.Request("/Data/Scenes/DeleteSteps", params, true);
		// StepCount is read from the response; getInt throws if it is missing.
		return response.getInt("StepCount");
	}

	public void Scenes_DeleteEntireLook(Area area, Location location) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Area", area);
		location.toJson(params);
		// Sends only the area and location and does not read the response.
		_Services.Request("/Data/Scenes/DeleteEntireLook", params, false);
	}

	public JSONObject Scenes_GetProperties(Area area, Location location) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Area", area);
		location.toJson(params);
		// The whole response is returned as the property object.
		return (JSONObject)_Services.Request("/Data/Scenes/GetProperties", params, true);
	}

	public void Scenes_SetProperties(Area area, Location location, JSONObject properties) throws Exception {
		JSONObject Request = new JSONObject();
		Request.put("Area", area);
		location.toJson(Request);
		// optString returns an empty string when Title is missing, so a Title key is always sent.
		Request.put("Title", properties.optString("Title"));
		// optJSONObject gives null when Parameters is missing, and JSONObject.put with a null
		// value leaves the key out of the request.
		Request.put("Parameters", properties.optJSONObject("Parameters"));
		_Services.Request("/Data/Scenes/SetProperties", Request, false);
	}

	public void Scenes_ReorderSteps(Area area, Location location, Iterable<Integer> destinationStepNumbers) throws Exception {
		JSONObject Request = new JSONObject();
		Request.put("Area", area);
		location.toJson(Request);
		// Each destination number is appended in iteration order; unboxing throws
		// NullPointerException on a null element, and an empty iterable sends no
		// DestinationStepNumbers key.
		for(int Step : destinationStepNumbers){
			Request.append("DestinationStepNumbers", Step);
		}
		_Services.Request("/Data/Scenes/ReorderSteps", Request, false);
	}

	@Override
	public Iterable<Location> Scenes_GetPageLocks(Area area) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Area", area);
		JSONObject Response = (JSONObject)_Services.Request("/Data/Scenes/GetPageLocks", params, true);
		// optJSONArray returns null when Array is missing; the check below then gives an empty
		// list.
		JSONArray locks = Response.optJSONArray("Array");
		List<Location> rv = Lists.newArrayList();
		if(locks != null){
			for(int Index = 0; Index < locks.length(); Index++){
				JSONObject item = locks.getJSONObject(Index);
				// Each lock object must carry Page and Number; getInt throws if either is missing.
				rv.add(new Location(item.getInt("Page"), item.getInt("Number")));
			}
		}
		return rv;
	}

	@Override
	public void Scenes_SetPageLock(Area area, int sceneNumber, Integer targetPage) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Area", area);
		params.put("Number", sceneNumber);
		// Page is only sent for a positive target; null, 0 or negative values leave it out.
		if(targetPage != null && targetPage > 0)
			params.put("Page", targetPage);
		_Services.Request("/Data/Scenes/SetPageLock", params, false);
	}

	public SceneData Scenes_GetActiveScenesAsComposite() throws Exception {
		JSONObject Response = (JSONObject)_Services.Request("/Data/Scenes/GetActiveScenesAsComposite", null, true);
		// Sends no parameters and wraps the whole response in SceneData.
		return new SceneData(Response);
	}

	public JSONObject Stack_GetStatus() throws Exception {
		// Returns the stack status object with no parameters.
		return (JSONObject)_Services.Request("/Data/Stack/GetStatus", null, true);
	}

	public JSONObject Stack_GetStep(double step) throws Exception {
		JSONObject params = new JSONObject();
		// Step numbers are doubles here, so the key holds a decimal value such as 1.5.
		params.put("Step", step);
		return (JSONObject)_Services.Request("/Data/Stack/GetStep", params, true);
	}

	@Override
	public Iterable<Double> Stack_SetStep(JSONObject properties) throws Exception {
		JSONObject Response = (JSONObject)_Services.Request("/Data/Stack/SetStep", properties, true);
		return Utilities.toDoubleList(Response.getJSONArray("Array"));
	}

	@Override
	public Iterable<Double> Stack_DeleteStep(double stepNumber) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Step", stepNumber);
		JSONObject Response = (JSONObject)_Services.Request("/Data/Stack/DeleteStep", params, true);
		// Returns the Array from the response converted to doubles.
		return Utilities.toDoubleList(Response.getJSONArray("Array"));
	}

	@Override
	public void Stack_DeleteAll() throws Exception {
		// Sends no parameters and reads nothing back.
		_Services.Request("/Data/Stack/DeleteAll", null, false);
	}

	@Override
	public JSONObject Stack_GetInsertChoices(double step) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Step", step);
		// Returns the response object whole.
		JSONObject Response = (JSONObject)_Services.Request("/Data/Stack/GetInsertChoices", params, true);
		return Response;
	}

	@Override
	public void Stack_Override(double nextStepNumber, double startFadeTime, double endFadeTime) throws Exception {
		JSONObject params = new JSONObject();
		// Parameter and key names differ: nextStepNumber goes out as NextStep, startFadeTime as
		// UpFade and endFadeTime as DownFade.
		params.put("NextStep", nextStepNumber);
		params.put("UpFade", startFadeTime);
		params.put("DownFade", endFadeTime);
		_Services.Request("/Data/Stack/Override", params, false);
	}

	@Override
	public Iterable<Double> Stack_GetStepList() throws Exception {
		JSONObject Response = (JSONObject)_Services.Request("/Data/Stack/GetStepList", null, true);
		// Array is required and converted to doubles.
		return Utilities.toDoubleList(Response.getJSONArray("Array"));
	}

	@Override
	public Iterable<Double> Stack_GetLinkOrder() throws Exception {
		JSONObject Response = (JSONObject)_Services.Request("/Data/Stack/GetLinkOrder", null, true);
		// Same conversion as the step list, from a different endpoint.
		return Utilities.toDoubleList(Response.getJSONArray("Array"));
	}

	@Override
	public Iterable<Double> Stack_ChangeLinkOrder(double stepNumber, String location) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Step", stepNumber);
		// The location string goes out under the key Move, unchanged.
		params.put("Move", location);
		JSONObject Response = (JSONObject)_Services.Request("/Data/Stack/ChangeLinkOrder", params, true);
		// The Array in the response is converted to doubles and returned.
		return Utilities.toDoubleList(Response.getJSONArray("Array"));
	}

	@Override
	public double Stack_GetNextAvailableStep(double step) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Step", step);
		JSONObject Response = (JSONObject)_Services.Request("/Data/Stack/GetNextAvailableStep", params, true);
		// getDouble throws if Step is missing from the response.
		return Response.getDouble("Step");
	}

	public JSONObject Chase_GetActiveStatus() throws Exception {
		// Returns the response object whole, with no parameters.
		return (JSONObject)_Services.Request("/Data/Chase/GetActiveStatus", null, true);
	}

	@Override
	public JSONArray Chase_GetDetails() throws Exception {
		JSONObject Response = (JSONObject)_Services.Request("/Data/Chase/GetDetails", null, true);
		// Without a pattern the same endpoint returns every chase in Array.
		return Response.getJSONArray("Array");
	}

	@Override
	public JSONObject Chase_GetDetails(int pattern) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Pattern", pattern);
		JSONObject Response = (JSONObject)_Services.Request("/Data/Chase/GetDetails", params, true);
		// getJSONArray throws if Array is missing, so the null check only matters in practice for
		// the length test.
		JSONArray result = Response.getJSONArray("Array");
		JSONObject rv = null;
		if(result != null && result.length() > 0){
			// Only the first element is used; with an empty array the method returns null.
			rv = result.getJSONObject(0);
		}
		return rv;
	}

	@Override
	public void Chase_SetRate(int pattern, int rateBpm) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Pattern", pattern);
		// The rate goes under ChaseRateBPM, the same key Chase_SetDetails uses.
		params.put("ChaseRateBPM", rateBpm);
		_Services.Request("/Data/Chase/SetRate", params, false);
	}

	@Override
	public void Chase_SetDetails(int pattern, String title, int rateBpm, int blend, Integer optMaxLoops) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Pattern", pattern);
		params.put("Title", title);
		params.put("ChaseRateBPM", rateBpm);
		params.put("Blend", blend);
		// MaxLoopCount is only sent when the caller supplies a value; null leaves it out.
		if(optMaxLoops != null){
			params.put("MaxLoopCount", optMaxLoops);
		}
		_Services.Request("/Data/Chase/SetDetails", params, false);
	}

	@Override
	public void Chase_SetActive(int pattern) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Pattern", pattern);
		// Sends Pattern and does not read the response.
		_Services.Request("/Data/Chase/SetActive", params, false);
	}

	@Override
	public void Show_ExportToFile(String path) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Path", path);
		// Uses LONG_TIMEOUT like the other file transfers.
		_Services.Request("/Data/Show/ExportToFile", params, false, LONG_TIMEOUT);
	}

    @Override
	public JSONObject Show_GetDefaults() throws Exception {
		// Returns the defaults object whole.
		return (JSONObject)_Services.Request("/Data/Show/GetDefaults", null, true);
	}

	@Override
	protected void _Show_Clear(String what) throws Exception {
		JSONObject params = new JSONObject();
		// The What string is sent unchanged.
		params.put("What", what);
		_Services.Request("/Data/Show/Clear", params, false);
	}

	@Override
	protected JSONObject _Show_ImportFromFile(String path) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Path", path);
		// Uses LONG_TIMEOUT and returns the response object.
		return (JSONObject)_Services.Request("/Data/Show/ImportFromFile", params, true, LONG_TIMEOUT);
	}

	@Override
	protected void _Show_SetDefaults(JSONObject defaults) throws Exception {
		// The caller's defaults object is sent as the whole request body.
		_Services.Request("/Data/Show/SetDefaults", defaults, false);
	}

	@Override
	public JSONObject Park_GetList() throws Exception {
		// Returns the response object whole.
		return (JSONObject)_Services.Request("/Data/Park/GetList", null, true);
	}

	@Override
	public void Park_AddChannel(int channel, Level level) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Channel", channel);
		// The level is sent as its integer from getValue.
		params.put("Level", level.getValue());
		// Channel and DMX address parks share /Data/Park/Add and differ only in sending Channel or
		// DMXAddress.
		_Services.Request("/Data/Park/Add", params, false);
	}

	@Override
	public void Park_DeleteChannel(int channel) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Channel", channel);
		// Shares /Data/Park/Delete with the DMX variant, keyed by Channel.
		_Services.Request("/Data/Park/Delete", params, false);
	}

	@Override
	public void Park_AddDmxAddress(DmxAddress dmxAddress, Level level) throws Exception {
		JSONObject params = new JSONObject();
		// getFullAddress gives the integer address that is sent.
		params.put("DMXAddress", dmxAddress.getFullAddress());
		params.put("Level", level.getValue());
		_Services.Request("/Data/Park/Add", params, false);
	}

	@Override
	public void Park_DeleteDmxAddress(DmxAddress dmxAddress) throws Exception {
		JSONObject params = new JSONObject();
		params.put("DMXAddress", dmxAddress.getFullAddress());
		// Shares the delete endpoint with the channel variant and sends the DMXAddress key only.
		_Services.Request("/Data/Park/Delete", params, false);
	}

	@Override
	public ArrayList<GroupInfo> Groups_GetList() throws Exception {
		ArrayList<GroupInfo> rv = Lists.newArrayList();
		JSONObject Response = (JSONObject)_Services.Request("/Data/Groups/GetList", null, true);
		// optJSONArray gives null for a missing Array, and the check below then returns an empty
		// list.
		JSONArray Array = Response.optJSONArray("Array");
		if(Array != null && Array.length() > 0){
			for(int index = 0; index < Array.length(); index++){
				JSONObject item = Array.getJSONObject(index);
				// A missing Name throws. The number is read with optIntegerObject, so it is null when missing.
				rv.add(new GroupInfo(item.optIntegerObject("Number", null), item.getString("Name")));
			}
		}
		return rv;
	}

	@Override
	public JSONObject Groups_Get(String title) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Name", title);
		// Groups are looked up by name, sent under Name.
		return (JSONObject)_Services.Request("/Data/Groups/Get", params, true);
	}

	@Override
	public void Groups_Save(String title, Integer oldId, Iterable<Integer> channels, Iterable<Integer> fixtures) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Name", title);
		// Number is sent only when an old ID is given; with null the key is left out.
		if(oldId != null){
			params.put("Number", oldId.intValue());
		}
		// Both iterables are converted with Iterables2.toList before being stored.
		params.put("Channels", Iterables2.toList(channels));
		params.put("FixtureIDs", Iterables2.toList(fixtures));
		_Services.Request("/Data/Groups/Save", params, false);
	}

	@Override
	public void Groups_Delete(String title) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Name", title);
		// Groups are deleted by name, sent under Name.
		_Services.Request("/Data/Groups/Delete", params, false);
	}

	@Override
	public String UserInputProcessing_StartInput(String mode) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Mode", mode);
		JSONObject Response = (JSONObject)_Services.Request("/UserInputProcessing/StartInput", params, true);
		// getString throws if CurrentText is missing.
		return Response.getString("CurrentText");	
	}

	@Override
	public String UserInputProcessing_GetText() throws Exception {
		JSONObject Response = (JSONObject)_Services.Request("/UserInputProcessing/GetText", null, true);
		// getString throws if CurrentText is missing.
		return Response.getString("CurrentText");
	}

	@Override
	public String UserInputProcessing_GetCommand() throws Exception {
		JSONObject Response = (JSONObject)_Services.Request("/UserInputProcessing/GetCommand", null, true);
		// Reads the Command key; getString throws if it is absent.
		return Response.getString("Command");
	}

	@Override
	public JSONObject UserInputProcessing_AddInput(String source, String command) throws Exception {
		JSONObject params = new JSONObject();
		// The source string is used as the key and the command as its value, so a null or repeated
		// source changes which key is sent.
		params.put(source, command);
		return (JSONObject)_Services.Request("/UserInputProcessing/AddInput", params, true);
	}

	@Override
	public int[] UserInputProcessing_ParseChannelCommand(String command, boolean optUseCurrent) throws Exception {
		JSONObject params = new JSONObject();
		// UseCurrent and Command are exclusive: when optUseCurrent is true the command argument is
		// ignored.
		if(optUseCurrent)
			params.put("UseCurrent", true);
		else
			params.put("Command", command);
		JSONObject Response = (JSONObject)_Services.Request(
				"/UserInputProcessing/ParseChannelCommand", params, true);
		// Any Disconnected key, whatever its value, yields an empty array without reading Array.
		if(Response.has("Disconnected"))
			return new int[0];
		JSONArray array = Response.getJSONArray("Array");
		// Copies the Array into a primitive array; for example [1, 2, 3] becomes new int[]{1, 2,
		// 3}.
		int[] result = new int[array.length()];
		for(int Index = 0; Index < array.length(); Index++){
			result[Index] = array.getInt(Index);
		}
		return result;
	}

	@Override
	public JSONObject FixtureType_GetInfo(String typeName) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		// Returns the response object whole.
		return (JSONObject)_Services.Request("/Data/FixtureType/GetInfo", params, true);
	}

	@Override
	public JSONArray FixtureType_GetFullList() throws Exception {
		// The full type list is requested with LONG_TIMEOUT.
		JSONObject Response = (JSONObject)_Services.Request(
				"/Data/FixtureType/GetFullList", null, true, LONG_TIMEOUT);
		return Response.getJSONArray("Array");
	}

	@Override
	public Set<Attribute> FixtureType_GetAttributeList(String typeName) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		JSONObject Response = (JSONObject)_Services.Request(
				"/Data/FixtureType/GetAttributeList", params, true);
		JSONArray Array = Response.getJSONArray("Array");
		Set<Attribute> rv = Sets.newHashSet();
		for(int Index = 0; Index < Array.length(); Index++){
			// Each element is turned into an Attribute from its own JSON object.
			Attribute AT = new Attribute(Array.getJSONObject(Index));
			rv.add(AT);
		}
		// Called only after every Attribute is in the set, so createLinkages works on the complete
		// set.
		Attribute.createLinkages(rv);
		return rv;
	}

	@Override
	public JSONArray FixtureType_GetShowList() throws Exception {
		JSONObject Response = (JSONObject)_Services.Request("/Data/FixtureType/GetShowList", null, true);
		return Response.getJSONArray("Array");
	}

	public Multimap<PropertyGroup, Attribute> FixtureType_GetAttributesByGroup(String typeName) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		JSONObject Response = (JSONObject)_Services.Request("/Data/FixtureType/GetAttributesByGroup", 
				params, true);
		JSONArray Array = Response.getJSONArray("Array");
		Multimap<PropertyGroup, Attribute> rv = HashMultimap.create();
		Set<Attribute> allAttributes = Sets.newHashSet();
		for(int Index = 0; Index < Array.length(); Index++){
			JSONObject item = Array.getJSONObject(Index);
			// PropertyGroup.valueOf throws IllegalArgumentException for a group name not defined
			// in the enum.
			PropertyGroup Group = PropertyGroup.valueOf(item.getString("Group"));
			JSONArray Attributes = item.getJSONArray("Attributes");
			for(int AttrIndex = 0; AttrIndex < Attributes.length(); AttrIndex++){
				Attribute AT = new Attribute(Attributes.getJSONObject(AttrIndex));
				// Looks for an attribute with the same key already parsed under any group.
				Attribute Existing = Iterables2.firstOrDefault(allAttributes, Attribute.FindByKey(AT.getKey()));
				// An attribute listed in two groups ends up as one shared instance: if key K
				// appears under groups A and B, the object built for B is dropped and the one from
				// A goes into the map.
				if(Existing != null)
					AT = Existing;
				else
					allAttributes.add(AT);
				// A HashMultimap stores each group and attribute pair once, so a repeated entry
				// within a group does not add a second value.
				rv.put(Group, AT);
			}
		}
		return rv;
	}

	@Override
	public void FixtureType_DeleteTypeFromShow(String typeName) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		// Sends only TypeName and does not read the response.
		_Services.Request("/Data/FixtureType/DeleteTypeFromShow", params, false);
	}

	@Override
	protected String _FixtureType_SaveType(String existingTypeName, String optDisplayName,
			String optManufacturer, String optDmxMode, String optNotes,
			Integer optChannelCount, Set<Attribute> optAttributes) throws Exception, ValidationException {

		JSONObject params = new JSONObject();
		// TypeName is only sent when editing an existing type; null leaves it out.
		if(existingTypeName != null)
			params.put("TypeName", existingTypeName);
		// JSONObject.put with a null value leaves the key out, so each null optional field is
		// absent from the request.
		params.put("DisplayName", optDisplayName);
		params.put("Manufacturer", optManufacturer);
		params.put("DmxMode", optDmxMode);
		params.put("Notes", optNotes);
		// ChannelCount is only sent when given.
		if(optChannelCount != null)
			params.put("ChannelCount", optChannelCount);
		// With null attributes the Attributes key is not sent; an empty set sends an empty array.
		if(optAttributes != null){
			JSONArray jAttributes = new JSONArray();
			for(Attribute at : optAttributes){
				JSONObject json = new JSONObject();
				at.toJson(json);
				jAttributes.put(json);
			}
			params.put("Attributes", jAttributes);
		}
		try {
			JSONObject response = (JSONObject)_Services.Request("/Data/FixtureType/SaveType", params, true);
			// The type name returned by the server is the result, which is how a new type learns
			// its name.
			return response.getString("TypeName");
		} catch (HttpJsonException jex) {
			// A server error whose details carry ValidationErrors is rethrown as
			// ValidationException with the list of messages; any other HttpJsonException is
			// rethrown unchanged.
			if(jex.getDetails().has("ValidationErrors")){
				List<String> ValidationErrors = Utilities.toList(jex.getDetails().getJSONArray("ValidationErrors"));
				throw new ValidationException(jex, ValidationErrors);
			}
			else
				throw jex;
		}
	}

	@Override
	protected String _FixtureType_CloneType(String sourceTypeName, String newDisplayName)
			throws Exception {
		JSONObject params = new JSONObject();
		params.put("SourceTypeName", sourceTypeName);
		params.put("DestDisplayName", newDisplayName);
		JSONObject response 
		= (JSONObject)_Services.Request("/Data/FixtureType/CloneType", params, true);
		// Returns the TypeName the server gives the clone.
		return response.getString("TypeName");	
	}

	@Override
	public void _Fixture_DeleteFixture(int fixtureID) throws Exception {
		JSONObject params = new JSONObject();
		params.put("FixtureID", fixtureID);
		// Sends FixtureID and does not read the response.
		_Services.Request("/Data/Fixture/DeleteFixture", params, false);	
	}

	@Override
	public JSONObject Fixture_GetList(boolean includeHtp) throws Exception {
		JSONObject params = new JSONObject();
		params.put("IncludeHtp", includeHtp);
		// IncludeHtp is always sent, true or false.
		return (JSONObject)_Services.Request("/Data/Fixture/GetList", params, true);
	}

	@Override
	protected int _Fixture_SaveFixtureHtp(Integer fixtureID, String title,
			DmxAddress startAddress, int channelCount,
			Integer optAutoPatchChannel) throws Exception {
		JSONObject params = new JSONObject();
		// A null fixtureID is left out by JSONObject.put, as is a null optAutoPatchChannel.
		params.put("FixtureID", fixtureID);
		params.put("Name", title);
		params.put("StartAddress", startAddress.getFullAddress());
		params.put("ChannelCount", channelCount);
		params.put("AutoPatchStartChannel", optAutoPatchChannel);

		JSONObject Response = (JSONObject)_Services.Request("/Data/Fixture/SaveFixtureHtp", params, true);
		// Returns the FixtureID from the response, which is the ID of the saved fixture.
		return Response.getInt("FixtureID");
	}

	@Override
	protected int _Fixture_SaveFixtureLtp(Integer fixtureID, String typeName,
			String title, DmxAddress startAddress, boolean invertPan,
			boolean invertTilt, Integer optBoardChannel) throws Exception {
		JSONObject params = new JSONObject();
		params.put("FixtureID", fixtureID);
		params.put("TypeName", typeName);
		params.put("Name", title);
		params.put("StartAddress", startAddress.getFullAddress());
		params.put("InvertPan", invertPan);
		params.put("InvertTilt", invertTilt);
		// A null optBoardChannel leaves BoardChannel out of the request.
		params.put("BoardChannel", optBoardChannel);

		JSONObject Response = (JSONObject)_Services.Request("/Data/Fixture/SaveFixtureLtp", params, true);
		// Same return path as the HTP save: FixtureID is read from the response.
		return Response.getInt("FixtureID");
	}

	@Override
	public String Fixture_FindUniqueName(String baseName) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Name", baseName);
		JSONObject Response = (JSONObject)_Services.Request("/Data/Fixture/FindUniqueName", params, true);
		// getString throws if Name is missing.
		return Response.getString("Name");
	}

	@Override
	public DmxAddress Fixture_FindAvailableDmx(DmxAddress startAddress,
			int channelCount, Integer ignoreFixtureID) throws Exception {
		JSONObject params = new JSONObject();
		params.put("StartAddress", startAddress.getFullAddress());
		params.put("ChannelCount", channelCount);
		// A null ignoreFixtureID leaves the key out of the request.
		params.put("IgnoreFixtureID", ignoreFixtureID);
		JSONObject Response = (JSONObject)_Services.Request("/Data/Fixture/FindAvailableDmx", 
				params, true);
		// isNull is true both for a missing key and for JSON null, and in either case the method
		// returns null.
		return Response.isNull("StartAddress") ? null : new DmxAddress(Response.getInt("StartAddress"));
	}

	@Override
	public int Fixture_FindAvailableBoardChannel() throws Exception {
		JSONObject Response = (JSONObject)_Services.Request("/Data/Fixture/FindAvailableBoardChannel", 
				null, true);
		// optInt returns 0 when BoardChannel is missing or cannot be read as a number.
		return Response.optInt("BoardChannel");
	}

	@Override
	public TreeSet<Label> Label_GetList(String typeName, PropertyGroup group) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		params.put("Group", group.toString());
		JSONObject Response = (JSONObject)_Services.Request("/Data/Label/GetList", params, true);
		// A TreeSet orders labels by Label's own ordering and drops any label that compares equal
		// to one already added.
		TreeSet<Label> rv = new TreeSet<Label>();
		JSONArray Array = Response.getJSONArray("Array");
		for(int Index = 0; Index < Array.length(); Index++){
			rv.add(new Label(Array.getJSONObject(Index)));
		}
		return rv;
	}

	@Override
	public Label Label_Save(String typeName, PropertyGroup group, Label data,
			Iterable<Integer> deleteForFixtureIDs) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		params.put("Group", group.toString());
		// data writes its own fields into params next to TypeName and Group.
		data.ToJson(params);
		// DeleteForFixtureIDs is only sent when the iterable is non-null and has at least one
		// element.
		if(deleteForFixtureIDs != null && !Iterables.isEmpty(deleteForFixtureIDs)){
			JSONArray temp = new JSONArray(Iterables.toArray(deleteForFixtureIDs, Integer.class));
			params.put("DeleteForFixtureIDs", temp);
		}
		JSONObject Response = (JSONObject)_Services.Request("/Data/Label/Save", params, true);
		// The response is parsed into a new Label, which is returned in place of the caller's
		// data.
		return new Label(Response);
	}

	@Override
	public Label Label_Delete(String typeName, PropertyGroup group, String name,
			Iterable<Integer> deleteForFixtureIDs) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		params.put("Group", group.toString());
		params.put("Name", name);
		// Unlike Label_Save, the key is always sent; an empty iterable gives an empty array.
		JSONArray temp = new JSONArray(Iterables.toArray(deleteForFixtureIDs, Integer.class));
		params.put("DeleteForFixtureIDs", temp);

		JSONObject Response = (JSONObject)_Services.Request("/Data/Label/Delete", params, true);
		Label rv = null;
		// IsEmpty defaults to false, so a response lacking the key is still parsed as a Label;
		// only an explicit true returns null.
		if(!Response.optBoolean("IsEmpty", false)){
			rv = new Label(Response);
		}
		return rv;
	}

	@Override
	public void Label_Rename(String typeName, PropertyGroup group, String oldName,
			String newName) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		params.put("Group", group.toString());
		params.put("OldName", oldName);
		params.put("NewName", newName);
		// Sends both the old and the new name and does not read the response.
		_Services.Request("/Data/Label/Rename", params, false);
	}

	@Override
	public void Label_SetProperties(String typeName, PropertyGroup group,
			String name, Map<String, Object> properties) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		params.put("Group", group.toString());
		params.put("Name", name);
		// The property map is converted by Label.propertiesToJson before being sent.
		params.put("Properties", Label.propertiesToJson(properties));
		_Services.Request("/Data/Label/SetProperties", params, false);
	}

	@Override
	public void Effect_Delete(String name) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Name", name);
		// Effects are deleted by name, sent under Name.
		_Services.Request("/Data/Effect/Delete", params, false);
	}

	@Override
	public Effect Effect_GetDetails(String name) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Name", name);
		JSONObject response = (JSONObject)_Services.Request("/Data/Effect/GetDetails", params, true);
		// The whole response is passed to the Effect constructor.
		return new Effect(response);
	}

	@Override
	public List<String> Effect_GetList(EffectGroup group) throws Exception {
		JSONObject params = new JSONObject();
		// With a null group the request body is an empty object.
		if(group != null)
			params.put("Group", group.toString());
		JSONObject response = (JSONObject)_Services.Request("/Data/Effect/GetList", params, true);
		JSONArray array = response.getJSONArray("Array");
		// Array is required and converted by Utilities.toList.
		return Utilities.toList(array);
	}

	@Override
	public void Effect_Save(EffectGroup group, Effect effect) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Group", group.toString());
		// effect writes its fields into params alongside Group.
		effect.toJson(params);
		_Services.Request("/Data/Effect/Save", params, false);
	}

	@Override
	public void ControlFeature_Activate(String typeName, String name,
			Iterable<Integer> fixtureIDs) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		params.put("Name", name);
		// Each ID is appended to FixtureIDs; an empty iterable sends no FixtureIDs key.
		for(Integer fixtureID : fixtureIDs){
			params.append("FixtureIDs", fixtureID);
		}
		_Services.Request("/Data/ControlFeature/Activate", params, false);

	}

	@Override
	public SortedSet<String> ControlFeature_GetList(String typeName) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		JSONObject response = (JSONObject)_Services.Request("/Data/ControlFeature/GetList", params, true);
		JSONArray array = response.getJSONArray("Array");
		List<String> values = Utilities.toList(array);
		// A TreeSet sorts the names by natural String order and drops duplicates.
		return Sets.newTreeSet(values);
	}

	@Override
	public void ControlFeature_Save(String typeName, String name,
			Iterable<ControlFeatureStep> steps) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		params.put("Name", name);
		// Each step writes itself into a new object that is appended to Steps; with no steps the
		// key is never sent.
		for(ControlFeatureStep step : steps){
			JSONObject out = new JSONObject();
			step.ToJson(out);
			params.append("Steps", out);
		}
		_Services.Request("/Data/ControlFeature/Save", params, false);
	}

	@Override
	public Iterable<ControlFeatureStep> ControlFeature_GetSteps(String typeName,
			String name) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		params.put("Name", name);
		JSONObject response = (JSONObject)_Services.Request("/Data/ControlFeature/GetSteps", params, true);
		JSONArray array = response.getJSONArray("Array");
		List<ControlFeatureStep> rv = Lists.newArrayList();
		for(int Index = 0; Index < array.length(); Index++){
			// Each array element is turned into a ControlFeatureStep from its JSON object, keeping
			// the server's order.
			rv.add(new ControlFeatureStep(array.getJSONObject(Index)));
		}
		return rv;
	}

	@Override
	public void ControlFeature_Delete(String typeName, String name) throws Exception {
		JSONObject params = new JSONObject();
		params.put("TypeName", typeName);
		params.put("Name", name);
		// Sends the type and feature name and does not read the response.
		_Services.Request("/Data/ControlFeature/Delete", params, false);
	}

	@Override
	public Dimension Lcd_GetSize() throws Exception {
		JSONObject Response = (JSONObject)_Services.Request("/Lcd/GetSize", null, true);
		// Dimension takes width then height, so Columns becomes width and Rows becomes height.
		return new Dimension(Response.getInt("Columns"), Response.getInt("Rows"));
	}

	@Override
	public void Lcd_WriteText(int row, int column, String text) throws Exception {
		JSONObject params = new JSONObject();
		params.put("Row", row);
		params.put("Column", column);
		params.put("Text", text);
		// Row, column and text are passed through unchanged.
		_Services.Request("/Lcd/WriteText", params, false);
	}

	@Override
	public void Lcd_WriteLines(String... lines) throws Exception {
		JSONObject params = new JSONObject();
		// The varargs array becomes a JSONArray, keeping the order of the lines.
		params.put("Lines", new JSONArray(lines));
		_Services.Request("/Lcd/WriteLines", params, false);
	}

	public JSONObject RawRequest(String method, JSONObject params, Integer optTimeoutMS) throws Exception {
		// The method path and timeout are passed straight through; a null optTimeoutMS is handed
		// to Request as null.
		Object Response = _Services.Request(method, params, false, optTimeoutMS);
		// Any response that is not a JSONObject, a JSONArray for example, is returned as null.
		return (Response instanceof JSONObject ? (JSONObject)Response : null);
	}
}
