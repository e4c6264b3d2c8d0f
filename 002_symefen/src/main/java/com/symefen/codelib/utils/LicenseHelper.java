/*
 * Helper for license work that holds one static application context. It checks network state,
 * broadcasts status codes and messages, and checks device identifiers, returning the first failing
 * code. It writes license data to the license path at offset 64 or 0, or to the private update
 * file. It also tracks trial days in the "database" SharedPreferences. All instances share the
 * context given to the first constructor.
 */
package com.symefen.codelib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LicenseHelper {
	/**
	 * Set only by the first constructor call; contexts passed later are ignored here.
	 */
	private static Context appContext;

	public LicenseHelper(Context context) {
		if (appContext == null) {
			LicenseHelper.appContext = context;
		}
	}

	/**
	 * Returns false when there is no active network or when the lookup throws.
	 */
	public boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager;
		NetworkInfo activeNetworkInfo;

		try {
			connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo == null) {
				return false;
			} else {
				return activeNetworkInfo.isAvailable();
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return false;
	}

	/**
	 * Broadcasts "com.symefen.update" with result 0 plus a text message. sendUpdateResult sends a
	 * code without text.
	 */
	public void sendUpdateMessage(String str) {
		Intent localIntent = new Intent("com.symefen.update");

		localIntent.putExtra("msgStr", str);

		localIntent.putExtra("result", 0);

		appContext.sendBroadcast(localIntent);
	}

	/**
	 * Broadcasts the same action as sendUpdateMessage, carrying only an integer result code.
	 */
	public void sendUpdateResult(int result) {
		Intent localIntent = new Intent("com.symefen.update");

		localIntent.putExtra("result", result);

		appContext.sendBroadcast(localIntent);
	}

	/**
	 * Checks run in a fixed order and the first failure decides the code. Missing manufacturer,
	 * model, serial or package give 18, the Android id gives 17, the IMEI-like serial gives 15, a
	 * bad length gives 22, and the MAC gives 16. 0 means all checks passed.
	 */
	public int checkDeviceInfo() {
		LicenseManager manager = LicenseManager.getInstance(appContext);
		
		String mManf = Build.MANUFACTURER;
		String mModel = Build.MODEL;
		String android_id = manager.getAndroidId();
		String sn = getSerialNumber();
		String mCode = manager.getSerial();
		String appName = appContext.getPackageName();
		String mac = manager.getMac();
				
		
		if (TextUtils.isEmpty(mManf)) {
			LicenseConfigUtils.logError("minf is null");
			return 18;
		}
		if (TextUtils.isEmpty(mModel)) {
			LicenseConfigUtils.logError("model is null");
			return 18;
		}
		if (TextUtils.isEmpty(android_id) || "null".equalsIgnoreCase(android_id)) {
			LicenseConfigUtils.logError("dvid is null");
			return 17;
		}

		if (TextUtils.isEmpty(sn) || "0".equalsIgnoreCase(sn)) {
			LicenseConfigUtils.logError("sn is null");
			return 18;
		}

		if ((TextUtils.isEmpty(mCode)) || "null".equalsIgnoreCase(mCode)) {
			LicenseConfigUtils.logError("imei is null");
			return 15;
		}
		// Only lengths of 14 or 15 characters pass, so a 16-character value returns 22.
		if (mCode.length() < 14 || mCode.length() > 15) {
			LicenseConfigUtils.logError("imei length is wrong "+mCode.length());
			return 22;
		}

		if (TextUtils.isEmpty(appName)) {
			LicenseConfigUtils.logError("id is null");
			return 18;
		}

		if ((TextUtils.isEmpty(mac)) || "null".equalsIgnoreCase(mac)) {
			LicenseConfigUtils.logError("mac is null");
			return 16;
		}
		return 0;
	}

	/**
	 * Never returns null; a null Build.SERIAL becomes "".
	 */
	public static String getSerialNumber() {
		String serialNumber = "";

		serialNumber = Build.SERIAL;

		if (null == serialNumber) {
			serialNumber = "";
		}

		return serialNumber;
	}

	/**
	 * folderPath and fileName are joined directly, so folderPath must end with a separator. mkdir
	 * creates only the last folder level.
	 */
	private static File createFile(String folderPath, String fileName) {
		File target = null;
		try {
			File path = new File(folderPath);
			if (!path.exists()) {
				path.mkdir();
			}

			target = new File(folderPath + fileName);
			if (!target.exists()) {
				target.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return target;
	}

	/**
	 * Mode 1 writes at byte offset 64 and mode 0 at offset 0. Any other mode writes nothing but
	 * still returns true. "rw" does not truncate, so bytes beyond the new data stay in the file.
	 */
	private static boolean writeFile(byte data[], String folderPath,
			String fileName, int mode) {

		createFile(folderPath, fileName);

		String targetPath = folderPath + fileName;
		try {
			File target = new File(targetPath);
			if (!target.exists()) {
				LicenseConfigUtils.logDebug("Create the file:" + targetPath);
				target.getParentFile().mkdirs();
				target.createNewFile();
			}

			RandomAccessFile rfile = new RandomAccessFile(target, "rw");

			if (mode == 1) {
				rfile.seek(64L);
				rfile.write(data);
			}
			if (mode == 0)
				rfile.write(data);

			rfile.close();
		} catch (Exception e) {
			LicenseConfigUtils.logError("Error on write File:" + e);
			return false;
		}
		return true;
	}

	/**
	 * The demo app stores data in the private update file; other apps write to the license path at
	 * offset 64.
	 */
	public boolean writeLicenseFile(byte[] data) {
		boolean flag = true;

		LicenseConfigUtils.logDebug("write len " + data.length);

		if (LicenseManager.isDemoApp()) {
			flag = writeUpdateFile(data);
		} else {

			flag = writeFile(data, LicenseConfigUtils.getLicBasePath(),
					LicenseConfigUtils.getLicSubPath(), 1);
		}

		return flag;
	}

	/**
	 * Writes from offset 0, unlike writeLicenseFile's offset 64.
	 */
	public static boolean writeLic(byte data[]) {
		return writeFile(data, LicenseConfigUtils.getLicBasePath(),
				LicenseConfigUtils.getLicSubPath(), 0);
	}

	/**
	 * Uses the same private file as writeUpdateFile, and both overwrite it, so whichever runs last
	 * decides its contents.
	 */
	public boolean writeExpiredMarker() {
		try {
			FileOutputStream outputStream = appContext.openFileOutput(
					".update.dat", Context.MODE_PRIVATE);
			outputStream.write("expired".getBytes());
			outputStream.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean writeUpdateFile(byte[] data) {
		try {
			FileOutputStream outputStream = appContext.openFileOutput(
					".update.dat", Context.MODE_PRIVATE);
			outputStream.write(data);
			outputStream.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A non-numeric dateStr throws before commit, so nothing is saved.
	 */
	public void saveRemainDays(Context context, String dateStr) {
		try {
			SharedPreferences shr = appContext.getSharedPreferences("database", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = shr.edit();

			editor.putLong("date", System.currentTimeMillis());
			editor.putInt("remain", Integer.parseInt(dateStr));

			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when no start date is stored. Otherwise it counts whole days since that date:
	 * saved 2.5 days ago with 3 days remaining gives daysPassed 2, a "remaining 1days" toast and
	 * true. Expiry, or a clock set before the saved time, resets the date to 0, writes the expired
	 * marker and returns false.
	 */
	public boolean checkTrialRemaining(Context context) {

		SharedPreferences shr = context.getSharedPreferences("database", Context.MODE_MULTI_PROCESS);
		Long savedDate = shr.getLong("date", 0);
		int remainDays = shr.getInt("remain", 0);

		if (savedDate != 0) {

			try {

				long savedTime = savedDate;
				long miliseconds_days = 86400000;
				long now = System.currentTimeMillis();
				long daysPassed = (now - savedTime) / miliseconds_days;
				if (daysPassed < remainDays && daysPassed >= 0 && now > savedTime) {
					Toast.makeText(context, "remaining " + (remainDays - daysPassed) + "days", Toast.LENGTH_LONG).show();
				} else {
					savedTime = 0;
					SharedPreferences.Editor editor = shr.edit();
					editor.putLong("date", savedTime);
					editor.commit();
					writeExpiredMarker();
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		} else {
			return true;
		}

		return true;
	}

	public static final Boolean DEBUG = false;

}
