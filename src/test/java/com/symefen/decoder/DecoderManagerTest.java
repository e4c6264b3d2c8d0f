/*
 * Exercises the decode path. A licence is granted through ShadowDecoderNative and a licence file
 * is written, then ZXing-drawn QR, Code 128 and Data Matrix frames are decoded through
 * DecoderManager directly, through its Bundle form and through DecodeUtils. Without a granted
 * licence decoding is refused. DecodeUtils hands each result bean to its listener, returns null on
 * bad input and saves a failed frame in the given directory as an 8-bit grayscale BMP. The last
 * test checks the byte test that decides between UTF-8 and GBK for result text.
 */
package com.symefen.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.symefen.TestSupport;
import com.symefen.codelib.bean.DecodeResultBean;
import com.symefen.codelib.decoder.DecoderManager;
import com.symefen.codelib.utils.DecodeUtils;
import com.symefen.codelib.utils.LicenseConfigUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import com.symefen.stubs.ShadowDecoderNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecoderManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void grantedLicenceDecodesQrCodeThroughManager() throws Exception {
        ShadowDecoderNative.grantLicence();
        TestSupport.licenceFile();
        DecoderManager manager = DecoderManager.getInstance(context);

        assertTrue(manager.decode(TestSupport.frame("hello scan", BarcodeFormat.QR_CODE, 640, 480),
                640, 480));
        assertEquals("hello scan", manager.getResult());
        assertEquals("QR", manager.getFormatName());
    }

    @Test
    public void withoutLicenceDecodeIsRefused() throws Exception {
        TestSupport.licenceFile();
        DecoderManager manager = DecoderManager.getInstance(context);
        Bundle frame = new Bundle();
        // The Bundle form reads the frame under the data, width and height keys.
        frame.putByteArray("data", TestSupport.frame("x", BarcodeFormat.QR_CODE, 640, 480));
        frame.putInt("width", 640);
        frame.putInt("height", 480);

        // The licence file alone is not enough; without grantLicence decode returns false.
        assertFalse(manager.decode(frame));
    }

    @Test
    public void decodeUtilsHandsTheBeanToItsListenerAndSavesFailedFramesAsBmp() throws Exception {
        ShadowDecoderNative.grantLicence();
        TestSupport.licenceFile();
        DecodeUtils utils = new DecodeUtils(context);
        DecodeResultBean[] handed = new DecodeResultBean[1];
        utils.setDecodeResult(result -> handed[0] = result);
        File dir = Files.createTempDirectory("fail").toFile();

        DecodeResultBean bean = utils.decode(
                TestSupport.frame("12345678", BarcodeFormat.CODE_128, 320, 240), 320, 240,
                dir.getPath() + "/");
        assertSame(bean, handed[0]);
        assertTrue(bean.isResult());
        assertEquals("12345678", bean.getText());
        assertEquals("CODE128", bean.getFormatName());
        assertArrayEquals("12345678".getBytes(), bean.getRawData());
        // A successful decode writes nothing to the failure directory.
        assertEquals(0, dir.list().length);

        // A 4x2 gradient with no barcode, so decode fails and the frame is saved; pixel i holds
        // i*30, e.g. pixel 7 is 210.
        byte[] frame = new byte[4 * 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i * 30);
        }
        assertFalse(utils.decode(frame, 4, 2, dir.getPath() + "/").isResult());
        byte[] bmp = Files.readAllBytes(dir.listFiles()[0].toPath());
        // A 54-byte header, a 256-entry palette of 4 bytes each (1024), then 2 rows of 4 bytes,
        // which is already a multiple of 4, so no padding: 1086 bytes.
        assertEquals(54 + 1024 + 8, bmp.length);
        assertEquals('B', bmp[0]);
        // Width sits at 0x12, height at 0x16 and bits per pixel at 0x1c, all little-endian, so
        // small values are in the first byte.
        assertEquals(4, bmp[0x12]);
        assertEquals(2, bmp[0x16]);
        assertEquals(8, bmp[0x1c]);
        // Palette entry 200 starts at 0x36 + 800 and is grey, so its first byte is 200.
        assertEquals((byte) 200, bmp[0x36 + 200 * 4]);
        // rows bottom-up: the file's first row is the frame's last
        assertArrayEquals(Arrays.copyOfRange(frame, 4, 8), Arrays.copyOfRange(bmp, 1078, 1082));
    }

    @Test
    public void badInputGivesNull() {
        DecodeUtils utils = new DecodeUtils(context);

        // Null data, zero width or zero height give null rather than a failed bean; the last call
        // uses the overload with an extra boolean.
        assertNull(utils.decode(null, 640, 480, ""));
        assertNull(utils.decode(new byte[10], 0, 480, ""));
        assertNull(utils.decode(new byte[10], 640, 0, false, ""));
    }

    @Test
    public void bundleAndByteDecodeAgree() throws Exception {
        ShadowDecoderNative.grantLicence();
        TestSupport.licenceFile();
        DecoderManager manager = DecoderManager.getInstance(context);
        byte[] data = TestSupport.frame("same", BarcodeFormat.DATA_MATRIX, 320, 240);
        Bundle frame = new Bundle();
        frame.putByteArray("data", data);
        frame.putInt("width", 320);
        frame.putInt("height", 240);

        assertTrue(manager.decode(frame));
        // getDecoderName after the Bundle decode is compared with getResult after the byte decode,
        // so both must yield the decoded text.
        String bundleText = manager.getDecoderName();
        assertTrue(manager.decode(data, 320, 240));
        assertEquals(bundleText, manager.getResult());
        // Data Matrix is reported as DM.
        assertEquals("DM", manager.getDecoderType());
    }

    @Test
    public void resultTextIsReadAsUtf8OrGbk() {
        byte[] utf8 = "条码扫描".getBytes(StandardCharsets.UTF_8);
        byte[] gbk = "条码扫描".getBytes(Charset.forName("GBK"));

        // UTF-8 Chinese uses three-byte sequences and counts as mostly multibyte; the same text in
        // GBK, plain ASCII and an empty array do not.
        assertTrue(LicenseConfigUtils.isMostlyMultibyte(utf8));
        assertFalse(LicenseConfigUtils.isMostlyMultibyte(gbk));
        assertFalse(LicenseConfigUtils.isMostlyMultibyte("plain".getBytes()));
        assertFalse(LicenseConfigUtils.isMostlyMultibyte(new byte[0]));
    }
}
