/*
 * Serializes tag-length-value records into a growing list of bytes, then copies them out as one
 * array. Each record is the tag and the length as two little-endian bytes each, followed by that
 * many data bytes; add and setCmdTag both go through appendTlv, and getCmdTags through
 * toByteArray.
 */
package com.symefen.codelib.bean;

import java.util.ArrayList;

public class TlvWriter {

    public static String tlvTag = "tlv";

    ArrayList buffer = new ArrayList();


    private ArrayList shortToList(short inShort) {
        ArrayList list = new ArrayList();
        // Low byte first, so tag 0x0102 is written as 0x02 then 0x01.
        list.add((byte) ((inShort >> 0) & 0xff));
        list.add((byte) ((inShort >> 8) & 0xff));

        return list;
    }


    public void appendTlv(short tag, int tagLen, byte[] tagData) {

        buffer.addAll(shortToList((short) tag));
        buffer.addAll(shortToList((short) tagLen));


        // tagData must hold at least the length truncated to short, or indexing throws
        // ArrayIndexOutOfBoundsException.
        for (int c = 0; c < (short) tagLen; c++)
            buffer.add(tagData[c]);
    }


    public void add(short tag, int tagLen, byte[] tagData) {
        appendTlv(tag, tagLen, tagData);
    }

    public void setCmdTag(short tag, int tagLen, byte[] tagData) {
        appendTlv(tag, tagLen, tagData);
    }

    public byte[] getCmdTags() {
        return toByteArray();
    }

    public byte[] toByteArray() {
        byte[] buf = new byte[(int) buffer.size()];
        for (int d = 0; d < buffer.size(); d++)
            buf[d] = (Byte) buffer.get(d);

        return buf;
    }
}
