/*
 * Robolectric tests that drive the tracking app through Host. They launch ActivityInit, click
 * through to the vehicle status, map and diagnostic screens, and check what those screens show
 * from the stub server's replies. Several tests append NEWER to host.data and wake the sync
 * thread, so that a later UpdateTimerTask run finds a newer record. AppData.CURRENT_USER and
 * CURRENT_VEHICLE are static fields that the screens and SyncService read, so tests set them
 * before launching wherever a logged-in user is needed. The spinner test uses
 * SpinnerVehicleAdapter alone, without Host.
 */
package br.com.galrivik.android.rastreamento;

import static br.com.galrivik.android.rastreamento.LaunchTest.icon;
import static br.com.galrivik.android.rastreamento.LaunchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import br.com.galrivik.android.app_rastreamento.R;
import br.com.galrivik.android.rastreamento.activities.ActivityControlPanel;
import br.com.galrivik.android.rastreamento.activities.ActivityDiagnostic;
import br.com.galrivik.android.rastreamento.activities.ActivityInit;
import br.com.galrivik.android.rastreamento.activities.ActivityMap;
import br.com.galrivik.android.rastreamento.activities.ActivityVehicleStatus;
import br.com.galrivik.android.rastreamento.adapters.SpinnerVehicleAdapter;
import br.com.galrivik.android.rastreamento.services.SyncService;
import br.com.galrivik.ws.rastreamento.data.AppUser;
import br.com.galrivik.ws.rastreamento.data.EqpData;
import br.com.galrivik.ws.rastreamento.data.Vehicle;
import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.data.AppServices;
import br.com.obvitro.android.db.DatabaseHandler;

/** Jobs 9 (vehicle status), 10 (map), 11 (diagnostic), 12 (background sync), 13 (spinner rows). */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

	/**
	 * A record appended to the stub's data file: id 5003 for plate ABC1234 at -23.5470, -46.6400,
	 * the position the map test expects after a sync; the status test expects 0 km/h and ignition
	 * off once it is shown.
	 */
	private static final String NEWER = "eqp|5003|ABC1234|1202|true|true|false|-23.5470|-46.6400|48220|0|SN-0042|30|1765881200000|1765881205000|0|12.4\n";

	/**
	 * Built anew in setUp and shut down in tearDown, so no server, data file or sync thread
	 * carries over from one test to the next.
	 */
	private Host host;
	/**
	 * The launch screen, which runDiagnostic clicks. openStatus sets it, or a test sets it by
	 * launching directly, and it must be set before runDiagnostic is called.
	 */
	private ActivityInit init;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	private static Vehicle vehicle(int code, String plate) {
		Vehicle vehicle = new Vehicle();
		vehicle.setCode(code);
		vehicle.setPlate(plate);
		return vehicle;
	}

	/**
	 * Fills the static AppData fields as a login would: a user whose CNPJ the stub answers with
	 * three vehicles, and vehicle 102, ABC1234, whose record the stub returns.
	 */
	private void loggedIn() {
		AppUser user = new AppUser();
		user.setCnpj("11222333000181");
		AppData.CURRENT_USER = user;
		AppData.CURRENT_VEHICLE = vehicle(102, "ABC1234");
	}

	/**
	 * Clicks the home image and then the status button; each openStarted picks up the activity
	 * that the preceding click started, so the steps must run in this order.
	 */
	private ActivityVehicleStatus openStatus() throws Exception {
		loggedIn();
		init = host.launch();
		init.findViewById(R.id.actInit_imgHome).performClick();
		ActivityControlPanel panel = host.openStarted();
		panel.findViewById(R.id.actControlPanel_btnVehicleStatus).performClick();
		return host.openStarted();
	}

	/** A newer record reaches the stub, then SyncService's next interval. */
	private void newerRecordSynced() throws Exception {
		Files.write(host.data, NEWER.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// The sync thread is woken so it does not wait out its whole interval; waitFor returns
		// once hasNewEqpData is true, which is the case only after a new record was stored.
		Host.wakeSyncThread(false);
		Host.waitFor(() -> AppServices.getInstance().getSyncService().hasNewEqpData());
	}

	/**
	 * Each record that the sync stores for ABC1234 adds one row here; a refused repeat adds none.
	 */
	private static long statusRows() {
		return DatabaseHandler.getInstance().getTableVehicleStatusAdapter().countEqpData("ABC1234");
	}

	@Test
	public void vehicleStatusShowsTheNewestRecord() throws Exception {
		final ActivityVehicleStatus status = openStatus();

		// The screen fills in after a background request, so the test waits for the plate before
		// reading the other fields, which come from stub record 5002.
		Host.waitFor(() -> text(status, R.id.actVehicleStatus_txtPlate).equals("ABC1234"));
		assertEquals("Ligada", text(status, R.id.actVehicleStatus_txtIgnition));
		assertEquals("-23.5489", text(status, R.id.actVehicleStatus_txtLatitude));
		assertEquals("-46.6388", text(status, R.id.actVehicleStatus_txtLongitude));
		assertEquals("48215 km", text(status, R.id.actVehicleStatus_txtOdometer));
		assertEquals("SN-0042", text(status, R.id.actVehicleStatus_txtSerial));
		// The expected text uses the same pattern in the JVM's default time zone, so the assertion
		// holds whatever zone the run uses.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm.ss").format(new Date(1765880600000L)),
				text(status, R.id.actVehicleStatus_txtTimestamp));
		assertEquals("42 km/h", text(status, R.id.actVehicleStatus_txtVelocity));
		assertTrue(status.findViewById(R.id.actVehicleStatus_btnMap).isEnabled());
		// Opening the screen stored exactly one status row, record 5002.
		assertEquals(1, statusRows());

		newerRecordSynced();
		// a poll that finds no record of the vehicle leaves the shown one to the map button
		AppData.CURRENT_VEHICLE = vehicle(999, "XYZ0000");
		// UpdateTimerTask is run by hand rather than by the screen's timer, so the poll happens at
		// a known point of the test.
		status.new UpdateTimerTask().run();
		status.findViewById(R.id.actVehicleStatus_btnMap).performClick();
		// The intent the click started still carries 5002 as eqp.data, even though 5003 has
		// already been synced.
		assertEquals(5002, ((EqpData) shadowOf(host.app).getNextStartedActivity().getSerializableExtra("eqp.data")).getId());

		AppData.CURRENT_VEHICLE = vehicle(102, "ABC1234");
		// Back on vehicle 102, the poll picks up 5003: 0 km/h and Desligada replace 42 km/h and
		// Ligada, and a toast announces the new position.
		status.new UpdateTimerTask().run();
		Host.waitFor(() -> text(status, R.id.actVehicleStatus_txtVelocity).equals("0 km/h"));
		assertEquals("Desligada", text(status, R.id.actVehicleStatus_txtIgnition));
		assertEquals("Nova posição detectada.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void vehicleStatusFailureShowsTheDialog() throws Exception {
		// With the stub stopped before launch, the status request fails, so the screen shows its
		// error dialog and the map button stays disabled.
		host.server.stop();
		ActivityVehicleStatus status = openStatus();

		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Não foi possível atualizar os status do veículo.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(status.findViewById(R.id.actVehicleStatus_btnMap).isEnabled());
	}

	/**
	 * Checks the newest marker, which is the last one in the stub map's list, and the camera
	 * target at the given point with zoom 16; a delta of 0 demands exact doubles.
	 */
	private static void assertAt(double latitude, double longitude, GoogleMap map) {
		Marker last = map.getMarkers().get(map.getMarkers().size() - 1);
		assertEquals("Posição", last.getTitle());
		assertEquals(latitude, last.getPosition().latitude, 0);
		assertEquals(longitude, last.getPosition().longitude, 0);
		assertEquals(latitude, map.getCameraPosition().target.latitude, 0);
		assertEquals(longitude, map.getCameraPosition().target.longitude, 0);
		assertEquals(16, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void mapShowsThePositionAndNewerOnes() throws Exception {
		final ActivityVehicleStatus status = openStatus();
		// The button is enabled only once a status has loaded, so there is a record for the map to
		// receive.
		Host.waitFor(() -> status.findViewById(R.id.actVehicleStatus_btnMap).isEnabled());
		status.findViewById(R.id.actVehicleStatus_btnMap).performClick();
		ActivityMap map = host.openStarted();
		// The stub SupportMapFragment's GoogleMap records markers and the camera, so the test
		// reads these back instead of a drawn map.
		final GoogleMap google = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		assertEquals(1, google.getMarkers().size());
		assertAt(-23.5489, -46.6388, google);
		// The position button adds a second marker at the same point rather than moving the first
		// one.
		map.findViewById(R.id.actMap_btnPosition).performClick();
		assertEquals(2, google.getMarkers().size());
		assertAt(-23.5489, -46.6388, google);

		newerRecordSynced();
		// With 5003 synced, one timer run adds a third marker at its position and sends the camera
		// there.
		map.new UpdateTimerTask().run();
		Host.waitFor(() -> google.getMarkers().size() == 3);
		assertAt(-23.5470, -46.6400, google);
		assertEquals("Nova posição detectada.", ShadowToast.getTextOfLatestToast());
		// paused and resumed, it shows the newer position again
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(map);
		// After resume only one marker remains, so the map was cleared and redrawn at the newest
		// position, not the one it was opened with.
		assertEquals(1, google.getMarkers().size());
		assertAt(-23.5470, -46.6400, google);

		// The back button finishes the map with RESULT_OK.
		map.findViewById(R.id.actMap_btnBack).performClick();
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
	}

	@Test
	public void mapThatCouldNotBeCreatedIgnoresThePositionButton() {
		// The map fragment is removed after create and before start, so the activity runs with no
		// map. The test passes as long as the position click and the teardown throw nothing.
		ActivityController<ActivityMap> controller = Robolectric.buildActivity(ActivityMap.class).create();
		FragmentManager fragments = controller.get().getSupportFragmentManager();
		fragments.beginTransaction().remove(fragments.findFragmentById(R.id.map)).commit();
		fragments.executePendingTransactions();
		ActivityMap map = controller.start().resume().get();

		map.findViewById(R.id.actMap_btnPosition).performClick();
		controller.pause().stop().destroy();
	}

	/**
	 * Needs init from an earlier launch. It waits for Concluído., which also appears when the
	 * diagnostic stops early, as the test without a GPS fix shows.
	 */
	private ActivityDiagnostic runDiagnostic() throws Exception {
		init.findViewById(R.id.actInit_btnSettings).performClick();
		final ActivityDiagnostic diagnostic = host.openStarted();
		Host.waitFor(() -> text(diagnostic, R.id.actSync_txtStatus).equals("Concluído."));
		return diagnostic;
	}

	@Test
	public void diagnosticRunsEveryStep() throws Exception {
		loggedIn();
		init = host.launch();
		// Gives a GPS fix with a time, so the GPS time step passes; without a fix, the next test
		// shows that step failing.
		host.fix(-23.5505, -46.6333, 1765880000000L);

		ActivityDiagnostic diagnostic = runDiagnostic();

		for (int row : new int[] { R.id.actSync_imgGps, R.id.actSync_imgGpsDatetime, R.id.actSync_imgComm,
				R.id.actSync_imgVehicles, R.id.actSync_imgVehicleStatus }) {
			assertEquals(R.drawable.success_icon, icon(diagnostic, row));
		}
		// The central check may show either success or a warning; every other row must be a
		// success.
		int ping = icon(diagnostic, R.id.actSync_imgCentral);
		assertTrue(ping == R.drawable.success_icon || ping == R.drawable.warning_diag_icon);
		// The vehicle step stored the three vehicles that the stub lists for the logged-in CNPJ.
		assertEquals(3, DatabaseHandler.getInstance().getTableVehicleAdapter().count());
		diagnostic.findViewById(R.id.actSync_btnBackActivity).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(diagnostic).getResultCode());
	}

	@Test
	public void diagnosticEndsAtTheGpsTimeWithoutAFix() throws Exception {
		init = host.launch();

		ActivityDiagnostic diagnostic = runDiagnostic();

		assertEquals(R.drawable.success_icon, icon(diagnostic, R.id.actSync_imgGps));
		assertEquals(R.drawable.error_icon, icon(diagnostic, R.id.actSync_imgGpsDatetime));
		// After the GPS time step fails, the communication row gets neither a success nor an error
		// icon (icon gives 0), so the run stopped there.
		assertEquals(0, icon(diagnostic, R.id.actSync_imgComm));
		diagnostic.findViewById(R.id.actSync_btnCancel).performClick();
		assertTrue(diagnostic.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(diagnostic).getResultCode());
	}

	@Test
	public void syncServiceStoresAtStartAndEachInterval() throws Exception {
		loggedIn();
		init = host.launch();

		// At start, SyncService stores the three vehicles and one status record without any
		// wake-up; the second row appears only after NEWER is appended and the thread is woken.
		Host.waitFor(() -> DatabaseHandler.getInstance().getTableVehicleAdapter().count() == 3 && statusRows() == 1);
		Files.write(host.data, NEWER.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Host.wakeSyncThread(false);
		Host.waitFor(() -> statusRows() == 2);
	}

	@Test
	public void syncSleepsTheFactoryIntervalWhenTheSettingIsNoNumber() throws Exception {
		host.pointAtStub();
		// abc is not a number, so the interval cannot be read from the setting. The test passes
		// once the thread named ThreadSyncService is seen in a timed wait, sleeping rather than
		// stopped by the bad value.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("intervalo_sincronizacao", "abc").commit();
		loggedIn();
		init = host.launch();

		Host.waitFor(() -> DatabaseHandler.getInstance().getTableVehicleAdapter().count() == 3
				&& Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("ThreadSyncService")
						&& thread.getState() == Thread.State.TIMED_WAITING));
	}

	@Test
	public void newDataFlagFollowsEachStoredRecord() throws Exception {
		init = host.launch();
		SyncService sync = AppServices.getInstance().getSyncService();
		AppData.CURRENT_VEHICLE = vehicle(102, "ABC1234");

		// sendGetEqpData is true whenever a reply came back, whether or not a record was stored;
		// hasNewEqpData tells the two cases apart.
		assertTrue(sync.sendGetEqpData());
		assertTrue(sync.hasNewEqpData());
		// a reply without valid data keeps the flag
		AppData.CURRENT_VEHICLE = vehicle(999, "XYZ0000");
		assertTrue(sync.sendGetEqpData());
		assertTrue(sync.hasNewEqpData());
		// Releasing is the only step here that clears the flag.
		sync.releaseEqpData();
		assertFalse(sync.hasNewEqpData());
		// the same record again is refused
		AppData.CURRENT_VEHICLE = vehicle(102, "ABC1234");
		assertTrue(sync.sendGetEqpData());
		// Record 5002 is stored already, so the repeat is refused, the flag stays clear and there
		// is still one row.
		assertFalse(sync.hasNewEqpData());
		assertEquals(1, statusRows());
		host.server.stop();
		// With no server to answer, the request itself reports false.
		assertFalse(sync.sendGetEqpData());
	}

	@Test
	public void spinnerRowsShowPlateAndCode() {
		// A started plain Activity gives the adapter a context, and the Spinner serves as the
		// parent for inflating rows.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Spinner spinner = new Spinner(activity);
		SpinnerVehicleAdapter adapter = new SpinnerVehicleAdapter(activity, R.layout.spinner_custom_rows,
				Arrays.asList(vehicle(101, "KXT4F21"), vehicle(102, "ABC1234")));
		spinner.setAdapter(adapter);

		// getView and getDropDownView fill the same two fields: the plate as title and Codigo:
		// followed by the code as subtitle.
		View row = adapter.getView(1, null, spinner);
		assertEquals("ABC1234", ((TextView) row.findViewById(R.id.spinnerCustom_title)).getText().toString());
		assertEquals("Codigo: 102", ((TextView) row.findViewById(R.id.spinnerCustom_subTitle)).getText().toString());
		View dropDown = adapter.getDropDownView(0, null, spinner);
		assertEquals("KXT4F21", ((TextView) dropDown.findViewById(R.id.spinnerCustom_title)).getText().toString());
		assertEquals("Codigo: 101", ((TextView) dropDown.findViewById(R.id.spinnerCustom_subTitle)).getText().toString());
	}
}
