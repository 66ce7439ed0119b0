package com.evmero.preloadinstall.stubs;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's recovery service behind RecoverySystem, which has none in
 * Robolectric: keeps the recovery command and reboots into recovery through PowerManager.
 */
@Implements(RecoverySystem.class)
public class ShadowRecovery {
  public static String command;

  @Implementation
  protected static void installPackage(Context context, File packageFile) {
    reboot(context, "--update_package=" + packageFile.getPath());
  }

  @Implementation
  protected static void rebootWipeUserData(Context context) {
    reboot(context, "--wipe_data");
  }

  @Implementation
  protected static void rebootWipeCache(Context context) {
    reboot(context, "--wipe_cache");
  }

  private static void reboot(Context context, String recoveryCommand) {
    command = recoveryCommand;
    System.out.println("[recovery] command " + command);
    ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot("recovery");
  }
}
