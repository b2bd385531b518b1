/*
 * Runs the launch screen, GPS listener, network handling, settings and logout under Robolectric,
 * each test on a fresh Host built in setUp and torn down in tearDown. Most tests call
 * host.launch() and then check texts and icons on the init screen after changing GPS, network or
 * preferences through Host. Some skip the launch and drive GpsListener or AppData directly. The
 * static text and icon helpers are also imported by LoginTest.
 */
package br.com.galrivik.android.rastreamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.galrivik.android.app_rastreamento.R;
import br.com.galrivik.android.rastreamento.activities.ActivityInit;
import br.com.galrivik.android.rastreamento.activities.ActivityPreferences;
import br.com.galrivik.ws.rastreamento.data.AppUser;
import br.com.galrivik.ws.rastreamento.data.Vehicle;
import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.data.AppServices;
import br.com.obvitro.android.gps.GpsListener;
import br.com.obvitro.android.network.NetworkStateReceiver;
import br.com.obvitro.android.soap.SoapConnection;

/** Jobs 1 (launch and device check), 2 (GPS clock and position), 3 (network change), 4 (settings), 6 (logout). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Expected text of the network-problem message, checked as a toast both when launching offline
	 * and when the network drops on a running screen.
	 */
	private static final String NETWORK_NOK = "Problemas com a rede. Ative a comunicação de dados de seu dispositivo.";

	private Host host;

	@Before
	public void setUp() throws Exception {
		// A new Host per test gives a fresh temp copy of the sample data, a stub server on its own
		// port, granted permissions, and GPS and network both on; tests wanting them off must
		// change them before launch.
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		// shutdown destroys activities and services, stops the stub and nulls the static
		// singletons and AppData fields; without it the next test would inherit the previous user,
		// vehicle, database and network state.
		host.shutdown();
	}

	/**
	 * Package-private and static so LoginTest can reuse it; it casts the view to TextView and
	 * fails if the id names another view type.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int icon(Activity activity, int id) {
		// Gives the drawable resource id shown, or 0 when there is none, so results compare
		// directly with R.drawable constants.
		return Host.drawable((ImageView) activity.findViewById(id));
	}

	@Test
	public void launchBindsServicesAndChecksDevice() throws Exception {
		ActivityInit init = host.launch();

		// Both services being non-null shows that the services the app started were served and
		// that the manifest binders reached AppServices through bindService.
		assertNotNull(AppServices.getInstance().getGpsService());
		assertNotNull(AppServices.getInstance().getSyncService());
		assertEquals("Checagem concluída.", text(init, R.id.actInit_txtTitle));
		assertEquals("Dispositivo Ok.", text(init, R.id.actInit_txtSubtitle));
		assertTrue(init.findViewById(R.id.actInit_imgHome).isEnabled());
		assertEquals(R.drawable.wifi_enabled_icon, icon(init, R.id.actInit_imgWifi));
	}

	@Test
	public void checkWithGpsOffAndNetworkDown() throws Exception {
		// GPS and network are switched off before launch so the first device check already sees
		// both off and reports them together.
		host.gps(false);
		host.network(false);
		final ActivityInit init = host.launch();

		assertEquals("Verifique configurações.", text(init, R.id.actInit_txtTitle));
		assertEquals("Conectividade limitada / Gps desabilitado", text(init, R.id.actInit_txtSubtitle));
		assertFalse(init.findViewById(R.id.actInit_imgHome).isEnabled());
		// The GPS problem is shown as an alert dialog while the network problem is a toast, so
		// each is checked through its own shadow.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Ative a configuração de Gps de seu dispositivo.", shadowOf(alert).getMessage().toString());
		assertEquals(NETWORK_NOK, ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.wifi_disabled_icon, icon(init, R.id.actInit_imgWifi));
		// The clock text is filled by background work, so waitFor idles the main looper every 20
		// ms for up to 20 s until it reads the searching message.
		Host.waitFor(() -> text(init, R.id.actInit_txtClock).equals("Procurando satélites..."));
	}

	@Test
	public void clockShowsGpsTimeAndFixBecomesLocation() throws Exception {
		final ActivityInit init = host.launch();
		final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
		long time = 1765880000000L;

		// host.fix pushes the fix through the shadow LocationManager and idles the looper, so
		// AppData.LOCATION already holds it when the call returns.
		Location fix = host.fix(-23.5505, -46.6333, time);

		// A delta of 0 demands the exact coordinates, proving the fix is stored as is and not
		// rounded.
		assertEquals(fix.getLatitude(), AppData.LOCATION.getLatitude(), 0);
		assertEquals(fix.getLongitude(), AppData.LOCATION.getLongitude(), 0);
		Host.waitFor(() -> text(init, R.id.actInit_txtClock).equals(format.format(new Date(time))));
		assertEquals(R.drawable.gps_enabled_icon, icon(init, R.id.actInit_imgGps));
		// The looper clock moves 5 s, and the screen must then show the fix time plus 5000 ms, so
		// the clock runs forward from the GPS time by elapsed time rather than reading the host's
		// wall clock.
		Host.pass(Duration.ofSeconds(5));
		Host.waitFor(() -> text(init, R.id.actInit_txtClock).equals(format.format(new Date(time + 5000))));
	}

	@Test
	public void gpsListenerAcceptsFixesByTheirRules() throws Exception {
		// AppData is initialized on its own, with no activity launched, before the listener is
		// built.
		AppData.getInstance().initialize(host.app);
		GpsListener listener = new GpsListener();
		final List<Location> forwarded = new ArrayList<Location>();
		listener.setOnLocationResult(location -> forwarded.add(location));
		// -1 means no fix has been accepted yet.
		assertEquals(-1, listener.currentTimeMillis());
		long time = 1765880000000L;
		// the last known fix, taken up by the listener's poll when it registers
		Location first = host.fix(-23.5, -46.6, time);
		listener.registerListener(host.app);
		try {
			Host.waitFor(() -> forwarded.size() == 1);
			// After 20 s pass on the looper, the listener's clock reads the fix time plus 20000
			// ms, counting forward from the last accepted fix.
			Host.pass(Duration.ofSeconds(20));
			assertEquals(time + 20000, listener.currentTimeMillis());

			// the same fix read again is no newer: the clock keeps its time and nothing is forwarded
			host.fix(-23.5, -46.6, time);
			assertEquals(time + 20000, listener.currentTimeMillis());
			assertEquals(1, forwarded.size());

			// an older fix is dropped
			host.fix(-23.4, -46.5, time - 1000);
			assertEquals(first, listener.getLocation());
			assertEquals(1, forwarded.size());

			// a fix more than 5 minutes after the last accepted one is kept but not forwarded
			Host.pass(Duration.ofMinutes(6));
			// 400000 ms after the first fix is 6 min 40 s, past the 300000 ms limit, so the fix is
			// stored as the location while the forwarded list stays at one.
			Location late = host.fix(-23.3, -46.4, time + 400000);
			assertEquals(late, listener.getLocation());
			assertEquals(1, forwarded.size());

			// the provider turned off clears the fix
			host.gps(false);
			Host.idle();
			assertNull(listener.getLocation());
			assertEquals(-1, listener.currentTimeMillis());
		} finally {
			// Unregistering in finally removes the listener even when an assertion above fails.
			listener.unregisterListener();
		}
	}

	@Test
	public void networkChangeReRunsTheCheck() throws Exception {
		ActivityInit init = host.launch();

		// network(false) clears the active network and sends the connectivity broadcast, so the
		// running screen re-checks without a relaunch and switches its icon and toast.
		host.network(false);
		assertEquals(R.drawable.wifi_disabled_icon, icon(init, R.id.actInit_imgWifi));
		assertEquals(NETWORK_NOK, ShadowToast.getTextOfLatestToast());

		host.network(true);
		assertEquals(R.drawable.wifi_enabled_icon, icon(init, R.id.actInit_imgWifi));
	}

	@Test
	public void networkChangeBeforeTheServicesAreBound() throws Exception {
		// the services are bound after the launch screen's first resume
		host.init = Robolectric.buildActivity(ActivityInit.class).create().start().postCreate(null).resume();
		// This screen is built by hand, not through launch(), so the stub is not pointed at and no
		// started service has been served yet.
		ActivityInit init = host.init.get();
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is set down without Host.network, so only the receiver called below sees the
		// change, before any service exists.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		new NetworkStateReceiver().onReceive(host.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		// Serving the services only after the broadcast checks that the state recorded early still
		// shows: the check completes and the wifi icon is the disabled one.
		host.serveStartedServices();
		Host.idle();
		assertEquals("Checagem concluída.", text(init, R.id.actInit_txtTitle));
		assertEquals(R.drawable.wifi_disabled_icon, icon(init, R.id.actInit_imgWifi));
	}

	@Test
	public void settingsAreEditedUsedAndReset() throws Exception {
		ActivityInit init = host.launch();
		// clickMenuItem returns true only when the item was handled, here opening the preferences
		// screen.
		assertTrue(shadowOf(init).clickMenuItem(R.id.actMenu_config));
		ActivityPreferences prefs = host.openStarted();
		EditTextPreference ip = (EditTextPreference) prefs.findPreference("ip");
		EditTextPreference porta = (EditTextPreference) prefs.findPreference("porta");
		EditTextPreference intervalo = (EditTextPreference) prefs.findPreference("intervalo_sincronizacao");
		assertNotNull(prefs.findPreference("reset"));

		// List position 0 opens the ip preference's edit dialog; pressing its positive button
		// stores the typed value.
		shadowOf(prefs.getListView()).performItemClick(0);
		ip.getEditText().setText("localhost");
		((AlertDialog) ip.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("localhost", AppData.getInstance().getPreference("ip"));
		assertEquals("http://localhost:" + host.server.getPort(), SoapConnection.getURLBase());

		// Position 3 is the reset item: it rewrites ip, porta and intervalo to the first-start
		// values, updates the edit fields and shows a toast.
		shadowOf(prefs.getListView()).performItemClick(3);
		assertEquals("203.0.113.10", ip.getText());
		assertEquals("86", porta.getText());
		assertEquals("3", intervalo.getText());
		assertEquals("203.0.113.10", AppData.getInstance().getPreference("ip"));
		assertEquals("Configurações de fábrica restauradas.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstStartWritesDefaultsOnce() {
		// AppData is initialized without a launch, so this first call writes the first-start
		// defaults.
		AppData data = AppData.getInstance();
		data.initialize(host.app);
		assertEquals("203.0.113.10", data.getPreference("ip"));
		assertEquals("86", data.getPreference("porta"));
		assertEquals("3", data.getPreference("intervalo_sincronizacao"));

		// After porta is changed, a second initialize keeps 8086, so the defaults are written only
		// when absent, not on every start.
		data.setPreference("porta", "8086");
		data.initialize(host.app);
		assertEquals("8086", data.getPreference("porta"));
	}

	@Test
	public void logoutClearsUserAndVehicle() throws Exception {
		AppUser user = new AppUser();
		user.setName("João da Silva");
		// The static user and vehicle are set before launch so the init screen starts with a name
		// shown and the logout icon enabled.
		AppData.CURRENT_USER = user;
		AppData.CURRENT_VEHICLE = new Vehicle();
		ActivityInit init = host.launch();
		assertEquals("João da Silva", text(init, R.id.actInit_txtUsername));
		assertEquals(R.drawable.delete_icon, icon(init, R.id.actInit_imgDriverLogout));

		// Clicking logout clears both statics and refreshes the screen: empty name and the
		// disabled logout icon.
		init.findViewById(R.id.actInit_imgDriverLogout).performClick();

		assertNull(AppData.CURRENT_USER);
		assertNull(AppData.CURRENT_VEHICLE);
		assertEquals("", text(init, R.id.actInit_txtUsername));
		assertEquals(R.drawable.delete_disabled_icon, icon(init, R.id.actInit_imgDriverLogout));
	}
}
