/*
 * Runs login, the control panel and vehicle search under Robolectric against the stub server, on a
 * fresh Host per test. Each flow starts from launch() and a click on the home icon, which opens
 * the login screen when no user is set and the control panel when one is. Replies from the stub
 * arrive in the background, so tests wait for dialogs by polling. Results between screens go back
 * through Host.returnResult, which needs the calling activity kept in init.
 */
package br.com.galrivik.android.rastreamento;

import static br.com.galrivik.android.rastreamento.LaunchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import br.com.galrivik.android.app_rastreamento.R;
import br.com.galrivik.android.rastreamento.activities.ActivityControlPanel;
import br.com.galrivik.android.rastreamento.activities.ActivityInit;
import br.com.galrivik.android.rastreamento.activities.ActivityUserLogin;
import br.com.galrivik.android.rastreamento.activities.ActivityVehicleSearch;
import br.com.galrivik.ws.rastreamento.data.AppUser;
import br.com.galrivik.ws.rastreamento.data.Vehicle;
import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.db.DatabaseHandler;

/** Jobs 5 (login), 7 (control panel), 8 (vehicle search). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Host host;
	/**
	 * Launch screen of the current test, set by openLogin or openControlPanel; returnResult needs
	 * it as the caller of the finished screen.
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

	private ActivityUserLogin openLogin(String user, String password) throws Exception {
		init = host.launch();
		// With no current user set, the home click starts the login screen, which openStarted then
		// builds and sets up.
		init.findViewById(R.id.actInit_imgHome).performClick();
		ActivityUserLogin login = host.openStarted();
		((EditText) login.findViewById(R.id.actUserLogin_txtUser)).setText(user);
		((EditText) login.findViewById(R.id.actUserLogin_txtPassword)).setText(password);
		return login;
	}

	private static AlertDialog waitForDialog(final String message) throws InterruptedException {
		// Polls until the latest alert exists, is showing and has exactly this message; the null
		// and isShowing checks cover the time before any reply has arrived.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void loginOpensTheControlPanel() throws Exception {
		ActivityUserLogin login = openLogin("joao", "senha123");

		login.findViewById(R.id.actUserLogin_btnOk).performClick();

		AlertDialog ok = waitForDialog("Usuário autenticado com sucesso.");
		// The login code from the stub's reply is stored as a string in the app table under
		// AppData.APP_LOGIN_CODE.
		assertEquals("7", DatabaseHandler.getInstance().getTableAppAdapter().getValor(AppData.APP_LOGIN_CODE));
		assertEquals("João da Silva", AppData.CURRENT_USER.getName());
		ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(login.isFinishing());
		// Result code 10 marks a successful login; once handed back, the init screen starts the
		// control panel, whose start intent is read and consumed here.
		assertEquals(10, shadowOf(login).getResultCode());
		host.returnResult(init, login);
		assertEquals(ActivityControlPanel.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginFailuresAndCancel() throws Exception {
		ActivityUserLogin login = openLogin("joao", "errada");
		login.findViewById(R.id.actUserLogin_btnOk).performClick();
		// A wrong password gives the failure dialog and leaves no current user set.
		waitForDialog("Usuário não identificado. Falha na tentativa de login.");
		assertNull(AppData.CURRENT_USER);

		host.network(false);
		// With the network down the second attempt shows the network dialog instead of a server
		// answer.
		login.findViewById(R.id.actUserLogin_btnOk).performClick();
		waitForDialog("Problemas com a rede. Ative a comunicação de dados de seu dispositivo.");
		// the progress dialog is gone, so the network dialog's Ok gives the screen back
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());

		login.findViewById(R.id.actUserLogin_btnCancel).performClick();
		assertTrue(login.isFinishing());
		// Cancel finishes with RESULT_OK rather than 10, so the init screen can tell a cancel from
		// a login; the user stays null.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertNull(AppData.CURRENT_USER);
	}

	private ActivityControlPanel openControlPanel() throws Exception {
		AppUser user = new AppUser();
		// Only cnpj and company are set; the company is what the panel shows in its header.
		user.setCnpj("11222333000181");
		user.setCompany("Transportes Exemplo Ltda");
		AppData.CURRENT_USER = user;
		init = host.launch();
		init.findViewById(R.id.actInit_imgHome).performClick();
		return host.openStarted();
	}

	@Test
	public void controlPanelFetchesVehiclesAndTakesTheChosenOne() throws Exception {
		ActivityControlPanel panel = openControlPanel();
		assertEquals("Transportes Exemplo Ltda", text(panel, R.id.actControlPanel_txtCompany));
		// Vehicle status stays disabled until a vehicle has been chosen.
		assertFalse(panel.findViewById(R.id.actControlPanel_btnVehicleStatus).isEnabled());

		panel.findViewById(R.id.actControlPanel_btnVehicleSearch).performClick();
		ActivityVehicleSearch search = host.openStarted();
		// Opening the search screen fetched the company's vehicles from the stub and stored 3 rows
		// in the vehicle table.
		assertEquals(3, DatabaseHandler.getInstance().getTableVehicleAdapter().count());
		ListView list = (ListView) search.findViewById(R.id.list);
		// Picking position 1 and handing the result back makes the panel set CURRENT_VEHICLE, show
		// its plate and enable vehicle status.
		shadowOf(list).performItemClick(1);
		host.returnResult(panel, search);

		assertEquals("KXT4F21", AppData.CURRENT_VEHICLE.getPlate());
		assertEquals("KXT4F21", text(panel, R.id.actControlPanel_txtPlate));
		assertTrue(panel.findViewById(R.id.actControlPanel_btnVehicleStatus).isEnabled());
	}

	/**
	 * Reads the vh_plate column from each cursor row of the list adapter, in display order.
	 */
	private static String[] plates(ListView list) {
		String[] plates = new String[list.getAdapter().getCount()];
		for (int i = 0; i < plates.length; i++) {
			Cursor row = (Cursor) list.getAdapter().getItem(i);
			plates[i] = row.getString(row.getColumnIndex("vh_plate"));
		}
		return plates;
	}

	@Test
	public void vehicleSearchListsFiltersAndReturnsThePick() throws Exception {
		ActivityControlPanel panel = openControlPanel();
		Vehicle a = new Vehicle();
		a.setCode(5);
		a.setPlate("ZZZ0001");
		Vehicle b = new Vehicle();
		b.setCode(6);
		b.setPlate("AAA9999");
		// The two vehicles go straight into the vehicle table before the search screen opens; they
		// are stored with ZZZ0001 first, yet the list shows AAA9999 first, sorted by plate.
		DatabaseHandler.getInstance().getTableVehicleAdapter().store(Arrays.asList(a, b));
		panel.findViewById(R.id.actControlPanel_btnVehicleSearch).performClick();
		ActivityVehicleSearch search = host.openStarted();
		ListView list = (ListView) search.findViewById(R.id.list);
		SearchView query = (SearchView) search.findViewById(R.id.search);
		assertEquals(Arrays.asList("AAA9999", "ZZZ0001"), Arrays.asList(plates(list)));

		// "z0" matches ZZZ0001 although it is lower case and not a prefix, so the filter is a
		// case-insensitive contains match on the plate.
		query.setQuery("z0", false);
		assertEquals(Arrays.asList("ZZZ0001"), Arrays.asList(plates(list)));
		// An empty query restores both rows.
		query.setQuery("", false);
		assertEquals(2, plates(list).length);

		// After the reset, position 1 is ZZZ0001; the screen finishes with result code 20 and the
		// chosen Vehicle serialized under the selected.vehicle extra, code 5.
		shadowOf(list).performItemClick(1);
		assertEquals(20, shadowOf(search).getResultCode());
		Intent result = shadowOf(search).getResultIntent();
		Vehicle picked = (Vehicle) result.getSerializableExtra("selected.vehicle");
		assertEquals(5, picked.getCode());
		assertEquals("ZZZ0001", picked.getPlate());
	}
}
