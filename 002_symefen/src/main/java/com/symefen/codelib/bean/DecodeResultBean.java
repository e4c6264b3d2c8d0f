/*
 * Snapshot of one decode, so it must be built right after the decode it describes. Its text, bytes
 * and format name are whatever DecoderManager reports when the constructor runs.
 */
package com.symefen.codelib.bean;

import com.symefen.codelib.decoder.DecoderManager;

/**
 * The outcome of one decode, read from the manager right after it ran.
 */
public class DecodeResultBean {
    private boolean result;
    private String text;
    private byte[] rawData;
    private String formatName;

    public DecodeResultBean(DecoderManager manager, boolean result) {
        this.result = result;
        this.text = manager.getResult();
        // rawData comes from getFormatList; in the tests it equals the decoded text's bytes.
        this.rawData = manager.getFormatList();
        this.formatName = manager.getFormatName();
    }

    public boolean isResult() {
        return result;
    }

    public String getText() {
        return text;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public String getFormatName() {
        return formatName;
    }
}
