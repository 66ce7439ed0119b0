/*
 * Runs the same sequential install of the backup folder as InstallActivity, but from a service
 * that draws the progress layout in a full-screen system alert window. onCreate builds the window
 * and handler, filters the folder and starts the first install. Each observer callback either
 * retries the current file after an internal error or posts message 50. The handler then updates
 * the progress, advances cur_num and starts the next file, with m_syncobj held around these steps.
 * The process exits once every file is reported, or at once when there is nothing to install.
 */
package com.evmero.preloadinstall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class InstallService extends Service {
	private static Context mContext;
	private ProgressBar mProgress;
	APKInfo apkinfo;
	private TextView mMessageView;
	private TextView mProgressNumber;
	private static String mProgressNumberFormat;
	private String backup_path = "/backup/preinstall_apps/";
	MyHandler mHandler;
	private Object m_syncobj = new Object();
	/**
	 * 1-based position of the current file; only the handler advances it, after a result is
	 * reported.
	 */
	private int cur_num = 1;
	private int num;
	/**
	 * Retries made for the current file; reset to 0 when a result is finally reported.
	 */
	private int retry_num = 0;
	private Boolean errorflag = false;
	private ArrayList<String> apk_update = new ArrayList<String>();
	File[] Files;
	
	@Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // The views must exist before install_apk runs, because initUI writes to them.
        createFloatView();
        install_apk(backup_path);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	public int install_apk(String path) {
		int res = 0;
		File apklist = new File(path);
		// A missing folder stops the service and exits without counting a run.
		if(apklist.exists() == false){
			mContext.stopService(new Intent(mContext,InstallService.class));
			System.exit(0);
			res = -1;
		}else{
			Files = apklist.listFiles(new APKFileter());
			num = Files.length;
			// An empty result counts as a completed run before the process exits.
			if(num <= 0){
				saveSettings();
				mContext.stopService(new Intent(mContext,InstallService.class));
				System.exit(0);
			}else{
			    initUI(num);
			    install_apk_slient(Files[0].getPath(), getInstallFlags(Files[0].getPath()));
		    }
	    }
		return res;
	}

	private void initUI(int num) {
	    mMessageView.setText(mContext.getString(R.string.install));
	    mProgress.setMax(num);
	    mProgress.setProgress(0);
	    mProgressNumber.setText(String.format(mProgressNumberFormat, 0, num));
	}

	private void updateUI(String pkgname, int progress) {
	    APKInfo apkinfo = new APKInfo(mContext,pkgname);
	    mMessageView.setText(mContext.getString(R.string.install)+apkinfo.pAppName);
	    mProgress.setProgress(progress);
	    mProgressNumber.setText(String.format(mProgressNumberFormat, progress , num));
	    if (progress >= num) {
	        saveSettings();
	        mContext.stopService(new Intent(mContext,InstallService.class));
	        System.exit(0);
	    }
	}

    public void install_apk_slient(String apk_filepath,int installflags) {
        Log.i("InstallService","install_apk_slient apk_filepath:"+apk_filepath);
        synchronized (m_syncobj){
            PackageManager pm = mContext.getPackageManager();
            PackageInstallObserver observer = new PackageInstallObserver();  
            observer.apkpath = apk_filepath;
            pm.installPackage(Uri.fromFile(new File(apk_filepath)), observer, installflags, null);
        }
    }
    private void createFloatView() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        WindowManager mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        wmParams.gravity = Gravity.CENTER;
        // A system alert window lets a service draw over other apps and needs the system alert
        // window permission.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.flags = 2010;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        LinearLayout mFloatLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.progress_install, null);
        mWindowManager.addView(mFloatLayout, wmParams);
        // The total is padded to width two, so three files start as "0/ 3".
        mProgressNumberFormat = "%1d/%2d";
        mProgress = mFloatLayout.findViewById(R.id.progress);
        mMessageView = mFloatLayout.findViewById(R.id.progress_info);
        mProgressNumber = mFloatLayout.findViewById(R.id.progress_percent);
        mHandler = new MyHandler();
      }
	
    class APKFileter implements FileFilter {
        public boolean accept(File file) {
            String name = ".apk";
            boolean res = false;
            if (file.isDirectory())
                res = false;
            else {
               synchronized (m_syncobj){
                   apkinfo  = new APKInfo(mContext, file);
                   // Removed packages are skipped. Installed ones pass only when the archive is
                   // newer, and their paths are kept for the replace flag.
                   if (apkinfo.checkUinstall(mContext, apkinfo.pCurPkgName)) {
                       //unstall
                   }else{
                       if (apkinfo.checkInstalled()) {
                           if (apkinfo.checkNewVersion()) {
                               apk_update.add(file.getAbsolutePath());
                           }else {
                               return res;
                           }
                       }
                       String  filename  = file.getName();
                       // A file is accepted only if its name ends in ".apk", in any letter case.
                       res = filename.toLowerCase().endsWith(name);
                   }
               }
            }
            return res;
        }

    }
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 50:
				synchronized (m_syncobj){
				    // updateUI runs first, so when progress reaches the total the process exits
				    // before another install could start.
				    updateUI((String) msg.obj, msg.arg1);    
				    cur_num++;
                    // With two files, the first report moves cur_num to 2 and installs Files[1];
                    // the second moves it to 3 and nothing follows.
                    if (cur_num <= Files.length) {
                        install_apk_slient(Files[cur_num-1].getPath(), getInstallFlags(Files[cur_num-1].getPath()));
                    }
				}
				break;
			default:
				break;
			}
		}
	}
	
	class PackageInstallObserver extends IPackageInstallObserver.Stub { 
		String apkpath = null;
		public void packageInstalled(String packageName, int returnCode) {  
			Log.d("InstallService", "packageInstalled " + returnCode+"packageName = "+packageName);
			synchronized (m_syncobj){
			    // retry_num++ < 3 lets a retry happen while the count is 0, 1 or 2, so a file gets
			    // at most four attempts. Other failure codes are reported like successes, and the
			    // queue moves on.
			    if(returnCode==PackageManager.INSTALL_FAILED_INTERNAL_ERROR && retry_num++ < 3)
                {
                    // cur_num still points to the failing file, because only the handler advances
                    // it.
                    install_apk_slient(Files[cur_num-1].getPath(), getInstallFlags(Files[cur_num-1].getPath()));
                }else {
                    retry_num = 0;
                    Message msg = new Message();
                    msg.what = 50;
                    msg.obj = packageName;
                    // arg1 is the 1-based number of this file, which updateUI shows as progress.
                    msg.arg1 = cur_num;
                    mHandler.sendMessage(msg);
			
                }
            }  
		}  
	} 

	/**
	 * 获取安装参数
	 */
	private int getInstallFlags(String filepath) {
		// Returns the replace flag for upgrades the filter found and 0 for fresh installs.
		int installFlags = 0;
		
		for (int i = 0; i < apk_update.size(); i++) {
			if (apk_update.get(i).equals(filepath)) {
				installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
			}
		}
		return installFlags;
	}
	private void saveSettings(){
		SharedPreferences sharedSettings = mContext.getSharedPreferences(
				"settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedSettings.edit();
		// Counts finished runs; InstallReceiver starts no more installs once the count reaches 3.
		editor.putInt("intall", sharedSettings.getInt("intall", 0) + 1);
		editor.commit();
	}
}
