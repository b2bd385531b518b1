package br.com.galrivik.ws.rastreamento.data;

import java.io.Serializable;

/**
 * Veiculo da empresa, como devolvido por get_list_vehicles. Serializable, pois viaja em extras de
 * Intent.
 */
public class Vehicle implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String plate;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}
}
