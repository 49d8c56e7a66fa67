/*
 * Reacts to the loading dialog being cancelled by clearing WiStreamActivity's public objectLock
 * field.
 */
package com.obraro.ui.listener.remote;

import android.content.DialogInterface;

import com.obnonor.wistream.remote.WiStreamActivity;

/**
 * Cancelling the loading dialog drops the lock of the load in progress, so a category batch that
 * comes back afterwards is not shown.
 */
public class RemoteOnCancelListener implements DialogInterface.OnCancelListener {

	private WiStreamActivity _wiStreamActivity = null;

	public RemoteOnCancelListener(WiStreamActivity wiStreamActivity) {
		_wiStreamActivity = wiStreamActivity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only the field is cleared; this listener does nothing to the request itself.
		_wiStreamActivity.objectLock = null;
	}
}
