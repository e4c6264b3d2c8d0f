/*
 * Mutable result holder with public fields. copy gives an independent result whose rawData is a
 * fresh clone, so changing one result's bytes never touches the other.
 */
package com.symefen.codelib.result;

import java.util.Arrays;

/**
 * One decode's outcome: the text, the 1-based code type and the raw result bytes.
 */
public class DecodeResult {
    public String text;
    public int codeType;
    public byte[] rawData;

    public DecodeResult copy() {
        DecodeResult result = new DecodeResult();
        result.text = text;
        result.codeType = codeType;
        // Null rawData stays null instead of being cloned, which would throw.
        result.rawData = rawData == null ? null : rawData.clone();
        return result;
    }

    @Override
    public String toString() {
        return "DecodeResult{text=" + text + ", codeType=" + codeType + ", rawData="
                + Arrays.toString(rawData) + "}";
    }
}
