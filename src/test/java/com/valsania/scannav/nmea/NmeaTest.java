/*
 * Drives the app end to end over loopback sockets and also checks NmeaParser on its own. The two
 * network tests write preferences with prefs and start the app. They then exchange NMEA text with
 * real UDP and TCP sockets and wait with await until the boat, the depth repeater or the track
 * shows the result. The parser tests build a bare NmeaParser with an empty listener set, feed it
 * sentences and read its public fields, so nothing reaches an activity. Sockets are fields so that
 * closeSockets can release them after every test.
 */
package com.valsania.scannav.nmea;

import static com.valsania.scannav.GpsTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.valsania.scannav.AppTestBase;
import com.valsania.scannav.GpsTest;
import com.valsania.scannav.R;
import com.valsania.scannav.RepetitorView;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.ScanNavView;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.graphics.MLBoat;
import com.valsania.scannav.graphics.MLTrack;
import com.valsania.scannav.graphics.TrackPoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** NMEA input over the network, NMEA output, and the rules of NmeaParser. */
public class NmeaTest extends AppTestBase {
	/**
	 * Each sentence ends with CR LF so it forms one complete line. RMC's position 4807.038,N is 48
	 * degrees 7.038 minutes, that is 48 + 7.038 / 60 = 48.1173, the latitude the first network
	 * test waits for.
	 */
	private static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n";
	/**
	 * GGA fixes 4810.000,N, which is 48 degrees 10 minutes. It has fix quality 1, 8 satellites,
	 * HDOP 0.9 and altitude 545.4 m, all read back in eachSentenceGivesItsFields.
	 */
	private static final String GGA = "$GPGGA,123520,4810.000,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*40\r\n";
	/**
	 * DBT gives one depth three ways: 7.8 feet, 2.3 metres and 1.3 fathoms. The parser takes the
	 * metres, so 2.3 is what the repeater shows.
	 */
	private static final String DBT = "$SDDBT,7.8,f,2.3,M,1.3,F*0A\r\n";
	/**
	 * GLL in the western hemisphere, so longitude 12311.12,W comes out negative. It carries a
	 * time, 22:54:44, but no date.
	 */
	private static final String GLL_W = "$GPGLL,4916.45,N,12311.12,W,225444,A*31\r\n";

	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE);
	private DatagramSocket udp;
	private ServerSocket server;
	private Socket client;

	/**
	 * Runs after every test, failed ones included, so a bound UDP port or a listening TCP socket
	 * cannot leak into the next test. Each socket is null when its test never opened it.
	 */
	@After
	public void closeSockets() throws Exception {
		if (client != null) client.close();
		if (server != null) server.close();
		if (udp != null) udp.close();
	}

	/**
	 * Takes alternating key and value arguments. The values "true" and "false" become booleans and
	 * every other value is stored as a string, so a port list or a number is kept as text.
	 */
	private static void prefs(String... keyValues) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			String v = keyValues[i + 1];
			if (v.equals("true") || v.equals("false")) e.putBoolean(keyValues[i], Boolean.parseBoolean(v));
			else e.putString(keyValues[i], v);
		}
		// commit writes synchronously, so the values are in place before startApp reads them.
		e.commit();
	}

	/** Runs the main looper until the condition holds, for at most 5 s of real time. */
	private static void await(BooleanSupplier condition) {
		assertTrue(eventually(condition));
	}

	/**
	 * True when the boat's y lies within 1 of the Mercator y of the given latitude. The tolerance
	 * is in the units of GeoUtils.latToMercatorY, not in degrees.
	 */
	private static boolean near(MLBoat boat, double lat) {
		return Math.abs((Float) get(boat, MLBoat.class, "y") - GeoUtils.latToMercatorY(lat)) < 1;
	}

	/**
	 * Wraps a send failure in AssertionError so the tests need not declare IOException.
	 * text.length() is used as the byte count, which equals getBytes().length for the ASCII
	 * sentences sent here.
	 */
	private void sendUdp(int port, String text) {
		try {
			udp.send(new DatagramPacket(text.getBytes(), text.length(), loopback, port));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Blocks for one datagram, up to the socket's timeout, and returns only the bytes received.
	 * The 1500-byte buffer holds each greeting or sentence sent here.
	 */
	private String receiveUdp() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		udp.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}

	@Test
	public void networkNmeaInputMovesTheBoatAndShowsTheDepth() throws Exception {
		// Binding port 0 and closing again finds a free port for the app's UDP receiver. The test
		// then binds its own sending socket on a second free port, so the two sockets do not
		// clash.
		udp = new DatagramSocket(0, loopback);
		int appPort = udp.getLocalPort();
		udp.close();
		udp = new DatagramSocket(0, loopback);
		// A backlog of 1 is enough for the app's single TCP connection. The 5 s timeout makes
		// accept fail instead of hanging if the app never connects.
		server = new ServerSocket(0, 1, loopback);
		server.setSoTimeout(5000);
		prefs("prefloc_usegps", "false", "prefloc_usenetwork", "true", "prefloc_usenmea", "true",
				"prefloc_wifiport", "UDPx;UDP" + appPort + ";TCP" + server.getLocalPort() + ":127.0.0.1");
		ScanNavActivity a = startApp();
		GpsTest.gpsButton(a, DialogInterface.BUTTON_NEGATIVE);

		// A bad entry is reported; the others start, and so does the network provider alone.
		boolean reported = false;
		// String.valueOf turns a missing message into the text null, which does not match, instead
		// of throwing. Any shown AlertDialog with the message counts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			reported |= d instanceof AlertDialog
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Bad port name: UDPx");
		assertTrue(reported);
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

		MLBoat boat = (MLBoat) get(a.findViewById(R.id.scanNavView), ScanNavView.class, "boat");
		UdpListener listener = (UdpListener) get(NmeaReceiver.instances.get("UDP" + appPort), NmeaReceiver.class, "listenerThread");
		// Waits until the listener has its socket. A datagram sent before the port is bound is
		// dropped, and the wait below would then time out.
		await(() -> listener.socket != null);
		sendUdp(appPort, RMC);
		await(() -> near(boat, 48.1173));
		assertEquals("Ok", String.valueOf(get(boat, MLBoat.class, "state")));
		// A void RMC reports the lost fix (the depth that follows it shows it was handled).
		RepetitorView dpt = (RepetitorView) a.findViewById(R.id.repDPT);
		// Both lines travel in one datagram, so the receiver must split at line ends. The DBT
		// carries only its metre field, 1.0.
		sendUdp(appPort, "$GPRMC,123520,V,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W\r\n$SDDBT,,,1.0,M,,\r\n");
		await(() -> "1.0".equals(get(dpt, RepetitorView.class, "text")));
		assertEquals("NoReception", String.valueOf(get(boat, MLBoat.class, "state")));

		// accept waits, up to the 5 s timeout, for the app's outgoing connection made from the TCP
		// entry.
		client = server.accept();
		OutputStream out = client.getOutputStream();
		// Both sentences go in one write. The wait below needs the GGA latitude and the DBT's 2.3,
		// so it proves both lines of that write were read.
		out.write((GGA + DBT).getBytes());
		out.flush();
		await(() -> near(boat, 48 + 10 / 60.0) && "2.3".equals(get(dpt, RepetitorView.class, "text")));

		// A sentence with a bad checksum moves nothing; the next good one does.
		sendUdp(appPort, "$GPGLL,4820.000,N,01131.000,E,123522,A*00\r\n");
		sendUdp(appPort, "$GPGLL,4825.000,N,01131.000,E,123523,A*27\r\n");
		await(() -> near(boat, 48 + 25 / 60.0));
		// The null target reads currentTrack from the class rather than from an instance.
		MLTrack track = (MLTrack) get(null, ScanNavActivity.class, "currentTrack");
		for (Object p : track.getPoints())
			assertFalse(Math.abs((Double) get(p, TrackPoint.class, "latitude") - GeoUtils.latToMercatorY(48 + 20 / 60.0)) < 1);
		assertEquals(3, track.getPointCount());

		// A network fix shows the network boat.
		Location net = new Location(LocationManager.NETWORK_PROVIDER);
		net.setLatitude(48.5);
		net.setLongitude(11.5);
		net.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(net);
		idle(10);
		assertEquals("Network", String.valueOf(get(boat, MLBoat.class, "state")));

		// GPS off stops the receivers: the UDP port is free again and the TCP link is closed.
		GpsTest.gpsButton(a, 0);
		await(() -> {													// the receiver thread lets the port go
			try {
				// Binding the same port works only after the receiver has closed its socket. Until
				// then a SocketException is thrown, and await retries.
				new DatagramSocket(appPort, loopback).close();
				return true;
			} catch (java.net.SocketException e) {
				return false;
			}
		});
		// read returns -1 at end of stream, meaning the app closed the link. The timeout turns a
		// link left open into a failure instead of a hang.
		client.setSoTimeout(5000);
		assertEquals(-1, client.getInputStream().read());
	}

	@Test
	public void nmeaOutputRelaysThePhoneGpsSentencesAfterTheGreetingUntilPressedAgain() throws Exception {
		// Here the test's sockets are the receiving end: the UDP socket gets the app's datagrams
		// and the server socket gets its TCP connection. Both have 5 s timeouts so a missing
		// message fails the test.
		udp = new DatagramSocket(0, loopback);
		udp.setSoTimeout(5000);
		server = new ServerSocket(0, 1, loopback);
		server.setSoTimeout(5000);
		prefs("prefnmeaout_wifiport", "UDP" + udp.getLocalPort() + ":127.0.0.1;TCP" + server.getLocalPort() + ":127.0.0.1");
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ScanNavActivity a = startApp();
		// The same menu item switches output on here and off again further down, and
		// NmeaSourceRegistry.isAnyActive follows both.
		GpsTest.menu(a, R.id.action_sortienmea);
		assertTrue(NmeaSourceRegistry.isAnyActive());

		client = server.accept();
		client.setSoTimeout(5000);
		BufferedReader tcp = new BufferedReader(new InputStreamReader(client.getInputStream()));
		// readLine strips the TCP greeting's line end, whereas the UDP greeting keeps its CR LF
		// inside the datagram.
		assertEquals("#hello world from TCP NMEA sender, port: " + server.getLocalPort()
				+ ", vers adresse IP: /127.0.0.1", tcp.readLine());
		assertEquals("#hello world from UDP NMEA sender, port: " + udp.getLocalPort() + "\r\n", receiveUdp());

		// The phone's own RMC must arrive unchanged by UDP, CR LF included. By TCP it arrives as
		// one line, which is why it is compared with trim.
		shadowOf(lm).simulateNmeaMessage(RMC, System.currentTimeMillis());
		idle(10);
		assertEquals(RMC, receiveUdp());
		assertEquals(RMC.trim(), tcp.readLine());

		GpsTest.menu(a, R.id.action_sortienmea);
		assertFalse(NmeaSourceRegistry.isAnyActive());
		assertEquals("#Goodbye from UDP NMEA sender, port: " + udp.getLocalPort() + "\r\n", receiveUdp());
		// readLine returns null at end of stream, showing the app closed the TCP link once output
		// was switched off.
		assertNull(tcp.readLine());
	}

	// ---- NmeaParser rules (no dispatch: no main activity) ----

	private static NmeaParser parser() {
		// The listener set is empty, so no one is told of fixes and the tests read the parser's
		// fields directly.
		return new NmeaParser(new HashSet<LocationListener>(), "NMEA");
	}

	/**
	 * Feeds every string to the same parser in order, so later sentences see the state left by
	 * earlier ones, such as the RMC date and the last position.
	 */
	private static NmeaParser feed(String... sentences) {
		NmeaParser p = parser();
		for (String s : sentences)
			p.feed(s);
		return p;
	}

	/**
	 * Returns epoch milliseconds for a UTC time. Months are 1-based here and shifted to Calendar's
	 * 0-based months. clear() zeroes the milliseconds, so the result falls on a whole second.
	 */
	private static long utc(int y, int mo, int d, int h, int mi, int s) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set(y, mo - 1, d, h, mi, s);
		return c.getTimeInMillis();
	}

	@Test
	public void eachSentenceGivesItsFields() {
		NmeaParser p = feed(RMC);
		assertEquals(48 + 7.038 / 60, p.location.getLatitude(), 1e-9);
		assertEquals(11 + 31.0 / 60, p.location.getLongitude(), 1e-9);
		// Date 230394 and time 123519 give 1994-03-23 12:35:19 UTC; 94 is not under 90, so the
		// year is 19xx.
		assertEquals(utc(1994, 3, 23, 12, 35, 19), p.getFixTimeMillis(), 1500);

		// Years under 90 are 20xx; hemispheres S and W are negative; GLL keeps RMC's date.
		p = feed("$GPRMC,081836,A,3751.650,S,14507.360,E,000.0,360.0,130908,011.3,E*6B");
		assertEquals(-(37 + 51.65 / 60), p.location.getLatitude(), 1e-9);
		// Date 130908 gives 13 September 2008, since 08 is under 90.
		assertEquals(utc(2008, 9, 13, 8, 18, 36), p.getFixTimeMillis(), 1500);
		p.feed(GLL_W);
		assertEquals(49 + 16.45 / 60, p.location.getLatitude(), 1e-9);
		assertEquals(-(123 + 11.12 / 60), p.location.getLongitude(), 1e-9);
		// GLL brings only 22:54:44, so the fix time takes 13 September 2008 from the RMC fed
		// earlier to this same parser.
		assertEquals(utc(2008, 9, 13, 22, 54, 44), p.getFixTimeMillis(), 1500);

		p = feed(GGA);
		assertEquals(48 + 10 / 60.0, p.location.getLatitude(), 1e-9);
		assertEquals(9f, p.location.getAccuracy(), 1e-4);		// HDOP 0.9 x 10
		assertEquals(545.4, p.location.getAltitude(), 1e-9);
		assertEquals(8, p.location.getExtras().getInt("satellites"));

		// GGA's time of day on a running date rolls over at midnight.
		p = feed("$GPGGA,235959,4807.038,N,01131.000,E,1,05,1.5,12.0,M,46.9,M,,*78",
				"$GPGGA,000001,4807.038,N,01131.000,E,1,05,1.5,12.0,M,46.9,M,,*78");
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// GGA has no date, so 23:59:59 falls on today's UTC date. The next time, 00:00:01, is
		// earlier in the day, so the date moves on: midnight today + 86 400 000 ms + 1000 ms.
		long midnight = utc(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		assertEquals(midnight + 86_400_000L + 1000, p.getFixTimeMillis(), 1500);

		// DBT: metres first, then feet before fathoms.
		assertEquals(2.3, feed(DBT).depthMeters, 1e-9);
		// With no metres given, the feet field is used: 10 x 0.3048 = 3.048 m.
		assertEquals(10 * 0.3048, feed("$SDDBT,10.0,f,,,2.0,F*56").depthMeters, 1e-9);
		// With fathoms alone: 2 x 1.8288 = 3.6576 m.
		assertEquals(2 * 1.8288, feed("$SDDBT,,,,,2.0,F*2F").depthMeters, 1e-9);
	}

	@Test
	public void badChecksumsHeadersAndFieldsAreRejected() {
		for (String bad : new String[] {
				"$GPGLL,4916.45,N,12311.12,W,225444,A*30",		// wrong checksum
				"$GPGLL,4916.45,N,12311.12,W,225444,A*ZZ",		// not hex
				"$GPGLL,4916.45,N,12311.12,W,225444,A*31*31",	// two checksums
				"$GPSGLL,4916.45,N,12311.12,W,225444,A*62",		// header of 6 characters
				"$GPGLL,4916.45,X,12311.12,W,225444,A*27",		// bad hemisphere
				"$GPGLL,49x6.45,N,12311.12,W,225444,A*78" }) {	// bad number
			// A fresh parser for each bad sentence, so a latitude still at 0.0 and locationChanged
			// false show nothing was taken. Passing bad as the message names the failing sentence.
			NmeaParser p = feed(bad);
			assertEquals(bad, 0.0, p.location.getLatitude(), 0);
			assertFalse(bad, p.locationChanged);
		}
		// Without a checksum the sentence is taken as it is; several sentences in one read.
		NmeaParser p = feed("$GPGLL,4916.45,N,12311.12,W,225444,A\r\n" + DBT);
		// Both the latitude and the depth are set, so the single string was split at its CR LF.
		assertEquals(49 + 16.45 / 60, p.location.getLatitude(), 1e-9);
		assertEquals(2.3, p.depthMeters, 1e-9);
	}

	@Test
	public void fixStatusFollowsValidityAndGgaQualityAndNoFixKeepsThePosition() {
		// The southern GLL replaces the first one's position: -(33 + 51.5 / 60) is about -33.858.
		NmeaParser p = feed(GLL_W, "$GPGLL,3351.500,S,15112.250,E,101010,A*36");
		assertEquals(-(33 + 51.5 / 60), p.location.getLatitude(), 1e-9);
		p.feed("$GPGLL,4916.45,N,12311.12,W,225444,V*26");			// void: no position
		// A void GLL drops fixQuality to 0 and raises statusChanged, yet the last good position
		// stays.
		assertEquals(0, p.fixQuality);
		assertTrue(p.statusChanged);
		assertEquals(-(33 + 51.5 / 60), p.location.getLatitude(), 1e-9);
		p.feed(RMC);
		// The valid RMC brings fixQuality back to 1 and raises statusChanged again.
		assertEquals(1, p.fixQuality);
		assertTrue(p.statusChanged);
		p.feed("$GPGGA,235959,4807.038,N,01131.000,E,0,08,0.9,545.4,M,46.9,M,,*4A");	// quality 0
		assertEquals(0, p.fixQuality);
		assertFalse(p.locationChanged);
		// Accuracy is still 0, so the HDOP 0.9, which would give 9, was not applied to a quality-0
		// fix.
		assertEquals(0f, p.location.getAccuracy(), 0);
	}
}
