package com.symefen.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.symefen.TestSupport;
import com.symefen.codelib.decoder.DecoderManager;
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
        frame.putByteArray("data", TestSupport.frame("x", BarcodeFormat.QR_CODE, 640, 480));
        frame.putInt("width", 640);
        frame.putInt("height", 480);

        assertFalse(manager.decode(frame));
    }
}
