/*
 * Turns boot events and a set of custom broadcasts into direct actions or into messages for its
 * handler. On boot it re-enables the Wi-Fi hotspot if the stored state says it was on. It then
 * asks the handler to start the preload install, but only while the run counter is below 3:
 * InstallService runs when /data/app is missing or empty, and InstallActivity runs otherwise.
 * Tethering changes store the hotspot state, and package removals add the name to the set that
 * APKInfo.checkUinstall reads. The remaining actions send a power key, reboot, set a system
 * property, run a recovery step, or silently install or uninstall lists of packages through Utils.
 */
package com.evmero.preloadinstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class InstallReceiver extends BroadcastReceiver {

    MyHandler myHandler;
    SharedPreferences sharedSettings;
    Utils util;
    private ArrayList<String> install_filepath = new ArrayList<String>();
    private ArrayList<String> unistall_pkgname = new ArrayList<String>();
    
    ArrayList<String> pkgname = new ArrayList<String>();
    private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("InstallReceiver","-------------------- action = "+action);
		
		mContext = context;
		// A new handler, bound to the thread that runs onReceive, and a new Utils are created for
		// every broadcast.
		myHandler = new MyHandler();
		util = new Utils();
		// The custom test action and pre-boot take the same path as boot.
		if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("com.test.broadcast") || action.equals("android.intent.action.PRE_BOOT_COMPLETED")) {
		    this.sharedSettings = this.mContext.getSharedPreferences("apstate", Context.MODE_PRIVATE);
		    boolean apstate = this.sharedSettings.getBoolean("apstate", false);
		    // Message 56 is queued before 51, so the hotspot restart runs before the install
		    // check.
		    if (apstate){
		        Message message = new Message();
		        message.what = 56;
		        message.obj = intent ;
                this.myHandler.sendMessage(message);
		    }
		    this.myHandler.sendEmptyMessage(51);

        } else if ("android.intent.action.KEY_POWER".equals(action)) {
            util.sendKeyEvent(KeyEvent.KEYCODE_POWER);
        } else if ("android.net.conn.TETHER_STATE_CHANGED".equals(action)) {
            // A non-empty list of active tethered interfaces is stored as hotspot on, and the next
            // boot reads it.
            ArrayList<String> active = intent.getStringArrayListExtra("activeArray");
            SharedPreferences sharedSettings = this.mContext.getSharedPreferences("apstate", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedSettings.edit();
            editor.putBoolean("apstate", active.size() > 0);
            editor.commit();
        }else if ("android.intent.action.SYSTEM_REBOOT".equals(action)) {
            PowerManager pManager = (PowerManager) this.mContext.getSystemService(Context.POWER_SERVICE);
            pManager.reboot("reboot now");
        } else if ("android.intent.action.CHANGE_ENTER".equals(action)) {
            // The boolean extra "change" is written as "true" or "false"; a missing value reads as
            // false.
            Boolean state = intent.getExtras().getBoolean("change");
            Log.i("InstallReceiver", "CHANGE value = " + state);
            SystemProperties.set("persist.sys.btn",state.toString());
        } else if ("android.intent.action.RECOVERY_SYSTEM".equals(action)) {
            // The whole intent is posted, and the handler reads its extras.
            Message message1 = new Message();
            message1.what = 55;
            message1.obj = intent;
            this.myHandler.sendMessage(message1);
        } else if ("android.intent.action.SILENT_INSTALL".equals(action)) {
            Bundle bundle = intent.getExtras();
            // Paths come from the "path" string-list extra; nothing is posted when the list is
            // empty.
            this.install_filepath = bundle.getStringArrayList("path");
            Log.i("UpdateServiceBroadcastReceiver", "apk_filepath = " + this.install_filepath);
            if (this.install_filepath.size() > 0) {
                Message message = new Message();
                message.what = 52;
                message.obj = this.install_filepath;
                this.myHandler.sendMessage(message);
            }
        } else if ("android.intent.action.SILENT_UNSTALL".equals(action)) {
            Bundle bundle = intent.getExtras();
            // Each entry is a package name, optionally followed by "|false" to keep the app's
            // data.
            this.unistall_pkgname = bundle.getStringArrayList("pkgname");
            if (this.unistall_pkgname.size() > 0) {
                Message message = new Message();
                message.what = 53;
                message.obj = this.unistall_pkgname;
                this.myHandler.sendMessage(message);
            }
		} else {
			// Any other action is checked for a package removal; the package name is the
			// scheme-specific part of the data URI.
			if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
               String packageName = intent.getData().getSchemeSpecificPart();  
               SharedPreferences sharedSettings = mContext.getSharedPreferences(
            			"package", Context.MODE_PRIVATE);
            	Set<String> removedPkgs = sharedSettings.getStringSet("package", new HashSet<String>());
            	removedPkgs.add(packageName);
            	SharedPreferences.Editor editor = sharedSettings.edit();
            	// clear empties the "package" file before the enlarged set is written back as its
            	// only entry.
            	editor.clear();
                editor.putStringSet("package", removedPkgs);
                editor.commit();
            }  
		}
	}

    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message message) {

            super.handleMessage(message);
            switch (message.what) {
                case 51:
                    sharedSettings = mContext.getSharedPreferences(
                    "settings", Context.MODE_PRIVATE);

                    // The key "intall" holds the run counter that InstallActivity and
                    // InstallService raise after a completed run.
                    int install_count = sharedSettings.getInt("intall", 0);
                    Log.i("InstallReceiver", "install_count = " + install_count);
                    
                    if (install_count < 3) {
                    	File data_app = new File("/data/app");
                    	// A missing, non-directory or empty /data/app selects the service, which
                    	// draws its own overlay; otherwise the activity starts in a new task,
                    	// which a start from a non-activity context needs.
                    	if((data_app.exists() == false) || (data_app.isDirectory() == false) || (data_app.list().length<=0)){
                    		Intent intent = new Intent(mContext,InstallService.class);
                            mContext.startService(intent);
                    	}else{
                            Intent intent = new Intent(mContext,InstallActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                    	}
                        
                    }
                    break;
                case 55:
                    Intent intent1 = (Intent) message.obj;
                    String path = intent1.getExtras().getString("path");
                    // Wipe flags that are absent read as false.
                    Boolean data = intent1.getExtras().getBoolean("wipedata");
                    Boolean cache = intent1.getExtras().getBoolean("wipecache");
                    util.recoverySystem(mContext, path, data, cache);
                    break;
                case 56:
                	WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                	// Turns the hotspot on with its saved configuration; with no saved
                	// configuration nothing happens.
                	WifiConfiguration configToApply = manager.getWifiApConfiguration();
                	if (configToApply != null) {
                		manager.setWifiApEnabled(configToApply,true);
                	}
                	break;
                case 52:
                    pkgname = (ArrayList<String>) message.obj;
                    // The batch size is set on util before any install in the batch starts.
                    util.pkg_num = pkgname.size();
                    for (int i = 0; i < pkgname.size(); i++) {
                        util.install_apk_slient(mContext, pkgname.get(i), pkgname.size());
                    }
                    break;
                case 53:
                    pkgname = (ArrayList<String>) message.obj;
                    util.pkg_num = pkgname.size();
                    for (int i = 0; i < pkgname.size(); i++) {
                        int flag=0;
                        // For example, "pkg|false" splits into "pkg" and "false" and gives
                        // DELETE_KEEP_DATA, while "pkg" or "pkg|true" gives flag 0.
                        String pkgs[] = pkgname.get(i).split("\\|");
                        String pkg = pkgs[0];
                        if((pkgs.length>1)&&("false".equals(pkgs[1]))) {
                            flag=PackageManager.DELETE_KEEP_DATA;
                        }
                        util.uninstall_apk_slient(mContext, pkg, flag);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
