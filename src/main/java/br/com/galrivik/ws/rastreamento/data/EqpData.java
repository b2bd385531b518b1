/*
 * Serializable bean for one equipment reading of a vehicle: an id, plate and serial, integer
 * counters, four status flags, position and sensor values kept as strings, and two long
 * timestamps. Every accessor is a plain get or set with no checks, so any value, including null
 * strings, zero or negative numbers, passes through unchanged. Fields not set keep Java defaults:
 * 0, false, null.
 */
package br.com.galrivik.ws.rastreamento.data;

import java.io.Serializable;

/**
 * Dados do equipamento de um veiculo, como devolvidos por get_eqp_data e guardados em
 * table_vehicle_status. Serializable, pois viaja em extras de Intent.
 */
public class EqpData implements Serializable {

	/**
	 * A fixed serialVersionUID keeps Java serialization from computing one from the class shape,
	 * so instances written before a field change still deserialize while the value stays 1L.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String plate;
	private int hourmeter;
	/**
	 * Because these boolean fields already start with "is", their accessors become isIsGprsOn and
	 * setIsGprsOn, which bean introspection reads back as a property named isGprsOn, matching the
	 * field.
	 */
	private boolean isGprsOn;
	private boolean isGpsOn;
	private boolean isIgnitionOn;
	private boolean isValidData;
	/**
	 * Latitude and longitude are strings, so nothing here parses them or checks a range; a caller
	 * needing numbers must convert them and handle unparsable text itself.
	 */
	private String latitude;
	private String longitude;
	private int odometer;
	private int rpm;
	private String serial;
	private String temperature;
	/**
	 * timestamp_evt and timestamp_sys are independent longs; nothing in the class relates the two
	 * or enforces an order between them.
	 */
	private long timestamp_evt;
	private long timestamp_sys;
	private int velocity;
	private String voltage;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	public int getHourmeter() {
		return hourmeter;
	}

	public void setHourmeter(int hourmeter) {
		this.hourmeter = hourmeter;
	}

	public boolean isIsGprsOn() {
		return isGprsOn;
	}

	public void setIsGprsOn(boolean isGprsOn) {
		this.isGprsOn = isGprsOn;
	}

	public boolean isIsGpsOn() {
		return isGpsOn;
	}

	public void setIsGpsOn(boolean isGpsOn) {
		this.isGpsOn = isGpsOn;
	}

	public boolean isIsIgnitionOn() {
		return isIgnitionOn;
	}

	public void setIsIgnitionOn(boolean isIgnitionOn) {
		this.isIgnitionOn = isIgnitionOn;
	}

	public boolean isIsValidData() {
		return isValidData;
	}

	public void setIsValidData(boolean isValidData) {
		this.isValidData = isValidData;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getOdometer() {
		return odometer;
	}

	public void setOdometer(int odometer) {
		this.odometer = odometer;
	}

	public int getRpm() {
		return rpm;
	}

	public void setRpm(int rpm) {
		this.rpm = rpm;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	/**
	 * The underscore survives into the accessor names, so bean tools see the property as
	 * timestamp_evt, not a camel-cased name.
	 */
	public long getTimestamp_evt() {
		return timestamp_evt;
	}

	public void setTimestamp_evt(long timestamp_evt) {
		this.timestamp_evt = timestamp_evt;
	}

	public long getTimestamp_sys() {
		return timestamp_sys;
	}

	public void setTimestamp_sys(long timestamp_sys) {
		this.timestamp_sys = timestamp_sys;
	}

	public int getVelocity() {
		return velocity;
	}

	public void setVelocity(int velocity) {
		this.velocity = velocity;
	}

	public String getVoltage() {
		return voltage;
	}

	public void setVoltage(String voltage) {
		this.voltage = voltage;
	}
}
