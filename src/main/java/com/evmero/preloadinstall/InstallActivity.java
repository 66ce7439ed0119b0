/*
 * Installs each eligible archive in the backup folder one at a time while a small progress window
 * is shown. The folder is filtered once in onCreate. The filter drops packages recorded as removed
 * and packages already installed at the same or a newer version, and it remembers which files are
 * upgrades. Each install callback posts a progress message to the handler and then starts the next
 * file, so the installs run in sequence over the Files array. When the count reaches the total, or
 * no file qualifies, the run counter in the "settings" preferences goes up and the activity
 * finishes.
 */
package com.evmero.preloadinstall;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class InstallActivity extends Activity {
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
	 * 1-based position of the file being installed; the file it points to is Files[cur_num - 1],
	 * and the observer advances it after each callback.
	 */
	private int cur_num = 1;
	private int num;
	private Boolean errorflag = false;
	/**
	 * Absolute paths of archives that upgrade an installed package; getInstallFlags looks paths up
	 * here to add the replace flag.
	 */
	private ArrayList<String> apk_update = new ArrayList<String>();
	File[] Files;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("install_apk", "mount_backup");
		setWindow();
		mContext = this.getApplicationContext();
		setContentView(R.layout.progress_install);
		initView();
		install_apk(backup_path);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key, including back, so the window cannot be dismissed during installs.
		return true;
	}

	private void initView() {
		// The total is padded to two characters, so five files start as "0/ 5".
		mProgressNumberFormat = "%1d/%2d";
		mProgress = findViewById(R.id.progress);
		mMessageView = findViewById(R.id.progress_info);
		mProgressNumber = findViewById(R.id.progress_percent);
		mHandler = new MyHandler();
	}

	public int install_apk(String path) {
		int res = 0;
		File apklist = new File(path);
		// A missing folder finishes the activity without raising the run counter that
		// InstallReceiver checks.
		if (apklist.exists() == false) {
			finish();
			res = -1;
		} else {
			Files = apklist.listFiles(new APKFileter());
			num = Files.length;
			// An empty result still counts as a completed run.
			if (num <= 0) {
				saveSettings();
				finish();
			} else {
				initUI(num);
				// Only the first install starts here; each later one is started from the observer
				// callback.
				install_apk_slient(Files[0].getPath(),
						getInstallFlags(Files[0].getPath()));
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
		// Builds an APKInfo from the installed package only to read its label.
		APKInfo apkinfo = new APKInfo(mContext, pkgname);
		Log.i("jdoe", "pAppName = " + apkinfo.pAppName + "progress = "
				+ progress + "num = " + num);
		mMessageView
				.setText(mContext.getString(R.string.install) + apkinfo.pAppName);
		mProgress.setProgress(progress);
		mProgressNumber.setText(String.format(mProgressNumberFormat, progress,
				num));
		// At the last file the counter is saved and the whole process exits, not just the
		// activity.
		if (progress >= num) {
			Log.i("InstallActivity", "finish");
			saveSettings();
			finish();
			System.exit(0);
		}
	}

	class APKFileter implements FileFilter {

		public boolean accept(File file) {

			String name = ".apk";

			boolean res = false;
			if (file.isDirectory())
				res = false;
			else {
				// Every regular file is parsed before its name suffix is checked.
				apkinfo = new APKInfo(mContext, file);
				Log.i("InstallActivity", "name "+ apkinfo.pAppName + ":"
						+ apkinfo.checkInstalled() + " version = "
						+ apkinfo.checkNewVersion());
				// Removed packages are never reinstalled. An installed package passes only when
				// the archive is newer, and its path is then kept for the replace flag; otherwise
				// the file is rejected.
				if (!apkinfo.checkUinstall(mContext,apkinfo.pCurPkgName)) {
					if (apkinfo.checkInstalled()) {
						if (apkinfo.checkNewVersion()) {
							apk_update.add(file.getAbsolutePath());
						} else {
							return res;
						}
					}
					String filename = file.getName();
					// A file that passes the package checks is accepted only if its name ends in
					// ".apk", in any letter case.
					res = filename.toLowerCase().endsWith(name);
				}
			}
			return res;
		}

	}

	public void install_apk_slient(String apk_filepath, int installflags) {
		PackageManager pm = mContext.getPackageManager();
		PackageInstallObserver observer = new PackageInstallObserver();
		observer.apkpath = apk_filepath;
		// installPackage returns before the install ends; packageInstalled is called later on a
		// binder thread, which is why UI updates go through the handler.
		pm.installPackage(Uri.fromFile(new File(apk_filepath)), observer,
				installflags, null);
	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// obj carries the installed package name and arg1 carries the 1-based count of
			// finished files.
			case 50:
				updateUI((String) msg.obj, msg.arg1);
				break;

			default:
				break;
			}
		}
	}

	class PackageInstallObserver extends IPackageInstallObserver.Stub {
		String apkpath = null;
		/**
		 * Called once per file whatever returnCode is, so a failed install still advances the
		 * progress and the queue.
		 */
		public void packageInstalled(String packageName, int returnCode) {
			Log.d("InstallActivity", "packageInstalled "
					+ returnCode + "packageName = "
					+ packageName);
			synchronized (m_syncobj) {
				Message msg = new Message();
				msg.what = 50;
				msg.obj = packageName;
				// arg1 takes cur_num before the increment below, so the first callback reports 1
				// of N.
				msg.arg1 = cur_num;
				mHandler.sendMessage(msg);
			}
			cur_num++;
			// With three files, the callbacks raise cur_num to 2, 3 and 4; the third starts
			// nothing, since 4 exceeds the length.
			if (cur_num <= Files.length) {
				install_apk_slient(Files[cur_num - 1].getPath(),
						getInstallFlags(Files[cur_num - 1].getPath()));
			}
		}
	}

	private void setWindow() {
		Display display = getWindowManager().getDefaultDisplay();

		// size the window to 30% of the display
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// For example, a 1920x1080 display gives a window 576 wide and 324 high.
		p.height = (int) (display.getHeight() * 0.3);
		p.width = (int) (display.getWidth() * 0.3);

		getWindow().setAttributes(p);
	}

	/**
	 * 获取安装参数
	 */
	private int getInstallFlags(String filepath) {
		// Returns 0 for a fresh install and INSTALL_REPLACE_EXISTING for a path the filter put in
		// apk_update.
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
		// Counts completed runs under the key "intall"; InstallReceiver starts no installs once
		// the count reaches 3.
		editor.putInt("intall", sharedSettings.getInt("intall", 0) + 1);
		editor.commit();
	}
}
