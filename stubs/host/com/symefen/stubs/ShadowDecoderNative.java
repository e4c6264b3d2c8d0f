/*
 * Stand-in for the native decoder library (libsynochip_qrcode, syno_jni) behind DecoderNative,
 * which cannot be loaded here: a Robolectric shadow. Barcodes are found with ZXing among the
 * formats switched on in the format array (index = CodeID). The licence stays in force:
 * connectDecoderLibrary and signature refuse, and decode answers 1 (no permission), until a
 * test's own call to grantLicence().
 */
package com.symefen.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.symefen.codesetting.hsm.hw.DecoderNative;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(DecoderNative.class)
public class ShadowDecoderNative {
    /** ZXing's format for each CodeID; null where ZXing has none. */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.ITF, null, null, null,
            null, BarcodeFormat.RSS_14, null, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.QR_CODE,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, null, BarcodeFormat.AZTEC};

    private static boolean licensed;
    private static String key;
    private static final String SECRET = UUID.randomUUID().toString().replace("-", "");

    /** The only way to grant the licence: a test's own call. */
    public static void grantLicence() {
        licensed = true;
    }

    @Resetter
    public static void reset() {
        licensed = false;
    }

    @Implementation
    protected int connectDecoderLibrary() {
        return licensed ? 0 : 1;
    }

    @Implementation
    protected int signature(Object data, byte[] sign) {
        return licensed && sign != null && sign.length > 0 ? 0 : 1;
    }

    @Implementation
    protected int decode(byte[] yuv, int width, int height, byte[] bytes, int[] qrCodeNum,
            byte[] qrBytes) {
        if (!licensed) {
            return 1;
        }
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int id = 0; id < FORMATS.length && id < qrBytes.length; id++) {
            if (qrBytes[id] == 1 && FORMATS[id] != null && !formats.contains(FORMATS[id])) {
                formats.add(FORMATS[id]);
            }
        }
        if (formats.isEmpty()) {
            return -1;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false))),
                    hints);
            byte[] text = result.getText().getBytes(StandardCharsets.UTF_8);
            int length = Math.min(text.length, bytes.length);
            System.arraycopy(text, 0, bytes, 0, length);
            qrCodeNum[0] = length;
            qrCodeNum[1] = codeId(result.getBarcodeFormat()) + 1;
            return 0;
        } catch (ReaderException e) {
            return -1;
        }
    }

    private static int codeId(BarcodeFormat format) {
        for (int id = 0; id < FORMATS.length; id++) {
            if (FORMATS[id] == format) {
                return id;
            }
        }
        return -1;
    }

    @Implementation
    protected int nativeReadFile(String licPath, byte[] sign) {
        try (FileInputStream in = new FileInputStream(licPath)) {
            in.read(sign);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int encode(byte[] bytes, int length, byte[] out, int[] size) {
        int n = Math.min(length, out.length);
        System.arraycopy(bytes, 0, out, 0, n);
        size[0] = n;
        return 0;
    }

    /** A PKCS#8 RSA private key (1024 bit) in Base64, made once per run. */
    @Implementation
    protected synchronized String nativeGetKey() throws NoSuchAlgorithmException {
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            key = Base64.getEncoder().encodeToString(
                    generator.generateKeyPair().getPrivate().getEncoded());
        }
        return key;
    }

    @Implementation
    protected String getSecret() {
        return SECRET;
    }

    @Implementation
    protected String getAPIRevision() {
        return "1.0";
    }

    @Implementation
    protected String getDecoderRevision() {
        return "zxing";
    }
}
