/*
 * Defines the client-side interface to a lighting control backend, grouped by request area:
 * system, editing, patch, scenes, stacks, chases, show, park, groups, user input, fixture types,
 * fixtures, labels, effects, control features and the LCD. Most operations are abstract, and a
 * concrete subclass supplies the transport for each request; the static Current field holds the
 * instance that the static helper isDmxAddressAvailable calls. Where a request changes data that
 * Application caches, a public method pairs the request with an Application cache-clearing or
 * reset call and delegates to a protected core method that subclasses implement, so callers should
 * use the public method. A static flag tracks whether an edit session is open, and static helpers
 * convert bytes to and from Base64 text and write channel, scene and temporary-effect data into
 * JSON payloads.
 */
package meldeto.sysio;

import com.google.common.collect.Multimap;

import java.awt.Dimension;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import meldeto.application.Application;
import meldeto.application.ExceptionHandling;
import meldeto.datamodel.ControlFeatureStep;
import meldeto.datamodel.effects.Effect;
import meldeto.datamodel.effects.EffectGroup;
import meldeto.datamodel.scene.Attribute;
import meldeto.datamodel.scene.IntensityData;
import meldeto.datamodel.scene.Label;
import meldeto.datamodel.scene.PropertyGroup;
import meldeto.datamodel.scene.SceneData;
import meldeto.datamodel.scene.Timing;
import meldeto.util.DmxAddress;
import meldeto.util.Level;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class keeps no per-instance state. The only shared state is the static Current field and the
 * edit flag. Current must be assigned a concrete subclass before isDmxAddressAvailable runs, or
 * that helper returns false.
 */
public abstract class SystemIO {
    
    // static members
    public static SystemIO Current;    
    
    //<editor-fold defaultstate="collapsed" desc="System">
    
    // System_GetComponentVersions
    public abstract JSONArray System_GetComponentVersions() throws Exception;

    // System_GetIntensityOutput
    public abstract IntensityData System_GetIntensityOutput(boolean Refresh) throws Exception;

    // System_GetCapabilities
    public abstract JSONObject System_GetCapabilities(boolean Refresh) throws Exception;

    // System_PerformSoftwareUpdate
    public abstract void System_PerformSoftwareUpdate(String PackagePath) throws Exception;

    // System_SetManualScene
    public abstract void System_SetManualScene(SceneData Scene, EffectGroup TemporaryGroup, Effect TemporaryEffect) throws Exception;

    // System_GetManualScene
    public abstract SceneData System_GetManualScene() throws Exception;

    // System_GetInputEvents
    public abstract JSONArray System_GetInputEvents() throws Exception;

    // system/get-mode
    public abstract String System_GetMode() throws Exception;

    // system/set-mode
    public abstract void System_SetMode(String Mode) throws Exception;
    
    // system/get-submode
    public abstract String System_GetSubMode() throws Exception;

    // system/set-submode
    public abstract void System_SetSubMode(String Mode) throws Exception;

    // system/get-page
    public abstract int System_GetPage() throws Exception;

    // system/set-page
    public abstract void System_SetPage(int Page) throws Exception;

    // system/get-manual-mode-operation
    public abstract ManualModeOperation System_GetManualModeOperation() throws Exception;

    // system/set-manual-mode-operation
    public abstract void System_SetManualModeOperation(ManualModeOperation Mode) throws Exception;

    // system/set-work-lamp-intensity
    public abstract void System_SetWorkLampIntensity(Level Intensity) throws Exception;

    // system/get-work-lamp-intensity
    public abstract Level System_GetWorkLampIntensity() throws Exception;

    // system/get-dmx-operation
    public abstract DmxMode System_GetDmxOperation() throws Exception;

    // system/set-dmx-operation
    public abstract void System_SetDmxOperation(DmxMode Mode) throws Exception;

    // system/get-blackout-operation
    public abstract boolean System_GetBlackOutOperation() throws Exception;

    // system/set-blackout-operation
    public abstract void System_SetBlackOutOperation(boolean Enable) throws Exception;

    // system/get-user-interface-data
    public abstract JSONObject System_GetUserIntefaceData() throws Exception;

    // system/set-user-interface-data
    public void System_SetUserIntefaceData(JSONObject Data) throws Exception {
        // Cached defaults are cleared before the request is made, so they are dropped even when
        // the request throws.
        Application.clearCachedDefaults();
        _System_SetUserIntefaceData(Data);
    }    
    /**
     * Subclasses perform the actual request here. Callers go through System_SetUserIntefaceData so
     * that the cached defaults are cleared first.
     */
    protected abstract void _System_SetUserIntefaceData(JSONObject Data) throws Exception;

    // system/get-automatically-suggest-ltp-board-channels
    public abstract boolean System_GetAutoSuggestLtpBoardChannels() throws Exception;

    // system/set-automatically-suggest-ltp-board-channels
    public void System_SetAutoSuggestLtpBoardChannels(boolean Enable) throws Exception {
        // This uses the same clear-then-send order as System_SetUserIntefaceData, because this
        // setting is also part of what Application caches as defaults.
        Application.clearCachedDefaults();
        _System_SetAutoSuggestLtpBoardChannels(Enable);
    }    
    protected abstract void _System_SetAutoSuggestLtpBoardChannels(boolean Enable) throws Exception;

    // system/get-artnet
    public abstract ArtNetConfiguration System_GetArtNetConfiguration() throws Exception;

    // system/set-artnet
    public abstract void System_SetArtNetConfiguration(ArtNetConfiguration Config) throws Exception;

    // system/shutdown
    public abstract boolean System_ShutDown() throws Exception;
    
    // system/update-library
    public abstract void System_UpdateLibrary(String Path) throws Exception;

    // system/get-highest-active-board-channel
    public abstract int System_GetHighestActiveBoardChannel() throws Exception;

    // system/get-source-info
    public abstract Iterable<Source> System_GetSourceInfo(int BoardChannelIndex) throws Exception;

    // system/set-leds
    public abstract void System_SetLeds(Map<String, LedState> Leds) throws Exception;

    // system/download-all
    public abstract void System_DownloadAll() throws Exception;

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Editing...">
    
    private static boolean s_isInEdit = false;

    /**
     * Reports the flag that Edit_SetTarget sets and Edit_Exit clears. The flag is static, so it is
     * shared by every SystemIO instance rather than tied to Current.
     */
    public static boolean isInEdit() {
        return s_isInEdit;
    }

    // edit/set-target
    public void Edit_SetTarget(EditTarget Target, SceneData Data) throws Exception {
        // The flag is raised before the request, so isInEdit already reports true while the
        // request runs, and it stays true if _Edit_SetTarget throws.
        s_isInEdit = true;
        _Edit_SetTarget(Target, Data);
    }
    /**
     * Subclasses send the target request here; the public wrapper keeps the edit flag in step with
     * it.
     */
    protected abstract void _Edit_SetTarget(EditTarget Target, SceneData Data) throws Exception;

    // edit/set-scenes
    public abstract void Edit_SetScene(SceneData Scene, EffectGroup TemporaryGroup, Effect TemporaryEffect) throws Exception;

    // edit/exit
    protected abstract void _Edit_Exit() throws Exception;
    public void Edit_Exit() throws Exception {
        // The flag is cleared only after _Edit_Exit returns normally. If the exit request throws,
        // isInEdit keeps reporting true.
        _Edit_Exit();
        s_isInEdit = false;
    }

    // edit/chase-override
    public abstract void Edit_SetChaseOverride(int ChaseId, int Intensity) throws Exception;

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Patch">
    
    // patch/get-list
    public abstract JSONArray Patch_GetList() throws Exception;

    // patch/set-active
    protected abstract void Patch_SetActiveCore(int PatchId) throws Exception;
    public void Patch_SetActive(int PatchId) throws Exception {
        // Every patch-changing wrapper in this group drops the cached patch information before
        // sending its request. The cache is therefore empty afterwards, whether or not the request
        // succeeds.
        Application.clearCachedPatchInfo();
        Patch_SetActiveCore(PatchId);
    }        

    // patch/delete
    protected abstract void Patch_DeleteCore(int PatchId) throws Exception;
    public void Patch_Delete(int PatchId) throws Exception {
        // This follows the clear-then-send order used by Patch_SetActive.
        Application.clearCachedPatchInfo();
        Patch_DeleteCore(PatchId);
    }            

    // patch/create
    public abstract int Patch_CreateNew(String PatchTitle) throws Exception;

    // patch/copy
    public abstract int Patch_Copy(String PatchTitle, int ExistingPatchId) throws Exception;

    // patch/get-mappings-by-channel
    public abstract List<PatchMappingByChannel> Patch_GetMappingsByChannel(int PatchId) throws Exception;

    // patch/get-mappings-by-dmx-address
    public abstract List<PatchMappingByDmx> Patch_GetMappingsByDMXAddress(int PatchId) throws Exception;

    // patch/delete-mapping-for-channel
    protected abstract void Patch_DeleteMappingForChannelCore(int PatchId, int Channel) throws Exception;
    public void Patch_DeleteMappingForChannel(int PatchId, int Channel) throws Exception {
        // The cache is cleared before the mapping is removed, in the same order as the other patch
        // wrappers.
        Application.clearCachedPatchInfo();
        Patch_DeleteMappingForChannelCore(PatchId, Channel);
    }        
    
    // patch/delete-mapping-for-dmx-address
    protected abstract void Patch_DeleteMappingForDMXAddressCore(int PatchId, int DmxAddress) throws Exception;
    public void Patch_DeleteMappingForDMXAddress(int PatchId, int DMXAddress) throws Exception {
        // The DMX-address variant clears the patch cache in the same way as the channel variant
        // above.
        Application.clearCachedPatchInfo();
        Patch_DeleteMappingForDMXAddressCore(PatchId, DMXAddress);
    }        

    // patch/set-title
    public abstract void Patch_SetTitle(int PatchId, String PatchTitle) throws Exception;

    // patch/process-command
    protected abstract List<Integer> Patch_ProcessCommandCore(int PatchId, String Command, char DMXLine) throws Exception;
    public List<Integer> Patch_ProcessCommand(int PatchId, String Command, char DMXLine) throws Exception {
        // The cache is cleared on every call, even when the command turns out to change nothing.
        // The list from the core method is returned unchanged.
        Application.clearCachedPatchInfo();
        return Patch_ProcessCommandCore(PatchId, Command, DMXLine);
    }    

    // patch/map-range
    protected abstract List<Integer> Patch_MapRangeCore(int PatchId, int StartChannel, int StartDmxAddress, Level level, int Count, boolean ClearExisting) throws Exception;
    public List<Integer> Patch_MapRange(int PatchId, int StartChannel, int StartDmxAddress, Level level, int Count, boolean ClearExisting) throws Exception {
        // All arguments pass through untouched; the range is mapped by the subclass, and only the
        // cache clearing happens here.
        Application.clearCachedPatchInfo();
        return Patch_MapRangeCore(PatchId, StartChannel, StartDmxAddress, level, Count, ClearExisting);
    }    

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Scenes">

    // scenes/get-current-status
    public abstract JSONObject Scenes_GetCurrentStatus(Area Display) throws Exception;

    // scenes/get-list
    public abstract JSONArray Scenes_GetList(Area Display) throws Exception;

    // scenes/set-step
    public abstract int Scenes_SetStep(Area Display, Location Location, int Step, InsertMode DuplicateMode, JSONObject Data) throws Exception;
    
    /**
     * Builds a scene-step payload in one JSONObject. Timing and Data each write their own keys
     * into the same object after the two chase keys.
     */
    public JSONObject Scene_CreateJSON(Timing Timing, Integer LinkedChase, Integer LinkedChaseRateBPM, SceneData Data, Area Display) throws JSONException {
        JSONObject rv = new JSONObject();
        
        // With org.json, putting a null value removes the key. A null LinkedChase or
        // LinkedChaseRateBPM therefore leaves that key out of the payload rather than writing JSON
        // null.
        rv.put("LinkedChase", LinkedChase);
        rv.put("LinkedChaseRateBPM", LinkedChaseRateBPM);
        // Timing decides which keys to write based on the Display area.
        Timing.ToJson(rv, Display);
        
        // Data writes last, so any key it shares with Timing or the chase fields would keep Data's
        // value.
        Data.ToJson(rv);
        
        return rv;
    }
    
    // scenes/get-step
    public abstract JSONObject Scenes_GetStep(Area Display, Location Location, int Step) throws Exception;

    // scenes/get-properties 
    public abstract JSONObject Scenes_GetProperties(Area Display, Location Location) throws Exception;

    // scenes/set-properties
    public abstract void Scenes_SetProperties(Area Display, Location Location, JSONObject Properties) throws Exception;

    // scenes/reorder-steps
    public abstract void Scenes_ReorderSteps(Area Display, Location Location, Iterable<Integer> NewStepOrder) throws Exception;

    // scenes/delete-steps
    public int Scenes_DeleteSteps(Area Display, Location Location, int Step) throws Exception {
        // Wraps the single step in a one-element list and delegates to the Iterable overload, so
        // both forms send the same request. For example, Step 3 becomes the list [3].
        List<Integer> Steps = new ArrayList<>();
        Steps.add(Integer.valueOf(Step));
        // The count returned by the list form is passed back unchanged.
        return Scenes_DeleteSteps(Display, Location, Steps);
    }

    // scenes/delete-steps
    public abstract int Scenes_DeleteSteps(Area Display, Location Location, Iterable<Integer> Steps) throws Exception;

    // scenes/delete-entire-look
    public abstract void Scenes_DeleteEntireLook(Area Display, Location Location) throws Exception;

    // scenes/get-page-locks
    public abstract Iterable<Location> Scenes_GetPageLocks(Area Display) throws Exception;

    // scenes/set-page-locks
    public abstract void Scenes_SetPageLock(Area Display, int Page, Integer BoardChannel) throws Exception;

    // scenes/get-active-scenes-as-composite
    public abstract SceneData Scenes_GetActiveScenesAsComposite() throws Exception;

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Scene Stacks">

    // stacks/get-status
    public abstract JSONObject Stack_GetStatus() throws Exception;

    // stacks/get-step
    public abstract JSONObject Stack_GetStep(double Step) throws Exception;

    // stacks/set-step
    public abstract Iterable<Double> Stack_SetStep(JSONObject StepParams) throws Exception;

    // stacks/delete-step
    public abstract Iterable<Double> Stack_DeleteStep(double Step) throws Exception;

    // stacks/delete-all
    public abstract void Stack_DeleteAll() throws Exception;

    // stacks/get-insert-choices
    public abstract JSONObject Stack_GetInsertChoices(double Step) throws Exception;

    // stacks/override
    public abstract void Stack_Override(double Step, double From, double To) throws Exception;

    // stacks/get-step-list
    public abstract Iterable<Double> Stack_GetStepList() throws Exception;

    // stacks/get-link-order
    public abstract Iterable<Double> Stack_GetLinkOrder() throws Exception;

    // stacks/change-link-order
    public abstract Iterable<Double> Stack_ChangeLinkOrder(double Step, String Direction) throws Exception;

    // stacks/get-next-available-step
    public abstract double Stack_GetNextAvailableStep(double After) throws Exception;

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Chases">

    // chase/get-active-status
    public abstract JSONObject Chase_GetActiveStatus() throws Exception;

    // chase/get-details
    public abstract JSONArray Chase_GetDetails() throws Exception;
    /**
     * The overload with a ChaseId returns one chase as an object, while the no-argument form
     * returns an array.
     */
    public abstract JSONObject Chase_GetDetails(int ChaseId) throws Exception;

    // chase/set-rate
    public abstract void Chase_SetRate(int ChaseId, int RatePercent) throws Exception;

    // chase/set-details
    public abstract void Chase_SetDetails(int ChaseId, String Title, int AssociatedPage, int AssociatedIncrement, Integer LinkedChase) throws Exception;

    // chase/set-active
    public abstract void Chase_SetActive(int ChaseId) throws Exception;

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Show / System">
    
    // show/clear
    public void Show_Clear(String What) throws Exception {
        // The show data reset runs only after the clear succeeds. If _Show_Clear throws,
        // Application.showDataReset is skipped, which differs from the patch wrappers that clear
        // their cache first.
        _Show_Clear(What);
        Application.showDataReset();
    }
    protected abstract void _Show_Clear(String What) throws Exception;

    // show/set-defaults
    public void Show_SetDefaults(JSONObject Defaults) throws Exception {
        // Unlike System_SetUserIntefaceData, this clears the defaults cache after the request, so
        // a failed save leaves the cache as it was.
        _Show_SetDefaults(Defaults);
        Application.clearCachedDefaults();
    }
    protected abstract void _Show_SetDefaults(JSONObject Defaults) throws Exception;

    // show/get-defaults
    public abstract JSONObject Show_GetDefaults() throws Exception;

    // show/export-to-file
    public abstract void Show_ExportToFile(String Path) throws Exception;

    // show/import-from-file
    public JSONObject Show_ImportFromFile(String Path) throws Exception {
        // The import result is held while Application resets its show data, then returned
        // unchanged. A failed import skips the reset.
        JSONObject rv = _Show_ImportFromFile(Path);
        Application.showDataReset();
        return rv;
    }
    protected abstract JSONObject _Show_ImportFromFile(String Path) throws Exception;

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Park">
    
    // park/get-list
    public abstract JSONObject Park_GetList() throws Exception;

    // park/add-channel
    public abstract void Park_AddChannel(int BoardChannel, Level Intensity) throws Exception;

    // park/delete-channel
    public abstract void Park_DeleteChannel(int BoardChannel) throws Exception;

    // park/add-dmx-address
    public abstract void Park_AddDmxAddress(DmxAddress DmxAddress, Level Intensity) throws Exception;

    // park/delete-dmx-address
    public abstract void Park_DeleteDmxAddress(DmxAddress DmxAddress) throws Exception;

    /**
     * Answers whether anything is parked by reading the park list. It returns true if the Channels
     * array is non-empty; otherwise it returns whether the DMXAddresses array is non-empty. For
     * example, {"Channels":[],"DMXAddresses":[5]} gives true.
     */
    public boolean Park_HasValues() {
        boolean rv = false;
        
        // Failures are not rethrown. Any exception from Park_GetList or the JSON reads goes to
        // ExceptionHandling.ProcessSysIo, and rv stays false.
        try {
            JSONObject Data = Park_GetList();

            // optJSONArray returns null when the key is missing or holds something other than an
            // array, so a missing key counts the same as an empty list.
            JSONArray Channels = Data.optJSONArray("Channels");
            if (Channels != null && Channels.length() > 0) {
                rv = true;
            } else {
                // DMX addresses are only checked when no channels are parked.
                JSONArray DMXAddresses = Data.optJSONArray("DMXAddresses");
                rv = DMXAddresses != null && DMXAddresses.length() > 0;
            }
        } catch (Exception ex) {
            ExceptionHandling.ProcessSysIo(ex, false);
        }
        
        // The result is false both when nothing is parked and when the list could not be read.
        return rv;
    }    
    
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Groups">
    
    // groups/get-list
    public abstract ArrayList<GroupInfo> Groups_GetList() throws Exception;

    // groups/get
    public abstract JSONObject Groups_Get(String Name) throws Exception;

    // groups/save
    public abstract void Groups_Save(String Name, Integer GroupId, Iterable<Integer> BoardChannels, Iterable<Integer> Fixtures) throws Exception;

    // groups/delete
    public abstract void Groups_Delete(String Name) throws Exception;

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="User Input Processing">
    
    // user-input-processing/start-input
    public abstract String UserInputProcessing_StartInput(String PlaceholderOrPrompt) throws Exception;

    // user-input-processing/get-text
    public abstract String UserInputProcessing_GetText() throws Exception;

    // user-input-processing/get-command
    public abstract String UserInputProcessing_GetCommand() throws Exception;

    // user-input-processing/add-input
    public abstract JSONObject UserInputProcessing_AddInput(String InputCharacter, String CommandKey) throws Exception;

    // user-input-processing/parse-channel-command
    public abstract int[] UserInputProcessing_ParseChannelCommand(String Command, boolean IsTemporary) throws Exception;

    //</editor-fold>

    public static byte[] FromBase64(String Encoded) {
        // Turns the text into ASCII bytes and decodes them with commons-codec Base64. A null
        // Encoded argument throws NullPointerException from getBytes and is not caught here.
        try {
            byte[] Input = Encoded.getBytes("US-ASCII");
            return Base64.decodeBase64(Input);
        }
        catch (UnsupportedEncodingException ex) {
            // should never happen
            ExceptionHandling.ProcessSysIo(ex, true);
            // US-ASCII is a charset every Java platform must support, so this branch only runs if
            // that guarantee fails. It returns null after reporting the exception.
            return null;
        }
    }
    
    public static String ToBase64(byte[] Values) {
        // Null or empty input yields null rather than an empty string. With org.json, putting that
        // null removes the key, which is why SetChannelData substitutes a byte before encoding.
        if (Values == null || Values.length == 0) return null;
        
        try {
            // encodeBase64 produces unchunked output with no line breaks. For example, the bytes
            // {1,2,3} become "AQID".
            return new String(Base64.encodeBase64(Values), "US-ASCII");
        }
        catch (UnsupportedEncodingException ex) {
            // should never happen
            ExceptionHandling.ProcessSysIo(ex, true);
            // As in FromBase64, a failure here is reported through ExceptionHandling and the
            // method returns null.
            return null;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Fixture Types">
    
    // fixture-types/get-full-list
    public abstract JSONArray FixtureType_GetFullList() throws Exception;

    // fixture-types/get-show-list
    public abstract JSONArray FixtureType_GetShowList() throws Exception;

    // fixture-types/get-details
    public abstract JSONObject FixtureType_GetInfo(String TypeName) throws Exception;

    // fixture-types/get-attributes-by-property-group
    public abstract Multimap<PropertyGroup, Attribute> FixtureType_GetAttributesByGroup(String TypeName) throws Exception;

    // fixture-types/get-attribute-list
    public abstract Set<Attribute> FixtureType_GetAttributeList(String TypeName) throws Exception;

    // fixture-types/delete-type-from-show
    public abstract void FixtureType_DeleteTypeFromShow(String TypeName) throws Exception;

    // fixture-types/save-type
    protected abstract String _FixtureType_SaveType(String existingTypeName, String optDisplayName, String optManufacturer, String optDmxMode, String optNotes, Integer optChannelCount, Set<Attribute> optAttributes) throws Exception, ValidationException;
    /**
     * The fixture cache is cleared only after the save returns. A ValidationException or any other
     * failure from the core method skips the clearing.
     */
    public String FixtureType_SaveType(String existingTypeName, String optDisplayName, String optManufacturer, String optDmxMode, String optNotes, Integer optChannelCount, Set<Attribute> optAttributes) throws Exception, ValidationException {
        String rv = _FixtureType_SaveType(existingTypeName, optDisplayName, optManufacturer, optDmxMode, optNotes, optChannelCount, optAttributes);
        Application.clearCachedFixtures();
        return rv;
    }
    
    // fixture-types/clone-type
    protected abstract String _FixtureType_CloneType(String sourceTypeName, String newDisplayName) throws Exception;
    /**
     * The clone also clears the fixture cache only after the core call returns, and it returns the
     * core method's result unchanged.
     */
    public String FixtureType_CloneType(String sourceTypeName, String newDisplayName) throws Exception {
        String rv = _FixtureType_CloneType(sourceTypeName, newDisplayName);
        Application.clearCachedFixtures();
        return rv;
    }    

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Fixtures">
    
    // fixture/get-list
    public abstract JSONObject Fixture_GetList(boolean RenumberRows) throws Exception;

    // fixture/save-fixture - ltp
    protected abstract int _Fixture_SaveFixtureLtp(Integer FixtureID, String TypeName, String Name, DmxAddress StartAddress, boolean InvertPan, boolean InvertTilt, Integer BoardChannel) throws Exception;
    /**
     * The create form passes a null FixtureID with a type name, and the update form below passes
     * an id with a null type name. The core method therefore receives exactly one of the two. Both
     * forms clear the fixture cache before sending.
     */
    public int Fixture_SaveFixtureLtp(String TypeName, String Name, DmxAddress StartAddress, boolean InvertPan, boolean InvertTilt, Integer BoardChannel) throws Exception {
        Application.clearCachedFixtures();
        return _Fixture_SaveFixtureLtp(null, TypeName, Name, StartAddress, InvertPan, InvertTilt, BoardChannel);
    }
    /**
     * The int FixtureID is boxed when passed to the core method's Integer parameter, so the id is
     * never null on this path.
     */
    public int Fixture_SaveFixtureLtp(int FixtureID, String Name, DmxAddress StartAddress, boolean InvertPan, boolean InvertTilt, Integer BoardChannel) throws Exception {
        Application.clearCachedFixtures();
        return _Fixture_SaveFixtureLtp(FixtureID, null, Name, StartAddress, InvertPan, InvertTilt, BoardChannel);
    }    

    // fixture/save-fixture - htp
    protected abstract int _Fixture_SaveFixtureHtp(Integer FixtureID, String Name, DmxAddress StartAddress, int ChannelCount, Integer AutoPatchStartChannel) throws Exception;
    /**
     * The HTP forms clear the cached patch information, while the LTP forms and delete clear the
     * fixture cache. The update form passes a null AutoPatchStartChannel.
     */
    public int Fixture_SaveFixtureHtp(int FixtureID, String Name, DmxAddress StartAddress, int ChannelCount) throws Exception {
        Application.clearCachedPatchInfo();
        return _Fixture_SaveFixtureHtp(FixtureID, Name, StartAddress, ChannelCount, null);
    }
    /**
     * The create form passes a null FixtureID and forwards AutoPatchStartChannel, which the caller
     * may also leave null.
     */
    public int Fixture_SaveFixtureHtp(String Name, DmxAddress StartAddress, int ChannelCount, Integer AutoPatchStartChannel) throws Exception {
        Application.clearCachedPatchInfo();
        return _Fixture_SaveFixtureHtp(null, Name, StartAddress, ChannelCount, AutoPatchStartChannel);
    }    

    // fixture/delete-fixture
    protected abstract void _Fixture_DeleteFixture(int FixtureID) throws Exception;
    /**
     * The fixture cache is dropped before the delete request, so it is cleared even if the delete
     * throws.
     */
    public void Fixture_DeleteFixture(int FixtureID) throws Exception {
        Application.clearCachedFixtures();
        _Fixture_DeleteFixture(FixtureID);
    }    

    // fixture/find-unique-name
    public abstract String Fixture_FindUniqueName(String FixtureName) throws Exception;

    // fixture/find-available-dmx
    public abstract DmxAddress Fixture_FindAvailableDmx(DmxAddress StartingDmxAddress, int ChannelCount, Integer IgnoreFixtureID) throws Exception;

    // fixture/find-available-board-channel
    public abstract int Fixture_FindAvailableBoardChannel() throws Exception;

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Labels">

    // labels/get-list
    public abstract TreeSet<Label> Label_GetList(String LabelMode, PropertyGroup PropertyGroup) throws Exception;

    // labels/save
    public abstract Label Label_Save(String LabelMode, PropertyGroup PropertyGroup, Label Label, Iterable<Integer> Ids) throws Exception;

    // labels/rename
    public abstract void Label_Rename(String LabelMode, PropertyGroup PropertyGroup, String OldName, String NewName) throws Exception;

    // labels/delete
    public abstract Label Label_Delete(String LabelMode, PropertyGroup PropertyGroup, String Name, Iterable<Integer> ChaseOverrides) throws Exception;

    // labels/set-properties
    public abstract void Label_SetProperties(String LabelMode, PropertyGroup PropertyGroup, String Name, Map<String, Object> Properties) throws Exception;

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Effects">

    // effect/save
    public abstract void Effect_Save(EffectGroup Group, Effect SelectedEffect) throws Exception;

    // effect/get-list (without parameters)
    public List<String> Effect_GetList() throws Exception {
        // Passes null as the group. What a null group selects is decided by the subclass's
        // overload.
        return Effect_GetList(null);
    }

    // effect/get-list (with parameters)
    public abstract List<String> Effect_GetList(EffectGroup Group) throws Exception;

    // effect/get-details
    public abstract Effect Effect_GetDetails(String UniqueIdentifier) throws Exception;

    // effect/delete
    public abstract void Effect_Delete(String UniqueIdentifier) throws Exception;

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Control Features">

    // control-feature/activate
    public abstract void ControlFeature_Activate(String TableName, String RecordName, Iterable<Integer> ChaseOverrides) throws Exception;

    // control-feature/get-list
    public abstract SortedSet<String> ControlFeature_GetList(String TableName) throws Exception;

    // control-feature/save
    public abstract void ControlFeature_Save(String TableName, String RecordName, Iterable<ControlFeatureStep> Steps) throws Exception;

    // control-feature/get-steps
    public abstract Iterable<ControlFeatureStep> ControlFeature_GetSteps(String TableName, String RecordName) throws Exception;

    // control-feature/delete
    public abstract void ControlFeature_Delete(String TableName, String RecordName) throws Exception;

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="LCD communication methods">
    
    // lcd/get-size
    public abstract Dimension Lcd_GetSize() throws Exception;

    // lcd/write-text
    public abstract void Lcd_WriteText(int Row, int Column, String Text) throws Exception;

    // lcd/write-lines
    public abstract void Lcd_WriteLines(String ... lines) throws Exception;

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Useful static helper methods">

    public static void SetChannelData(JSONObject Out, byte[] ChannelData) {
        // A null or empty array is replaced by a single zero byte. Without this, ToBase64 would
        // return null and org.json would remove the ChannelData key. With it, the key always holds
        // a value, "AA==" in this case.
        if (ChannelData == null || ChannelData.length == 0) {
            ChannelData = new byte[1];
            ChannelData[0] = 0;
        }
        
        // A non-empty array is encoded as given. For example, {1,2,3} is stored as "AQID".
        Out.put("ChannelData", ToBase64(ChannelData));
    }
    
    /**
     * Adds scene and temporary-effect data to a request payload without creating a new object.
     */
    protected static void SetSceneData(JSONObject out, SceneData Scene, EffectGroup TemporaryEffectGroup, Effect TemporaryEffect) throws JSONException {
        if (Scene != null) {
            // The scene's keys go straight into out, not under a nested key. A null Scene adds
            // nothing.
            Scene.ToJson(out);
        }
        
        // The group is only written together with an effect, so a group passed without an effect
        // is dropped.
        if (TemporaryEffect != null) {
            JSONObject jTempEffect = new JSONObject();
            TemporaryEffect.toJson(jTempEffect);
            // A null TemporaryEffectGroup removes the Group key under org.json put rules, leaving
            // only the effect's own fields.
            jTempEffect.put("Group", TemporaryEffectGroup);
            
            out.put("TemporaryEffect", jTempEffect);
        }
    }

    /**
     * Treats StartAddress as available only when Fixture_FindAvailableDmx, called on Current,
     * returns an address equal to it. A different address, null, or any exception gives false.
     * IgnoreFixtureID is passed through unchanged.
     */
    public static boolean isDmxAddressAvailable(DmxAddress StartAddress, int ChannelCount, Integer IgnoreFixtureID) {
        boolean rv = false;
        
        try {
            // If Current is not set, the resulting NullPointerException is caught below and the
            // method returns false.
            DmxAddress Available = Current.Fixture_FindAvailableDmx(StartAddress, ChannelCount, IgnoreFixtureID);
            // Equality, not mere non-null, is required. Another free block elsewhere does not make
            // the requested start address usable.
            if (Available != null && Available.equals(StartAddress)) {
                rv = true;
            }
        }
        catch (Exception Ex) {
            // The error is reported without being rethrown, so callers cannot tell a backend
            // failure from an occupied address.
            ExceptionHandling.ProcessSysIo(Ex, false);
            /* keep rv false */
        }
        
        return rv;
    }
    
    //</editor-fold>
    
    // Sends a raw request with the given method name and data
    public abstract JSONObject RawRequest(String Method, JSONObject Data, Integer TimeoutSecondsOr0Default) throws Exception;
}
