/*
 * Checks that the device identifiers used for licensing are present, writes or expires a local
 * update file, tracks a remaining-days allowance in shared preferences, and reports results by
 * broadcast. The first constructed instance fixes the static application context that most methods
 * use, so an instance must exist before those calls. checkLicenseState re-runs DeviceIds.init on
 * each call and returns the code of the first failing check.
 */
package com.symefen.codelib.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

public class LicenseManager {
	
	public final static Boolean debugEnabled = false;
	private static Context appContext;

	
	/**
	 * Any exception, including one from a context never set, yields false.
	 */
	public boolean isNetworkConnected(){
		boolean ret = false;

		try {
			ConnectivityManager manager = (ConnectivityManager)LicenseManager.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			if(networkinfo != null){
				ret = networkinfo.isConnected();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	//check license state
	public int checkLicenseState(){
		int ret = CODELIB_OK;

		
		// Identifiers are resolved again on every call, so the values checked below reflect the
		// device's current state.
		DeviceIds deviceIds = DeviceIds.getInstance();
		deviceIds.init(LicenseManager.appContext);

		String minf = Build.MANUFACTURER;
		String model = Build.MODEL;
		String dvid = DeviceIds.getAndroidId();
		String sn = getSerialNumber();
		String imei = DeviceIds.getImei();
		String id = LicenseManager.appContext.getPackageName();
		String mac = DeviceIds.getMacAddress();


		
		if( minf == null){
			ret = CODELIB_MINF_NULL;
			Logger.logError("minf is null");
			return ret;
		}
		
		if( model == null){
			ret = CODELIB_MODEL_NULL;
			Logger.logError("model is null");
			return ret;
		}
		
		// DeviceIds stores the string "null" for missing values, so both forms count as missing.
		if( dvid == null||"null".equals(dvid)){
			ret = CODELIB_DVID_NULL;
			Logger.logError("dvid is null");
			return ret;
		}
		
		// getSerialNumber returns "0" when the system property cannot be read.
		if( sn == null||"0".equals(sn)){
			ret = CODELIB_SN_NULL;
			Logger.logError("sn is null");
			return ret;
		}
		
		if( imei == null || "null".equals(imei) ){
			ret = CODELIB_IMEI_NULL;
			Logger.logError("imei is null");
			return ret;
		}
		if(imei.length()<14||imei.length()>15){
			Logger.logError("imei length is wrong " + imei.length());
			return CODELIB_IMEI_WRONG;			
		}
		
		if( id == null){
			ret = CODELIB_ID_NULL;
			Logger.logError("id is null");
			return ret;
		}
		
		if( mac == null || "null".equals(mac)){
			ret = CODELIB_MAC_NULL;
			Logger.logError("mac is null");
			return ret;
		}
		
		return ret;
	}
	
	/**
	 * Only the first context passed is kept; later instances share it.
	 */
	public LicenseManager(Context context){
		if (LicenseManager.appContext == null)
			LicenseManager.appContext = context;
	}
	
	public void sendMessageBroadcast(String msg){
		Intent intent = new Intent(CODELIB_UPDATE_ACTION);
		intent.putExtra("msgStr", msg);
		intent.putExtra("result", CODELIB_OK);
		LicenseManager.appContext.sendBroadcast(intent);
	}
	
	public void sendResultBroadcast(int result){
		Intent intent = new Intent(CODELIB_UPDATE_ACTION);
		intent.putExtra("result", result);
		LicenseManager.appContext.sendBroadcast(intent);		
	}
	
	public static String getAndroidID(){
		return DeviceIds.buildAndroidId();
	}
	
	/**
	 * Reads ro.serialno through SystemProperties by reflection; any failure leaves "0". The Class
	 * passed as receiver is ignored because the method is static.
	 */
	public static String getSerialNumber() {
		  String serial = "0";
		  
		  try{
			  Class<?> c = Class.forName("android.os.SystemProperties");
			  Method get = c.getMethod("get", String.class);
		      serial = (String)get.invoke(c, "ro.serialno");
		  }catch (Exception e){
			  e.printStackTrace();
		  }

		  return serial;
	}

	public boolean writeUpdateFile(byte[] byteArray){
		return writeFileInDir(byteArray, DeviceIds.getLicDir(), ".update.dat");
	}
	
	/**
	 * createFile makes one directory level and the file; the code below also creates any missing
	 * parents. Writing starts at offset 0 without truncating, so a longer earlier file keeps its
	 * tail.
	 */
	private boolean writeFileInDir(byte[] byteArray, String fileDir, String fileName){
		boolean ret = false;
		File mFile = null;
		
		mFile = createFile(fileDir,fileName);
		String absPath = fileDir + fileName;
		
		try{
			mFile= new File(absPath);
			if(!mFile.exists()){
				Logger.logDebug("Create the file:" + absPath);
				mFile.getParentFile().mkdirs();
				mFile.createNewFile();
			}
			RandomAccessFile raf = new RandomAccessFile(mFile,"rwd");
	        raf.write(byteArray);
	        raf.close();
			ret = true;
		}catch(Exception e){
			Logger.logError("Error on write File:" + e);
		}
		return ret;
	}
	
	
	private File createFile(String folderPath, String fileName){
		File mFile = null;
		
		try{
			File filePath = new File(folderPath);
			if(!filePath.exists()){
				filePath.mkdir();
			}
			
			mFile = new File(folderPath + fileName);
			if(!mFile.exists()){
				mFile.createNewFile();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return mFile;
	}
	
	
	/**
	 * Replaces .update.dat in the app's private files directory with the text "expired".
	 */
	public boolean markExpired(){
		boolean ret = false;
		String data = "expired";
		FileOutputStream fos;
		try {
			fos = LicenseManager.appContext.openFileOutput(".update.dat",Context.MODE_PRIVATE);
			fos.write(data.getBytes());
			fos.close();
			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	public static void saveDeviceInfo(){
		SharedPreferences mPreferences = LicenseManager.appContext.getSharedPreferences("database",Context.MODE_MULTI_PROCESS); 
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("mac", DeviceIds.getMacAddress());
		editor.putString("imei", DeviceIds.getImei());
		editor.commit();
		Logger.logError("save info  "+DeviceIds.getMacAddress()+" "+DeviceIds.getImei());
		return;
	}
	
	/**
	 * Stores the current time with the day count; a non-numeric string throws before commit, so
	 * nothing is saved.
	 */
	public void saveRemainingDays(Context context, String remainDaysStr){

		try{
			SharedPreferences mPreferences = LicenseManager.appContext.getSharedPreferences("database",Context.MODE_MULTI_PROCESS); 
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong("date", System.currentTimeMillis());
			editor.putInt("remain", Integer.parseInt(remainDaysStr));
			editor.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Valid while the whole days elapsed since the saved date stay below the saved count: with 10
	 * saved, 3.5 days later usedDays is 3 and the toast shows 7. Past the window or with the clock
	 * set back, the date is reset to 0 and markExpired runs; with no saved date the result is
	 * true.
	 */
	public boolean isLicenseValid(Context context){
		boolean ret = false;
		final Long millisecondsPerDay = (long) (1000* 60 * 60 * 24);
		Long currentTime;
		SharedPreferences pref = context.getSharedPreferences("database",Context.MODE_MULTI_PROCESS);
		long saveDate = pref.getLong("date", (long)0);
		int remainDays = pref.getInt("remain", 0);
		
		if(saveDate != 0){
			try{
				currentTime = System.currentTimeMillis();
				long usedDays = (currentTime - saveDate)/millisecondsPerDay;
				if(usedDays < remainDays && usedDays >= 0 && currentTime > saveDate){
					long remainTime = remainDays - usedDays;
					Toast.makeText(context, "剩余有效期 "+remainTime + "天", Toast.LENGTH_LONG).show();
					ret = true;
				}else{
					SharedPreferences.Editor editor = pref.edit();
					editor.putLong("date", 0);
					editor.commit();
					
					markExpired();
					ret = false;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			//no date recorded
			ret = true;
		}
		return ret;
	}
	
	
	public final static int CODELIB_OK	= 0;
	public final static int CODELIB_MAC_NULL = 6;
	public final static int CODELIB_DVID_NULL = 7;
	/**
	 * CODELIB_SN_NULL, CODELIB_MINF_NULL, CODELIB_MODEL_NULL and CODELIB_ID_NULL all equal 8, so a
	 * result of 8 can come from any of those checks.
	 */
	public final static int CODELIB_SN_NULL = 8;
	public final static int CODELIB_IMEI_NULL = 5;
	public final static int CODELIB_IMEI_WRONG = 12;

	public final static int CODELIB_MINF_NULL = 8;
	public final static int CODELIB_MODEL_NULL = 8;
	public final static int CODELIB_ID_NULL = 8;
	
	/**
	 * Action of both broadcasts; the int extra "result" carries a status code.
	 */
	public final static String CODELIB_UPDATE_ACTION = "com.symefen.update";
}
