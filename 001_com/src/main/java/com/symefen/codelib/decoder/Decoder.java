/*
 * Runs a native barcode decoder over camera frames and drives license activation around it. decode
 * copies one 640x480 frame from a Bundle, passes it with the flags from CodeFormatManager to
 * DecoderNative, and stores the text and format code in a shared Record that getResult and
 * getFormatName read afterwards. The activation methods check network and license state through
 * LicenseManager and DeviceIds, report failures by broadcast, and hand off to PostUtils when
 * activation is still required.
 */
package com.symefen.codelib.decoder;

import android.content.Context;
import android.os.Bundle;

import com.symefen.codelib.model.Record;
import com.symefen.codelib.util.DeviceIds;
import com.symefen.codelib.util.LicenseManager;
import com.symefen.codelib.util.Logger;
import com.symefen.codelib.net.PostUtils;
import com.symefen.codesetting.hsm.hw.DecoderNative;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class Decoder {
	private Record result = null;

	private DecoderNative nativeDecoder = null;
	private CodeFormatManager formatManager = null;
	private DeviceIds activationState;

	private static Decoder instance;

	/**
	 * Timing statistics, updated only on successful decodes.
	 */
	private static long lastDecodeTime = 0;
	private static long averageTime = 0;
	private static long totalTime = 0;

	private static int decodeCount = 0;

	/**
	 * Keyed by format index; getFormatName looks up result.code minus one, so code 1 gives
	 * CODEEAN13.
	 */
	static HashMap formatNames = new HashMap();
	static {
		formatNames.put(0, "CODEEAN13");
		formatNames.put(1, "CODEEAN8");
		formatNames.put(2, "CODEUPCA");
		formatNames.put(3, "CODEUPCE0");
		formatNames.put(4, "CODEUPCE1");
		formatNames.put(5, "CODE128");
		formatNames.put(6, "CODE39");
		formatNames.put(7, "CODE93");
		formatNames.put(8, "CODABAR");
		formatNames.put(9, "INT25");
		formatNames.put(10, "IND25");
		formatNames.put(11, "MAT25");
		formatNames.put(12, "CODE11");
		formatNames.put(13, "CODEMSI");
		formatNames.put(14, "RSS");
		formatNames.put(15, "RSSLIM");
		formatNames.put(16, "RSSEXP");
		formatNames.put(17, "QR");
		formatNames.put(18, "DM");
		formatNames.put(19, "PDF417");
		formatNames.put(20, "ERROR");
	}

	private Context context;

	public Decoder(Context context) {
		this.context = context;

		result = new Record();

		activationState = DeviceIds.getInstance();
		activationState.init(context);

		nativeDecoder = new DecoderNative();
		formatManager = CodeFormatManager.getInstance(context);
	}

	public static Decoder getInstance(Context context) {
		if (instance == null)
			instance = new Decoder(context);

		return instance;
	}

	public boolean decode(Bundle data) {

		// Receives the decoded bytes; outInfo[0] is read as the text length and outInfo[1] as the
		// format code.
		byte outObject[] = new byte[3000];

		int outInfo[] = new int[2];

		long time = System.currentTimeMillis();

		activationState.updateAndroidId();

		Logger.logDebug("check active file time "
				+ (System.currentTimeMillis() - time));

		byte[] formats = formatManager.getFormats();

		// One 640x480 grayscale frame
		byte input[] = new byte[640 * 480];

		// The Bundle's "data" array must hold at least 640*480 bytes or arraycopy throws; any
		// extra bytes are ignored.
		System.arraycopy(data.getByteArray("data"), 0, input, 0, 640 * 480);

		long decodeStart = System.currentTimeMillis();
		int decodeResult = nativeDecoder.decodeImage(input, 640, 480, outObject, outInfo,
				formats);

		Logger.logDebug("decode time " + (System.currentTimeMillis() - decodeStart));

		// Negative results and the status values 1 to 3 all set code 21 and return false; 0 and
		// values above 3 count as success.
		if (decodeResult >= 0) {
			if (decodeResult == 1) {
				result.message = "NO PERMISSION";
				result.code = 21;
			} else if (decodeResult == 2) {
				result.message = "NO DECODER";
				result.code = 21;
			} else if (decodeResult == 3) {
				result.message = "NO MEMORY";
				result.code = 21;
			} else {
				try {
					// If the GB2312 charset is unsupported, the previous message stays in place.
					result.message = new String(outObject, 0, outInfo[0],
							"gb2312");
			
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				Logger.logDebug("Decode success");
				
				result.code = outInfo[1];

				// Measured from the start of decode, so it includes the activation update and the
				// frame copy, not only the native call.
				lastDecodeTime = System.currentTimeMillis() - time;

				totalTime += lastDecodeTime;

				decodeCount++;

				// Integer mean: three decodes of 40, 50 and 61 ms give totalTime 151 and
				// averageTime 50.
				averageTime = totalTime / decodeCount;

				return true;
			}
		} else {
			result.message = "NULL";
			result.code = 21;
		}

		return false;
	}

	public String getResult() {
		return result.message;
	}

	public String getFormatName() {
		// Code 21 looks up key 20 and gives ERROR; a code with no entry gives null.
		return (String) formatNames.get(result.code - 1);
	}

	public boolean isActivated() {
		// Both checks always run; the decoder counts as activated only if the native connect
		// succeeds and DeviceIds reports no activation is needed.
		boolean nativeResult = nativeDecoder.connect(context);

		boolean activatedFlag = !activationState.needsActivation(context);

		if (nativeResult && activatedFlag) {
			return true;
		} else
			return false;
	}

	public boolean isNetworkBlocked() {
		LicenseManager licenseManager = new LicenseManager(context);

		return !(licenseManager.isLicenseValid(context));

	}

	/**
	 * Checks network, license state, license file and native connect in that order, broadcasting
	 * the first failure and returning false; once all pass it returns true, first calling
	 * PostUtils.update if activation is still needed.
	 */
	public boolean activateLicense() {
		LicenseManager licenseManager = new LicenseManager(context);

		if (!licenseManager.isNetworkConnected()) {
			licenseManager.sendResultBroadcast(CodeUtils.NO_WIFI);

			return false;
		} else {

			int licenseResult = licenseManager.checkLicenseState();

			if (licenseResult != 0) {
				licenseManager.sendResultBroadcast(licenseResult);

				return false;
			} else {

				if (!activationState.hasLicFile()) {
					licenseManager.sendResultBroadcast(CodeUtils.NO_LICENSE);

					return false;
				} else {
					if (!nativeDecoder.connect(context)) {
						licenseManager
								.sendResultBroadcast(CodeUtils.NO_LICENSE);

						return false;
					} else {
						boolean needTalk = activationState.needsActivation(context);

						Logger.logDebug("needtalk " + needTalk);

						if (needTalk) {
							PostUtils util = new PostUtils(context);
							util.update();
							return true;
						} else{
							return true;
						}
					}
				}
			}
		}
	}

	/**
	 * Same sequence as activateLicense but without the license-file and native connect checks,
	 * using updateForDemoAPK for a pending activation.
	 */
	public boolean activateDemoLicense() {

		LicenseManager licenseManager = new LicenseManager(context);

		if (!licenseManager.isNetworkConnected()) {
			licenseManager.sendResultBroadcast(CodeUtils.NO_WIFI);

			return false;
		} else {

			int licenseResult = licenseManager.checkLicenseState();

			if (licenseResult != 0) {

				licenseManager.sendResultBroadcast(licenseResult);

				return false;
			}

			else {
				boolean needTalk = activationState.needsActivation(context);

				Logger.logDebug("needtalk " + needTalk);

				if (needTalk) {
					PostUtils util = new PostUtils(context);

					util.updateForDemoAPK();
					return true;
				} else{
					return true;
				}
			}
		}
	}

	public int checkSignature(Context context, byte[] signature) {
		return nativeDecoder.signature(context, signature);
	}

	public String getVersion() {
		StringBuilder buf = new StringBuilder();

		buf.append(nativeDecoder.getAPIRevision()).append("-")
				.append(nativeDecoder.getDecoderRevision());

		return buf.toString();
	}

}
