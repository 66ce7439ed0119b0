/*
 * Collects a package name, version name, label and icon for one app, either by parsing an archive
 * file on disk or by looking up an installed package, and then compares it with what the package
 * manager has installed. The archive constructor fills the name, version and label; the
 * installed-package constructor fills the name, label and icon but leaves the version null. The
 * check methods use the static package manager stored by the most recent constructor, so an
 * instance must be built before they are called.
 */
package com.evmero.preloadinstall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

class APKInfo {
	public String pCurPkgName = null;
	public String pVersion = null;
	public CharSequence pAppName = null;
	public Drawable pAppIcon = null;
	private Object m_sync = new Object();
	public boolean bIsinstalled = false;
	/**
	 * Shared by all instances and replaced by each constructor.
	 */
	protected static PackageManager pkgmgr = null;

	APKInfo(Context pcontext, File file) {
		pkgmgr = pcontext.getPackageManager();
		String apkpath = file.getAbsolutePath();
		// Null for a file that cannot be parsed as a package, which leaves every field null.
		PackageInfo PkgInfo = pkgmgr.getPackageArchiveInfo(apkpath,
				PackageManager.GET_ACTIVITIES);
		if (null != PkgInfo) {
			pCurPkgName = PkgInfo.packageName;
			pVersion = PkgInfo.versionName;
			// a Resources object over the archive is needed to load its label
			Resources PkgRes = null;
			AssetManager assmgr = new AssetManager();
			// A zero cookie means the path was not added, so no Resources are built and no label
			// is loaded.
			if (assmgr.addAssetPath(apkpath) != 0) {
				PkgRes = new Resources(assmgr, pcontext.getResources()
						.getDisplayMetrics(), pcontext.getResources()
						.getConfiguration());
			}
			// A labelRes of 0 means the manifest gives no label resource id, so pAppName stays
			// null.
			if (PkgRes != null && PkgInfo.applicationInfo.labelRes > 0) {
				pAppName = PkgRes.getText(PkgInfo.applicationInfo.labelRes);
			}
		}
	}

	APKInfo(Context pcontext, String packageName) {
		synchronized (m_sync) {
			pkgmgr = pcontext.getPackageManager();

			try {
				// get the ApplicationInfo object
				ApplicationInfo info = pkgmgr.getApplicationInfo(packageName, 0);
				pCurPkgName = packageName;
				pAppName = info.loadLabel(pkgmgr).toString();
				pAppIcon = info.loadIcon(pkgmgr);
			} catch (PackageManager.NameNotFoundException e) {
				// An unknown package leaves the name, label and icon null.
				e.printStackTrace();
			}

			return;
		}
	}

	public boolean checkInstalled() {
		ApplicationInfo appinfo = null;
		try {
			appinfo = pkgmgr.getApplicationInfo(pCurPkgName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (null == appinfo) {
			bIsinstalled = false;
		} else {
			bIsinstalled = true;
		}

		return bIsinstalled;
	}
	public boolean checkNewVersion() {
		boolean isNewer = false;
		PackageInfo PkgInfo = null;

		try {
			PkgInfo = pkgmgr.getPackageInfo(pCurPkgName,
					PackageManager.GET_UNINSTALLED_PACKAGES);

			// True only when the installed version sorts below the archive's; for example,
			// installed "1.9" against archive "1.10" compares 9 with 10 and gives true. A missing
			// package or a null version on either side gives false.
			if (PkgInfo.versionName != null && pVersion != null
					&& compareVersion(PkgInfo.versionName, pVersion) < 0) {
				isNewer=true;
			}
		} catch (PackageManager.NameNotFoundException e) {

		}

		return isNewer;
	}

	/** Compares version names part by part between the dots, numbers by value. */
	private static int compareVersion(String a, String b) {
		// A shorter name is padded with "0" parts, so "2" and "2.0" compare equal.
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
			// If either part is not all digits, such as "1a", the two parts are compared in string
			// order.
			int res = x.matches("\\d+") && y.matches("\\d+")
					? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
			if (res != 0) {
				return res;
			}
		}
		return 0;
	}
	
    public boolean checkUinstall(Context mContext,String packagename) {
        SharedPreferences sharedSettings = mContext.getSharedPreferences(
    			"package", Context.MODE_PRIVATE);
    	// An absent preference reads as an empty set, so no package counts as removed.
    	Set<String> removedPkgs = sharedSettings.getStringSet("package", new HashSet<String>());
    	return (removedPkgs.contains(packagename));
    }
}
