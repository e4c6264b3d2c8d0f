/*
 * Collects device identifiers into static fields and derives a license-related id and file from
 * them. init must run first: it stores the context the static helpers use, then fills the native
 * library path, MAC, derived id, serial-based imei and license directory in that order. The MAC
 * comes from Wi-Fi or sysfs, else from a random address saved in shared preferences and reused on
 * later calls. A 64-byte block file under the boot device directory is copied into app storage as
 * a .lic file, and the following 64 bytes are checked by Decoder to decide whether activation is
 * needed.
 */
package com.symefen.codelib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.symefen.codelib.decoder.Decoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

public class DeviceIds {

	private static DeviceIds instance;
	private static Context context;
	/**
	 * The literal string "null" marks a value not yet resolved; LicenseManager.checkLicenseState
	 * treats that string as missing.
	 */
	private  static String licDir = "null";
	private  static String macAddress="null";
	private  static String imei="null";
	private  static String androidId="null";
	private  static String nativeLibPath = "/data/data/com.symefen.codedemo/lib/libsynochip_qrcode.so";
	private  static String cachedId = "null";
	public static String licFileSuffix = "reserve2";
	public static String bootBlockDir = "/dev/block/bootdevice/by-name/";
	private  Decoder verifier;
	
	public static DeviceIds getInstance(){
		if(instance == null)
			instance = new DeviceIds();
		return instance;
	}
	/**
	 * Concatenates digit, digit+1, digit+2 and digit+3 as decimal places, so 3 gives 3456; above 6
	 * a term reaches 10 and carries, e.g. 7 gives 789*10+10 = 7900.
	 */
	public static int mixDigits(int digit){
		int sum=0, tmp;
		for(int i=0;i<4;i++){
			tmp = digit + i ;
			sum = sum * 10 + tmp;
		}
		return sum;
		
	}
	
	/**
	 * Order matters: buildAndroidId needs the context set first, and resolveFilesDir may write a
	 * .lic file named from the MAC field assigned just above.
	 */
	public void init(Context context){
		setContext(context);
		nativeLibPath = findNativeLib(context);
		macAddress = resolveMacAddress();
		androidId = buildAndroidId();
		imei = buildImei(context);
		licDir = resolveFilesDir();
		return;
	}

	private void setContext(Context context2) {
		context = context2;
	}
	public void refreshAndroidId(){
		setAndroidId(buildAndroidId());
	}
	private void setAndroidId(String androidId2) {
		androidId = androidId2;
	}
	
	public static String getMacAddress(){
		return macAddress;
	}
	
	public static String getAndroidId(){
		if(androidId != null)
			return androidId;
		return "null";
	}
	
	public static String getImei(){
		return imei;
	}
	
	/**
	 * After init this is the files directory with a trailing slash, or "noexist" when no boot
	 * license block was found.
	 */
	public static String getLicDir(){
		if(licDir != null)
			return licDir;
		return "/mnt/sdcard/Lic";
	}
	
	public static String getNativeLibPath(){
		if(nativeLibPath != null)
			return nativeLibPath;
		return "/data/data/com.barcode.demo/lib/libsynochip_qrcode.so";
	}

	
	
	/**
	 * Repeats Build.SERIAL cyclically until it has at least 15 characters, then cuts to exactly
	 * 15: serial "AB12" becomes "AB12AB12AB12AB1".
	 */
	private String buildImei(Context context){
		String tmpImei = Build.SERIAL;
		int len = tmpImei.length();
		if(tmpImei.length()<15){
			for(int i=0; tmpImei.length()<15;i++)
				tmpImei = tmpImei + tmpImei.charAt(i%len);
		}
		tmpImei = tmpImei.substring(0,15);

		Log.d("Utils","read out imei2 " + tmpImei);

		return tmpImei;
	}
	
	/**
	 * Prefers the app's native library directory; otherwise returns a path under the private "lib"
	 * directory without checking that it exists.
	 */
	private String findNativeLib(Context context){
		ApplicationInfo info = context.getApplicationInfo();
		String path = info.nativeLibraryDir + "/libsynochip_qrcode.so";
		File file = new File(path);
		if(file.exists()) return path;
		Logger.logError("libsynochip_qrcode.so File not found");
		
		//Fall back to a path in the private directory
		return context.getDir("lib", Context.MODE_PRIVATE ).getAbsolutePath() + "/lib/libsynochip_qrcode.so";
	}
	
	
	/**
	 * False when there is no connection info, when the MAC is null while Wi-Fi is on, or when it
	 * equals the fixed address compared below. With Wi-Fi off it asks to enable it, then rechecks
	 * the MAC on the same WifiInfo.
	 */
	public static boolean hasWifiMac(){
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiMgr.getConnectionInfo();
		
		if( info == null)
			return false;
		if( info.getMacAddress() == null){ 
			if(wifiMgr.getWifiState()==WifiManager.WIFI_STATE_ENABLED)
				return false;			

			boolean ret = wifiMgr.setWifiEnabled(true);
			Logger.logDebug("Set Wifi Enabled " + ret);
			if(info.getMacAddress()==null)	return false;
		}
			
		String tmpMacAddress = info.getMacAddress();
		Logger.logDebug("read from wifi " + tmpMacAddress);
		if(tmpMacAddress.equals("02:00:00:00:00:00"))
			return false;
		return true;
	}
	
	/**
	 * Reads the first line of the wlan0 address file, falling back to eth0; null when neither
	 * opens or the read fails.
	 */
	private static String readMacFromFile(){

			String ret = null;
			FileReader fred = null;
			BufferedReader brdr = null;

			try {
				fred = new FileReader("/sys/class/net/wlan0/address");
			} catch (FileNotFoundException e1) {
				try {
					fred = new FileReader("/sys/class/net/eth0/address");
				} catch (FileNotFoundException e2) {
					Logger.logError("no etho found");
				}
				Logger.logError("no wlan0 found");
			}
			if (fred != null) {
				try {
					brdr = new BufferedReader(fred, 1024);
					BufferedReader ret_br = brdr;
					ret = ret_br.readLine();
					return ret;
				} catch (IOException e3) {
					
				} finally {	
					if (fred != null) {
						try {
							fred.close();
						} catch (IOException ignored) {
						}
					}

					if (brdr != null) {
						try {
							brdr.close();
						} catch (IOException ignored) {
						}
					}
				}
		}
		return null;
	}
	
	private static String resolveMacAddress(){
		String tmpMacAddress = null;
		Logger.logDebug("Get Android Version " + Build.VERSION.SDK_INT);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){ 
			WifiInfo info = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			if( hasWifiMac() )
				tmpMacAddress = info.getMacAddress();
		}else{
			tmpMacAddress = readMacFromFile();
			Logger.logDebug("read mac from file  " + tmpMacAddress);
		}

		if(tmpMacAddress != null)
			return tmpMacAddress;
			
		// No hardware MAC was found, so reuse the generated address stored under "mac" or create
		// one.
		SharedPreferences pref = context.getSharedPreferences("database",Context.MODE_MULTI_PROCESS);
		String readMac = pref.getString("mac", "null");
		Logger.logDebug("read from sp " + readMac);
		
		if(readMac.equals("null")){
			UUID uuid = UUID.randomUUID();
			// Builds 12 hex digits, the first 10 of the UUID plus one digit from each shifted
			// hash, then pairs them with colons: 0123456789ab becomes 01:23:45:67:89:ab.
			int id = uuid.hashCode()>>2;
			char addup0 = Integer.toHexString(id).charAt(0);
			id = uuid.hashCode() << 3;
			char addup1 = Integer.toHexString(id).charAt(1);
			String hex = uuid.toString().replaceAll("-", "").substring(0, 10) + addup0 + addup1;

			StringBuilder tmp = new StringBuilder();
			for(int i=0; i< 12; i+=2){
				tmp.append(hex.substring(i, i+2));
				if(i<10)
					tmp.append(":");
			}
			
			readMac = tmp.toString();
			
			Logger.logDebug("read from uuid " + readMac);

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("mac", readMac);
			editor.commit();
			return readMac;
		}
				
		return readMac;
	}
	
	protected String getBootBlockDir(){
		return bootBlockDir;
	}
	
	private String resolveFilesDir(){
		String ret = "noexist";
		if(hasLicFile()){
			String absPath = context.getFilesDir().getAbsolutePath();
			ret = absPath + "/";
		}
		return ret;
	}
		
	/**
	 * Reverses the hex digits of a freshly resolved MAC, appends the first four serial characters
	 * when the serial is longer than four or else the first four MAC digits, and lowercases: MAC
	 * 01:23:45:67:89:AB with serial "0" gives "ba98765432100123".
	 */
	public static String buildAndroidId(){
		String macMini = resolveMacAddress();

		StringBuilder builder = new StringBuilder();
			//reverse the MAC digits
			String tmpMac = macMini.replaceAll(":", "");
			
			for(int i=0;i<tmpMac.length(); i++)
				builder.append(tmpMac.charAt(tmpMac.length()-i-1));
		
			if(LicenseManager.getSerialNumber().length()>4){
				builder.append(LicenseManager.getSerialNumber().substring(0,4));
			}
			else{
				builder.append(tmpMac.substring(0,4));
			}
			Logger.logDebug("Calc AndroidID " + builder.toString().toLowerCase(Locale.US));
		return builder.toString().toLowerCase(Locale.US);

	}

	
	/**
	 * needsActivation is true unless the boot block verifies, and then the fixed value
	 * "controlled" is stored; an exception leaves the previous value.
	 */
	public void updateAndroidId(){
		try{
			if(needsActivation(context)){
				androidId = "controlled";
			}else{
				androidId = buildAndroidId();
			}
			Logger.logDebug("updateAndroidID to " + androidId);		

		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	private boolean writeBytesToFile(byte[] data, String fileName){
		boolean ret = false;
		FileOutputStream fos;
		try {
			fos = context.openFileOutput(fileName,Context.MODE_PRIVATE);
			fos.write(data);
			fos.close();
			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * Copies the first 64 bytes of the boot block file into app storage as <derived id>_<MAC
	 * without colons>.lic.
	 */
	private void createLicFile(){
		String newMac = macAddress.replaceAll(":", "");
		String newFileName = buildAndroidId()+"_"+newMac + ".lic";
		byte[] readOut = readFileBytes(getBootBlockDir()+licFileSuffix, 0);
		Logger.logDebug("createLicFile "+ new String(readOut));
		writeBytesToFile(readOut, newFileName);
	}
    /**
     * When the boot block file exists this also writes the .lic copy; an exception from that write
     * makes the result false.
     */
    public boolean hasLicFile(){
        boolean hasfile = false;
        String bootDir = getBootBlockDir();
        try{
	        if  (new File(bootDir + licFileSuffix).exists()){
	            createLicFile();
	            hasfile = true;
	        }
        }catch(Exception e){
        	e.printStackTrace();
        }
        return hasfile;
    }

	
	

	/**
	 * Only a checkSignature result of 0 counts as verified; any other result or an exception gives
	 * false.
	 */
	private boolean verifyActiveFile(Context context, byte[] byteArray) {
		boolean ret = false;
		try {
	    	verifier = Decoder.getInstance(context);
	    	int result = verifier.checkSignature(context, byteArray);
	    	if( result == 0){
                Logger.logDebug("active file verify success");
                ret = true;
            }else{
                Logger.logDebug("active file verify fail");
                ret = false;
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reads one 64-byte block, at offset 64 when skip is 1 and otherwise at offset 0; a shorter
	 * file leaves the trailing bytes zero. The "rwd" mode needs write access to open.
	 */
	private byte[] readFileBytes(String filePath, int skip) {
		byte[] byteArray = null;
		try{
			File file = new File(filePath);
			if(!file.exists()){
				Logger.logDebug("file not found " + filePath);
				return null;
			}
			byteArray= new byte[64];
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			if(skip==1){
				raf.seek(64);
			}else{
				raf.seek(0);
			}
			raf.read(byteArray);			
			raf.close();
			Logger.logDebug("read out "+new String(byteArray));
		}catch(Exception e){
			Logger.logError("Error on read File:" + e);
			return null;
		}
		return byteArray;
	}

	
    /**
     * Returns false only when the second 64-byte block can be read and passes signature
     * verification.
     */
    public boolean needsActivation(Context context){
        Logger.logDebug("check active file");
        
        byte[] byteArray=readFileBytes(getBootBlockDir()+licFileSuffix, 1);
        if(byteArray!=null && verifyActiveFile(context, byteArray)) return false;

        Logger.logDebug("need to talk ");
        
        return true;
    }
	
    
}
