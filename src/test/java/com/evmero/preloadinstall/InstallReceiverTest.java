/*
 * Robolectric tests that send one kind of broadcast each through Am.sendBroadcast, so the manifest
 * routes it to the app's receivers. Each test checks the side effects through shadows and
 * preferences: hotspot state, injected key events, reboot reasons, recovery commands, installed
 * packages, log lines and stored package names. Preferences start empty in each test unless the
 * test writes them first.
 */
package com.evmero.preloadinstall;

import static com.evmero.preloadinstall.stubs.ShadowInstaller.isInstalled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.view.KeyEvent;

import com.evmero.preloadinstall.stubs.Am;
import com.evmero.preloadinstall.stubs.ShadowHotspot;
import com.evmero.preloadinstall.stubs.ShadowKeyInjection;
import com.evmero.preloadinstall.stubs.ShadowRecovery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
  /**
   * The install tests read one-1.apk and two-1.apk from here and expect them to install test.one
   * and test.two.
   */
  static final String APKS = System.getProperty("user.dir") + "/target/apks/";
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Passing no values gives an empty list, not a missing extra; the tests use this to mean
   * "nothing active" or "nothing to do".
   */
  static Intent list(String action, String key, String... values) {
    return new Intent(action).putStringArrayListExtra(key, new ArrayList<>(Arrays.asList(values)));
  }

  @Test
  public void bootTurnsSavedHotspotOnAndStartsPreinstall() throws Exception {
    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    WifiConfiguration config = new WifiConfiguration();
    config.SSID = "MyAP";
    wifi.setWifiApConfiguration(config);
    // Saves apstate as true, as tetherStateSavesWhetherTetheringIsActive shows, so that boot has a
    // hotspot state to restore.
    Am.sendBroadcast(list("android.net.conn.TETHER_STATE_CHANGED", "activeArray", "wlan0"));
    Am.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));

    ShadowHotspot hotspot = Shadow.extract(wifi);
    assertTrue(hotspot.apEnabled);
    assertEquals("MyAP", wifi.getWifiApConfiguration().SSID);
    // File.list gives null for a missing folder. With /data/app missing or empty, the service is
    // expected; otherwise the activity is expected.
    String[] dataApp = new File("/data/app").list();
    Class<?> expected = dataApp == null || dataApp.length == 0
        ? InstallService.class : InstallActivity.class;
    ShadowApplication shadowApp = Shadow.extract(app);
    Intent started = expected == InstallService.class
        ? shadowApp.getNextStartedService() : shadowApp.getNextStartedActivity();
    assertEquals(expected.getName(), started.getComponent().getClassName());
  }

  @Test
  public void bootStartsNothingOnceThreeRunsAreCounted() throws Exception {
    // Three runs stored under the key spelled "intall" must stop any further preinstall, so
    // neither a service nor an activity starts.
    app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("intall", 3).commit();
    Am.sendBroadcast(new Intent("com.test.broadcast"));

    ShadowApplication shadowApp = Shadow.extract(app);
    assertNull(shadowApp.getNextStartedService());
    assertNull(shadowApp.getNextStartedActivity());
  }

  @Test
  public void keyPowerPressesThePowerKey() throws Exception {
    Am.sendBroadcast(new Intent("android.intent.action.KEY_POWER"));

    ShadowKeyInjection input = Shadow.extract(InputManager.getInstance());
    // Exactly one power press is expected: a down followed by an up, the pair that
    // Utils.sendKeyEvent injects.
    assertEquals(2, input.events.size());
    KeyEvent down = (KeyEvent) input.events.get(0);
    KeyEvent up = (KeyEvent) input.events.get(1);
    assertEquals(KeyEvent.KEYCODE_POWER, down.getKeyCode());
    assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
    assertEquals(KeyEvent.ACTION_UP, up.getAction());
  }

  @Test
  public void tetherStateSavesWhetherTetheringIsActive() throws Exception {
    Am.sendBroadcast(list("android.net.conn.TETHER_STATE_CHANGED", "activeArray", "wlan0"));
    assertTrue(app.getSharedPreferences("apstate", Context.MODE_PRIVATE)
        .getBoolean("apstate", false));

    // The empty list must save false. The default of true in the read ensures that false was
    // actually written, not merely absent.
    Am.sendBroadcast(list("android.net.conn.TETHER_STATE_CHANGED", "activeArray"));
    assertFalse(app.getSharedPreferences("apstate", Context.MODE_PRIVATE)
        .getBoolean("apstate", true));
  }

  @Test
  public void systemRebootReboots() throws Exception {
    Am.sendBroadcast(new Intent("android.intent.action.SYSTEM_REBOOT"));

    ShadowPowerManager power = Shadow.extract(app.getSystemService(Context.POWER_SERVICE));
    assertEquals(Arrays.asList("reboot now"), power.getRebootReasons());
  }

  @Test
  public void changeEnterSetsTheButtonProperty() throws Exception {
    Am.sendBroadcast(new Intent("android.intent.action.CHANGE_ENTER").putExtra("change", true));
    assertEquals("true", SystemProperties.get("persist.sys.btn"));
  }

  @Test
  public void recoverySystemAppliesAnUpdateOrWipesData() throws Exception {
    Am.sendBroadcast(new Intent("android.intent.action.RECOVERY_SYSTEM")
        .putExtra("path", "/sdcard/update.zip"));
    // ShadowRecovery records the command. A path wins over the wipe flags, so the first broadcast
    // gives an update command.
    assertEquals("--update_package=/sdcard/update.zip", ShadowRecovery.command);

    Am.sendBroadcast(new Intent("android.intent.action.RECOVERY_SYSTEM")
        .putExtra("wipedata", true));
    assertEquals("--wipe_data", ShadowRecovery.command);
    ShadowPowerManager power = Shadow.extract(app.getSystemService(Context.POWER_SERVICE));
    // Each recovery action reboots once with reason "recovery", so the two broadcasts leave two
    // entries.
    assertEquals(Arrays.asList("recovery", "recovery"), power.getRebootReasons());
  }

  @Test
  public void silentInstallInstallsEachApk() throws Exception {
    Am.sendBroadcast(list("android.intent.action.SILENT_INSTALL", "path"));
    assertFalse(isInstalled("test.one"));

    Am.sendBroadcast(list("android.intent.action.SILENT_INSTALL", "path",
        APKS + "one-1.apk", APKS + "two-1.apk"));
    assertTrue(isInstalled("test.one"));
    assertTrue(isInstalled("test.two"));
  }

  @Test
  public void silentUninstallRemovesEachPackageKeepingDataOnFalse() throws Exception {
    ShadowPackageManager packages = Shadow.extract(app.getPackageManager());
    for (String name : Arrays.asList("test.one", "test.two")) {
      PackageInfo info = new PackageInfo();
      info.packageName = name;
      packages.installPackage(info);
    }
    Am.sendBroadcast(list("android.intent.action.SILENT_UNSTALL", "pkgname"));
    // "name|false" must give flags 1 and a bare name must give flags 0, as the log lines show. The
    // empty list sent just before must remove nothing.
    Am.sendBroadcast(list("android.intent.action.SILENT_UNSTALL", "pkgname",
        "test.one|false", "test.two"));
    // Robolectric holds deletePackage callbacks until this call, so the packages are removed only
    // here.
    packages.doPendingUninstallCallbacks();

    assertFalse(isInstalled("test.one"));
    assertFalse(isInstalled("test.two"));
    List<String> messages = new ArrayList<>();
    // Only lines starting with "uninstall" are kept, because Utils also logs packageDeleted
    // results under the same tag.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Utils")) {
      if (item.msg.startsWith("uninstall")) {
        messages.add(item.msg);
      }
    }
    assertEquals(Arrays.asList("uninstall test.one flags = 1", "uninstall test.two flags = 0"),
        messages);
  }

  @Test
  public void packageRemovedIsRememberedWithThoseBefore() throws Exception {
    Am.sendBroadcast(new Intent("android.intent.action.PACKAGE_REMOVED", Uri.parse("package:a.b")));
    Am.sendBroadcast(new Intent("android.intent.action.PACKAGE_REMOVED", Uri.parse("package:c.d")));

    // Each removal must be added to the stored set, not replace it, so both a.b and c.d remain.
    assertEquals(new HashSet<>(Arrays.asList("a.b", "c.d")),
        app.getSharedPreferences("package", Context.MODE_PRIVATE).getStringSet("package", null));
  }
}
