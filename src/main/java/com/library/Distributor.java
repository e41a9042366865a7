package com.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer (who distributed the app) and hands it to the handler that
 * ActivityAction.SetDbtorEventHandler sets, waiting for that handler when it is not set yet.
 */
public class Distributor extends BroadcastReceiver {
	public interface DbtorEvent {
		void OnDbtorReceived(String referrer);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String referrer = intent.getStringExtra("referrer");
		new Thread() {
			public void run() {
				// SetDbtorEventHandler notifies on this same interned literal.
				synchronized ("DbtorReceiver") {
					while (ActivityAction.dbtorEvent == null) {
						try {
							"DbtorReceiver".wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				ActivityAction.dbtorEvent.OnDbtorReceived(referrer);
			}
		}.start();
	}
}
