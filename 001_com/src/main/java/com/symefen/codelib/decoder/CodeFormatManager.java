/*
 * Keeps a 45-slot on/off flag array indexed by barcode format id and persists it to shared
 * preferences as slash-separated text. The single instance loads and parses the stored text when
 * built, and every mutator writes the whole array back through saveFormats. The context is held
 * statically as the application context for those writes.
 */
package com.symefen.codelib.decoder;

import android.content.Context;
import android.content.SharedPreferences;

import com.symefen.codelib.util.Logger;

public class CodeFormatManager {
	private static CodeFormatManager instance;
	private byte[] formats;
	private static Context context;

	private void setContext(Context c) {
		context = c.getApplicationContext();
	}

	/**
	 * Lazily creates one instance; the Context of later calls is ignored.
	 */
	public static CodeFormatManager getInstance(Context c) {
		if (instance == null)
			instance = new CodeFormatManager(c);

		return instance;
	}

	CodeFormatManager(Context c) {
		setContext(c);
		loadFormats(c);
	}

	public boolean enableFormat(int format) {
		// Ids 0 to 44 map to array slots; 45 and above are logged and rejected without saving.
		if (format < 45) {
			formats[format] = 1;
			saveFormats(context);
			return true;
		} else {
			Logger.logDebug("Out of limit");
			return false;
		}
	}

	public boolean disableFormat(int format) {
		if (format < 45) {
			formats[format] = 0;
			saveFormats(context);
			return true;
		} else {
			Logger.logError("Out of limit");

			return false;
		}
	}

	/**
	 * Returns the live array, so a caller's writes change the flags without being saved.
	 */
	public byte[] getFormats() {
		return formats;
	}

	public boolean setAllFormats(boolean value) {
		try {
			for (int index = 0; index < 45; index++) {
				formats[index] = (byte) (value ? 1 : 0);
			}

			saveFormats(context);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean setDefaultFormats() {
		try {
			for (int index = 0; index < 45; index++) {
				formats[index] = 1;
			}

			saveFormats(context);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setFormats(String formatText) {
		formats = parseFormats(formatText);
		saveFormats(context);
	}

	private void loadFormats(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("database",
					Context.MODE_MULTI_PROCESS);
			// With no stored value, ids 0 through 19 start enabled.
			String formatText = prefs.getString("codeformat",
					"0/1/2/3/4/5/6/7/8/9/10/11/12/13/14/15/16/17/18/19");
			formats = parseFormats(formatText);
			Logger.logDebug("init format to " + formatText);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void saveFormats(Context context) {
		try {
			String formatText = formatsToString(formats);
			Logger.logDebug("update format to " + formatText);

			SharedPreferences prefs = context.getSharedPreferences("database",
					Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("codeformat", formatText);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Parses a "/"-separated list of enabled format ids into a flag array
	private byte[] parseFormats(String formatText) {
		String[] format = formatText.split("/");
		byte[] result = new byte[45];
		if (format != null) {
			for (int i = 0; i < format.length; i++) {
				// An empty stored string splits into one empty piece, which is skipped, leaving
				// every flag off.
				if (!format[i].equals("")) {
					int index = Integer.valueOf(format[i]);
					result[index] = 1;
				}
			}

		}

		return result;
	}

	private String formatsToString(byte[] formats) {
		StringBuffer buf = new StringBuffer();

		// Writes each enabled id followed by a slash, so flags at 0 and 5 give "0/5/", which
		// parseFormats reads back as the same two slots.
		for (int i = 0; i < formats.length; i++) {
			if (formats[i] == 1)
				buf.append(i).append("/");
		}

		return buf.toString();
	}
}
