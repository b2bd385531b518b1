/*
 * Holds one shared set of adapters for the vehicle, vehicle-status and key-value tables. Each
 * adapter opens its own DatabaseHelper on the Context stored by AppData, so open() needs
 * AppData.initialize to have run first. The getters return null until open() has run, and isOpen()
 * reports a flag that open() sets and close() clears.
 */
package br.com.obvitro.android.db;

import br.com.obvitro.android.data.AppData;

public class DatabaseHandler {

	// classe Singleton
	private static DatabaseHandler instance;
	
	/**
	 * Set only as the last step of open(), so it stays false if any adapter's open call throws.
	 */
	private boolean isOpened;
	
	// Data Accessors
	private TableVehicleAdapter tableVehicleAdapter;
	private TableVehicleStatusAdapter tableVehicleStatusAdapter;
	private TableAppAdapter tableApp;
	
    /** 
     * Retorna referência única desta instancia singleton
     */
	public static DatabaseHandler getInstance() {
		if(instance == null) {
			instance = new DatabaseHandler();
		}
		return instance;
	}

    /**
     * Constructor Restrito
     */
	private DatabaseHandler() { }

	public boolean isOpen() {
		return isOpened;
	}
	
	public void open() {
		tableVehicleAdapter = new TableVehicleAdapter();
		tableVehicleAdapter.open(AppData.getInstance().getAppContext());
		tableVehicleStatusAdapter = new TableVehicleStatusAdapter();
		tableVehicleStatusAdapter.open(AppData.getInstance().getAppContext());
		tableApp = new TableAppAdapter();
		tableApp.open(AppData.getInstance().getAppContext());
		isOpened = true;
	}
	
	/**
	 * Closes the adapters in the same order open() created them.
	 */
	public void close() {
		tableVehicleAdapter.close();
		tableVehicleStatusAdapter.close();
		tableApp.close();
		isOpened = false;
	}
	
	public TableVehicleAdapter getTableVehicleAdapter() {
		return tableVehicleAdapter;
	}
	
	public TableVehicleStatusAdapter getTableVehicleStatusAdapter() {
		return tableVehicleStatusAdapter;
	}

	public TableAppAdapter getTableAppAdapter() {
		return tableApp;
	}
	
}
