/*
 * Tests older codelib classes under Robolectric, with native decoding supplied by the decoder
 * shadow. setUp gives each test four things: a licence server stub, a fresh device state, a new
 * temporary boot-block directory, and a receiver that copies the "result" extra of every
 * CODELIB_UPDATE_ACTION broadcast into results. Broadcasts reach that receiver only when the main
 * looper runs, so tests idle it before reading results. Work done on other threads is polled for
 * with a bounded wait.
 */
package com.symefen.older;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;
import com.symefen.TestSupport;
import com.symefen.codelib.bean.AesHexCipher;
import com.symefen.codelib.decoder.CodeFormatManager;
import com.symefen.codelib.decoder.CodeUtils;
import com.symefen.codelib.decoder.Decoder;
import com.symefen.codelib.util.BeepPlayer;
import com.symefen.codelib.util.DeviceIds;
import com.symefen.codelib.util.LicenseManager;
import com.symefen.stubs.LicenseServerStub;
import com.symefen.stubs.ShadowDecoderNative;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OlderPartTest {
    private LicenseServerStub server;
    private Context context;
    /**
     * Written only on the main thread as broadcasts are delivered; -1 marks a broadcast that
     * carried no result extra.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.licenceServer();
        TestSupport.freshDevice();
        context = RuntimeEnvironment.getApplication();
        // bootBlockDir is static, so each test points it at its own new directory and cannot see a
        // licence file written by another test. The trailing slash matters because file names are
        // appended to it directly.
        DeviceIds.bootBlockDir = Files.createTempDirectory("boot").toString() + "/";
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getIntExtra("result", -1));
            }
        }, new IntentFilter(LicenseManager.CODELIB_UPDATE_ACTION));
    }

    @Test
    public void decoderReadsA640x480Frame() throws Exception {
        // Without this the shadow's decode answers 1 and no frame can be read; decoding is then
        // expected to work while isActivated is still false.
        ShadowDecoderNative.grantLicence();
        Decoder decoder = Decoder.getInstance(context);
        assertFalse(decoder.isActivated());
        Bundle frame = new Bundle();
        frame.putByteArray("data", TestSupport.frame("older", BarcodeFormat.QR_CODE, 640, 480));

        assertTrue(decoder.decode(frame));
        assertEquals("older", decoder.getResult());
        assertEquals("QR", decoder.getFormatName());
        // The expected version is the shadow's getAPIRevision "1.0" and getDecoderRevision "zxing"
        // joined by a dash.
        assertEquals("1.0-zxing", decoder.getVersion());
    }

    @Test
    public void activationReportsMissingLicenceThenServerRefusalAsBroadcasts() throws Exception {
        Decoder decoder = Decoder.getInstance(context);
        // No licence file is written in this test, so activation fails and a NO_LICENSE broadcast
        // is queued; idling the looper delivers it.
        assertFalse(decoder.activateLicense());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(CodeUtils.NO_LICENSE), results);

        results.clear();
        // The demo activation answers true at once and its server exchange ends later. The loop
        // therefore polls up to 100 times at 100 ms, about 10 seconds, idling the looper each
        // time.
        assertTrue(decoder.activateDemoLicense());
        for (int i = 0; i < 100 && !results.contains(CodeUtils.COMM_EXCEPTION); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(results.contains(CodeUtils.COMM_EXCEPTION));
        // The stub refuses every call with result 1; a single auth/connect hit shows the refusal
        // was reported without a second request.
        assertEquals(1, (int) server.hits.get("auth/connect"));
    }

    @Test
    public void requestBodiesAreEncryptedWithTheKeyOfEachCall() throws Exception {
        // The same key and text must give the same hex string and a different key a different one,
        // so encryption must be deterministic per key.
        String first = AesHexCipher.encrypt("key-one!", "same text");

        assertNotEquals(first, AesHexCipher.encrypt("key-two!", "same text"));
        assertEquals(first, AesHexCipher.encrypt("key-one!", "same text"));
    }

    @Test
    public void codeFormatManagerKeepsItsFormats() {
        CodeFormatManager formats = CodeFormatManager.getInstance(context);

        // The format array has 45 entries, indexes 0 to 44 (the all-zero array expected below has
        // that length), so index 45 is refused.
        assertFalse(formats.enableFormat(45));
        assertTrue(formats.disableFormat(0));
        // The argument is stored with a trailing slash, "1/2" becoming "1/2/", under key
        // codeformat in the private preferences file database; entry 2 of the array then reads 1.
        formats.setFormats("1/2");
        assertEquals("1/2/", context.getSharedPreferences("database", Context.MODE_PRIVATE)
                .getString("codeformat", null));
        assertEquals(1, formats.getFormats()[2]);
        assertTrue(formats.setAllFormats(false));
        assertArrayEquals(new byte[45], formats.getFormats());
    }

    @Test
    public void beepPlayerVibratesOnRequest() throws Exception {
        BeepPlayer player = BeepPlayer.getInstance(context);
        player.requestBeep(false, true);
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        // The vibration is started on another thread, so the test waits until the shadow vibrator
        // records a duration before checking it is 50 ms.
        TestSupport.waitUntil(() -> shadowOf(vibrator).getMilliseconds() != 0);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        player.stop();
    }

    @Test
    public void beepWithoutToneGeneratorPlaysOnceFromTheSoundPool() throws Exception {
        BeepPlayer player = BeepPlayer.getInstance(context);
        // Clearing the static toneGenerator sends the beep through the sound pool; pendingPlay
        // falling back to false shows the queued play was taken.
        ReflectionHelpers.setStaticField(BeepPlayer.class, "toneGenerator", null);
        player.requestBeep(true, false);
        TestSupport.waitUntil(() -> !(boolean) ReflectionHelpers.getField(player, "pendingPlay"));

        assertFalse(ReflectionHelpers.getField(player, "pendingPlay"));
        player.stop();
    }

    @Test
    public void deviceIdsAndLicenceChecksGiveTheirCodes() throws Exception {
        DeviceIds ids = DeviceIds.getInstance();
        ids.init(context);
        // The id must begin with the MAC without colons, reversed, in lower case: MAC 00:1A:2B
        // gives 001A2B, reversed B2A100, so the id starts b2a100.
        String mac = DeviceIds.getMacAddress().replace(":", "");
        String id = DeviceIds.buildAndroidId();
        assertEquals(new StringBuilder(mac).reverse().toString().toLowerCase(),
                id.substring(0, mac.length()));
        assertEquals(3456, DeviceIds.mixDigits(3));
        assertFalse(ids.hasLicFile());
        // Once this 128-byte file exists at bootBlockDir plus licFileSuffix, hasLicFile reports
        // true and needsActivation still reports true.
        Files.write(new File(DeviceIds.bootBlockDir + DeviceIds.licFileSuffix).toPath(),
                new byte[128]);
        assertTrue(ids.hasLicFile());
        assertTrue(ids.needsActivation(context));

        LicenseManager licence = new LicenseManager(context);
        assertEquals(LicenseManager.CODELIB_OK, licence.checkLicenseState());
        assertTrue(licence.isLicenseValid(context));
        // Two remaining days are saved and Robolectric's clock is moved two days on; the licence
        // is then invalid and .update.dat in the files directory holds "expired".
        licence.saveRemainingDays(context, "2");
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        assertFalse(licence.isLicenseValid(context));
        assertEquals("expired", new String(Files.readAllBytes(
                new File(context.getFilesDir(), ".update.dat").toPath())));
    }
}
