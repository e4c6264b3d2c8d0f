/*
 * Checks the CodeUtils settings layer on a freshly reset device. Enabling and disabling formats
 * changes both the slash-separated list stored under codeformat in the database preferences and
 * what DecoderManager decodes. Format ids outside 0..51 are refused, DecoderManager options flip
 * entries of the 52-entry format array, and static settings cover logging, licence path, licence
 * mode, version and server URL. setUp resets the singletons first, so settings do not leak between
 * tests.
 */
package com.symefen.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.symefen.TestSupport;
import com.symefen.codelib.decoder.CodeID;
import com.symefen.codelib.decoder.CodeUtils;
import com.symefen.codelib.decoder.DecoderManager;
import com.symefen.codelib.util.Logger;
import com.symefen.codelib.utils.LicenseConfigUtils;
import com.symefen.codelib.utils.LicenseManager;
import com.symefen.stubs.ShadowDecoderNative;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CodeUtilsTest {
    private Context context;
    private CodeUtils codeUtils;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        context = RuntimeEnvironment.getApplication();
        codeUtils = new CodeUtils(context);
    }

    /**
     * The persisted format string, or null if none was saved.
     */
    private String stored() {
        return context.getSharedPreferences("database", Context.MODE_PRIVATE)
                .getString("codeformat", null);
    }

    @Test
    public void formatSwitchedOffIsNoLongerFound() throws Exception {
        ShadowDecoderNative.grantLicence();
        TestSupport.licenceFile();
        DecoderManager manager = DecoderManager.getInstance(context);
        byte[] frame = TestSupport.frame("fmt", BarcodeFormat.QR_CODE, 320, 240);
        // Baseline: with a granted licence the QR frame decodes before any format change.
        assertTrue(manager.decode(frame, 320, 240));

        assertTrue(codeUtils.disableCodeFormat(CodeID.QR));
        // QR is id 17 in the stored list; slashes on both sides keep 17 from matching inside a
        // longer id.
        assertFalse(stored().contains("/17/"));
        assertFalse(manager.decode(frame, 320, 240));

        // Setting a whole list replaces the old one; the stored form gains a trailing slash, so
        // every id is followed by one.
        codeUtils.setBarcodeFormat("0/5/17");
        assertEquals("0/5/17/", stored());
        assertTrue(manager.decode(frame, 320, 240));
    }

    @Test
    public void formatIdsOutOfRangeAreRefused() {
        // Valid ids are 0..51: -1, -3 and 52 are refused, while 51, the last, is accepted.
        assertFalse(codeUtils.enableCodeFormat(-1));
        assertFalse(codeUtils.disableCodeFormat(-3));
        assertFalse(codeUtils.enableCodeFormat(52));
        assertTrue(codeUtils.enableCodeFormat(51));
    }

    @Test
    public void allDefaultAndNoneFormats() {
        // Disabling all formats stores an empty string rather than removing the key.
        assertTrue(codeUtils.enableAllFormats(false));
        assertEquals("", stored());
        assertEquals(0, codeUtils.getCurrentCodeFormatList()[CodeID.CODEEAN13]);
        assertTrue(codeUtils.setToDefaultFormat());
        // The default list holds one byte per id, 52 in all, with id 51 enabled.
        assertEquals(52, codeUtils.getCurrentCodeFormatList().length);
        assertEquals(1, codeUtils.getCurrentCodeFormatList()[51]);
    }

    @Test
    public void decoderOptionsSetTheirFlags() {
        DecoderManager manager = DecoderManager.getInstance(context);
        manager.setOption1(true);
        manager.setOption2(true);
        manager.setOption3(true);
        manager.setOption4(true);
        manager.setOption5(true);
        manager.setOption6(true);
        byte[] flags = codeUtils.getCurrentCodeFormatList();
        // Options 1 to 6 map to flags 45, 46, 47, 48, 49 and 51, skipping 50.
        for (int flag : new int[] {45, 46, 47, 48, 49, 51}) {
            assertEquals("flag " + flag, 1, flags[flag]);
        }
        manager.setOption2(false);
        // Turning option 2 off clears its flag 46 again.
        assertEquals(0, codeUtils.getCurrentCodeFormatList()[46]);
    }

    @Test
    public void librarySettings() throws Exception {
        ShadowLog.clear();
        CodeUtils.enableDebug(true);
        CodeUtils.setLicPathName("/data/lic", "name.lic");
        // The base path comes back with a trailing slash added.
        assertEquals("/data/lic/", LicenseConfigUtils.getLicBasePath());
        assertEquals("name.lic", LicenseConfigUtils.getLicSubPath());
        // enableDebug turns on output under the CodeLibLog tag; Logger writes under a separate
        // tag, Symefen.
        assertFalse(ShadowLog.getLogsForTag("CodeLibLog").isEmpty());
        Logger.logDebug("older part logs too");
        assertFalse(ShadowLog.getLogsForTag("Symefen").isEmpty());

        assertTrue(CodeUtils.setLicenseMode(CodeUtils.LICENSE_TIMELIMITED));
        // LICENSE_TIMELIMITED has the value 1.
        assertEquals(1, CodeUtils.getLicenseMode());
        assertEquals("1.0-zxing", CodeUtils.getVersion());

        LicenseConfigUtils.setServerUrl("http://127.0.0.1:1/");
        assertEquals("http://127.0.0.1:1/", LicenseConfigUtils.getServerUrl());
        // Setting null restores a default http URL instead of storing null.
        LicenseConfigUtils.setServerUrl(null);
        assertTrue(LicenseConfigUtils.getServerUrl().startsWith("http://"));
    }

    @Test
    public void customSoPathIsSearchedFirst() throws Exception {
        File dir = Files.createTempDirectory("so").toFile();
        // An empty file with the expected library name is enough for the custom path to be chosen.
        new File(dir, "libsynochip_qrcode.so").createNewFile();
        // Clears the singletons again, so the LicenseManager read below is built after the file
        // exists and after setCustomSoPath.
        TestSupport.freshDevice();
        codeUtils.setCustomSoPath(dir.getPath());

        assertEquals(dir.getPath() + "/libsynochip_qrcode.so",
                LicenseManager.getInstance(context).getSoPath());
    }
}
