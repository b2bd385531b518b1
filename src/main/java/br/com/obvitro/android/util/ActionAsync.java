/*
 * Runs iAction on a background thread and then iPostExecute on the UI thread; both must be
 * non-null, and execute() may be called once.
 */
package br.com.obvitro.android.util;

import android.os.AsyncTask;

public class ActionAsync extends AsyncTask<Void, Void, Void> {
	
	private Runnable iAction;
	private Runnable iPostExecute;
	
	public ActionAsync(Runnable iAction, Runnable iPostExecute) {
		this.iAction 		= iAction;
		this.iPostExecute 	= iPostExecute;
	}

	@Override
	protected void onProgressUpdate(Void... values) {

	}

	@Override
	protected Void doInBackground(Void... params) {
		iAction.run();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		iPostExecute.run();
	}
}
