/*
 * Singleton facade that forwards decode requests and result queries to the BarcodeDecoder
 * singleton. A caller decodes either a Bundle of arguments or a raw image frame with its width and
 * height, then reads the text, type or bytes through the getters. When sdk is null the getters
 * return "NODECODER" or null. Several pairs are identical: getDecoderName and getResult both
 * return the text, getFormatName and getDecoderType both return the code type, and getFormatList
 * and getCurrentFormatList both return the result bytes. The setOption methods pass flags straight
 * to the decoder.
 */
package com.symefen.codelib.decoder;

import android.content.Context;
import android.os.Bundle;

import com.symefen.codelib.utils.LicenseConfigUtils;

public class DecoderManager {

    BarcodeDecoder sdk;

    private static DecoderManager instance;

    /**
     * Only the first context is used; later calls return the existing instance.
     */
    public static DecoderManager getInstance(Context c) {
        if(instance == null) {
            instance = new DecoderManager(c);
        }

        return instance;
    }

    DecoderManager(Context c) {
        sdk = BarcodeDecoder.getInstance(c);
        LicenseConfigUtils.logError("DecoderManager version "+ sdk.getVersion());
    }

    /**
     * 传入Bundle进行解码
     * @return 是否解码成功
     */
    public boolean decode(Bundle decodeArgs) {
        if (sdk != null) {
            return sdk.decodeBundle(decodeArgs);
        }

        return false;
    }

    /**
     * 传入图像数据及其宽高进行解码
     * @param decoderData 图像数据的byte[]数组
     * @return 是否解码成功
     */
    public boolean decode(byte[] decoderData, int width, int height) {
        if (sdk != null) {
            // The frame bytes, width and height go to decodeFrame unchanged; the result is
            // whatever the decoder reports.
            return sdk.decodeFrame(decoderData, width, height);
        }
        return  false;
    }

    /**
     * 获取解码器返回的文本，无解码器时返回"NODECODER"
     */
    public String getDecoderName() {
        if (sdk != null) {
            return sdk.getText();
        } else {
            return "NODECODER";
        }
    }

    public String getResult() {
        if (sdk != null) {
            return sdk.getText();
        }

        return "NODECODER";
    }

    public String getFormatName() {
        if (sdk != null) {
            return sdk.getCodeType();
        }

        return "NODECODER";
    }

    /**
     * 获取解码器返回的字节数组
     */
    public byte[] getFormatList() {
        if (sdk != null) {
            return sdk.getResultBytes();
        } else {
            return null;
        }
    }

    /**
     * 判断识别引擎
     */
    public String getDecoderType() {
        if (sdk != null) {
            return sdk.getCodeType();
        } else {
            return "NODECODER";
        }
    }

    /**
     * 获取解码器返回的字节数组
     */
    public byte[] getCurrentFormatList() {
        if (sdk != null) {
            return sdk.getResultBytes();
        } else {
            return null;
        }
    }

    /**选择是否开启Codabar加强识别模式*/
    public void setOption1(boolean bOption) {
        // These setters need sdk to be non-null; they call it without the check used by the decode
        // and getter methods.
        sdk.setCodabarPre(bOption);
    }

    /**选择是否开启MSI加强识别模式*/
    public void setOption2(boolean bOption) {
        sdk.setMSIPre(bOption);
    }

    /**选择是否开启Code11加强识别模式*/
    public void setOption3(boolean bOption) {
        sdk.setCode11Pre(bOption);
    }

    /**选择是否开启Code39加强识别模式*/
    public void setOption4(boolean bOption) {
        sdk.setCode39Pre(bOption);
    }

    /**选择是否开启黑白条反转模式 */
    public void setOption5(boolean bOption) {
        sdk.setInverseColorBar(bOption);
    }

    /**
     * 选择是否开启图像处理模式
     */
    public void setOption6(boolean bOption) {
        sdk.setImageProcessMode(bOption);
    }

    /**
     * 设置选项位H
     */
    public void setOption7(boolean bOption) {
        sdk.setUnsupportedFlag(bOption);
    }

    /**
     * 设置选项位G
     */
    public void setOption8(boolean bOption) {
        sdk.setUnsupportedMode(bOption);
    }
}
