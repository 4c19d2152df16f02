package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.J2meTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.solsatra.federation.Federation;

import stubserver.StubServer;

/** The app with the stand-in servers (stubs/stubserver): the profile server, its cache and fallback, federation. */
@RunWith(J2meTestRunner.class)
public class ServersTest {
	/**
	 * CLIENT_ID's colons reach the authorize body URL-encoded, as %3A.
	 */
	static final String PROFILE_PATH = "/android/unlock/android_2d_pp.php", CLIENT_ID = "0000:00000:1.0.0:ANDROID:DEFAULT:default";
	/**
	 * Every key federation's config check needs is present. One test renames "status" to show that
	 * a single missing key stops federation before /locate.
	 */
	static final String CONFIG = "{\"pandora\": \"http://pandora.service.example\", \"gllive-ope\": \"http://g.example/\", "
			+ "\"tapjoy\": \"t\", \"offline_items\": \"o\", \"game_portal\": \"p\", \"status\": \"s\", \"crm_iap\": \"c\", "
			+ "\"ads_agency\": \"a\", \"marketing_site\": \"http://marketing.service.example\"}";

	private StubServer server;
	private ActivityController<Start> controller;

	@Before
	public void installedFromStoreWithSim() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
		TelephonyManager tm = (TelephonyManager) app.getSystemService("phone");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator("23415");
		shadowOf(tm).setSimCountryIso("gb");
		StartTest.freshProcess();
		// no game activity runs before the launcher
		javax.microedition.midlet.MIDlet.instance = null;
		javax.microedition.midlet.MIDlet.secondActivity = null;
	}

	@After
	public void noServer() throws Exception {
		if (server != null)
			server.stop();
		// Each test ends by pointing the proxy at port 9, so nothing in a later test reaches a
		// port left over from this test's server.
		System.setProperty("http.proxyPort", "9");
		System.setProperty("https.proxyPort", "9");
	}

	/** starts the stand-in as start.sh does, serving the given PATH=FILE routes, and makes it the app's proxy */
	private StubServer serve(String... routes) throws Exception {
		// One keystore holds certificates for both host names. It also becomes the trust store, so
		// the app's TLS connections accept the server.
		String store = new File("target/test-stub-tls.p12").getAbsolutePath();
		List<String> args = new ArrayList<String>();
		args.add("--tls");
		args.add(store + "=secure.publisher.example,eve.service.example");
		for (String r : routes)
			args.add(r);
		server = StubServer.start(args.toArray(new String[0]));
		// Both schemes go through the server: the profile and config are asked over https, and
		// authorize over http.
		System.setProperty("http.proxyPort", "" + server.port());
		System.setProperty("https.proxyPort", "" + server.port());
		System.setProperty("javax.net.ssl.trustStore", store);
		System.setProperty("javax.net.ssl.trustStorePassword", StubServer.STORE_PASSWORD);
		return server;
	}

	private static String file(String name, String content) throws Exception {
		File f = File.createTempFile(name, ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f.getPath();
	}

	private static String profile(String price) throws Exception {
		String xml = new String(Files.readAllBytes(new File("stubs/server/profile-promo.xml").toPath()), "UTF-8");
		// The route's path keeps the query, so it answers only for MCC 234 and MNC 15. The price
		// is swapped so a test can tell which profile the app used.
		return PROFILE_PATH + "?mcc=234&mnc=15=" + file("profile", xml.replace("4.50 GBP", price)); // the default SIM's
	}

	/** the launcher's start (it relaunches itself once), the disclaimer agreed and the age gate passed (StartTest's way)
	 *  when they show, on to the main menu */
	private void toMainMenu() throws Exception {
		StartTest start = new StartTest();
		Start first = Robolectric.buildActivity(Start.class).setup().get();
		// The first instance only relaunches itself. StartTest's controller is shared so that its
		// passAgeGate acts on this second instance.
		controller = start.controller = Robolectric.buildActivity(Start.class, shadowOf(first).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The disclaimer is clicked only when it is showing.
		if (ShadowDialog.getLatestDialog() instanceof CustomAlertDialog && ShadowDialog.getLatestDialog().isShowing())
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
		controller.windowFocusChanged(true);
		// This waits at most 200 rounds of 100 ms, 20 s, for the timers and the profile fetch to
		// reach the menu.
		for (int i = 0; i < 200 && SmsModel.currentLayoutId != R.layout.layout_main_menu; i++) {
			if (SmsModel.currentLayoutId == R.layout.layout_age_gate) // no age shared yet
				start.passAgeGate("25", R.id.chk_Male);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(R.layout.layout_main_menu, SmsModel.currentLayoutId);
	}

	private String buyText() {
		controller.get().findViewById(R.id.button_get_the_game).performClick();
		controller.get().findViewById(R.id.button_get_the_game_confirmed).performClick();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void theServersProfileGivesTheMenuAndTheBuyMenuItsPrice() throws Exception {
		serve(profile("4.50 GBP"));
		toMainMenu();
		// The button shows its label, a newline, then the price.
		assertEquals("Get the game\n4.50 GBP", ((TextView) controller.get().findViewById(R.id.button_get_the_game)).getText().toString());
		assertEquals("Buy the full game for 4.50 GBP.", buyText());
		String asked = server.requests.toString();
		// game, mcc and mnc come first and in this order. The trailing '&' allows more parameters
		// after them.
		assertTrue(asked, asked.contains("GET https://secure.publisher.example:443" + PROFILE_PATH + "?game=MOTR&mcc=234&mnc=15&"));
	}

	@Test
	public void aSimTheServerHasNoDocumentForGetsTheEmbeddedProfile() throws Exception {
		// MNC 10 does not match the route's mnc=15, so the server has no document for this SIM.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService("phone")).setSimOperator("23410");
		serve(profile("4.50 GBP"));
		toMainMenu();
		assertTrue(server.requests.toString(), server.requests.toString().contains(PROFILE_PATH + "?game=MOTR&mcc=234&mnc=10&"));
		assertEquals("Buy the full game for 1.50 GBP.", buyText()); // O2's
	}

	@Test
	public void aTabletWithoutAMobileRadioAndItsWifiOffGetsTheEmbeddedProfile() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity");
		// There is no mobile network and wifi is off. No server is started, and the SIM's embedded
		// price of 3.00 GBP shows.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		toMainMenu();
		assertEquals("Buy the full game for 3.00 GBP.", buyText());
	}

	/** the app's process ends, the server is gone, and the app starts again to its main menu */
	private void nextStartWithNoServer() throws Exception {
		// freshProcess resets only the wrapper's statics. What the app stored stays, which is what
		// the cache tests rely on.
		controller.pause().stop();
		server.stop();
		server = null;
		StartTest.freshProcess();
		toMainMenu();
	}

	@Test
	public void theCachedProfileServesTheNextStartWithNoServer() throws Exception {
		// 4.75 GBP is in no embedded profile, so seeing it after the restart shows the cache
		// served it.
		serve(profile("4.75 GBP"));
		toMainMenu();
		nextStartWithNoServer();
		assertEquals("Buy the full game for 4.75 GBP.", buyText());
	}

	@Test
	public void anAnswerThatDoesNotParseAndNoServerFallBackToTheEmbeddedProfile() throws Exception {
		// The server answers with HTML rather than a profile. The second start, with no server at
		// all, must still show the embedded 3.00 GBP.
		serve(PROFILE_PATH + "=" + file("junk", "<html>busy</html>"));
		toMainMenu();
		assertTrue(server.requests.toString(), server.requests.toString().contains(PROFILE_PATH));
		assertEquals("Buy the full game for 3.00 GBP.", buyText());

		nextStartWithNoServer();
		assertEquals("Buy the full game for 3.00 GBP.", buyText());
	}

	/**
	 * Federation's init runs on a thread whose class is EveInitThread. It is found by simple name
	 * among all live threads.
	 */
	private static boolean federationThreadRuns() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getSimpleName().equals("EveInitThread"))
				return true;
		return false;
	}

	private void federationDone() throws Exception {
		// This waits at most 100 rounds of 100 ms, 10 s.
		for (int i = 0; i < 100 && federationThreadRuns(); i++)
			Thread.sleep(100);
		assertFalse("federation's thread ended", federationThreadRuns());
	}

	/** the stand-in serves the config, the auth service's place and an authorize answer TOKEN; the app starts to its menu */
	private void federationAnswering(String token) throws Exception {
		// There are three routes: the config for the client id, where auth lives, and the
		// authorize answer.
		serve("/config/" + CLIENT_ID + "=" + file("config", CONFIG), "/locate/auth=" + file("auth", "\"http://janus.service.example\""),
				"/authorize=" + file("token", token));
		toMainMenu();
		federationDone();
	}

	@Test
	public void federationGetsItsConfigForTheClientIdOpensTheMarketingSiteAndAuthorizes() throws Exception {
		federationAnswering("{\"access_token\": \"t1\"}");
		String asked = server.requests.toString();
		// Entries in the request list's text end at a comma, so the ',' right after the path
		// asserts that no query follows.
		assertTrue(asked, asked.contains("GET https://eve.service.example:20001/config/" + CLIENT_ID + ","));
		assertTrue(asked, asked.contains("pandora.service.example") && asked.contains("/locate/auth,"));
		// The first POST in the list is taken as the authorize call.
		String authorize = asked.substring(asked.indexOf("POST "));
		assertTrue(authorize, authorize.startsWith("POST http://janus.service.example"));
		// The body is form-encoded, so the client id's ':' appears as %3A.
		assertTrue(authorize, authorize.contains("/authorize client_id=" + CLIENT_ID.replace(":", "%3A") + "&username="));

		controller.get().findViewById(R.id.button_support).performClick();
		controller.get().findViewById(R.id.button_policy).performClick();
		Intent opened = null;
		for (Intent i; (i = shadowOf(controller.get()).getNextStartedActivity()) != null; )
			opened = Intent.ACTION_VIEW.equals(i.getAction()) ? i : opened;
		assertNotNull(opened);
		assertTrue(opened.getDataString(), opened.getDataString().startsWith("http://marketing.service.example/"));
	}

	@Test
	public void federationWithoutARequiredKeyOrWithNoServerEndsAndTheAppGoesOn() throws Exception {
		// Renaming "status" removes one required key while the config still parses.
		serve("/config/" + CLIENT_ID + "=" + file("config", CONFIG.replace("\"status\"", "\"other\"")));
		toMainMenu();
		federationDone();
		assertFalse("no locate after a config without a key", server.requests.toString().contains("/locate/"));

		nextStartWithNoServer();
		federationDone();
		assertEquals(R.layout.layout_main_menu, SmsModel.currentLayoutId);
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void anAuthorizationWithoutATokenLeavesFederationToInitAgain() throws Exception {
		federationAnswering("{}");
		Federation.init();
		federationDone();
		String asked = server.requests.toString();
		// Splitting counts the occurrences, plus one. With no token kept, the first init and the
		// explicit one each authorize, two in all.
		assertEquals(asked, 2, asked.split("/authorize ").length - 1);
	}
}
