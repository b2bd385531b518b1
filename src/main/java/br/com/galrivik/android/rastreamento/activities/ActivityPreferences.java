/*
 * Preference screen built from the prefs resource for the server address, port and sync interval,
 * with a reset entry that restores the defaults.
 */
package br.com.galrivik.android.rastreamento.activities;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import br.com.obvitro.android.data.AppData;
import br.com.galrivik.android.app_rastreamento.R;

public class ActivityPreferences extends PreferenceActivity {
	public static final int ID = 7;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.prefs);

	    final EditTextPreference ip = (EditTextPreference)this.findPreference(AppData.PREFERENCES_IP);
	    final EditTextPreference porta = (EditTextPreference)this.findPreference(AppData.PREFERENCES_PORT);
	    final EditTextPreference intervalo_sincronizacao = (EditTextPreference)this.findPreference(AppData.PREFERENCES_SYNC_INTERVAL);
	    final Preference button = this.findPreference(AppData.PREFERENCES_RESET);
	    // Reset asks AppData to restore its defaults, then writes the restored values into the
	    // three edit fields so they show them. Returning true marks the click as handled, and a
	    // toast confirms the restore.
	    button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        @Override public boolean onPreferenceClick(Preference preference) {
	        	AppData.getInstance().reset();
	        	ip.setText(AppData.getInstance().getPreference(AppData.PREFERENCES_IP));
	        	porta.setText(AppData.getInstance().getPreference(AppData.PREFERENCES_PORT));
	        	intervalo_sincronizacao.setText(AppData.getInstance().getPreference(AppData.PREFERENCES_SYNC_INTERVAL));
	        	Toast.makeText(ActivityPreferences.this,"Configurações de fábrica restauradas.",Toast.LENGTH_SHORT).show();
	        	return true;
	        }
	    });
	}
}
