/*
 * Two lazily created singletons, each wrapping one partial wake lock under its own tag. Every
 * entry point is synchronized. Each getInstance call tries to create the lock, but the lock is
 * made only once, from the first non-null Context; until then, lock and unlock do nothing. acquire
 * is called with no timeout, so the lock stays held until unlockPowerManager runs.
 */
package com.obraro.common.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Two app-wide wake locks: the remote one is held while thumbnails load, the status one while
 * transfers are pending. The first call with a Context creates the lock; later calls pass null and
 * get the same instance.
 */
public class CameoCommonResource {

	private static CameoCommonResource _instanceRemote = null;
	private static CameoCommonResource _instanceStatus = null;

	private String _strTag = null;
	private PowerManager.WakeLock _wakeLock = null;

	private CameoCommonResource(String strTag) {
		_strTag = strTag;
	}

	public static synchronized CameoCommonResource getInstanceRemote(Context context) {
		if (_instanceRemote == null)
			_instanceRemote = new CameoCommonResource("WiStreamRemote");
		_instanceRemote.createWakeLock(context);
		return _instanceRemote;
	}

	public static synchronized CameoCommonResource getInstanceStatus(Context context) {
		if (_instanceStatus == null)
			_instanceStatus = new CameoCommonResource("WiStreamStatus");
		_instanceStatus.createWakeLock(context);
		return _instanceStatus;
	}

	private void createWakeLock(Context context) {
		if (_wakeLock == null && context != null) {
			// The application context is used so the service lookup is not tied to a short-lived
			// activity.
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, _strTag);
			// One unlock releases the lock however many times it was locked.
			_wakeLock.setReferenceCounted(false);
		}
	}

	public synchronized void lockPowerManager() {
		// The isHeld check turns repeated locks into no-ops, so the holder count never grows past
		// one.
		if (_wakeLock != null && !_wakeLock.isHeld())
			_wakeLock.acquire();
	}

	/**
	 * Callers unlock before they decide whether to lock again, so an unheld lock is left alone.
	 */
	public synchronized void unlockPowerManager() {
		if (_wakeLock != null && _wakeLock.isHeld())
			_wakeLock.release();
	}
}
