/*
 * Renders each vehicle of the given list as a two-line row, with the plate above a code label, for
 * both the closed spinner and its dropdown. Both views go through one shared method, which reuses
 * a recycled row when one is given and inflates the custom row layout otherwise.
 */
package br.com.galrivik.android.rastreamento.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.galrivik.android.app_rastreamento.R;
import br.com.galrivik.ws.rastreamento.data.Vehicle;

import java.util.List;

public class SpinnerVehicleAdapter extends ArrayAdapter<Vehicle>{

	private List<Vehicle> listVehicle = null;
	private Context context;
	private int layoutResourceId;

	public SpinnerVehicleAdapter(Context context, int layoutResourceId, List<Vehicle> listVehicle) 
	{
		super(context, layoutResourceId, listVehicle);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.listVehicle = listVehicle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return initView(position, convertView);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return initView(position, convertView);
	}

	/**
	 * The context must be an Activity, because the inflater comes from that cast; any other
	 * Context type throws ClassCastException.
	 */
	private View initView(int position, View convertView)
	{
		View rowView = convertView;
		if (rowView == null) 
		{
			// Instancia o Inflater para gerar a View
			rowView = ((Activity)context).getLayoutInflater().inflate(R.layout.spinner_custom_rows,null);
		}

		// Busca os componentes que serão atualizados com os dados
		TextView title = (TextView) rowView.findViewById(R.id.spinnerCustom_title);
		TextView subtitle = (TextView) rowView.findViewById(R.id.spinnerCustom_subTitle);
		
		// Coloca os dados em cada componente
		title.setText(listVehicle.get(position).getPlate());
		// Reads from the list held here, the same list passed to the superclass, so position must
		// be within its size.
		subtitle.setText("Codigo: " + listVehicle.get(position).getCode());

		return rowView;
	}
}
