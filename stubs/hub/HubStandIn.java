/*
 * STAND-IN for the hub (the console's engine device). This is NOT the real hub: it is a plain
 * in-memory stand-in for running and testing the operator UI without the hardware. It keeps what
 * the program sends and answers from that; nothing is played back or sent to DMX.
 * The protocol it follows is described in shared/gaps/hub-api.md.
 */
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * Stand-in hub: HTTP (default port 5000) and HTTP-over-UDP (default port 4031), one handler per
 * path. All state is one JSONObject (see {@link #state()}); handlers run one at a time.
 */
public class HubStandIn {

    private interface Handler { Object handle(JSONObject q) throws Exception; }

    /** Answered with the given status and body instead of 200. */
    private static class HubError extends RuntimeException {
        final int status; final JSONObject body;
        HubError(int status, JSONObject body) { super(body.optString("Message")); this.status = status; this.body = body; }
    }

    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /** State keys that belong to the console, not to the show: kept by Show/ImportFromFile and Clear ALL. */
    private static final List<String> CONSOLE_KEYS = List.of("Settings", "Mode", "SubMode", "Page", "Leds");
    private static final String[] TIMING_KEYS = {"WaitTime", "FollowTime", "UpFade", "DownFade", "ColorFade",
        "ColorWaitTime", "BeamFade", "BeamWaitTime", "PositionFade", "PositionWaitTime"};
    private static final String MOVER = "Generic.LedMover", DIMMER = "Generic.Dimmer";

    private final JSONObject caps;
    private final JSONObject lcd;
    private final Map<String, JSONObject> library = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final ConcurrentLinkedQueue<JSONObject> events = new ConcurrentLinkedQueue<>();
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, HubError> failures = new HashMap<>();
    private JSONObject st;
    private Path capabilitiesFile;
    private HttpServer http;
    private DatagramSocket udp;
    private ExecutorService pool;

    private HubStandIn(JSONObject capabilitiesFile) {
        lcd = capabilitiesFile.optJSONObject("_Lcd") != null ? capabilitiesFile.getJSONObject("_Lcd") : o("Columns", 0, "Rows", 0);
        caps = new JSONObject();
        for (String k : capabilitiesFile.keySet())
            if (!k.startsWith("_"))
                caps.put(k, capabilitiesFile.get(k));
        library.put(MOVER, o("TypeName", MOVER, "DisplayName", "LED Moving Head", "ShortName", "LED MH", "Manufacturer", "Generic",
            "DmxMode", "7 channel", "ChannelCount", 7, "Notes", "", "IsLtp", true, "Attributes", new JSONArray(List.of(
                attr(1, "Dimmer", "DIMMER", 0, 0), attr(2, "Red", "COLOR", 1, 255), attr(3, "Green", "COLOR", 2, 255),
                attr(4, "Blue", "COLOR", 3, 255), attr(5, "Pan", "POSITION", 4, 128), attr(6, "Tilt", "POSITION", 5, 128),
                attr(7, "Gobo", "BEAM", 6, 0)))));
        library.put(DIMMER, o("TypeName", DIMMER, "DisplayName", "Dimmer", "ShortName", "Dim", "Manufacturer", "Generic",
            "DmxMode", "1 channel", "ChannelCount", 1, "Notes", "", "IsLtp", false,
            "Attributes", new JSONArray(List.of(attr(1, "Dimmer", "DIMMER", 0, 0)))));
        st = newShow(true);
        routes();
    }

    // ------------------------------------------------------------------ public API

    /** Starts the stand-in on localhost. capabilitiesFile null = stubs/hub/capabilities.json. */
    public static HubStandIn start(int httpPort, int udpPort, String capabilitiesFile) throws IOException {
        Path file = capabilitiesFile != null ? Path.of(capabilitiesFile) : defaultCapabilitiesFile();
        HubStandIn hub = new HubStandIn(new JSONObject(Files.readString(file)));
        hub.capabilitiesFile = file;
        hub.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "hub-stand-in"); t.setDaemon(true); return t; });
        InetAddress lo = InetAddress.getLoopbackAddress();
        hub.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        hub.http.createContext("/", hub::serveHttp);
        hub.http.setExecutor(hub.pool);
        hub.udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
        hub.http.start();
        hub.pool.execute(hub::serveUdp);
        return hub;
    }

    public void stop() {
        http.stop(0);
        udp.close();
        pool.shutdownNow();
    }

    /**
     * Queues console input events (buttons, faders, encoders, §4) for /System/GetInputEvents. A FADER
     * event also sets the manual level of its channel, as the console's own faders do.
     */
    public synchronized void queueInputEvents(JSONArray list) {
        for (JSONObject e : objects(list)) {
            int ch = e.optInt("Channel"), count = caps.getInt("ChannelCount");
            if ("FADER".equals(e.optString("Type")) && ch >= 1 && ch <= count) {
                JSONObject scene = st.getJSONObject("ManualScene");
                byte[] levels = java.util.Arrays.copyOf(levels(scene), Math.max(count, levels(scene).length));
                levels[ch - 1] = (byte) e.getInt("Level");
                scene.put("ChannelData", Base64.getEncoder().encodeToString(levels));
            }
            events.add(e);
        }
    }

    /** The live state object (not a copy); synchronize on this hub while reading it. */
    public synchronized JSONObject state() {
        return st;
    }

    /** The last 1000 bodies received on a path, oldest first ({} for a GET). */
    public synchronized List<JSONObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    /** The next request on the path is answered with this status and body instead of being handled. */
    public synchronized void failNext(String path, int status, JSONObject body) {
        failures.put(path, new HubError(status, body));
    }

    public static void main(String[] args) throws IOException {
        HubStandIn hub = start(5000, 4031, args.length > 0 ? args[0] : null);
        System.out.println("Hub stand-in ready: HTTP localhost:5000, UDP localhost:4031, model "
            + hub.caps.optString("ModelNumber", "48V"));
    }

    // ------------------------------------------------------------------ transports

    private static Path defaultCapabilitiesFile() {
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path p = dir.resolve("stubs/hub/capabilities.json");
            if (Files.exists(p))
                return p;
        }
        return Path.of("stubs/hub/capabilities.json");
    }

    /** Status and JSON body of one request. */
    private Object[] dispatch(String path, String body) {
        try {
            JSONObject q = body == null || body.isBlank() ? new JSONObject() : new JSONObject(body);
            Handler h = routes.get(path);
            if (h == null)
                return new Object[] {404, o("Message", "Unknown path: " + path)};
            Object r;
            synchronized (this) {
                List<JSONObject> log = received.computeIfAbsent(path, k -> new ArrayList<>());
                if (log.size() == 1000)
                    log.remove(0);
                log.add(q);
                HubError failure = failures.remove(path);
                if (failure != null)
                    throw failure;
                r = h.handle(q);
            }
            return new Object[] {200, r == null ? new JSONObject() : r};
        } catch (HubError e) {
            return new Object[] {e.status, e.body};
        } catch (JSONException e) {
            return new Object[] {400, o("Message", "Bad request for " + path + ": " + e.getMessage())};
        } catch (Exception e) {
            return new Object[] {500, o("Message", e.toString())};
        }
    }

    private void serveHttp(HttpExchange ex) throws IOException {
        try {
            Object[] r = dispatch(ex.getRequestURI().getPath(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = r[1].toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
            ex.sendResponseHeaders((Integer) r[0], out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    /** One datagram per request and per reply; the reply echoes Sequence and URL (§1.2). */
    private void serveUdp() {
        byte[] buf = new byte[64 * 1024];
        while (!udp.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(in);
                String msg = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                int split = msg.indexOf("\r\n\r\n");
                String[] head = (split < 0 ? msg : msg.substring(0, split)).split("\r\n");
                String url = head[0].split(" ")[1], seq = "";
                for (String line : head)
                    if (line.startsWith("Sequence:"))
                        seq = line.substring(9).trim();
                Object[] r = dispatch(url, split < 0 ? "" : msg.substring(split + 4));
                String body = ascii(r[1].toString());
                String reply = "HTTP/1.0 " + r[0] + ((Integer) r[0] == 200 ? " OK" : " Error") + "\r\nSequence: " + seq
                    + "\r\nURL: " + url + "\r\nContent-Type: " + JSON_TYPE + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
                byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (Exception e) {
                if (!udp.isClosed())
                    System.err.println("Hub stand-in UDP: " + e);
            }
        }
    }

    /** Replies go as ASCII, so non-ASCII characters (only inside JSON strings) are escaped. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray())
            b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return b.toString();
    }

    // ------------------------------------------------------------------ JSON helpers

    private static JSONObject o(Object... kv) {
        JSONObject r = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static JSONObject copy(JSONObject x) {
        return new JSONObject(x.toString());
    }

    private static JSONObject child(JSONObject o, String k) {
        if (o.optJSONObject(k) == null)
            o.put(k, new JSONObject());
        return o.getJSONObject(k);
    }

    private static JSONArray childArr(JSONObject o, String k) {
        if (o.optJSONArray(k) == null)
            o.put(k, new JSONArray());
        return o.getJSONArray(k);
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            r.add(a.getJSONObject(i));
        return r;
    }

    private static HubError fail(String message) {
        return new HubError(400, o("Message", message));
    }

    private static JSONObject attr(int key, String name, String type, int offset, int dflt) {
        return o("Key", key, "Name", name, "Type", type, "Max", 255, "Min", 0, "Default", dflt, "DmxOffset", offset,
            "UseVirtualIntensity", false, "Invert", false);
    }

    private static JSONObject timing(double fade) {
        JSONObject t = new JSONObject();
        for (String k : TIMING_KEYS)
            t.put(k, k.endsWith("Fade") ? fade : 0.0);
        return t;
    }

    /** Stack step numbers live on a 0.1 grid. */
    private static double roundToTenth(double v) {
        return Math.round(v * 10) / 10.0;
    }

    private static String stepKey(double v) {
        return String.format(Locale.ROOT, "%.1f", roundToTenth(v));
    }

    /** A number written with a decimal point ("1.0"), which org.json would print as "1". */
    private static JSONString oneDecimal(double v) {
        String s = BigDecimal.valueOf(roundToTenth(v)).setScale(1, RoundingMode.HALF_UP).toPlainString();
        return () -> s;
    }

    private static JSONArray oneDecimalArray(List<Double> steps) {
        JSONArray r = new JSONArray();
        steps.forEach(s -> r.put(oneDecimal(s)));
        return r;
    }

    private JSONObject areaCap(String area) {
        for (JSONObject a : objects(caps.getJSONArray("Areas")))
            if (area(a.getString("Area")).equals(area))
                return a;
        return o("Area", area, "Count", 0, "PageCount", 0, "SupportsSteps", false);
    }

    private static String area(String a) {
        a = a.toUpperCase(Locale.ROOT);
        return switch (a) {
            case "STACK" -> "ST"; case "SUBMASTERS" -> "SM"; case "QUICKLOOK" -> "QL"; case "CHASE" -> "CH"; case "SUPERFADER" -> "SF";
            default -> a;
        };
    }

    // ------------------------------------------------------------------ show

    private JSONObject newShow(boolean example) {
        JSONObject s = o("Settings", o("DMXOperation", "NORMAL", "BlackOutEnabled", false, "WorkLampIntensity", 255,
                "ManualModeOperation", "WIDE", "AutoSuggestLtpBoardChannels", false, "UserInterface", o("ChannelDisplay", "All"),
                "ArtNetConfiguration", o("Subnet", 0, "Network", "2", "LineMap", new JSONArray(List.of("A", 0, "B", 1)))),
            "Mode", "RUN", "SubMode", "STAGE", "Page", 1, "Leds", new JSONObject(),
            "Defaults", o("SubmasterTiming", timing(3.0), "StackTiming", timing(3.0), "ChaseRateBPM", 120, "ChaseBlend", 0),
            "ManualScene", o("ChannelData", "AA==", "LtpData", new JSONArray(), "Effects", new JSONArray()),
            "Looks", o("SM", new JSONObject(), "QL", new JSONObject(), "CH", new JSONObject(), "SF", new JSONObject()),
            "PageLocks", new JSONObject(), "Chases", new JSONObject(), "ActiveChase", 0,
            "StackSteps", new JSONObject(), "StackLinkOrder", new JSONArray(),
            "Patches", o("1", o("PatchID", 1, "Title", "Patch 1", "IsActive", true, "Map", new JSONObject())), "NextPatchID", 2,
            "Fixtures", new JSONObject(), "NextFixtureID", 1, "FixtureTypes", new JSONObject(),
            "Labels", new JSONObject(), "Groups", new JSONArray(), "Effects", new JSONObject(), "ControlFeatures", new JSONObject(),
            "Park", o("Channels", new JSONArray(), "DMXAddresses", new JSONArray()), "InputText", "");
        if (example) {
            // A small show as the program could have made it: 12 dimmers on channels 1-12 and two movers on 13 and 14.
            JSONObject map = s.getJSONObject("Patches").getJSONObject("1").getJSONObject("Map");
            for (int ch = 1; ch <= 12; ch++)
                map.put(String.valueOf(ch), new JSONArray(List.of(ch, 255)));
            s.getJSONObject("Fixtures")
                .put("1", o("FixtureID", 1, "IsLtp", false, "Name", "Dimmers", "StartAddress", 1, "ChannelCount", 12))
                .put("2", o("FixtureID", 2, "IsLtp", true, "TypeName", MOVER, "Name", "LED Moving Head #1", "StartAddress", 13,
                    "ChannelCount", 7, "BoardChannel", 13, "InvertPan", false, "InvertTilt", false))
                .put("3", o("FixtureID", 3, "IsLtp", true, "TypeName", MOVER, "Name", "LED Moving Head #2", "StartAddress", 20,
                    "ChannelCount", 7, "BoardChannel", 14, "InvertPan", false, "InvertTilt", false));
            s.put("NextFixtureID", 4);
            s.getJSONObject("FixtureTypes").put(MOVER, copy(library.get(MOVER)));
            s.getJSONObject("Labels")
                .put(MOVER + "/Color", new JSONArray(List.of(
                    o("Name", "Red", "Values", new JSONArray(List.of(o("Attributes", new JSONArray(List.of(2, 255, 3, 0, 4, 0))))),
                        "Properties", o("Order", 1, "Color", "#FF0000")),
                    o("Name", "Blue", "Values", new JSONArray(List.of(o("Attributes", new JSONArray(List.of(2, 0, 3, 0, 4, 255))))),
                        "Properties", o("Order", 2, "Color", "#0000FF")))))
                .put(MOVER + "/Position", new JSONArray(List.of(
                    o("Name", "Center", "Values", new JSONArray(List.of(o("Attributes", new JSONArray(List.of(5, 128, 6, 128)))))))));
            s.getJSONObject("ControlFeatures").put(MOVER, o("Lamp On", new JSONArray(), "Lamp Off", new JSONArray()));
        }
        return s;
    }

    /** Stores a SCENE (+ TemporaryEffect); an absent ChannelData keeps the stored levels. */
    private void setScene(String key, JSONObject q, boolean keepLevels) {
        JSONObject old = st.optJSONObject(key);
        String levels = q.has("ChannelData") ? q.getString("ChannelData")
            : keepLevels && old != null ? old.optString("ChannelData", null) : null;
        st.put(key, o("ChannelData", levels, "LtpData", q.optJSONArray("LtpData") != null ? q.getJSONArray("LtpData") : new JSONArray(),
            "Effects", q.optJSONArray("Effects") != null ? q.getJSONArray("Effects") : new JSONArray(),
            "TemporaryEffect", q.optJSONObject("TemporaryEffect")));
    }

    private static JSONObject sceneOut(JSONObject scene) {
        JSONObject r = copy(scene);
        r.remove("TemporaryEffect");
        return r;
    }

    /** Every stored SCENE: manual, edit, look steps and stack steps. */
    private void forEachScene(Consumer<JSONObject> f) {
        for (String k : List.of("ManualScene", "EditScene"))
            if (st.optJSONObject(k) != null)
                f.accept(st.getJSONObject(k));
        JSONObject looks = st.getJSONObject("Looks");
        for (String a : looks.keySet())
            for (String l : looks.getJSONObject(a).keySet())
                objects(looks.getJSONObject(a).getJSONObject(l).optJSONArray("Steps")).forEach(f);
        JSONObject steps = st.getJSONObject("StackSteps");
        for (String k : steps.keySet())
            f.accept(steps.getJSONObject(k));
    }

    private static byte[] levels(JSONObject scene) {
        return Base64.getMimeDecoder().decode(scene.optString("ChannelData", "AA=="));
    }

    // ------------------------------------------------------------------ looks (SM, QL, SF, CH)

    private JSONObject looks(String area) {
        return child(st.getJSONObject("Looks"), area);
    }

    private static String lookKey(int page, int number) {
        return page + "/" + number;
    }

    private JSONObject look(JSONObject q, boolean create) {
        String a = area(q.getString("Area"));
        int page = q.optInt("Page", 0), number = q.getInt("Number");
        JSONObject look = looks(a).optJSONObject(lookKey(page, number));
        if (look == null && create) {
            look = o("Page", page > 0 ? page : null, "Number", number, "Title", "", "Steps", new JSONArray());
            looks(a).put(lookKey(page, number), look);
            if (a.equals("CH"))
                chase(number);
        }
        return look;
    }

    private List<JSONObject> sortedLooks(String area) {
        List<JSONObject> r = new ArrayList<>();
        JSONObject looks = looks(area);
        for (String k : looks.keySet())
            if (looks.getJSONObject(k).getJSONArray("Steps").length() > 0)
                r.add(looks.getJSONObject(k));
        r.sort(Comparator.comparingInt((JSONObject l) -> l.optInt("Page", 0)).thenComparingInt(l -> l.getInt("Number")));
        return r;
    }

    private static JSONObject stepData(JSONObject q) {
        JSONObject s = copy(q);
        for (String k : List.of("OverwriteMode", "Area", "Page", "Number", "Step", "IsEmpty"))
            s.remove(k);
        return s;
    }

    private Object setStep(JSONObject q) {
        String mode = q.getString("OverwriteMode"), a = area(q.getString("Area"));
        int page = q.optInt("Page", 0), number = q.getInt("Number"), step = q.getInt("Step");
        if (mode.equals("INSERT_LIST")) {
            int count = areaCap(a).getInt("Count");
            for (int n = count; n >= number; n--) {
                JSONObject moved = (JSONObject) looks(a).remove(lookKey(page, n));
                JSONObject chase = a.equals("CH") ? (JSONObject) st.getJSONObject("Chases").remove(String.valueOf(n)) : null;
                if (n < count && moved != null)
                    looks(a).put(lookKey(page, n + 1), moved.put("Number", n + 1));
                if (n < count && chase != null)
                    st.getJSONObject("Chases").put(String.valueOf(n + 1), chase.put("Pattern", n + 1));
            }
        }
        JSONArray steps = look(q, true).getJSONArray("Steps");
        List<JSONObject> list = objects(steps);
        JSONObject data = stepData(q);
        switch (mode) {
            case "REPLACE" -> {
                if (step >= 1 && step <= list.size()) list.set(step - 1, data); else list.add(data);
            }
            case "INSERT_STEP" -> list.add(Math.max(0, Math.min(list.size(), step - 1)), data);
            case "APPEND", "INSERT_LIST" -> list.add(data);
            default -> throw fail("Unsupported OverwriteMode: " + mode);
        }
        look(q, false).put("Steps", new JSONArray(list));
        return o("StepCount", list.size());
    }

    private Object deleteSteps(JSONObject q) {
        JSONObject look = look(q, false);
        if (look == null)
            return o("StepCount", 0);
        Set<Integer> gone = new TreeSet<>();
        JSONArray del = q.optJSONArray("Steps");
        for (int i = 0; del != null && i < del.length(); i++)
            gone.add(del.getInt(i));
        JSONArray kept = new JSONArray();
        List<JSONObject> steps = objects(look.getJSONArray("Steps"));
        for (int i = 0; i < steps.size(); i++)
            if (!gone.contains(i + 1))
                kept.put(steps.get(i));
        look.put("Steps", kept);
        if (kept.length() == 0)
            looks(area(q.getString("Area"))).remove(lookKey(q.optInt("Page", 0), q.getInt("Number")));
        return o("StepCount", kept.length());
    }

    private Object reorderSteps(JSONObject q) {
        JSONObject look = look(q, false);
        if (look == null)
            return null;
        List<JSONObject> steps = objects(look.getJSONArray("Steps"));
        JSONArray dest = q.getJSONArray("DestinationStepNumbers");
        JSONObject[] out = new JSONObject[steps.size()];
        for (int i = 0; i < steps.size() && i < dest.length(); i++)
            out[dest.getInt(i) - 1] = steps.get(i);
        List<JSONObject> rest = new ArrayList<>(steps.subList(Math.min(dest.length(), steps.size()), steps.size()));
        for (int i = 0; i < out.length; i++)               // steps without a destination fill the free places
            if (out[i] == null)
                out[i] = rest.remove(0);
        look.put("Steps", new JSONArray(List.of(out)));
        return null;
    }

    private Object currentStatus(JSONObject q) {
        String a = area(q.getString("Area"));
        JSONObject cap = areaCap(a), locks = child(st.getJSONObject("PageLocks"), a);
        boolean paged = cap.getInt("PageCount") > 1;
        int current = st.getInt("Page");
        JSONArray arr = new JSONArray();
        for (int n = 1; n <= cap.getInt("Count"); n++) {
            int page = paged ? locks.optInt(String.valueOf(n), current) : 0;
            JSONObject look = looks(a).optJSONObject(lookKey(page, n));
            // a look's "Level" is its fader's position (a test sets it; the program never sends it)
            if (look != null && look.getJSONArray("Steps").length() > 0)
                arr.put(o("Page", paged ? page : null, "Number", n, "Level", look.optInt("Level", 0), "Title", look.optString("Title", ""),
                    "Step", 1, "StepCount", look.getJSONArray("Steps").length()));
        }
        return o("CurrentPage", paged ? current : null, "Array", arr);
    }

    // ------------------------------------------------------------------ chases

    private JSONObject chase(int pattern) {
        JSONObject chases = st.getJSONObject("Chases");
        if (chases.optJSONObject(String.valueOf(pattern)) == null) {
            JSONObject d = st.getJSONObject("Defaults");
            chases.put(String.valueOf(pattern), o("Pattern", pattern, "Title", "", "ChaseRateBPM", d.optInt("ChaseRateBPM", 120),
                "Blend", d.optInt("ChaseBlend", 0)));
        }
        return chases.getJSONObject(String.valueOf(pattern));
    }

    private JSONObject chaseDetails(int pattern) {
        JSONObject c = copy(chase(pattern));
        JSONObject look = looks("CH").optJSONObject(lookKey(0, pattern));
        c.put("StepCount", look == null ? 0 : look.getJSONArray("Steps").length());
        c.put("IsSystem", false);
        if (!c.has("MaxLoopCount"))
            c.put("MaxLoopCount", JSONObject.NULL);
        return c;
    }

    // ------------------------------------------------------------------ stack

    private List<Double> stackNumbers() {
        List<Double> r = new ArrayList<>();
        for (String k : st.getJSONObject("StackSteps").keySet())
            r.add(Double.parseDouble(k));
        r.sort(null);
        return r;
    }

    private List<Double> linkOrder() {
        List<Double> r = new ArrayList<>();
        JSONArray a = st.getJSONArray("StackLinkOrder");
        for (int i = 0; i < a.length(); i++)
            r.add(roundToTenth(a.getDouble(i)));
        return r;
    }

    private JSONObject stackStep(JSONObject q) {
        JSONObject step = st.getJSONObject("StackSteps").optJSONObject(stepKey(q.getDouble("Step")));
        if (step == null)
            return o("IsEmpty", true);
        JSONObject r = copy(step);
        r.put("Step", oneDecimal(step.getDouble("Step")));
        if (r.has("NextStep") && !r.isNull("NextStep"))
            r.put("NextStep", oneDecimal(r.getDouble("NextStep")));
        for (String k : List.of("UpFade", "DownFade", "FollowTime", "WaitTime"))
            if (!r.has(k))
                r.put(k, 0.0);
        if (!r.has("Title"))
            r.put("Title", "");
        return r;
    }

    private Object setStackStep(JSONObject q) {
        double n = roundToTenth(q.getDouble("Step"));
        JSONObject step = copy(q);
        step.remove("IsEmpty");
        step.put("Step", n);
        st.getJSONObject("StackSteps").put(stepKey(n), step);
        List<Double> order = linkOrder();
        if (!order.contains(n)) {
            int at = order.size();
            for (int i = 0; i < order.size(); i++)
                if (order.get(i) > n) { at = i; break; }
            order.add(at, n);
            st.put("StackLinkOrder", new JSONArray(order));
        }
        return o("Array", oneDecimalArray(stackNumbers()));
    }

    private Object deleteStackStep(JSONObject q) {
        double n = roundToTenth(q.getDouble("Step"));
        st.getJSONObject("StackSteps").remove(stepKey(n));
        List<Double> order = linkOrder();
        order.remove(n);
        st.put("StackLinkOrder", new JSONArray(order));
        return o("Array", oneDecimalArray(stackNumbers()));
    }

    private Object changeLinkOrder(JSONObject q) {
        List<Double> order = linkOrder();
        int i = order.indexOf(roundToTenth(q.getDouble("Step"))), n = order.size();
        if (i > 0) {                                       // the first row is pinned
            int to = switch (q.getString("Move")) {
                case "SECOND" -> 1; case "UP" -> Math.max(1, i - 1); case "DOWN" -> Math.min(n - 1, i + 1); case "LAST" -> n - 1;
                default -> throw fail("Unknown Move: " + q.getString("Move"));
            };
            order.add(to, order.remove(i));
            st.put("StackLinkOrder", new JSONArray(order));
        }
        return o("Array", oneDecimalArray(order));
    }

    /** A free number strictly between a and b on the 0.1 grid, or 0. */
    private static double between(double a, double b) {
        double m = roundToTenth((a + b) / 2);
        if (m <= a + 1e-9 || m >= b - 1e-9)
            m = roundToTenth(a + 0.1);
        return m < b - 1e-9 ? m : 0;
    }

    private Object insertChoices(JSONObject q) {
        double s = roundToTenth(q.getDouble("Step"));
        List<Double> steps = stackNumbers();
        if (!steps.contains(s))
            return o("IsAvailable", true);
        double prev = 0, max = caps.getDouble("MaximumStackStep");
        Double next = null;
        for (double x : steps) {
            if (x < s) prev = x;
            if (x > s && next == null) next = x;
        }
        double before = between(prev, s), after = next != null ? between(s, next) : Math.floor(s) + 1 <= max ? Math.floor(s) + 1 : between(s, max + 0.1);
        return o("IsAvailable", false, "Preceding", before > 0 ? oneDecimal(before) : null, "Following", after > 0 ? oneDecimal(after) : null);
    }

    // ------------------------------------------------------------------ fixtures, types, patch

    private JSONObject fixtureType(String name) {
        JSONObject show = st.getJSONObject("FixtureTypes");
        for (String k : show.keySet())
            if (k.equalsIgnoreCase(name))
                return show.getJSONObject(k);
        for (String k : library.keySet())
            if (k.equalsIgnoreCase(name))
                return library.get(k);
        throw fail("Unknown fixture type: " + name);
    }

    private List<JSONObject> fixtures() {
        List<JSONObject> r = new ArrayList<>();
        JSONObject f = st.getJSONObject("Fixtures");
        for (String k : f.keySet())
            r.add(f.getJSONObject(k));
        r.sort(Comparator.comparingInt(x -> x.getInt("FixtureID")));
        return r;
    }

    private int nextId(String key) {
        int id = st.getInt(key);
        st.put(key, id + 1);
        return id;
    }

    /** The first start address at or after start whose block fits on one line and overlaps no fixture. */
    private Integer freeDmx(int start, int count, Integer ignore) {
        int end = caps.getInt("DmxLineCount") * 512;
        List<JSONObject> all = fixtures();
        for (int a = Math.max(1, start); a + count - 1 <= end; a++) {
            if ((a - 1) / 512 != (a + count - 2) / 512)
                continue;
            boolean free = true;
            for (JSONObject f : all) {
                int fs = f.getInt("StartAddress"), fe = fs + f.getInt("ChannelCount") - 1;
                if ((ignore == null || f.getInt("FixtureID") != ignore) && a <= fe && a + count - 1 >= fs)
                    free = false;
            }
            if (free)
                return a;
        }
        return null;
    }

    private String uniqueName(String name) {
        Set<String> used = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        fixtures().forEach(f -> used.add(f.optString("Name")));
        if (!used.contains(name))
            return name;
        Matcher m = Pattern.compile("^(.*?)(\\d+)$").matcher(name);
        String base = m.matches() ? m.group(1) : name + " #";
        for (int n = m.matches() ? Integer.parseInt(m.group(2)) + 1 : 2; ; n++)
            if (!used.contains(base + n))
                return base + n;
    }

    private Object saveFixture(JSONObject q, boolean ltp) {
        JSONObject f;
        if (q.has("FixtureID")) {
            f = st.getJSONObject("Fixtures").optJSONObject(String.valueOf(q.getInt("FixtureID")));
            if (f == null)
                throw fail("Unknown fixture: " + q.getInt("FixtureID"));
            f.put("Name", q.getString("Name")).put("StartAddress", q.getInt("StartAddress"));
        } else {
            JSONObject type = ltp ? fixtureType(q.getString("TypeName")) : null;
            int count = ltp ? type.getInt("ChannelCount") : q.getInt("ChannelCount");
            Integer addr = freeDmx(q.getInt("StartAddress"), count, null);   // copies of one add go to the next free block
            if (addr == null)
                throw fail("No free DMX addresses for " + count + " channels.");
            int id = nextId("NextFixtureID");
            f = o("FixtureID", id, "IsLtp", ltp, "Name", uniqueName(q.getString("Name")), "StartAddress", addr, "ChannelCount", count);
            st.getJSONObject("Fixtures").put(String.valueOf(id), f);
            if (ltp) {
                f.put("TypeName", type.getString("TypeName"));
                if (!st.getJSONObject("FixtureTypes").has(type.getString("TypeName")))
                    st.getJSONObject("FixtureTypes").put(type.getString("TypeName"), copy(type));
            } else if (q.has("AutoPatchStartChannel")) {
                JSONObject map = activePatch().getJSONObject("Map");
                for (int i = 0; i < count; i++)
                    map.put(String.valueOf(addr + i), new JSONArray(List.of(q.getInt("AutoPatchStartChannel") + i, 255)));
            }
        }
        if (ltp)
            f.put("InvertPan", q.optBoolean("InvertPan")).put("InvertTilt", q.optBoolean("InvertTilt")).put("BoardChannel", q.opt("BoardChannel"));
        else
            f.put("ChannelCount", q.getInt("ChannelCount"));
        return o("FixtureID", f.getInt("FixtureID"));
    }

    private Object deleteFixture(JSONObject q) {
        int id = q.getInt("FixtureID");
        st.getJSONObject("Fixtures").remove(String.valueOf(id));
        for (JSONObject g : objects(st.getJSONArray("Groups")))
            g.put("FixtureIDs", without(g.optJSONArray("FixtureIDs"), id));
        forEachScene(scene -> {
            JSONArray kept = new JSONArray();
            objects(scene.optJSONArray("LtpData")).stream().filter(x -> x.getInt("FixtureID") != id).forEach(kept::put);
            if (scene.has("LtpData"))
                scene.put("LtpData", kept);
        });
        return null;
    }

    private static JSONArray without(JSONArray a, int value) {
        JSONArray r = new JSONArray();
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.getInt(i) != value)
                r.put(a.get(i));
        return r;
    }

    private Object fixtureList(JSONObject q) {
        JSONArray ltp = new JSONArray(), htp = new JSONArray();
        for (JSONObject f : fixtures()) {
            JSONObject r = copy(f);
            r.remove("IsLtp");
            if (f.getBoolean("IsLtp"))
                ltp.put(r.put("TypeDisplayName", fixtureType(f.getString("TypeName")).getString("DisplayName")));
            else if (q.optBoolean("IncludeHtp"))
                htp.put(r);
        }
        return o("Fixtures_Ltp", ltp, "Fixtures_Htp", htp);
    }

    private Object typeInfo(JSONObject q) {
        JSONObject r = copy(fixtureType(q.getString("TypeName")));
        r.remove("Attributes");
        return r;
    }

    private Object attributesByGroup(JSONObject q) {
        Map<String, JSONArray> groups = new java.util.LinkedHashMap<>();
        for (JSONObject a : objects(fixtureType(q.getString("TypeName")).getJSONArray("Attributes"))) {
            String g = switch (a.getString("Type").toUpperCase(Locale.ROOT)) {
                case "COLOR" -> "Color"; case "BEAM", "EDGE" -> "Beam"; case "POSITION" -> "Position"; default -> null;
            };
            if (g != null)
                groups.computeIfAbsent(g, k -> new JSONArray()).put(a);
        }
        JSONArray r = new JSONArray();
        groups.forEach((g, list) -> r.put(o("Group", g, "Attributes", list)));
        return o("Array", r);
    }

    private Object saveType(JSONObject q) {
        JSONObject types = st.getJSONObject("FixtureTypes");
        List<String> errors = new ArrayList<>();
        if ((q.has("DisplayName") || !q.has("TypeName")) && q.optString("DisplayName").isBlank())
            errors.add("A display name is required.");
        Set<String> attributeNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (JSONObject a : objects(q.optJSONArray("Attributes")))
            if (a.optString("Name").isBlank())
                errors.add("The attribute at DMX offset " + a.optInt("DmxOffset") + " has no name.");
            else if (!attributeNames.add(a.getString("Name").trim()))
                errors.add("The attribute name \"" + a.getString("Name").trim() + "\" is used more than once.");
        if (!errors.isEmpty())
            throw new HubError(400, o("Message", "The fixture type was not saved.", "ValidationErrors", new JSONArray(errors)));
        JSONObject t;
        if (q.has("TypeName")) {
            t = fixtureType(q.getString("TypeName"));
            if (!types.has(t.getString("TypeName")))
                types.put(t.getString("TypeName"), t = copy(t));
        } else {
            String name = q.optString("DisplayName").trim();
            String typeName = "Show." + name;
            for (int n = 2; types.has(typeName) || library.containsKey(typeName); n++)
                typeName = "Show." + name + " " + n;
            t = o("TypeName", typeName, "DisplayName", name, "Manufacturer", "", "DmxMode", "", "ChannelCount", 0, "Notes", "",
                "IsLtp", true, "Attributes", new JSONArray());
            types.put(typeName, t);
        }
        for (String k : List.of("DisplayName", "Manufacturer", "DmxMode", "Notes", "ChannelCount", "Attributes"))
            if (q.has(k))
                t.put(k, q.get(k));
        return o("TypeName", t.getString("TypeName"));
    }

    private Object showTypeList(JSONObject q) {
        JSONArray r = new JSONArray();
        JSONObject types = st.getJSONObject("FixtureTypes");
        for (String k : new TreeSet<>(types.keySet()))
            r.put(o("TypeName", k, "DisplayName", types.getJSONObject(k).getString("DisplayName"),
                "InUse", fixtures().stream().anyMatch(f -> k.equalsIgnoreCase(f.optString("TypeName")))));
        return o("Array", r);
    }

    private Object fullTypeList(JSONObject q) {
        Map<String, JSONArray> byMaker = new java.util.TreeMap<>();
        Map<String, JSONObject> types = new java.util.TreeMap<>(library);
        JSONObject showTypes = st.getJSONObject("FixtureTypes");
        showTypes.keySet().forEach(k -> types.putIfAbsent(k, showTypes.getJSONObject(k)));
        for (String k : types.keySet()) {
            JSONObject t = types.get(k);
            byMaker.computeIfAbsent(t.getString("Manufacturer"), m -> new JSONArray())
                .put(o("TypeName", k, "DisplayName", t.getString("DisplayName")));
        }
        JSONArray r = new JSONArray();
        byMaker.forEach((m, list) -> r.put(o("Name", m, "Fixtures", list)));
        return o("Array", r);
    }

    private JSONObject activePatch() {
        JSONObject patches = st.getJSONObject("Patches");
        for (String k : patches.keySet())
            if (patches.getJSONObject(k).optBoolean("IsActive"))
                return patches.getJSONObject(k);
        throw fail("No active patch.");
    }

    private JSONObject patch(JSONObject q) {
        JSONObject p = st.getJSONObject("Patches").optJSONObject(String.valueOf(q.getInt("PatchID")));
        if (p == null)
            throw fail("Unknown patch: " + q.getInt("PatchID"));
        return p;
    }

    /** Sorted [address, channel, level] rows of a patch. */
    private static List<int[]> mappings(JSONObject patch) {
        List<int[]> r = new ArrayList<>();
        JSONObject map = patch.getJSONObject("Map");
        for (String k : map.keySet())
            r.add(new int[] {Integer.parseInt(k), map.getJSONArray(k).getInt(0), map.getJSONArray(k).getInt(1)});
        r.sort(Comparator.comparingInt(x -> x[0]));
        return r;
    }

    private Object patchByChannel(JSONObject q) {
        Map<Integer, JSONArray> byChannel = new java.util.TreeMap<>();
        for (int[] m : mappings(patch(q)))
            byChannel.computeIfAbsent(m[1], c -> new JSONArray()).put(new JSONArray(List.of(m[0], m[2])));
        JSONArray r = new JSONArray();
        byChannel.forEach((c, list) -> r.put(new JSONArray(List.of(c, list))));
        return o("Array", r);
    }

    private Object patchByAddress(JSONObject q) {
        JSONArray r = new JSONArray();
        for (int[] m : mappings(patch(q)))
            r.put(new JSONArray(List.of(m[0], m[1], m[2])));
        return o("Array", r);
    }

    private Object createPatch(JSONObject q) {
        int id = nextId("NextPatchID");
        JSONObject map = q.has("CopyFromPatchID") ? copy(patch(o("PatchID", q.getInt("CopyFromPatchID"))).getJSONObject("Map")) : new JSONObject();
        st.getJSONObject("Patches").put(String.valueOf(id), o("PatchID", id, "Title", q.optString("Title"),
            "IsActive", st.getJSONObject("Patches").isEmpty(), "Map", map));
        return o("PatchID", id);
    }

    private Object deletePatch(JSONObject q) {
        JSONObject gone = (JSONObject) st.getJSONObject("Patches").remove(String.valueOf(q.getInt("PatchID")));
        JSONObject patches = st.getJSONObject("Patches");
        if (gone != null && gone.optBoolean("IsActive") && !patches.isEmpty())
            patches.getJSONObject(new TreeSet<>(patches.keySet()).first()).put("IsActive", true);
        return null;
    }

    private Object setActivePatch(JSONObject q) {
        patch(q);
        JSONObject patches = st.getJSONObject("Patches");
        for (String k : patches.keySet())
            patches.getJSONObject(k).put("IsActive", k.equals(String.valueOf(q.getInt("PatchID"))));
        return null;
    }

    private Object deleteChannelMapping(JSONObject q) {
        JSONObject map = patch(q).getJSONObject("Map");
        for (int[] m : mappings(patch(q)))
            if (m[1] == q.getInt("Channel"))
                map.remove(String.valueOf(m[0]));
        return null;
    }

    private boolean validAddress(int address) {
        return address >= 1 && address <= caps.getInt("DmxLineCount") * 512;
    }

    /** A board channel above ChannelCount does not exist on the console. */
    private void checkChannel(int ch) {
        if (ch > caps.getInt("ChannelCount"))
            throw fail("Board channel " + ch + " does not exist; the console has " + caps.getInt("ChannelCount") + " channels.");
    }

    private Object mapRange(JSONObject q) {
        JSONObject patch = patch(q), map = patch.getJSONObject("Map");
        int ch = q.getInt("StartChannel"), addr = q.getInt("StartDMXAddress"), count = q.getInt("Count");
        checkChannel(ch + count - 1);
        if (q.optBoolean("ClearExisting"))
            for (int[] m : mappings(patch))
                if (m[1] >= ch && m[1] < ch + count)
                    map.remove(String.valueOf(m[0]));
        JSONArray invalid = new JSONArray();
        for (int i = 0; i < count; i++)
            if (validAddress(addr + i))
                map.put(String.valueOf(addr + i), new JSONArray(List.of(ch + i, q.getInt("Level"))));
            else
                invalid.put(addr + i);
        return o("InvalidAddresses", invalid);
    }

    /** Numbers of "5 THRU 10 AND 12 EXCEPT 7"; stops at LEVEL. */
    private static TreeSet<Integer> parseList(String text) {
        TreeSet<Integer> r = new TreeSet<>();
        boolean thru = false, except = false;
        Integer last = null;
        for (String t : text.trim().toUpperCase(Locale.ROOT).split("\\s+")) {
            if (t.equals("LEVEL"))
                break;
            if (t.equals("THRU") || t.equals("T")) thru = true;
            else if (t.equals("AND") || t.equals("A")) except = false;
            else if (t.equals("EXCEPT") || t.equals("E")) except = true;
            else if (t.matches("\\d+")) {
                int n = Integer.parseInt(t);
                for (int i = thru && last != null ? Math.min(last, n) : n; i <= (thru && last != null ? Math.max(last, n) : n); i++)
                    if (except) r.remove(i); else r.add(i);
                last = n;
                thru = false;
            }
        }
        return r;
    }

    private Object processCommand(JSONObject q) {
        String cmd = q.getString("Command").toUpperCase(Locale.ROOT);
        Matcher m = Pattern.compile("LEVEL\\s+(\\d+)\\s+CHAN\\s+(\\d+)").matcher(cmd);
        if (!m.find())
            throw fail("Not a patch command: " + cmd);
        int level = Math.round(Integer.parseInt(m.group(1)) * 255 / 100f), ch = Integer.parseInt(m.group(2));
        checkChannel(ch);
        int line = q.optString("DMXLine", "A").toUpperCase(Locale.ROOT).charAt(0) - 'A';
        JSONObject map = patch(q).getJSONObject("Map");
        JSONArray invalid = new JSONArray();
        for (int rel : parseList(cmd.replaceFirst("^DIM", "")))
            if (rel >= 1 && rel <= 512 && validAddress(line * 512 + rel))
                map.put(String.valueOf(line * 512 + rel), new JSONArray(List.of(ch, level)));
            else
                invalid.put(rel);
        return o("InvalidAddresses", invalid);
    }

    private Object addInput(JSONObject q) {
        String text = st.getString("InputText"), key = q.optString(q.keySet().isEmpty() ? "" : q.keySet().iterator().next(), "");
        String status = null;
        for (char c : key.toUpperCase(Locale.ROOT).toCharArray()) {
            if (Character.isDigit(c)) text += c;
            else if (c == 'T' || c == 'A' || c == 'E') text = text.stripTrailing() + (c == 'T' ? " THRU " : c == 'A' ? " AND " : " EXCEPT ");
            else if (c == '\b') text = text.endsWith(" ") ? text.stripTrailing().replaceFirst("[A-Z]+$", "").stripTrailing()
                : text.isEmpty() ? text : text.substring(0, text.length() - 1);
            else if (c == '\n' || c == '\r') status = "ACTION";
        }
        st.put("InputText", text);
        return o("CurrentText", text, "Status", status);
    }

    private int highestChannel() {
        int max = 0;
        for (int[] m : mappings(activePatch()))
            max = Math.max(max, m[1]);
        for (JSONObject f : fixtures())
            max = Math.max(max, f.optInt("BoardChannel", 0));
        return max > 0 ? max : caps.getInt("ChannelCount");
    }

    // ------------------------------------------------------------------ labels, groups, effects

    private JSONArray labels(JSONObject q) {
        return childArr(st.getJSONObject("Labels"), q.getString("TypeName") + "/" + q.getString("Group"));
    }

    private static JSONObject byName(JSONArray list, String name) {
        for (JSONObject x : objects(list))
            if (x.getString("Name").equalsIgnoreCase(name))
                return x;
        return null;
    }

    private static Integer fixtureIdOf(JSONObject value) {
        return value.has("FixtureID") && !value.isNull("FixtureID") ? value.getInt("FixtureID") : null;
    }

    /** Drops the Values entries whose FixtureID is listed (null = the type-wide values). */
    private static void dropValues(JSONObject label, JSONArray ids) {
        List<Integer> drop = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++)
            drop.add(ids.isNull(i) ? null : ids.getInt(i));
        JSONArray kept = new JSONArray();
        objects(label.getJSONArray("Values")).stream().filter(v -> !drop.contains(fixtureIdOf(v))).forEach(kept::put);
        label.put("Values", kept);
    }

    private Object saveLabel(JSONObject q) {
        JSONArray list = labels(q);
        JSONObject label = byName(list, q.getString("Name"));
        if (label == null)
            list.put(label = o("Name", q.getString("Name"), "Values", new JSONArray()));
        for (JSONObject v : objects(q.optJSONArray("Values"))) {
            dropValues(label, new JSONArray(java.util.Collections.singletonList(fixtureIdOf(v))));
            label.getJSONArray("Values").put(v);
        }
        dropValues(label, q.optJSONArray("DeleteForFixtureIDs"));
        if (q.has("Properties"))
            label.put("Properties", q.get("Properties"));
        return copy(label);
    }

    private Object deleteLabel(JSONObject q) {
        JSONArray list = labels(q);
        JSONObject label = byName(list, q.getString("Name"));
        if (label == null)
            return o("IsEmpty", true);
        dropValues(label, q.getJSONArray("DeleteForFixtureIDs"));
        if (label.getJSONArray("Values").length() > 0)
            return copy(label);
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i) == label)
                list.remove(i);
        return o("IsEmpty", true);
    }

    private Object renameLabel(JSONObject q) {
        JSONObject label = byName(labels(q), q.getString("OldName"));
        if (label == null)
            throw fail("Unknown label: " + q.getString("OldName"));
        label.put("Name", q.getString("NewName"));
        Set<Integer> ids = new TreeSet<>();
        fixtures().stream().filter(f -> q.getString("TypeName").equalsIgnoreCase(f.optString("TypeName"))).forEach(f -> ids.add(f.getInt("FixtureID")));
        String group = q.getString("Group");
        forEachScene(scene -> objects(scene.optJSONArray("LtpData")).stream()
            .filter(x -> ids.contains(x.getInt("FixtureID")) && x.optString(group).equalsIgnoreCase(q.getString("OldName")))
            .forEach(x -> x.put(group, q.getString("NewName"))));
        return null;
    }

    private JSONObject group(String name) {
        return byName(st.getJSONArray("Groups"), name);
    }

    private Object groupList(JSONObject q) {
        List<JSONObject> list = objects(st.getJSONArray("Groups"));
        list.sort(Comparator.comparingInt(g -> g.optInt("Number", Integer.MAX_VALUE)));
        JSONArray r = new JSONArray();
        list.forEach(g -> r.put(o("Name", g.getString("Name"), "Number", g.opt("Number"))));
        return o("Array", r);
    }

    private Object saveGroup(JSONObject q) {
        JSONObject g = group(q.getString("Name"));
        if (g == null) {
            int max = 0;
            for (JSONObject x : objects(st.getJSONArray("Groups")))
                max = Math.max(max, x.optInt("Number", 0));
            st.getJSONArray("Groups").put(g = o("Number", max + 1));
        }
        g.put("Name", q.getString("Name")).put("Channels", q.optJSONArray("Channels")).put("FixtureIDs", q.optJSONArray("FixtureIDs"));
        if (q.has("Number"))
            g.put("Number", q.getInt("Number"));
        return null;
    }

    private Object removeByName(JSONArray list, String name) {
        for (int i = list.length() - 1; i >= 0; i--)
            if (list.getJSONObject(i).getString("Name").equalsIgnoreCase(name))
                list.remove(i);
        return null;
    }

    private String effectKey(String name) {
        for (String k : st.getJSONObject("Effects").keySet())
            if (k.equalsIgnoreCase(name))
                return k;
        return null;
    }

    private Object effectList(JSONObject q) {
        JSONObject effects = st.getJSONObject("Effects");
        JSONArray r = new JSONArray();
        for (String k : new TreeSet<>(effects.keySet()))
            if (!q.has("Group") || q.getString("Group").equalsIgnoreCase(effects.getJSONObject(k).optString("Group")))
                r.put(k);
        return o("Array", r);
    }

    private Object deleteEffect(JSONObject q) {
        String key = effectKey(q.getString("Name"));
        if (key != null) {
            st.getJSONObject("Effects").remove(key);
            forEachScene(scene -> {
                JSONArray kept = new JSONArray();
                for (int i = 0; scene.optJSONArray("Effects") != null && i < scene.getJSONArray("Effects").length(); i++)
                    if (!scene.getJSONArray("Effects").getString(i).equalsIgnoreCase(key))
                        kept.put(scene.getJSONArray("Effects").getString(i));
                if (scene.has("Effects"))
                    scene.put("Effects", kept);
            });
        }
        return null;
    }

    private Object park(JSONObject q, boolean add) {
        String list = q.has("Channel") ? "Channels" : "DMXAddresses", key = q.has("Channel") ? "Channel" : "DMXAddress";
        JSONArray old = st.getJSONObject("Park").getJSONArray(list), kept = new JSONArray();
        objects(old).stream().filter(x -> x.getInt(key) != q.getInt(key)).forEach(kept::put);
        if (add)
            kept.put(o(key, q.getInt(key), "Level", q.getInt("Level")));
        st.getJSONObject("Park").put(list, kept);
        return null;
    }

    private Object clear(JSONObject q) {
        JSONObject fresh = newShow(false);
        List<String> keys = switch (q.getString("What")) {
            case "CHASE" -> { looks("CH").clear(); yield List.of("Chases", "ActiveChase"); }
            case "QUICK_LOOK" -> { looks("QL").clear(); yield List.of(); }
            case "SUBMASTER" -> { looks("SM").clear(); child(st.getJSONObject("PageLocks"), "SM").clear(); yield List.of(); }
            case "SUPER_FADER" -> { looks("SF").clear(); yield List.of(); }
            case "PATCH" -> List.of("Patches", "NextPatchID");
            case "STACK" -> List.of("StackSteps", "StackLinkOrder", "StackOverride");
            case "GROUPS" -> List.of("Groups");
            case "PARK" -> List.of("Park");
            case "ALL" -> new ArrayList<>(fresh.keySet());
            default -> throw fail("Unknown What: " + q.getString("What"));
        };
        for (String k : keys)
            if (!CONSOLE_KEYS.contains(k))
                st.put(k, fresh.opt(k));
        return null;
    }

    private Object importShow(JSONObject q) {
        JSONObject loaded;
        try {
            loaded = new JSONObject(Files.readString(Path.of(q.getString("Path"))));
            if (!loaded.has("Fixtures") || !loaded.has("Looks"))
                throw new IOException("not a show exported by the hub stand-in");
        } catch (IOException | JSONException e) {
            return o("Loaded", false, "Errors", new JSONArray(List.of(o("Name", q.getString("Path"), "Message", e.toString()))));
        }
        for (String k : CONSOLE_KEYS)
            loaded.put(k, st.get(k));
        loaded.put("Park", st.get("Park"));
        // A fixture whose type is neither in the show nor in the library is left out, with a warning.
        JSONArray warnings = new JSONArray();
        JSONObject fixtures = loaded.getJSONObject("Fixtures"), types = loaded.optJSONObject("FixtureTypes");
        for (String id : new TreeSet<>(fixtures.keySet())) {
            JSONObject f = fixtures.getJSONObject(id);
            String type = f.optString("TypeName", null);
            if (type != null && (types == null || !types.has(type)) && !library.containsKey(type)) {
                warnings.put(o("Name", f.optString("Name"), "Type", "Fixture", "Message", "Unknown fixture type " + type + "; the fixture was not loaded."));
                fixtures.remove(id);
            }
        }
        st = loaded;
        return o("Loaded", true, "Errors", warnings);
    }

    // ------------------------------------------------------------------ routes

    private void r(String path, Handler h) {
        routes.put(path, h);
    }

    private void routes() {
        // System
        r("/System/GetCapabilities", q -> {
            if (q.optBoolean("FullReload")) {             // a full reload reads the file again, as after a wing was plugged in
                JSONObject f = new JSONObject(Files.readString(capabilitiesFile));
                caps.clear();
                for (String k : f.keySet())
                    if (!k.startsWith("_"))
                        caps.put(k, f.get(k));
            }
            return copy(caps);
        });
        r("/System/GetComponentVersions", q -> o("Array", new JSONArray(List.of(
            o("ComponentName", "Hub stand-in (not the real hub)", "Version", "1.0"), o("ComponentName", "Fixture library", "Version", "stand-in 1")))));
        r("/System/GetInputEvents", q -> {
            JSONArray a = new JSONArray();
            for (JSONObject e; (e = events.poll()) != null; )
                a.put(e);
            return o("Array", a);
        });
        r("/Stub/QueueInputEvents", q -> { queueInputEvents(q.optJSONArray("Array")); return null; });
        r("/System/GetIntensityOutput", q -> {
            JSONObject scene = q.optBoolean("MaskedRecordOutput") && st.has("EditScene") ? st.getJSONObject("EditScene") : st.getJSONObject("ManualScene");
            JSONArray ltp = new JSONArray();
            objects(scene.optJSONArray("LtpData")).forEach(f -> ltp.put(f.getInt("FixtureID")).put(f.optInt("Intensity", 0)));
            return o("ChannelData", scene.optString("ChannelData", null), "LtpIntensity", ltp);
        });
        r("/System/GetManualScene", q -> sceneOut(st.getJSONObject("ManualScene")));
        r("/System/SetManualScene", q -> { setScene("ManualScene", q, true); return null; });
        r("/System/GetMode", q -> o("Mode", st.getString("Mode")));
        r("/System/SetMode", q -> { st.put("Mode", q.getString("Mode")); return null; });
        r("/System/GetSubMode", q -> o("SubMode", st.getString("SubMode")));
        r("/System/SetSubMode", q -> { st.put("SubMode", q.getString("SubMode")); return null; });
        r("/System/GetPage", q -> o("Page", st.getInt("Page")));
        r("/System/SetPage", q -> { st.put("Page", q.getInt("Page")); return null; });
        r("/System/GetSettings", q -> copy(st.getJSONObject("Settings")));
        r("/System/SetSettings", q -> {
            for (String k : q.keySet())
                st.getJSONObject("Settings").put(k, q.get(k));
            return null;
        });
        r("/System/ShutDown", q -> o("ExitManually", true));
        r("/System/PerformSoftwareUpdate", q -> null);
        r("/System/UpdateLibrary", q -> null);
        r("/System/DownloadAll", q -> null);
        r("/System/GetHighestActiveBoardChannel", q -> o("Channel", highestChannel()));
        r("/System/GetSourceInfo", q -> {
            byte[] levels = levels(st.getJSONObject("ManualScene"));
            int ch = q.getInt("BoardChannel"), level = ch >= 1 && ch <= levels.length ? levels[ch - 1] & 0xFF : 0;
            return o("Sources", level > 0 ? new JSONArray(List.of(o("Source", "Manual", "Level", level))) : new JSONArray());
        });
        r("/System/SetLEDs", q -> {
            objects(q.optJSONArray("Array")).forEach(l -> st.getJSONObject("Leds").put(l.getString("ID"), l.getString("Value")));
            return null;
        });
        r("/System/GetErrors", q -> o("Errors", new JSONArray()));
        r("/Echo", q -> q);
        r("/RT/System/GetActiveScenes", q -> o("ManualScene", sceneOut(st.getJSONObject("ManualScene")), "EditTarget", st.opt("EditTarget"),
            "ActiveChase", st.getInt("ActiveChase")));
        r("/MLDB/ImportFixtureType", q -> o("Results", "The hub stand-in has no moving light database; nothing imported."));

        // Show
        r("/Data/Show/GetDefaults", q -> copy(st.getJSONObject("Defaults")));
        r("/Data/Show/SetDefaults", q -> { st.put("Defaults", q); return null; });
        r("/Data/Show/Clear", this::clear);
        r("/Data/Show/ExportToFile", q -> {
            JSONObject show = copy(st);
            show.remove("Park");                          // park settings are not saved with the show
            Files.writeString(Path.of(q.getString("Path")), show.toString(2));
            return null;
        });
        r("/Data/Show/ImportFromFile", this::importShow);

        // Scenes: submasters, quick looks, superfaders and chase steps
        r("/Data/Scenes/GetCurrentStatus", this::currentStatus);
        r("/Data/Scenes/GetList", q -> {
            JSONArray a = new JSONArray();
            for (JSONObject l : sortedLooks(area(q.getString("Area"))))
                a.put(o("Page", l.opt("Page"), "Number", l.getInt("Number"), "Title", l.optString("Title", ""),
                    "StepCount", l.getJSONArray("Steps").length()));
            return o("Array", a);
        });
        r("/Data/Scenes/GetStep", q -> {
            JSONObject look = look(q, false);
            int step = q.getInt("Step");
            return look == null || step < 1 || step > look.getJSONArray("Steps").length() ? o("IsEmpty", true)
                : copy(look.getJSONArray("Steps").getJSONObject(step - 1));
        });
        r("/Data/Scenes/SetStep", this::setStep);
        r("/Data/Scenes/DeleteSteps", this::deleteSteps);
        r("/Data/Scenes/DeleteEntireLook", q -> {
            looks(area(q.getString("Area"))).remove(lookKey(q.optInt("Page", 0), q.getInt("Number")));
            if (area(q.getString("Area")).equals("CH")) {
                st.getJSONObject("Chases").remove(String.valueOf(q.getInt("Number")));
                if (st.getInt("ActiveChase") == q.getInt("Number"))
                    st.put("ActiveChase", 0);
            }
            return null;
        });
        r("/Data/Scenes/GetProperties", q -> {
            JSONObject look = look(q, false);
            return look == null ? null : o("Title", look.optString("Title", ""), "Parameters", look.optJSONObject("Parameters"));
        });
        r("/Data/Scenes/SetProperties", q -> {
            look(q, true).put("Title", q.optString("Title", "")).put("Parameters", q.optJSONObject("Parameters"));
            if (area(q.getString("Area")).equals("CH"))
                chase(q.getInt("Number")).put("Title", q.optString("Title", ""));
            return null;
        });
        r("/Data/Scenes/ReorderSteps", this::reorderSteps);
        r("/Data/Scenes/GetPageLocks", q -> {
            JSONObject locks = child(st.getJSONObject("PageLocks"), area(q.getString("Area")));
            JSONArray a = new JSONArray();
            for (String n : new TreeSet<>(locks.keySet()))
                a.put(o("Page", locks.getInt(n), "Number", Integer.parseInt(n)));
            return o("Array", a);
        });
        r("/Data/Scenes/SetPageLock", q -> {
            child(st.getJSONObject("PageLocks"), area(q.getString("Area"))).put(String.valueOf(q.getInt("Number")), q.opt("Page"));
            return null;
        });
        r("/Data/Scenes/GetActiveScenesAsComposite", q -> sceneOut(st.getJSONObject("ManualScene")));

        // Stack
        r("/Data/Stack/GetStatus", q -> {
            // "StackRun" is the run state the console's Go/Back keys leave (a test sets it; the program never sends it)
            JSONObject over = st.optJSONObject("StackOverride"), r = st.has("StackRun") ? copy(st.getJSONObject("StackRun")) : o("IsOn", false);
            return over == null ? r : r.put("NextStep", oneDecimal(over.getDouble("NextStep")))
                .put("NextUpFadeTime", over.getDouble("NextUpFadeTime")).put("NextDownFadeTime", over.getDouble("NextDownFadeTime"));
        });
        r("/Data/Stack/GetStep", this::stackStep);
        r("/Data/Stack/SetStep", this::setStackStep);
        r("/Data/Stack/DeleteStep", this::deleteStackStep);
        r("/Data/Stack/DeleteAll", q -> { st.put("StackSteps", new JSONObject()).put("StackLinkOrder", new JSONArray()); return null; });
        r("/Data/Stack/GetInsertChoices", this::insertChoices);
        r("/Data/Stack/Override", q -> {
            st.put("StackOverride", o("NextStep", roundToTenth(q.getDouble("NextStep")), "NextUpFadeTime", roundToTenth(q.getDouble("UpFade")),
                "NextDownFadeTime", roundToTenth(q.getDouble("DownFade"))));
            return null;
        });
        r("/Data/Stack/GetStepList", q -> o("Array", oneDecimalArray(stackNumbers())));
        r("/Data/Stack/GetLinkOrder", q -> o("Array", oneDecimalArray(linkOrder())));
        r("/Data/Stack/ChangeLinkOrder", this::changeLinkOrder);
        r("/Data/Stack/GetNextAvailableStep", q -> {
            double n = Math.floor(q.getDouble("Step")) + 1;
            while (st.getJSONObject("StackSteps").has(stepKey(n)))
                n++;
            return o("Step", oneDecimal(n));
        });

        // Chase
        r("/Data/Chase/GetActiveStatus", q -> {
            int p = st.getInt("ActiveChase");
            if (p == 0)
                return o("Pattern", 0);
            JSONObject c = chaseDetails(p);
            return c.put("IsRunning", true).put("CurrentStep", c.getInt("StepCount") > 0 ? 1 : 0).put("LoopCount", 0);
        });
        r("/Data/Chase/GetDetails", q -> {
            Set<Integer> patterns = new TreeSet<>();
            st.getJSONObject("Chases").keySet().forEach(k -> patterns.add(Integer.parseInt(k)));
            sortedLooks("CH").forEach(l -> patterns.add(l.getInt("Number")));
            JSONArray a = new JSONArray();
            for (int p : patterns)
                if (!q.has("Pattern") || q.getInt("Pattern") == p)
                    a.put(chaseDetails(p));
            return o("Array", a);
        });
        r("/Data/Chase/SetDetails", q -> {
            chase(q.getInt("Pattern")).put("Title", q.optString("Title", "")).put("ChaseRateBPM", q.getInt("ChaseRateBPM"))
                .put("Blend", q.getInt("Blend")).put("MaxLoopCount", q.opt("MaxLoopCount"));
            JSONObject look = looks("CH").optJSONObject(lookKey(0, q.getInt("Pattern")));
            if (look != null)
                look.put("Title", q.optString("Title", ""));
            return null;
        });
        r("/Data/Chase/SetRate", q -> { chase(q.getInt("Pattern")).put("ChaseRateBPM", q.getInt("ChaseRateBPM")); return null; });
        r("/Data/Chase/SetActive", q -> { st.put("ActiveChase", q.getInt("Pattern")); return null; });

        // Patch
        r("/Data/Patch/GetList", q -> {
            JSONArray a = new JSONArray();
            JSONObject patches = st.getJSONObject("Patches");
            patches.keySet().stream().map(Integer::parseInt).sorted().forEach(id -> {
                JSONObject p = patches.getJSONObject(String.valueOf(id));
                a.put(o("PatchID", id, "Title", p.getString("Title"), "IsActive", p.getBoolean("IsActive")));
            });
            return o("Array", a);
        });
        r("/Data/Patch/CreateNew", this::createPatch);
        r("/Data/Patch/Delete", this::deletePatch);
        r("/Data/Patch/SetActive", this::setActivePatch);
        r("/Data/Patch/SetTitle", q -> { patch(q).put("Title", q.getString("Title")); return null; });
        r("/Data/Patch/GetMappingsByChannel", this::patchByChannel);
        r("/Data/Patch/GetMappingsByDMXAddress", this::patchByAddress);
        r("/Data/Patch/DeleteMappingForChannel", this::deleteChannelMapping);
        r("/Data/Patch/DeleteMappingForDMXAddress", q -> { patch(q).getJSONObject("Map").remove(String.valueOf(q.getInt("DMXAddress"))); return null; });
        r("/Data/Patch/MapRange", this::mapRange);
        r("/Data/Patch/ProcessCommand", this::processCommand);

        // User input processing (the patch "by dimmer" text)
        r("/UserInputProcessing/StartInput", q -> { st.put("InputText", ""); return o("CurrentText", ""); });
        r("/UserInputProcessing/AddInput", this::addInput);
        r("/UserInputProcessing/GetText", q -> o("CurrentText", st.getString("InputText")));
        r("/UserInputProcessing/GetCommand", q -> {
            String text = st.getString("InputText").trim();
            return o("Command", text.matches(".*\\d.*") ? "DIM " + text : "");
        });
        r("/UserInputProcessing/ParseChannelCommand", q -> o("Array",
            new JSONArray(parseList(q.optBoolean("UseCurrent") ? st.getString("InputText") : q.getString("Command")))));

        // Fixture types
        r("/Data/FixtureType/GetFullList", this::fullTypeList);
        r("/Data/FixtureType/GetShowList", this::showTypeList);
        r("/Data/FixtureType/GetInfo", this::typeInfo);
        r("/Data/FixtureType/GetAttributeList", q -> o("Array", fixtureType(q.getString("TypeName")).getJSONArray("Attributes")));
        r("/Data/FixtureType/GetAttributesByGroup", this::attributesByGroup);
        r("/Data/FixtureType/SaveType", this::saveType);
        r("/Data/FixtureType/CloneType", q -> {
            JSONObject source = copy(fixtureType(q.getString("SourceTypeName")));
            String name = ((JSONObject) saveType(o("DisplayName", q.getString("DestDisplayName")))).getString("TypeName");
            st.getJSONObject("FixtureTypes").put(name, source.put("TypeName", name).put("DisplayName", q.getString("DestDisplayName")));
            return o("TypeName", name);
        });
        r("/Data/FixtureType/DeleteTypeFromShow", q -> {
            String name = fixtureType(q.getString("TypeName")).getString("TypeName");
            st.getJSONObject("FixtureTypes").remove(name);
            st.getJSONObject("ControlFeatures").remove(name);
            st.getJSONObject("Labels").keySet().removeIf(k -> k.startsWith(name + "/"));
            return null;
        });

        // Fixtures
        r("/Data/Fixture/GetList", this::fixtureList);
        r("/Data/Fixture/SaveFixtureLtp", q -> saveFixture(q, true));
        r("/Data/Fixture/SaveFixtureHtp", q -> saveFixture(q, false));
        r("/Data/Fixture/DeleteFixture", this::deleteFixture);
        r("/Data/Fixture/FindUniqueName", q -> o("Name", uniqueName(q.getString("Name"))));
        r("/Data/Fixture/FindAvailableDmx", q -> {
            Integer a = freeDmx(q.getInt("StartAddress"), q.getInt("ChannelCount"), q.has("IgnoreFixtureID") ? q.getInt("IgnoreFixtureID") : null);
            return o("StartAddress", a == null ? JSONObject.NULL : a);
        });
        r("/Data/Fixture/FindAvailableBoardChannel", q -> {
            Set<Integer> used = new TreeSet<>();
            fixtures().forEach(f -> used.add(f.optInt("BoardChannel", 0)));
            mappings(activePatch()).forEach(m -> used.add(m[1]));
            for (int ch = 1; ch <= caps.getInt("ChannelCount"); ch++)
                if (!used.contains(ch))
                    return o("BoardChannel", ch);
            return o("BoardChannel", 0);
        });

        // Labels
        r("/Data/Label/GetList", q -> o("Array", new JSONArray(labels(q).toString())));
        r("/Data/Label/Save", this::saveLabel);
        r("/Data/Label/Delete", this::deleteLabel);
        r("/Data/Label/Rename", this::renameLabel);
        r("/Data/Label/SetProperties", q -> {
            JSONObject label = byName(labels(q), q.getString("Name"));
            if (label == null)
                throw fail("Unknown label: " + q.getString("Name"));
            label.put("Properties", q.getJSONObject("Properties"));
            return null;
        });

        // Groups
        r("/Data/Groups/GetList", this::groupList);
        r("/Data/Groups/Get", q -> {
            JSONObject g = group(q.getString("Name"));
            return g == null ? null : o("Channels", g.opt("Channels"), "FixtureIDs", g.opt("FixtureIDs"));
        });
        r("/Data/Groups/Save", this::saveGroup);
        r("/Data/Groups/Delete", q -> removeByName(st.getJSONArray("Groups"), q.getString("Name")));

        // Effects
        r("/Data/Effect/GetList", this::effectList);
        r("/Data/Effect/GetDetails", q -> {
            String key = effectKey(q.getString("Name"));
            if (key == null)
                throw fail("Unknown effect: " + q.getString("Name"));
            return copy(st.getJSONObject("Effects").getJSONObject(key));
        });
        r("/Data/Effect/Save", q -> {
            String key = effectKey(q.getString("Name"));
            if (key != null)
                st.getJSONObject("Effects").remove(key);
            st.getJSONObject("Effects").put(q.getString("Name"), q);
            return null;
        });
        r("/Data/Effect/Delete", this::deleteEffect);

        // Control features
        r("/Data/ControlFeature/GetList", q -> o("Array", new JSONArray(new TreeSet<>(
            child(st.getJSONObject("ControlFeatures"), q.getString("TypeName")).keySet()))));
        r("/Data/ControlFeature/Activate", q -> null);
        r("/Data/ControlFeature/Save", q -> {
            child(st.getJSONObject("ControlFeatures"), q.getString("TypeName")).put(q.getString("Name"),
                q.optJSONArray("Steps") != null ? q.getJSONArray("Steps") : new JSONArray());
            return null;
        });
        r("/Data/ControlFeature/GetSteps", q -> {
            JSONArray steps = child(st.getJSONObject("ControlFeatures"), q.getString("TypeName")).optJSONArray(q.getString("Name"));
            return o("Array", steps != null ? steps : new JSONArray());
        });
        r("/Data/ControlFeature/Delete", q -> {
            child(st.getJSONObject("ControlFeatures"), q.getString("TypeName")).remove(q.getString("Name"));
            return null;
        });

        // Park
        r("/Data/Park/GetList", q -> copy(st.getJSONObject("Park")));
        r("/Data/Park/Add", q -> park(q, true));
        r("/Data/Park/Delete", q -> park(q, false));

        // Edit (preview and record)
        r("/Edit/SetTarget", q -> { st.put("EditTarget", q.getJSONObject("Target")); setScene("EditScene", q, false); return null; });
        r("/Edit/SetScene", q -> { setScene("EditScene", q, true); return null; });
        r("/Edit/Exit", q -> { st.remove("EditTarget"); st.remove("EditScene"); return null; });
        r("/Edit/SetChaseOverride", q -> null);

        // LCD
        r("/Lcd/GetSize", q -> copy(lcd));
        r("/Lcd/WriteLines", q -> null);
        r("/Lcd/WriteText", q -> null);
    }
}
