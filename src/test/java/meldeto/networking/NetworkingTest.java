/*
 * Tests the networking layer in three ways. The TestDriver window sends GET and POST requests to
 * the stub hub over TCP and UDP. HttpUdp runs against a loopback UDP socket whose replies the test
 * writes by hand. SystemIO calls run against a hub told to fail the next request. The driver test
 * finds its text fields and areas by their position in the driver window, so the indexes depend on
 * that window's layout. Hub state is read only inside synchronized(hub).
 */
package meldeto.networking;

import static meldeto.AppFixture.click;
import static meldeto.AppFixture.find;
import static meldeto.AppFixture.findAll;
import static meldeto.AppFixture.hub;
import static meldeto.AppFixture.onEdt;
import static meldeto.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import meldeto.AppFixture;
import meldeto.sysio.SystemIO;
import meldeto.sysio.ValidationException;

class NetworkingTest
{
	@BeforeAll
	static void start() throws Exception
	{
		AppFixture.start();
	}

	@Test
	void testDriverSendsGetAndPostOverTcpAndUdpAndReportsABadPort() throws Exception
	{
		// main opens the driver window; find then waits until it appears.
		TestDriver.main(new String[0]);
		TestDriver driver = find(TestDriver.class, d -> true);
		List<JTextField> fields = onEdt(() -> findAll(JTextField.class, f -> SwingUtilities.getWindowAncestor(f) == driver));
		// By layout order, text field 1 is the port and text field 2 is the URL.
		JTextField port = fields.get(1), url = fields.get(2);
		List<JComboBox> combos = onEdt(() -> findAll(JComboBox.class, c -> SwingUtilities.getWindowAncestor(c) == driver));
		List<JTextArea> areas = onEdt(() -> findAll(JTextArea.class, a -> SwingUtilities.getWindowAncestor(a) == driver));
		// Text area 0 holds the request body and text area 2 shows the response.
		JTextArea request = areas.get(0), body = areas.get(2);
		// The summary label is the driver-window label whose text starts empty.
		JLabel summary = find(JLabel.class, l -> SwingUtilities.getWindowAncestor(l) == driver && l.getText() != null && l.getText().isEmpty());
		assertEquals("/System/GetCapabilities", onEdt(url::getText));
		assertTrue(onEdt(() -> combos.get(0).getItemCount()) > 10);

		// Index 0 of the second combo is the method this test sends as its TCP GET.
		onEdt(() -> { url.setText("/System/GetMode"); combos.get(1).setSelectedIndex(0); return null; });
		click("Execute Request");
		waitFor("TCP GET answered", () -> summary.getText().startsWith("Complete. Time Taken: "));
		assertTrue(onEdt(body::getText).contains("\"Mode\": \"RUN\""));
		// Besides the hub's Mode, the shown body must carry the validation marker line.
		assertTrue(onEdt(body::getText).contains("//[JSON Validated]"));

		click("UDP");
		// Switching to UDP must change the port field to 4031.
		waitFor("UDP port", () -> "4031".equals(port.getText()));
		// The summary is cleared before each request so the wait sees the new result and not the
		// previous "Complete.".
		onEdt(() -> { url.setText("/System/SetPage"); combos.get(1).setSelectedIndex(2); request.setText("{\"Page\": 7}"); summary.setText(""); return null; });
		click("Execute Request");
		waitFor("UDP POST answered", () -> summary.getText().startsWith("Complete."));
		// The hub's state is read under its lock.
		synchronized(hub)
		{
			assertEquals(7, hub.state().getInt("Page"));
		}
		// The accented character checks that a non-ASCII title survives the UDP request; the hub
		// stores step 9 under the key "9.0".
		onEdt(() -> { url.setText("/Data/Stack/SetStep"); request.setText("{\"Step\": 9, \"Title\": \"Caf\u00e9\"}"); summary.setText(""); return null; });
		click("Execute Request");
		waitFor("UDP POST of an accented title answered", () -> summary.getText().startsWith("Complete."));
		synchronized(hub)
		{
			assertEquals("Caf\u00e9", hub.state().getJSONObject("StackSteps").getJSONObject("9.0").getString("Title"));
		}

		// A non-numeric port makes the request fail, and the summary then reads exactly "Failed".
		onEdt(() -> { port.setText("x"); return null; });
		click("Execute Request");
		waitFor("bad port fails", () -> "Failed".equals(summary.getText()));
		click("Exit");
	}

	@Test
	void udpSkipsRepliesWithTheWrongSequenceUntilTheRightOneArrives() throws Exception
	{
		// Port 0 picks a free port, and binding to loopback keeps the exchange on this machine.
		try(DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			// The replier answers the first request (Sequence 1) with a stray Sequence 7 reply and
			// then the matching Sequence 1 reply, and answers the second request with Sequence 1
			// again.
			Thread replier = new Thread(() ->
			{
				try
				{
					DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
					server.receive(in);
					String req = new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII);
					assertTrue(req.startsWith("POST /Echo HTTP/1.0\r\nSequence: 1\r\n"), req);
					for(String seq : new String[] {"7", "1"})
					{
						String body = "{\"Seq\":\"" + seq + "\"}";
						// Content-Length uses body.length(), which equals the byte count only
						// because the body is pure ASCII.
						byte[] out = ("HTTP/1.0 200 OK\r\nSequence: " + seq + "\r\nURL: /Echo\r\nContent-Type: application/json\r\nContent-Length: "
							+ body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII);
						server.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
					}
					// The second request carries Sequence 2, so this stale Sequence 1 reply must
					// be rejected.
					server.receive(in);
					String body = "{}";
					byte[] out = ("HTTP/1.0 200 OK\r\nSequence: 1\r\nURL: /Echo\r\nContent-Length: 2\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII);
					server.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
				}
				catch(Exception ex)
				{
				}
			});
			replier.start();
			HttpUdp udp = new HttpUdp("localhost", server.getLocalPort(), 2000);
			HttpResponse r = udp.MakeRequest("/Echo", new JSONObject());
			assertEquals(200, r.getStatusCode());
			// A Seq of "1" in the body shows that the Sequence 7 reply was skipped and not
			// returned.
			assertEquals("1", ((JSONObject)r.getBody()).getString("Seq"));

			// The second request (Sequence 2) only ever sees a reply for Sequence 1.
			HttpCommunicationException ex = assertThrows(HttpCommunicationException.class, () -> udp.MakeRequest("/Echo", new JSONObject()));
			// The message names the sequence received (1) and the one expected (2).
			assertTrue(ex.getMessage().startsWith("Incorrect sequence value in HTTP/UDP response. Got: (1) Expected: (2)"), ex.getMessage());
			udp.close();
			// The join is bounded so a stuck replier cannot hang the test.
			replier.join(5000);
		}
	}

	@Test
	void nonOkJsonRepliesCarryTheirMessageAndValidationErrors() throws Exception
	{
		// failNext makes the hub answer the next call to that path with the given status and JSON
		// body.
		hub.failNext("/System/SetPage", 400, new JSONObject().put("Message", "no such page"));
		HttpJsonException bad = assertThrows(HttpJsonException.class, () -> SystemIO.Current.System_SetPage(99));
		// For a 400 reply the message is the body's Message followed by the status in parentheses,
		// and the whole body stays available as details.
		assertEquals("no such page (400)", bad.getMessage());
		assertEquals("no such page", bad.getDetails().getString("Message"));

		hub.failNext("/System/SetPage", 500, new JSONObject().put("Message", "hub fault"));
		// For this 500 reply the message is the Message text alone, with no status appended.
		assertEquals("hub fault", assertThrows(HttpJsonException.class, () -> SystemIO.Current.System_SetPage(2)).getMessage());

		hub.failNext("/System/SetPage", 404, new JSONObject().put("error", new JSONObject().put("message", "Not Valid Command")));
		// With no top-level Message, the message is the error object's JSON text followed by the
		// status.
		assertEquals("{\"message\":\"Not Valid Command\"} (404)", assertThrows(HttpJsonException.class, () -> SystemIO.Current.System_SetPage(2)).getMessage());

		// A ValidationErrors array in a 400 reply surfaces as a ValidationException whose list
		// keeps the array's order.
		hub.failNext("/Data/FixtureType/SaveType", 400, new JSONObject().put("Message", "invalid")
			.put("ValidationErrors", new org.json.JSONArray().put("Name taken").put("No channels")));
		ValidationException invalid = assertThrows(ValidationException.class,
			() -> SystemIO.Current.FixtureType_SaveType(null, "X", "Y", "1 channel", "", 1, null));
		assertEquals(List.of("Name taken", "No channels"), invalid.getValidationErrors());
	}
}
