/*
 * Front end over DecoderManager. decode checks the input and runs the decoder. It wraps the
 * boolean outcome and manager in a DecodeResultBean, saves the frame as a BMP file when decoding
 * fails and a path is given, and hands the bean to the registered OnDecodeResult listener before
 * returning it. The remaining methods pass single decoder options through to the manager.
 */
package com.symefen.codelib.utils;

import android.content.Context;
import android.text.TextUtils;

import com.symefen.codelib.bean.DecodeResultBean;
import com.symefen.codelib.decoder.DecoderManager;

public class DecodeUtils {
	/**
	 * Optional; when null, results are only returned.
	 */
	private OnDecodeResult resultListener;
	private DecoderManager decoderManager;
	private boolean active = false;
	private int count = 0;

	public DecodeUtils(Context context) {

		decoderManager = DecoderManager.getInstance(context);
	}

	public void destory() {

		active = false;
	}

	/**
	 * Delegates to the four-argument decode after the same input check.
	 */
	public DecodeResultBean decode(byte[] data, int width, int height,
			boolean isPreview, String Path) {

		if (data == null || width <= 0 || height <= 0) {
			LicenseConfigUtils.logDebug("invalid input");
			return null;
		}

		return decode(data, width, height, Path);

	}

	/**
	 * Returns null for null data, a non-positive size or a missing manager. Otherwise it returns a
	 * bean for both success and failure.
	 */
	public DecodeResultBean decode(byte[] data, int width, int height,
			String path) {
		

		if (data == null || width <= 0 || height <= 0) {
			LicenseConfigUtils.logDebug("invalid input");
			return null;
		}

		if (decoderManager != null) {
			boolean result = decoderManager.decode(data, width, height);
			DecodeResultBean resultBean = new DecodeResultBean(decoderManager,
					result);
			if (!result) {
				LicenseConfigUtils.logDebug("decoder fail!");
				// On failure with a non-empty path, the frame is saved under that path with a
				// millisecond-timestamp file name ending in ".bmp".
				if (!TextUtils.isEmpty(path)) {
					LicenseConfigUtils.saveBmpFile(data, width, height, path,
							System.currentTimeMillis() + ".bmp");
				}
			}
			// The listener runs on the calling thread before decode returns.
			if (resultListener != null) {
				resultListener.onDecodeFinished(resultBean);
			}
			return resultBean;
		} else {
			LicenseConfigUtils.logDebug("decoderManager is null");
			return null;
		}

	}

	public OnDecodeResult getDecodeResult() {
		return resultListener;
	}

	public void setDecodeResult(OnDecodeResult decodeResult) {
		resultListener = decodeResult;
	}

	/**
	 * Each of these methods forwards to one numbered setOption on the manager and does nothing
	 * when the manager is null.
	 */
	public void showCodabarPre(boolean isShow) {
		if (decoderManager != null) {
			decoderManager.setOption1(isShow);
		}
	}

	public void showMSIPre(boolean isShow) {
		if (decoderManager != null) {
			decoderManager.setOption2(isShow);
		}
	}

	public void showCode11Pre(boolean isShow) {
		if (decoderManager != null) {
			decoderManager.setOption3(isShow);
		}
	}

	public void showCode39Pre(boolean isShow) {
		if (decoderManager != null) {
			decoderManager.setOption4(isShow);
		}
	}

	public void setInverseColorBar(boolean isShow) {
		if (decoderManager != null) {
			decoderManager.setOption5(isShow);
		}
	}

	public void setImageProcessMode(boolean isImageProcess) {
		if (decoderManager != null) {
			decoderManager.setOption6(isImageProcess);
		}
	}

}
