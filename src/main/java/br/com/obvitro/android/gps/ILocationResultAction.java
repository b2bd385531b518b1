/*
 * Callback that receives each fix a GpsListener passes on.
 */
package br.com.obvitro.android.gps;

import android.location.Location;

public interface ILocationResultAction {
	
	public void onLocationUpdate( Location location );

}
