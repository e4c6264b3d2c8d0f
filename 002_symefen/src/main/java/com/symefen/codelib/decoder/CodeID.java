/*
 * Integer ids for the supported barcode symbologies, 0 through 26. Each id is an index into
 * CodeFormatStore's 52-slot enable table and an entry in its slash-separated "codeformat" string;
 * with nothing stored, ids up to PDF417 (19) start enabled.
 */
package com.symefen.codelib.decoder;

public final class CodeID {
    public static final int CODEEAN13 = 0;

    public static final int CODEEAN8 = 1;

    public static final int CODEUPCA = 2;

    public static final int CODEUPCE0 = 3;

    public static final int CODEUPCE1 = 4;

    public static final int CODE128 = 5;

    public static final int CODE39 = 6;

    public static final int CODE93 = 7;

    public static final int CODABAR = 8;

    public static final int INT25 = 9;

    public static final int IND25 = 10;

    public static final int MAT25 = 11;

    public static final int CODE11 = 12;

    public static final int CODEMSI = 13;

    public static final int GS1 = 14;

    public static final int GS1LIM = 15;

    public static final int GS1EXP = 16;

    public static final int QR = 17;

    public static final int DM = 18;

    public static final int PDF417 = 19;

    public static final int OneD = 20;

    public static final int AZTEC = 21;

    public static final int GS1STACK = 22;

    public static final int ISSN = 23;

    public static final int ISBN = 24;

    public static final int MICROPDF417 = 25;

    public static final int MICROQR = 26;

    /**
     * The RSS names are aliases, so RSS, RSSLIM and RSSEXP share slots 14, 15 and 16 with the GS1
     * names.
     */
    public static final int RSS = GS1;

    public static final int RSSLIM = GS1LIM;

    public static final int RSSEXP = GS1EXP;
}
