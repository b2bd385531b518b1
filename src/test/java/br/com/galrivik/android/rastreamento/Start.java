package br.com.galrivik.android.rastreamento;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.galrivik.android.app_rastreamento.R;
import br.com.galrivik.android.rastreamento.activities.ActivityInit;

/**
 * The start: launches the app under Robolectric, with the host's part done by Host (the stub
 * server on 127.0.0.1 with the sample data, GPS on with a fix, the network up, a device id), and
 * prints what the launch screen then shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		try {
			host.fix(-23.5505, -46.6333, System.currentTimeMillis());
			ActivityInit init = host.launch();
			final TextView clock = (TextView) init.findViewById(R.id.actInit_txtClock);
			Host.waitFor(() -> clock.getText().length() > 0);
			System.out.println("stub server: http://127.0.0.1:" + host.server.getPort());
			for (int id : new int[] { R.id.actInit_txtTitle, R.id.actInit_txtSubtitle, R.id.actInit_txtClock, R.id.actInit_txtUsername }) {
				System.out.println(init.getResources().getResourceEntryName(id) + ": "
						+ ((TextView) init.findViewById(id)).getText());
			}
		} finally {
			host.shutdown();
		}
	}
}
