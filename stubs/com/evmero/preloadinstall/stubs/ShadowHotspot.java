package com.evmero.preloadinstall.stubs;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the device's Wi-Fi hotspot behind WifiManager, which reaches no Wi-Fi service in
 * Robolectric: keeps the hotspot's state and configuration, and, as Android does, makes a
 * configuration when none was saved.
 */
@Implements(WifiManager.class)
public class ShadowHotspot extends ShadowWifiManager {
  public boolean apEnabled;

  @Implementation
  @Override
  protected WifiConfiguration getWifiApConfiguration() {
    if (super.getWifiApConfiguration() == null) {
      WifiConfiguration config = new WifiConfiguration();
      config.SSID = "AndroidAP";
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
      config.preSharedKey = UUID.randomUUID().toString().substring(0, 8);
      setWifiApConfiguration(config);
    }
    return super.getWifiApConfiguration();
  }

  @Implementation
  protected boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
    if (config != null) {
      setWifiApConfiguration(config);
    }
    apEnabled = enabled;
    System.out.println("[hotspot] " + (enabled ? "on" : "off") + ", SSID "
        + getWifiApConfiguration().SSID);
    return true;
  }
}
