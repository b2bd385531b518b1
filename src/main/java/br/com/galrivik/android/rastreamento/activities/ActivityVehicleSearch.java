/*
 * Shows every stored vehicle by plate and filters the list as the user types, swapping cursor
 * adapters on the ListView. Clearing or closing the search brings back the full-list adapter built
 * in onCreate. Tapping a row reads its _id, loads the full Vehicle from the database and finishes
 * with AppData.RESULT_VEHICLE_SELECTED, returning the vehicle under "selected.vehicle".
 */
package br.com.galrivik.android.rastreamento.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import br.com.obvitro.android.data.AppData;
import br.com.obvitro.android.db.DatabaseHandler;
import br.com.galrivik.android.app_rastreamento.R;
import br.com.galrivik.ws.rastreamento.data.Vehicle;

public class ActivityVehicleSearch extends Activity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener
{
	private static ActivityVehicleSearch 	instance;
	
	private ImageButton					btnBackActivity;
	private SearchView 					searchView;
	private ListView 					myList;
	
	/**
	 * Adapter over all vehicles, built once in onCreate and put back whenever the query is
	 * emptied, the search is closed or a row is picked.
	 */
	private SimpleCursorAdapter 		defaultAdapter;
	
	public static final int ID = 1; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_vehicle_search);
		
		instance = this;
		btnBackActivity = (ImageButton) findViewById(R.id.actVehicleSearch_btnBackActivity);	
		
		Cursor all = DatabaseHandler.getInstance().getTableVehicleAdapter().getVehicles();

		// Only the plate column is shown, but a cursor adapter also needs an "_id" column, which
		// the click handler reads as well.
		String[] columns = new String[] { "vh_plate" };
		int[] columnTextId = new int[]  { R.id.search_result_text_view };

		this.defaultAdapter = new SimpleCursorAdapter(this, R.layout.list_search_item, all, columns, columnTextId);

		this.myList = (ListView) findViewById(R.id.list);
		this.myList.setAdapter(this.defaultAdapter);

		this.searchView = (SearchView) findViewById(R.id.search);
		// Keeps the search field expanded instead of showing it as an icon.
		this.searchView.setIconifiedByDefault(false);
		this.searchView.setOnQueryTextListener(this);
		this.searchView.setOnCloseListener(this);
		
		configureActionOnList();
		configureImageButtonActions();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onClose() 
	{ 
		this.myList.setAdapter(this.defaultAdapter);
		// Returning false lets SearchView carry out its default close behaviour after the full
		// list is restored.
		return false; 
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) 
	{ 
		displayResults(query);
		return false; 
	}

	@Override
	public boolean onQueryTextChange(String newText) 
	{
		// Typing "ab" and then deleting back to "" queries twice and then restores the full-list
		// adapter without running a search.
		if(!newText.isEmpty())
		{
			displayResults(newText);
		}
		else
		{
			this.myList.setAdapter(this.defaultAdapter);
		}
		return false; 
	}
	
	private void configureImageButtonActions()
	{
		this.btnBackActivity.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{	
				Intent intent = new Intent();
				ActivityVehicleSearch.instance.setResult(Activity.RESULT_OK, intent);
				ActivityVehicleSearch.instance.finish();
			}
		});
	}
	
	private void configureActionOnList()
	{
		this.myList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The adapter returns its cursor already moved to the tapped row.
				Cursor cursor = (Cursor) ActivityVehicleSearch.this.myList.getItemAtPosition(position);
				if(cursor != null)
				{
					int vehicleCode = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					ActivityVehicleSearch.this.searchView.setQuery("", true);	
					ActivityVehicleSearch.this.myList.setAdapter(ActivityVehicleSearch.this.defaultAdapter);
					
					// The Vehicle is read again from the database by its _id, and the whole object
					// travels back in the result intent.
					Vehicle vehicle = DatabaseHandler.getInstance().getTableVehicleAdapter().getVehicle(vehicleCode);
					Intent i = new Intent();
					i.putExtra("selected.vehicle", vehicle);
					ActivityVehicleSearch.instance.setResult(AppData.RESULT_VEHICLE_SELECTED, i);
					ActivityVehicleSearch.instance.finish();
				}
			}
		});
	}
	
	private void displayResults(String query) 
	{
		// A null query is replaced by a fixed string before searching.
		if (query == null)
		{
			query = "@@@@";
		}

		Cursor cursor = DatabaseHandler.getInstance().getTableVehicleAdapter().searchByInputText(query);

		// If the cursor is null, the list keeps whatever adapter it already had.
		if (cursor != null) 
		{
			String[] from = { "vh_plate" };
			int[] to = { R.id.search_result_text_view };

			SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.list_search_item, cursor, from, to);
			this.myList.setAdapter(cursorAdapter);
		}
	}
}
