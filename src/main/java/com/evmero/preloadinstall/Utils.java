/*
 * Performs device actions through hidden Android APIs: injects a key press, reboots into recovery
 * to apply an update package or wipe data or cache, and installs or removes packages, logging each
 * result under the tag Utils.
 */
package com.evmero.preloadinstall;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.RecoverySystem;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;

public class Utils {
	/**
	 * Nothing here sets it, and each install result decrements it. The log shows num - pkg_num as
	 * done, so with pkg_num and num both 3 the first result logs (1/3).
	 */
	public int pkg_num;

	public void sendKeyEvent(int keyCode) {
		long now = SystemClock.uptimeMillis();
		InputManager im = InputManager.getInstance();
		// Both events share one timestamp, and each injection waits for its event to finish, so
		// the press is complete when the method returns.
		im.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0),
				InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH);
		im.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0),
				InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH);
	}

	public void recoverySystem(Context context, String path, Boolean wipedata, Boolean wipecache) {
		try {
			// Only one action runs: a non-null path wins over both flags, and wipedata wins over
			// wipecache.
			if (path != null) {
				RecoverySystem.installPackage(context, new File(path));
			} else if (wipedata) {
				RecoverySystem.rebootWipeUserData(context);
			} else if (wipecache) {
				RecoverySystem.rebootWipeCache(context);
			}
		} catch (IOException e) {
			Log.e("Utils", "recoverySystem failed", e);
		}
	}

	public void install_apk_slient(Context context, String apkPath, final int num) {
		// INSTALL_REPLACE_EXISTING lets the APK replace an installed package of the same name; the
		// result arrives only through the observer.
		context.getPackageManager().installPackage(Uri.fromFile(new File(apkPath)),
				new IPackageInstallObserver.Stub() {
					public void packageInstalled(String packageName, int returnCode) {
						pkg_num--;
						Log.i("Utils", "packageInstalled " + packageName + " returnCode = "
								+ returnCode + " (" + (num - pkg_num) + "/" + num + ")");
					}
				}, PackageManager.INSTALL_REPLACE_EXISTING, null);
	}

	public void uninstall_apk_slient(Context context, String packageName, int flags) {
		Log.i("Utils", "uninstall " + packageName + " flags = " + flags);
		context.getPackageManager().deletePackage(packageName,
				new IPackageDeleteObserver.Stub() {
					public void packageDeleted(String packageName, int returnCode) {
						Log.i("Utils", "packageDeleted " + packageName + " returnCode = " + returnCode);
					}
				}, flags);
	}
}
