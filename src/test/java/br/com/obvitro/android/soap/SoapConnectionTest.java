/*
 * Robolectric tests of the app's SOAP request classes against Host's stub server, and of
 * SoapConnection.getField, which reads a named property of a SoapObject as the requested type.
 * setUp initializes AppData and calls host.pointAtStub before any test calls doRequest, and
 * failedRequestsGiveNull stops the server to see the failure path.
 */
package br.com.obvitro.android.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.robolectric.RobolectricTestRunner;

import br.com.galrivik.android.rastreamento.Host;
import br.com.galrivik.android.rastreamento.soap.GetEqpDataRequest;
import br.com.galrivik.android.rastreamento.soap.GetListVehiclesRequest;
import br.com.galrivik.android.rastreamento.soap.GetUserDataRequest;
import br.com.galrivik.android.rastreamento.soap.LoginRequest;
import br.com.galrivik.ws.rastreamento.data.AppUser;
import br.com.galrivik.ws.rastreamento.data.EqpData;
import br.com.galrivik.ws.rastreamento.data.Vehicle;
import br.com.obvitro.android.data.AppData;

/** The SOAP requests against the stub server, and getField's conversions. */
@RunWith(RobolectricTestRunner.class)
public class SoapConnectionTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		AppData.getInstance().initialize(host.app);
		host.pointAtStub();
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	/**
	 * GetEqpDataRequest takes the plate from AppData.CURRENT_VEHICLE rather than from its
	 * argument, so the vehicle is set first; the same argument gives different records for
	 * different plates.
	 */
	private static EqpData eqpData(String plate) throws Exception {
		Vehicle vehicle = new Vehicle();
		vehicle.setPlate(plate);
		AppData.CURRENT_VEHICLE = vehicle;
		return new GetEqpDataRequest("356938035643809").doRequest();
	}

	@Test
	public void getFieldConvertsByType() {
		// getField is an instance method, so any SoapConnection serves; user code 7 plays no part
		// in it.
		SoapConnection connection = new GetUserDataRequest(7);
		SoapObject row = new SoapObject("", "return")
				.addProperty("code", new SoapPrimitive("42"))
				.addProperty("timestamp", new SoapPrimitive("1765880605000"))
				.addProperty("on", new SoapPrimitive("true"))
				.addProperty("off", new SoapPrimitive("sim"))
				.addProperty("name", new SoapPrimitive("KXT4F21"))
				.addProperty("empty", new SoapObject("", "anyType"));

		assertEquals(42, connection.getField(row, "code", Integer.class));
		assertEquals(1765880605000L, connection.getField(row, "timestamp", Long.class));
		assertEquals(true, connection.getField(row, "on", Boolean.class));
		// sim is not true, so it reads as false without failing, while a non-numeric Integer below
		// throws NumberFormatException.
		assertEquals(false, connection.getField(row, "off", Boolean.class));
		assertEquals("KXT4F21", connection.getField(row, "name", String.class));
		// An empty element arrives as a SoapObject named anyType and reads as an empty string.
		assertEquals("", connection.getField(row, "empty", String.class));
		try {
			connection.getField(row, "name", Integer.class);
			fail();
		} catch (NumberFormatException expected) {
		}
		try {
			// A missing name fails with the RuntimeException from SoapObject.getProperty.
			connection.getField(row, "missing", String.class);
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void requestsReadTheReplies() throws Exception {
		// The right password gives user code 7 and a wrong one gives 0; null comes only from a
		// failed request.
		assertEquals(Integer.valueOf(7), new LoginRequest("356938035643809", "joao", "senha123").doRequest());
		assertEquals(Integer.valueOf(0), new LoginRequest("356938035643809", "joao", "errada").doRequest());

		AppUser user = new GetUserDataRequest(7).doRequest();
		assertEquals("João da Silva", user.getName());
		assertEquals("11222333000181", user.getCnpj());
		assertEquals("Transportes Exemplo Ltda", user.getCompany());
		// An unknown user code gives null rather than an exception.
		assertNull(new GetUserDataRequest(99).doRequest());

		List<Vehicle> vehicles = new GetListVehiclesRequest("11222333000181").doRequest();
		assertEquals(3, vehicles.size());
		assertEquals(101, vehicles.get(0).getCode());
		assertEquals("KXT4F21", vehicles.get(0).getPlate());
		// An unknown CNPJ gives an empty list, not null.
		assertTrue(new GetListVehiclesRequest("00000000000000").<List<Vehicle>>doRequest().isEmpty());

		EqpData eqp = eqpData("ABC1234");
		assertTrue(eqp.isIsValidData());
		assertEquals(5002, eqp.getId());
		assertTrue(eqp.isIsIgnitionOn());
		assertEquals("-23.5489", eqp.getLatitude());
		assertEquals(1765880605000L, eqp.getTimestamp_sys());
		assertEquals(42, eqp.getVelocity());
		// An unknown plate still gives a record, marked not valid, rather than null.
		assertFalse(eqpData("XYZ0000").isIsValidData());
	}

	@Test
	public void failedRequestsGiveNull() throws Exception {
		// With the server stopped, every doRequest returns null instead of throwing.
		host.server.stop();

		assertNull(new LoginRequest("356938035643809", "joao", "senha123").doRequest());
		assertNull(new GetUserDataRequest(7).doRequest());
		assertNull(new GetListVehiclesRequest("11222333000181").doRequest());
		assertNull(eqpData("ABC1234"));
	}
}
