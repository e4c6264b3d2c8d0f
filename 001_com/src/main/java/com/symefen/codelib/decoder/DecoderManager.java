package com.symefen.codelib.decoder;

import android.content.Context;
import android.os.Bundle;

import com.symefen.codelib.util.Logger;

public class DecoderManager {
	private static DecoderManager instance;
	Decoder decoder;

	public static DecoderManager getInstance(Context context) {
		if (instance == null) {
			instance = new DecoderManager(context);
		}

		return instance;
	}

	DecoderManager(Context context) {
		decoder = Decoder.getInstance(context);

		Logger.logDebug("DecoderManager version " + decoder.getVersion());
	}

	public boolean decode(Bundle data) {
		if (decoder != null) {
			return decoder.decode(data);
		}

		return false;
	}

	public String getResult() {
		if (decoder != null) {
			return decoder.getResult();
		}

		return "NODECODER";
	}

	public String getFormatName() {
		if (decoder != null) {
			return decoder.getFormatName();
		}

		return "NODECODER";
	}
}
