/*
 * Runs the licence activation flow against a local LicenseServerStub and records every listener
 * callback as a short string in heard, so tests assert on what was reported rather than on
 * internal state. setUp starts or reuses the server, resets the device, points the licence path at
 * a missing file and gives Wi-Fi a MAC. Activation finishes off the main thread and reaches the
 * receiver by broadcast, so tests idle the main looper, and settle also waits on
 * LicenseActivator.busy, before reading heard.
 */
package com.symefen.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.symefen.TestSupport;
import com.symefen.codelib.decoder.CodeUtils;
import com.symefen.codelib.license.LicenseActivator;
import com.symefen.codelib.utils.LicenseHelper;
import com.symefen.stubs.LicenseServerStub;
import com.symefen.stubs.ShadowDecoderNative;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private LicenseServerStub server;
    private Context context;
    /**
     * Callbacks in arrival order, one short string each; tests clear it between phases.
     */
    private final List<String> heard = new ArrayList<>();

    private final CodeUtils.IActivateListener listener = new CodeUtils.IActivateListener() {
        @Override
        public void onActivateState(boolean state) {
            heard.add("state " + state);
        }

        @Override
        public void onActivateResult(int code, String msg) {
            heard.add("result " + code);
        }

        @Override
        public void onActivateProcess(String msg) {
            heard.add("process " + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.licenceServer();
        TestSupport.freshDevice();
        context = RuntimeEnvironment.getApplication();
        // Nothing here creates the none directory, so no licence file is found unless a test
        // writes one with TestSupport.licenceFile.
        CodeUtils.setLicPathName(context.getFilesDir().getPath() + "/none", "reserve2");
        wifiMac("aa:bb:cc:dd:ee:01");
    }

    private void wifiMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    private void noNetwork() {
        // A null active network makes the device look offline.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Lets the activation task finish and its broadcasts reach the receiver. */
    private void settle() throws InterruptedException {
        // Up to 300 rounds of 100 ms, about 30 s; each round first runs posted main-thread work,
        // then stops once busy is false.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // busy is a private static field read by reflection; renaming it makes settle throw.
            if (!(boolean) ReflectionHelpers.getStaticField(LicenseActivator.class, "busy")) {
                return;
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void serverRefusalsAndTimeoutReachTheListener() throws Exception {
        CodeUtils codeUtils = new CodeUtils(context);
        assertTrue(codeUtils.tryActivateBarcode(listener));
        settle();
        // The getter is refused, and the library asks five times before reporting failure.
        assertEquals(5, (int) server.hits.get("aus/lic/getter"));
        assertTrue(heard.contains("process Downloading..."));
        assertTrue(heard.contains("process code:1 refused"));
        assertTrue(heard.contains("state false"));

        heard.clear();
        // The validate path starts with auth/connect, also tried five times, and ends in
        // RESULT_MSG_APPLY.
        assertTrue(codeUtils.tryActivateBarcodeWithValidate(listener));
        settle();
        assertEquals(5, (int) server.hits.get("auth/connect"));
        assertTrue(heard.contains("result " + CodeUtils.RESULT_MSG_APPLY));

        // With the server stopped, connections fail, which is reported as a timeout and never as
        // apply.
        server.stop();
        heard.clear();
        assertTrue(codeUtils.tryActivateBarcodeWithValidate(listener));
        settle();
        assertTrue(heard.contains("result " + CodeUtils.RESULT_MSG_TIMEOUT));
        assertFalse(heard.contains("result " + CodeUtils.RESULT_MSG_APPLY));
    }

    @Test
    public void noNetworkIsReported() {
        noNetwork();

        new CodeUtils(context).tryActivateBarcode(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("result " + CodeUtils.RESULT_MSG_NO_NETWORK));
    }

    @Test
    public void withoutMacActivationWaitsForWifi() {
        noNetwork();
        wifiMac("02:00:00:00:00:00");

        // With this MAC, activation does not start: it returns false and reports nothing yet.
        assertFalse(new CodeUtils(context).tryActivateBarcode(listener));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());

        // The Wi-Fi enabled broadcast resumes the waiting activation, which then finds no network.
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("result " + CodeUtils.RESULT_MSG_NO_NETWORK));
    }

    @Test
    public void missingDeviceInformationIsReportedByCode() throws Exception {
        // A serial of 0 is reported as missing device information, while unknown gets a separate
        // code, RESULT_MSG_INVALID_IMEI.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "0");
        new CodeUtils(context).tryActivateBarcode(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("result " + CodeUtils.RESULT_MSG_MISS_DEVICEINFO));

        // Resets between the two cases so the first attempt's state does not carry into the
        // second.
        TestSupport.freshDevice();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        heard.clear();
        new CodeUtils(context).tryActivateBarcode(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("result " + CodeUtils.RESULT_MSG_INVALID_IMEI));
    }

    @Test
    public void activatedOnlyWithGrantedLicenceFileAndTrialLeft() throws Exception {
        CodeUtils codeUtils = new CodeUtils(context);
        TestSupport.licenceFile();
        // A licence file without grantLicence is not enough.
        assertFalse(codeUtils.isBarcodeActivated());

        ShadowDecoderNative.grantLicence();
        assertTrue(codeUtils.isBarcodeActivated());

        LicenseHelper helper = new LicenseHelper(context);
        // Five days left; after three days and one second the check still passes and toasts the 2
        // days remaining, 5 minus 3.
        helper.saveRemainDays(context, "5");
        ShadowSystemClock.advanceBy(Duration.ofDays(3).plusSeconds(1));
        assertTrue(codeUtils.isBarcodeActivated());
        assertEquals("remaining 2days", ShadowToast.getTextOfLatestToast());

        // Three days left; another three days and a second use them up, so activation is refused
        // and the stored date is reset to 0.
        helper.saveRemainDays(context, "3");
        ShadowSystemClock.advanceBy(Duration.ofDays(3).plusSeconds(1));
        assertFalse(codeUtils.isBarcodeActivated());
        assertEquals(0L, context.getSharedPreferences("database", Context.MODE_PRIVATE)
                .getLong("date", -1));
    }
}
