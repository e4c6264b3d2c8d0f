/*
 * Wraps a native decoder for single images. Each decode first checks license activation. It then
 * passes the pixels and the format flags from the shared CodeFormatStore to decodeImage. The
 * returned status and result buffer become text, raw bytes and a numeric code type, all kept in
 * one mutable DecodeResult that the getters read. With caching on, one special status replays the
 * last cached result for up to three seconds. The other methods run license checks and activation
 * through the license helpers, and switch single decoder flags on or off.
 */
package com.symefen.codelib.decoder;

import android.content.Context;
import android.os.Bundle;

import com.symefen.codelib.license.LicenseActivator;
import com.symefen.codelib.result.DecodeResult;
import com.symefen.codelib.utils.LicenseConfigUtils;
import com.symefen.codelib.utils.LicenseHelper;
import com.symefen.codelib.utils.LicenseManager;
import com.symefen.codesetting.hsm.hw.DecoderNative;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class BarcodeDecoder {

	/**
	 * Created lazily by the first getInstance call, which also fixes the Context the shared
	 * instance keeps.
	 */
	private static BarcodeDecoder instance;
	/**
	 * Mutated or replaced by every decode, so getText, getResultBytes and getCodeType always
	 * describe the most recent call.
	 */
	private DecodeResult result = null;
	/**
	 * Keys are code type minus one, because getCodeType looks up codeType - 1. So code type 1
	 * gives "CODEEAN13", 18 gives "QR", and 0, which every failure path sets, gives "ERROR". Keys
	 * 21 and 22 are absent, so code types 22 and 23 give null.
	 */
	static HashMap codeTypeNames;

	/**
	 * Static, so shared by all instances; only decodeBundle adds to the total, count and average,
	 * while both decode methods set lastDecodeTime.
	 */
	private static long lastDecodeTime = 0;
	private static long averageDecodeTime = 0;
	private static long totalDecodeTime = 0;
	private static int decodeCount = 0;

	/**
	 * With caching on, last holds the time in ms when lastResult was last stored or replayed, and
	 * lastResult holds a copy so later decodes cannot alter it.
	 */
	private boolean cacheEnabled = false;
	private long last = 0;
	private DecodeResult lastResult = null;
	private LicenseManager license;
	private DecoderNative nativeDecoder = null;
	private Context context;
	private CodeFormatStore decoderConfig = null;

	/**
	 * Connects the native decoder right away and ignores the outcome; checkActiveState and
	 * activate call connect again and do act on it.
	 */
	public BarcodeDecoder(Context context) {
		this.context = context;
		result = new DecodeResult();
		license = LicenseManager.getInstance(context);
		nativeDecoder = new DecoderNative();
		nativeDecoder.connect(this.context);
		decoderConfig = CodeFormatStore.getInstance(this.context);
	}

	public static BarcodeDecoder getInstance(Context context) {
		if (instance == null) {
			instance = new BarcodeDecoder(context);
		}
		return instance;
	}

	static {
		codeTypeNames = new HashMap();
		codeTypeNames.put(Integer.valueOf(0), "CODEEAN13");
		codeTypeNames.put(Integer.valueOf(1), "CODEEAN8");
		codeTypeNames.put(Integer.valueOf(2), "CODEUPCA");
		codeTypeNames.put(Integer.valueOf(3), "CODEUPCE0");
		codeTypeNames.put(Integer.valueOf(4), "CODEUPCE1");
		codeTypeNames.put(Integer.valueOf(5), "CODE128");
		codeTypeNames.put(Integer.valueOf(6), "CODE39");
		codeTypeNames.put(Integer.valueOf(7), "CODE93");
		codeTypeNames.put(Integer.valueOf(8), "CODABAR");
		codeTypeNames.put(Integer.valueOf(9), "INT25");
		codeTypeNames.put(Integer.valueOf(10), "IND25");
		codeTypeNames.put(Integer.valueOf(11), "MAT25");
		codeTypeNames.put(Integer.valueOf(12), "CODE11");
		codeTypeNames.put(Integer.valueOf(13), "CODEMSI");
		codeTypeNames.put(Integer.valueOf(14), "GS1");
		codeTypeNames.put(Integer.valueOf(15), "GS1LIM");
		codeTypeNames.put(Integer.valueOf(16), "GS1EXP");
		codeTypeNames.put(Integer.valueOf(17), "QR");
		codeTypeNames.put(Integer.valueOf(18), "DM");
		codeTypeNames.put(Integer.valueOf(19), "PDF417");
		codeTypeNames.put(Integer.valueOf(20), "1D");
		codeTypeNames.put(Integer.valueOf(23), "ISBN");
		codeTypeNames.put(Integer.valueOf(24), "GS1STACK");
		codeTypeNames.put(Integer.valueOf(25), "ISSN");
		codeTypeNames.put(Integer.valueOf(26), "MICROQR");
		codeTypeNames.put(Integer.valueOf(27), "AZTEC");
		codeTypeNames.put(Integer.valueOf(28), "MICROPDF417");
		codeTypeNames.put(Integer.valueOf(-1), "ERROR");
		
	}

	/**
	 * Reads "width", "height" and "data" from the bundle. Returns true on a decode or a cache
	 * replay. When the license is inactive it returns false and leaves the previous result
	 * untouched.
	 */
	public boolean decodeBundle(Bundle bundle) {

		// Output buffer filled by the native call; resultLen[0] receives the text length and
		// resultLen[1] the code type.
		byte[] resultStr = new byte[7100];
		int[] resultLen = new int[2];
		String strEncode = null;

		if (!license.checkActive(context)) {
			LicenseConfigUtils.logError("License is not activated");
			return false;
		}

		// Read on every call, so a flag changed through the setters below takes effect on the next
		// decode.
		byte[] attr = this.decoderConfig.getFormats();

		long start = System.currentTimeMillis();
		int width = bundle.getInt("width");
		int height = bundle.getInt("height");
		LicenseConfigUtils.logError("image size " + width + " X " + height);

		// Only the first width*height bytes of "data" are copied. For example, 640 x 480 needs at
		// least 307200 bytes, or arraycopy throws IndexOutOfBoundsException.
		byte[] imgbuffer = new byte[width * height];

		System.arraycopy(bundle.getByteArray("data"), 0, imgbuffer, 0,
				imgbuffer.length);
		
		int decodeResult = nativeDecoder.decodeImage(imgbuffer, width, height,
				resultStr, resultLen, attr);
		LicenseConfigUtils.logDebug("decode time " + (System.currentTimeMillis() - start));

		// with caching on, this return code reuses the cached result for up to 3 seconds
		if (this.cacheEnabled && decodeResult == Integer.parseInt("-1FF", 16)) {
			// "-1FF" in base 16 is -511, which is why this check must run before the decodeResult
			// < 0 branch that would otherwise catch it. Each replay resets last, so replays go on
			// while this status keeps arriving under 3000 ms apart. A longer gap, or no cached
			// result, clears the cache and returns false.
			if ((System.currentTimeMillis() - this.last <= 3000)
					&& (this.lastResult != null)) {
				this.result = this.lastResult.copy();
				LicenseConfigUtils.logDebug("DecodeResult is "
						+ this.result.toString());
				this.last = System.currentTimeMillis();
				return true;
			}
			LicenseConfigUtils.logDebug("clean result ");
			this.lastResult = null;
			return false;
		}

		// Each failure status stores a fixed text and code type 0, so getCodeType reports "ERROR".
		// rawData keeps the bytes of the previous successful decode.
		if (decodeResult < 0) {
			this.result.text = "NULL";
			this.result.codeType = 0;
			return false;
		}
		if (decodeResult == 1) {
			this.result.text = "NO PERMISSION";
			this.result.codeType = 0;

			return false;
		}
		if (decodeResult == 2) {
			this.result.text = "NO DECODER";
			this.result.codeType = 0;

			return false;
		}
		if (decodeResult == 3) {
			this.result.text = "NO MEMORY";
			this.result.codeType = 0;

			return false;
		}

		try {
			// The result text is decoded as UTF-8 when isMostlyMultibyte approves the buffer,
			// otherwise as GBK.
			if (LicenseConfigUtils.isMostlyMultibyte(resultStr)) {
				strEncode = "UTF-8";
				
			} else {
				strEncode = "gbk";
			}

			
			
			// Only the first resultLen[0] bytes are used; the rest of the 7100-byte buffer is
			// ignored.
			this.result.text = new String(resultStr, 0, resultLen[0], strEncode);

			this.result.codeType = resultLen[1];

			byte[] arr = new byte[resultLen[0]];
			System.arraycopy(resultStr, 0, arr, 0, resultLen[0]);

			this.result.rawData = arr;
			if (this.cacheEnabled) {
				// Code type 18, which getCodeType reports as "QR", is never cached and also drops
				// any earlier cached result.
				if (resultLen[1] == 18) {
					this.lastResult = null;
				} else {

					this.lastResult = this.result.copy();
					this.last = System.currentTimeMillis();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		LicenseConfigUtils.logDebug("Decode success");
		
		lastDecodeTime = System.currentTimeMillis() - start;
		totalDecodeTime += lastDecodeTime;
		decodeCount++;
		// Integer division: for example, 250 ms over 3 decodes gives an average of 83.
		averageDecodeTime = totalDecodeTime / decodeCount;

		return true;

	}

	/**
	 * Same status handling and caching as decodeBundle, but it decodes the caller's buffer without
	 * copying it. On an inactive license it also stores an explanatory text, and it updates only
	 * lastDecodeTime, not the running total or average.
	 */
	public boolean decodeFrame(byte[] imgBuff, int width, int height) {
		byte[] resultStr = new byte[7100];

		int[] resultLen = new int[2];

		if (!license.checkActive(context)) {
			LicenseConfigUtils.logError("License is not activated");
			this.result.text = "License is not activated";
			this.result.codeType = 0;
			return false;

		}

		byte[] attr = this.decoderConfig.getFormats();
		long start = System.currentTimeMillis();
		LicenseConfigUtils.logError("image size " + width + " X " + height);
		
		
		int decodeResult = nativeDecoder.decodeImage(imgBuff, width, height,resultStr, resultLen, attr);

		LicenseConfigUtils.logDebug("decode time " + (System.currentTimeMillis() - start));
		LicenseConfigUtils.logDebug("get result is " + decodeResult);

		// with caching on, this return code reuses the cached result for up to 3 seconds
		if (this.cacheEnabled && decodeResult == Integer.parseInt("-1FF", 16)) {
			// Same -511 replay rule as in decodeBundle.
			if ((System.currentTimeMillis() - this.last <= 3000)
					&& (this.lastResult != null)) {
				this.result = this.lastResult.copy();
				LicenseConfigUtils.logDebug("DecodeResult is "
						+ this.result.toString());
				this.last = System.currentTimeMillis();
				return true;
			}
			LicenseConfigUtils.logDebug("clean result ");
			this.lastResult = null;
			return false;
		}

		if (decodeResult < 0) {
			this.result.text = "NULL";
			this.result.codeType = 0;
			return false;
		}
		if (decodeResult == 1) {
			this.result.text = "NO PERMISSION";
			this.result.codeType = 0;
			return false;
		}
		if (decodeResult == 2) {
			this.result.text = "NO DECODER";
			this.result.codeType = 0;
			return false;
		}
		if (decodeResult == 3) {
			this.result.text = "NO MEMORY";
			this.result.codeType = 0;
			return false;
		}

		try {
			String strEncode = null;

			if (LicenseConfigUtils.isMostlyMultibyte(resultStr))
				strEncode = "UTF-8";
			else {
				strEncode = "gbk";
			}

			this.result.text = new String(resultStr, 0, resultLen[0], strEncode);
			byte[] arr = new byte[resultLen[0]];

			System.arraycopy(resultStr, 0, arr, 0, resultLen[0]);

			this.result.rawData = arr;

			this.result.codeType = resultLen[1];

			if (this.cacheEnabled) {
				if (resultLen[1] == 18) {
					this.lastResult = null;
				} else {

					this.lastResult = this.result.copy();
					this.last = System.currentTimeMillis();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		LicenseConfigUtils.logDebug("Decode success");

		lastDecodeTime = System.currentTimeMillis() - start;
		LicenseConfigUtils.logDebug("elapsed time "  + lastDecodeTime);

		return true;

	}

	public String getText() {
		return this.result.text;
	}

	public byte[] getResultBytes() {
		return this.result.rawData;
	}

	/**
	 * Subtracts one to match the keys of codeTypeNames; see that field for worked values.
	 */
	public String getCodeType() {
		return (String) codeTypeNames.get(result.codeType - 1);
	}

	public boolean connect() {
		return nativeDecoder.connect(this.context);
	}

	/**
	 * Order matters: the license file must exist, and it is prepared with createLicFile (skipped
	 * for the demo app) before connect, and connect must succeed before checkActive is asked.
	 */
	public boolean checkActiveState() {
		LicenseConfigUtils.logDebug("check active state");
		if (!license.hasLicFile()) {
			LicenseConfigUtils.logDebug("active file not found");
			return false;
		}

		if (!LicenseManager.isDemoApp()) {
			license.createLicFile();
		}

		if (!this.connect()) {
			LicenseConfigUtils.logDebug("lic validate fail");
			return false;
		}
		if (!license.checkActive(context)) {
			LicenseConfigUtils.logDebug("active validate fail");
			return false;
		}

		return true;
	}

	/**
	 * True exactly when checkTrialRemaining reports that no trial days remain.
	 */
	public boolean needsActivation() {
		LicenseHelper helper = new LicenseHelper(this.context);
		if (helper.checkTrialRemaining(this.context))
			return false;
		else
			return true;

	}

	/**
	 * Returns false only when the network is down (broadcast code 13) or checkDeviceInfo returns a
	 * nonzero code, which is broadcast as is. Otherwise it returns true once it has started a
	 * download, a login or nothing, so true does not mean activation has finished.
	 */
	public boolean activate() {

		LicenseHelper helper = new LicenseHelper(this.context);
		LicenseConfigUtils.logDebug("try to active ");
		if (!helper.isNetworkAvailable()) {
			helper.sendUpdateResult(13);
			return false;
		}

		LicenseConfigUtils.logDebug("check device info");
		int checkDeviceColde = helper.checkDeviceInfo();

		if (checkDeviceColde != 0) {
			helper.sendUpdateResult(checkDeviceColde);
			return false;
		}

		LicenseConfigUtils.logDebug("check file exist ");

		if (!license.hasLicFile()) {
			LicenseConfigUtils.logDebug("no lic file found ");
			// start to download
			LicenseActivator activator = new LicenseActivator(this.context);
			activator.startDownloadFlow();
			
			return true;
		}

		LicenseConfigUtils.logDebug("validate file ");
		license.createLicFile();

		// A failed native connect after createLicFile is taken to mean the present license file is
		// unusable, so a new download is started.
		if (!nativeDecoder.connect(this.context)) {
			LicenseConfigUtils
					.logDebug("Lic found but not correct,try to download one");
			// download a new one
			LicenseActivator activator = new LicenseActivator(this.context);
			activator.startDownloadFlow();
			return true;
		}

		if (!license.checkActive(context)) {
			LicenseConfigUtils
					.logDebug("Lic found but not activated,try to active");

			LicenseActivator activator = new LicenseActivator(this.context);
			activator.startLogin();
		}

		return true;

	}

	/**
	 * Runs the same network and device checks as activate, with the same broadcasts, then always
	 * starts LicenseActivator.startActivation.
	 */
	public  void syncLicense(){
		LicenseHelper helper = new LicenseHelper(this.context);
		if (!helper.isNetworkAvailable()) {
			helper.sendUpdateResult(13);
			return ;
		}
		

		int checkDeviceColde = helper.checkDeviceInfo();

		if (checkDeviceColde != 0) {
			helper.sendUpdateResult(checkDeviceColde);
			return ;
		}
		
		LicenseActivator activator = new LicenseActivator(this.context);
		
		activator.startActivation();
		
	}
	
	public int verifySignature(Context context, byte[] sign) {

		return nativeDecoder.signature(context, sign);
	}

	/**
	 * Joins the API and decoder revisions with a hyphen.
	 */
	public String getVersion() {
		String version = nativeDecoder.getAPIRevision() + "-"
				+ nativeDecoder.getDecoderRevision();

		return version;
	}

	/**
	 * Each of these setters switches one numbered flag in the shared CodeFormatStore, and that
	 * store's formats go to every later decode.
	 */
	public void setCodabarPre(boolean flag) {
		if (flag)
			this.decoderConfig.enableFormat(45);
		else
			this.decoderConfig.disableFormat(45);
	}

	public void setMSIPre(boolean flag) {
		if (flag)
			this.decoderConfig.enableFormat(46);
		else
			this.decoderConfig.disableFormat(46);
	}

	public void setCode11Pre(boolean flag) {
		if (flag)
			this.decoderConfig.enableFormat(47);
		else
			this.decoderConfig.disableFormat(47);
	}

	public void setCode39Pre(boolean flag) {
		if (flag)
			this.decoderConfig.enableFormat(49);
		else
			this.decoderConfig.disableFormat(49);
	}

	public void setInverseColorBar(boolean flag) {
		if (flag)
			this.decoderConfig.enableFormat(48);
		else
			this.decoderConfig.disableFormat(48);
	}

	public void setImageProcessMode(boolean flag) {
		if (flag)
			this.decoderConfig.enableFormat(51);
		else
			this.decoderConfig.disableFormat(51);
	}

	/**
	 * Only logs; the flag has no effect.
	 */
	public void setUnsupportedFlag(boolean flag) {
		LicenseConfigUtils.logDebug("this method not support");

	}

	public void setUnsupportedMode(boolean flag) {
		LicenseConfigUtils.logDebug("this method not support");

	}
}
