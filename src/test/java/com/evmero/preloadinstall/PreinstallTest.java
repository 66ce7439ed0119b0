/*
 * Robolectric tests of the preinstall run in InstallActivity and InstallService. Each test points
 * the component's backup_path field at a temporary folder of APKs, runs the component, and checks
 * the installed packages, their versions and the run counter. A finished run, and the service on a
 * missing folder, call System.exit(0), which catchSystemExit traps. ShadowInstaller makes
 * installPackage really add packages so they can be read back. FailingInstaller swaps it for one
 * that always reports an internal error.
 */
package com.evmero.preloadinstall;

import static com.evmero.preloadinstall.InstallReceiverTest.APKS;
import static com.evmero.preloadinstall.stubs.ShadowInstaller.isInstalled;
import static com.github.stefanbirkner.systemlambda.SystemLambda.catchSystemExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.evmero.preloadinstall.stubs.Am;
import com.evmero.preloadinstall.stubs.ShadowInstaller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreinstallTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();

  /** A backup folder with the given APKs of target/apks. */
  private String backup(String... apks) throws Exception {
    for (String apk : apks) {
      Files.copy(Paths.get(APKS + apk), folder.getRoot().toPath().resolve(apk));
    }
    // The trailing slash matches the form of the other backup_path values used here.
    return folder.getRoot().getPath() + "/";
  }

  /**
   * Registers the package directly with Robolectric's package manager, as if it shipped on the
   * device, without calling installPackage.
   */
  private void preinstalled(String apk) {
    PackageInfo info = app.getPackageManager().getPackageArchiveInfo(APKS + apk, 0);
    ((ShadowPackageManager) Shadow.extract(app.getPackageManager())).installPackage(info);
  }

  /**
   * Reads the run counter kept under the key spelled "intall"; it is 0 when never written.
   */
  private int runs() {
    return app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("intall", 0);
  }

  private String version(String packageName) throws Exception {
    return app.getPackageManager().getPackageInfo(packageName, 0).versionName;
  }

  @Test
  public void activityInstallsNewAndNewerApksAndCountsTheRun() throws Exception {
    preinstalled("one-1.apk");
    ActivityController<InstallActivity> controller =
        Robolectric.buildActivity(InstallActivity.class);
    // The field is set after the activity is built but before setup runs its lifecycle, so the run
    // reads this folder.
    ReflectionHelpers.setField(controller.get(), "backup_path", backup("one-2.apk", "two-1.apk"));

    assertEquals(0, catchSystemExit(() -> {
      controller.setup();
      ShadowLooper.idleMainLooper();
    }));
    // one-2.apk must replace the preinstalled one-1.apk, and two-1.apk must add a new package.
    assertEquals("1.10", version("test.one"));
    assertEquals("1.0", version("test.two"));
    InstallActivity activity = controller.get();
    // The label reads done, a slash, a space, then the total: here 2 of 2.
    assertEquals("2/ 2", ((TextView) activity.findViewById(R.id.progress_percent)).getText());
    assertEquals("Installing Test App",
        ((TextView) activity.findViewById(R.id.progress_info)).getText().toString());
    assertTrue(activity.isFinishing());
    assertEquals(1, runs());
  }

  @Test
  public void activitySkipsRemovedAndInstalledApks() throws Exception {
    preinstalled("two-1.apk");
    // Recording test.one as removed must stop its APK from being installed, even though one-1.apk
    // is in the folder.
    Am.sendBroadcast(new Intent("android.intent.action.PACKAGE_REMOVED",
        Uri.parse("package:test.one")));
    ActivityController<InstallActivity> controller =
        Robolectric.buildActivity(InstallActivity.class);
    ReflectionHelpers.setField(controller.get(), "backup_path",
        backup("one-1.apk", "two-1.apk", "two-0.apk"));
    // A folder with an APK name must not be treated as an APK.
    new File(folder.getRoot(), "sub.apk").mkdir();

    // There is no catchSystemExit here, so this run must finish without calling System.exit, while
    // still counting the run.
    controller.setup();
    assertFalse(isInstalled("test.one"));
    assertTrue(controller.get().isFinishing());
    assertEquals(1, runs());
  }

  @Test
  public void activityEndsWhenTheFolderIsMissing() {
    ActivityController<InstallActivity> controller =
        Robolectric.buildActivity(InstallActivity.class);
    ReflectionHelpers.setField(controller.get(), "backup_path", "/nonexistent/preinstall/");

    // A missing folder finishes the activity without exiting and without counting a run.
    controller.setup();
    assertTrue(controller.get().isFinishing());
    assertEquals(0, runs());
  }

  @Test
  public void serviceInstallsInAFloatingWindowAndCountsTheRun() throws Exception {
    ServiceController<InstallService> controller = Robolectric.buildService(InstallService.class);
    ReflectionHelpers.setField(controller.get(), "backup_path", backup("one-1.apk", "two-1.apk"));

    assertEquals(0, catchSystemExit(() -> {
      controller.create();
      ShadowLooper.idleMainLooper();
    }));
    assertTrue(isInstalled("test.one"));
    assertTrue(isInstalled("test.two"));
    assertEquals(1, runs());
  }

  @Test
  public void serviceEndsWhenTheFolderIsMissing() throws Exception {
    ServiceController<InstallService> controller = Robolectric.buildService(InstallService.class);
    ReflectionHelpers.setField(controller.get(), "backup_path", "/nonexistent/preinstall/");

    // The service exits with status 0 during create, before any run is counted.
    assertEquals(0, catchSystemExit(controller::create));
    assertEquals(0, runs());
  }

  @Test
  public void serviceTriesAnApkAgainWhenItsResultIsAnInternalError() throws Exception {
    ServiceController<InstallService> controller = Robolectric.buildService(InstallService.class);
    InstallService service = controller.get();
    ReflectionHelpers.setField(service, "backup_path", backup("two-1.apk"));
    // The install succeeds at once through ShadowInstaller, so create already exits. The package
    // is then deleted, so the next assertion passes only if an internal-error result makes the
    // service install the APK again.
    assertEquals(0, catchSystemExit(controller::create));
    ((ShadowPackageManager) Shadow.extract(app.getPackageManager())).deletePackage("test.two");

    // PackageInstallObserver is an inner class, so it is built from the service instance.
    service.new PackageInstallObserver().packageInstalled("test.two",
        PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
    assertTrue(isInstalled("test.two"));
  }

  /** An installer whose every install ends in an internal error. */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class FailingInstaller extends ShadowInstaller {
    /**
     * Installs nothing and answers at once with an internal error. The cast means it works only
     * with InstallService's observer.
     */
    @Override
    @Implementation
    protected void installPackage(Uri uri,
        @ClassName("android.content.pm.IPackageInstallObserver") Object observer, int flags,
        String installerPackageName) {
      ((InstallService.PackageInstallObserver) observer).packageInstalled("test.two",
          PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
    }
  }

  @Test
  @Config(shadows = FailingInstaller.class)
  public void serviceEndsWhenAnApkAlwaysFailsWithAnInternalError() throws Exception {
    ServiceController<InstallService> controller = Robolectric.buildService(InstallService.class);
    ReflectionHelpers.setField(controller.get(), "backup_path", backup("two-1.apk"));

    // Even when every attempt fails, the service must end with status 0 and count the run once.
    assertEquals(0, catchSystemExit(() -> {
      controller.create();
      ShadowLooper.idleMainLooper();
    }));
    assertEquals(1, runs());
  }
}
