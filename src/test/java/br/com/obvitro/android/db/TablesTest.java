/*
 * Robolectric tests of DatabaseHandler's table adapters: key/value rows, the vehicle list and its
 * search, status records and the file copy made on close. setUp must initialize AppData with the
 * application before DatabaseHandler.getInstance is used. tearDown closes the database only if the
 * test has not already closed it, as closeExportsTheDatabaseFile does.
 */
package br.com.obvitro.android.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.galrivik.ws.rastreamento.data.EqpData;
import br.com.galrivik.ws.rastreamento.data.Vehicle;
import br.com.obvitro.android.data.AppData;

/** The tables' rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {

	private DatabaseHandler db;

	@Before
	public void setUp() {
		AppData.getInstance().initialize(RuntimeEnvironment.getApplication());
		db = DatabaseHandler.getInstance();
		db.open();
	}

	@After
	public void tearDown() {
		if (db.isOpen()) {
			db.close();
		}
	}

	private static Vehicle vehicle(int code, String plate) {
		Vehicle vehicle = new Vehicle();
		vehicle.setCode(code);
		vehicle.setPlate(plate);
		return vehicle;
	}

	/**
	 * Reads column 1, the plate, of each row and then closes the cursor. It starts reading without
	 * moving, so the adapter methods must return cursors already on their first row.
	 */
	private static List<String> plates(Cursor cursor) {
		List<String> plates = new ArrayList<String>();
		for (boolean row = cursor.getCount() > 0; row; row = cursor.moveToNext()) {
			plates.add(cursor.getString(1));
		}
		cursor.close();
		return plates;
	}

	@Test
	public void updateChaveKeepsOneRowPerKey() {
		TableAppAdapter table = db.getTableAppAdapter();
		// A key that was never stored gives null.
		assertNull(table.getValor("user_login_code"));

		table.updateChave("user_login_code", "7");
		table.updateChave("user_login_code", "8");
		table.updateChave("other", "1");

		assertEquals("8", table.getValor("user_login_code"));
		// Rows are counted with raw SQL, because getValor alone cannot reveal a duplicate row.
		assertEquals(1, rows(table, "user_login_code"));

		// a key is matched whole and in its case, not as a pattern
		table.updateChave("USER_LOGIN_CODE", "9");
		assertEquals("9", table.getValor("USER_LOGIN_CODE"));
		assertEquals("8", table.getValor("user_login_code"));

		// a key stored with no value is updated, not stored again
		table.updateChave("empty", null);
		table.updateChave("empty", null);
		table.updateChave("empty", "1");
		assertEquals("1", table.getValor("empty"));
		assertEquals(1, rows(table, "empty"));
	}

	private static int rows(TableAppAdapter table, String chave) {
		Cursor rows = table.getDatabase().rawQuery("select count(*) from table_app where chave = ?", new String[] { chave });
		rows.moveToFirst();
		int count = rows.getInt(0);
		rows.close();
		return count;
	}

	@Test
	public void storeReplacesTheVehicleList() {
		TableVehicleAdapter table = db.getTableVehicleAdapter();
		table.store(Arrays.asList(vehicle(1, "AAA1111"), vehicle(2, "BBB2222")));
		assertEquals(2, table.count());

		// a row that fails (a repeated code) is skipped, the others stay
		table.store(Arrays.asList(vehicle(3, "CCC3333"), vehicle(3, "DDD4444"), vehicle(4, "EEE5555")));

		// store drops the old list, so vehicles 1 and 2 are gone; of the two rows with code 3 the
		// first is kept, leaving CCC3333 and EEE5555 in the order they were given.
		assertEquals(2, table.count());
		assertNull(table.getVehicle(1));
		assertEquals("CCC3333", table.getVehicle(3).getPlate());
		assertEquals(Arrays.asList("CCC3333", "EEE5555"), plates(table.getVehicles()));
	}

	@Test
	public void searchByInputTextMatchesAnyPartInAnyCase() {
		TableVehicleAdapter table = db.getTableVehicleAdapter();
		table.store(Arrays.asList(vehicle(1, "KXT4F21"), vehicle(2, "ABC1234"), vehicle(3, "MNO5678")));

		// t4f matches the middle of KXT4F21 despite the case; an empty text matches all three
		// vehicles, and zzz matches none.
		assertEquals(Arrays.asList("KXT4F21"), plates(table.searchByInputText("t4f")));
		assertEquals(Arrays.asList("ABC1234"), plates(table.searchByInputText("abc")));
		assertEquals(3, plates(table.searchByInputText("")).size());
		assertEquals(0, plates(table.searchByInputText("zzz")).size());
	}

	private static EqpData eqp(int id, String plate, long timestampSys, int velocity) {
		EqpData eqp = new EqpData();
		eqp.setId(id);
		eqp.setPlate(plate);
		eqp.setTimestamp_sys(timestampSys);
		eqp.setVelocity(velocity);
		eqp.setIsValidData(true);
		return eqp;
	}

	@Test
	public void insertRefusesARepeatedTimeAndUpdatesAKnownId() {
		TableVehicleStatusAdapter table = db.getTableVehicleStatusAdapter();
		// insert gives 1 when a row is stored and -1 when the timestamp_sys is repeated. A known
		// id is updated in place, so the third call turns record 1 into 30 km/h at time 2000
		// without adding a row.
		assertEquals(1, table.insert(eqp(1, "ABC1234", 1000, 10)));
		assertEquals(-1, table.insert(eqp(2, "ABC1234", 1000, 20)));
		assertEquals(1, table.insert(eqp(1, "ABC1234", 2000, 30)));

		assertEquals(1, table.count());
		assertEquals(30, table.getEqpData(1).getVelocity());
		assertEquals(2000, table.getEqpData(1).getTimestamp_sys());
	}

	@Test
	public void listEqpDataIsNewestFirstUpToTheLimit() {
		TableVehicleStatusAdapter table = db.getTableVehicleStatusAdapter();
		table.insert(eqp(1, "ABC1234", 1000, 10));
		table.insert(eqp(2, "KXT4F21", 1500, 15));
		table.insert(eqp(3, "ABC1234", 2000, 20));
		table.insert(eqp(4, "ABC1234", 3000, 30));

		// Of ABC1234's three rows, the two newest by timestamp_sys come first: 4 (3000), then 3
		// (2000). The KXT4F21 row never appears, and countEqpData ignores the limit.
		List<EqpData> newest = table.getListEqpData("ABC1234", 2);
		assertEquals(2, newest.size());
		assertEquals(4, newest.get(0).getId());
		assertEquals(3, newest.get(1).getId());
		assertEquals(3, table.countEqpData("ABC1234"));
	}

	@Test
	public void closeExportsTheDatabaseFile() throws Exception {
		// A stored key makes sure the database file has content; on close it is copied to external
		// storage under the same name, and the copy must match it byte for byte.
		db.getTableAppAdapter().updateChave("user_login_code", "7");
		db.close();

		File exported = new File(Environment.getExternalStorageDirectory(), "showtec_app_rastreamento.db");
		File database = RuntimeEnvironment.getApplication().getDatabasePath("showtec_app_rastreamento.db");
		assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(exported.toPath()));
	}
}
