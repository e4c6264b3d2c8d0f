/*
 * Callback that DecodeUtils.decode invokes with every result bean, successful or failed.
 */
package com.symefen.codelib.utils;

import com.symefen.codelib.bean.DecodeResultBean;

public interface OnDecodeResult {
	void onDecodeFinished(DecodeResultBean result);

}
