/*
 * Installs the APK into Robolectric's package manager and answers the observer before returning,
 * unlike Android, where the result arrives later from the package manager service.
 */
package com.evmero.preloadinstall.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the device's package installer behind PackageManager.installPackage, which is an
 * empty body in Robolectric: reads the APK, refuses a package already installed unless
 * INSTALL_REPLACE_EXISTING is set, adds it and its resources to Robolectric's package manager
 * and answers the observer as Android does.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowInstaller extends ShadowApplicationPackageManager {

  /**
   * installerPackageName is ignored here; Android records it as the package's installer.
   */
  @Implementation
  protected void installPackage(Uri uri,
      @ClassName("android.content.pm.IPackageInstallObserver") Object observer, int flags,
      String installerPackageName) {
    String path = uri.getPath();
    PackageInfo info = getPackageArchiveInfo(path, 0);
    int code = PackageManager.INSTALL_SUCCEEDED;
    if (info == null) {
      code = PackageManager.INSTALL_FAILED_INVALID_APK;
    } else if (isInstalled(info.packageName)
        && (flags & PackageManager.INSTALL_REPLACE_EXISTING) == 0) {
      code = PackageManager.INSTALL_FAILED_ALREADY_EXISTS;
    } else {
      getDeletedPackages().remove(info.packageName);
      installPackage(info);
      AssetManager assets = new AssetManager();
      assets.addAssetPath(path);
      Resources app = RuntimeEnvironment.getApplication().getResources();
      resources.put(info.packageName,
          new Resources(assets, app.getDisplayMetrics(), app.getConfiguration()));
    }
    String name = info == null ? null : info.packageName;
    System.out.println("[installer] " + path + " -> " + name
        + (info == null ? "" : " " + info.versionName) + ", flags " + flags + ", result " + code);
    try {
      ((IPackageInstallObserver) observer).packageInstalled(name, code);
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Whether the package is installed now. */
  public static boolean isInstalled(String packageName) {
    try {
      RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
