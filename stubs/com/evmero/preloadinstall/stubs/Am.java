package com.evmero.preloadinstall.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Stand-in for the device's `am broadcast`: runs the app in Robolectric and sends each broadcast
 * given on the command line (-a ACTION [-d URI] [--es K V] [--ez K true] [--esal K V1,V2]; each -a
 * begins the next) through the context, so that the manifest routes it; then launches what the
 * receiver started and completes pending uninstalls, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class Am {

  public static void main(String[] args) {
    System.setProperty("am.args", String.join("\n", args));
    System.setProperty("robolectric.logging", "stdout");
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    Result result = JUnitCore.runClasses(Am.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void broadcast() throws Exception {
    List<String> args = Arrays.asList(System.getProperty("am.args").split("\n"));
    Intent intent = null;
    for (int i = 0; i < args.size(); i++) {
      String arg = args.get(i);
      if (arg.equals("-a")) {
        send(intent);
        intent = new Intent(args.get(++i));
      } else if (arg.equals("-d")) {
        intent.setData(Uri.parse(args.get(++i)));
      } else if (arg.equals("--es")) {
        intent.putExtra(args.get(++i), args.get(++i));
      } else if (arg.equals("--ez")) {
        intent.putExtra(args.get(++i), Boolean.parseBoolean(args.get(++i)));
      } else if (arg.equals("--esal")) {
        intent.putStringArrayListExtra(args.get(++i),
            new ArrayList<>(Arrays.asList(args.get(++i).split(","))));
      } else {
        throw new IllegalArgumentException("unknown argument: " + arg);
      }
    }
    send(intent);
  }

  /**
   * Sends the broadcast through the context and runs the main looper. Robolectric registers the
   * manifest's receivers with their actions only, so an intent with data goes instead to each
   * receiver that the package manager resolves from the manifest's filters, as Android does.
   */
  public static void sendBroadcast(Intent intent) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    if (intent.getData() == null) {
      app.sendBroadcast(intent);
    } else {
      for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
        ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance())
            .onReceive(app, intent);
      }
    }
    ShadowLooper.idleMainLooper();
  }

  @SuppressWarnings("unchecked")
  private static void send(Intent intent) throws Exception {
    if (intent == null) {
      return;
    }
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("[am] broadcast " + intent + " " + intent.getExtras());
    sendBroadcast(intent);
    ShadowApplication shadowApp = Shadow.extract(app);
    Intent started;
    while ((started = shadowApp.getNextStartedService()) != null) {
      System.out.println("[am] starting " + started.getComponent().getClassName());
      Robolectric.buildService(
          (Class<Service>) Class.forName(started.getComponent().getClassName()), started)
          .create().startCommand(0, 1);
    }
    while ((started = shadowApp.getNextStartedActivity()) != null) {
      System.out.println("[am] starting " + started.getComponent().getClassName());
      Robolectric.buildActivity(
          (Class<Activity>) Class.forName(started.getComponent().getClassName()), started)
          .setup();
    }
    ShadowLooper.idleMainLooper();
    ((ShadowPackageManager) Shadow.extract(app.getPackageManager())).doPendingUninstallCallbacks();
    ShadowPowerManager power = Shadow.extract(app.getSystemService(Context.POWER_SERVICE));
    System.out.println("[am] reboots so far " + power.getRebootReasons()
        + ", persist.sys.btn=" + SystemProperties.get("persist.sys.btn"));
  }
}
