/*
 * Drives license activation against a remote server. Every flow first posts a login request to get
 * a token, then posts registration or license requests built by RequestBuilder, and reports
 * progress through LicenseManager broadcasts. update and updateForDemoAPK start an ActivateTask,
 * which calls back into activate or registerWithValidity on a worker thread. The static inProgress
 * flag, set and cleared by that task, keeps a second flow from starting meanwhile. All HTTP
 * traffic goes through postJson, and checkResponseCode screens its string result before any JSON
 * is parsed.
 */
package com.symefen.codelib.net;

import android.content.Context;
import android.util.Base64;

import com.symefen.codelib.util.DeviceIds;
import com.symefen.codelib.util.LicenseManager;
import com.symefen.codelib.util.Logger;
import com.symefen.codelib.bean.ActivationResult;
import com.symefen.codelib.bean.LoginResult;
import com.symefen.codelib.bean.RegResult;
import com.symefen.codelib.utils.LicenseConfigUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PostUtils {

    /**
     * Paths are appended with no separator, so this value must end with a slash for baseUrl +
     * "auth/connect" to form a valid URL.
     */
    private static String baseUrl = LicenseConfigUtils.getServerUrl();
    private static String validatePath = "activator/validate";
    private static String registerPath = "activator/request";
    private static String connectPath = "auth/connect";


    private RequestBuilder requestBuilder;
    private LicenseManager statusView;
    /**
     * Static, so each new PostUtils replaces it; saveLicense writes the license file through
     * whichever context was set last.
     */
    private static Context appContext;
    /**
     * Package-private so ActivateTask can set and clear it; the update methods only read it.
     */
    static boolean inProgress = false;
    /**
     * Filled by saveLicense and read by registerWithValidity for the success message; being
     * static, a value from an earlier run stays until it is overwritten.
     */
    private static String validDaysLeft = "";


    public PostUtils(Context context) {
        requestBuilder = new RequestBuilder(context);
        statusView = new LicenseManager(context);
        setContext(context);
    }

    private void setContext(Context context) {
        appContext = context;
    }

    public void update() {
        // A call made while a task is running is logged and dropped, not queued.
        if (inProgress == false) {
            new ActivateTask(this).execute(0);
        } else {
            Logger.logError("In processing");
        }
    }

    public void updateForDemoAPK() {
        if (inProgress == false) {
            new ActivateTask(this).execute(1);
        } else {
            Logger.logError("In processing");
        }
    }


    /**
     * Returns the login token or an empty string. Empty covers a bad URL, a failed post or non-200
     * status (flagged by checkResponseCode), and a login result other than 0, and callers treat it
     * as the one failure signal.
     */
    private String fetchToken() {
        try {
            String jString = requestBuilder.buildLoginRequest();
            URL vUrl = new URL(baseUrl + connectPath);
            String result = postJson(vUrl, jString);
            int code = checkResponseCode(result);
            if (code == 0) {
                LoginResult cResult = requestBuilder.parseLoginResult(result);
                if (cResult.getResult() == 0) {
                    return cResult.getToken();
                }
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        return "";
    }


    /**
     * Gets a token first; a missing token ends the flow with result broadcast 2, otherwise
     * submitRegistration sends its own broadcasts.
     */
    final void activate() {
        statusView.sendMessageBroadcast("Activating...");
        String token = fetchToken();
        if (token.isEmpty()) {
            statusView.sendResultBroadcast(2);
            return;
        }
        submitRegistration(token);
    }

    final void registerWithValidity() {
        Logger.logDebug("RegisterWithValidity");
        statusView.sendMessageBroadcast("Activating...");
        String token = fetchToken();
        if (token.isEmpty()) {
            statusView.sendResultBroadcast(2);
            return;
        }
        // && short-circuits, so submitRegistration runs only after saveLicense returned true; the
        // success message needs both.
        if (saveLicense(token)&&submitRegistration(token)) {
            if (!validDaysLeft.isEmpty()) {
                statusView.sendMessageBroadcast("Barcode Activation Success. \n Validation days left: " + validDaysLeft);
            } else {
                statusView.sendMessageBroadcast("Barcode Activation Success.");
            }
        }
        // Sent on every path that obtained a token, after any messages above, however the two
        // steps ended.
        statusView.sendResultBroadcast(1);
    }

    /**
     * Posts to validatePath and returns true only for result 0 with a non-empty checkValue, which
     * is Base64-decoded and passed to writeUpdateFile. Result 1 broadcasts 2; result 2 with text
     * shows the text and broadcasts 10; result 2 without text broadcasts 1 yet returns false.
     */
    private boolean submitRegistration(String token) {
        String jString = requestBuilder.buildRegisterRequest(token);
        String result;
        try {
            URL vUrl = new URL(baseUrl + validatePath);
            result = postJson(vUrl, jString);
            int code = checkResponseCode(result);
            if (code == 0) {
                RegResult cResult = requestBuilder.parseRegResult(result);
                Logger.logDebug("result " + result);
                if (cResult.getResult() == 0) {
                    // success
                    if (cResult.getCheckValue() != null && !cResult.getCheckValue().isEmpty()) {
                        byte[] maskData = Base64.decode(cResult.getCheckValue(), Base64.DEFAULT);
                        statusView.writeUpdateFile(maskData);
                        statusView.sendResultBroadcast(1);
                        return true;
                    }
                } else if (cResult.getResult() == 1) {
                    statusView.sendResultBroadcast(2);
                    return false;
                } else if (cResult.getResult() == 2) {
                    Logger.logDebug("Error " + cResult.getCheckValue());
                    if (cResult.getCheckValue() != null && !cResult.getCheckValue().isEmpty()) {
                        statusView.sendMessageBroadcast(cResult.getCheckValue());
                        statusView.sendResultBroadcast(10);
                        return false;
                    } else {
                        statusView.sendResultBroadcast(1);
                    }
                }
            } else {
                // Reached for a non-200 status or an empty body.
                statusView.sendResultBroadcast(2);
            }


        } catch (Exception ex) {
            // JSON parsing or Base64 decoding errors also end here and report 2.
            ex.printStackTrace();
            statusView.sendResultBroadcast(2);
        }

        return false;
    }

    /**
     * Posts to registerPath. Only result 0 with content stores that content in a private file,
     * records the valid days and returns true. Every other outcome shows a message and returns
     * false, and exceptions are printed and swallowed.
     */
    private boolean saveLicense(String token) {
        boolean result = false;
        try {
            String jString = requestBuilder.buildLicenseRequest(token);
            URL vUrl = new URL(baseUrl + registerPath);
            String sresult = postJson(vUrl, jString);
            int code = checkResponseCode(sresult);
            if (code == 0) {
                ActivationResult cResult = requestBuilder.parseLicenseResult(sresult);
                Logger.logDebug("result " + sresult);
                if (cResult.getResult() == 0) {
                    if (cResult.getContent() != null && !cResult.getContent().isEmpty()) {
                        // Write white list
                        Logger.logDebug("save white list");
                        String mac = DeviceIds.getMacAddress().replaceAll(":", "");
                        String id = DeviceIds.buildAndroidId();
                        // Joins the device id and the colon-free MAC, e.g. id abc with MAC
                        // 00:11:22:33:44:55 gives abc_001122334455.lic.
                        String licName = id + "_" + mac + ".lic";
                        FileOutputStream fos = null;
                        // MODE_PRIVATE replaces any earlier file with the same name.
                        fos = appContext.openFileOutput(licName, Context.MODE_PRIVATE);
                        fos.write(cResult.getContent().getBytes());
                        fos.close();
                        Logger.logDebug("validate " + cResult.getValidDays());
                        // A missing validDays is stored as "0", so saveRemainingDays and the
                        // success message never get null.
                        if (cResult.getValidDays() != null) {
                            validDaysLeft = cResult.getValidDays();
                        } else {
                            validDaysLeft = "0";
                        }
                        statusView.saveRemainingDays(appContext, validDaysLeft);
                        result = true;
                    } else {
                        statusView.sendMessageBroadcast("Empty response");
                    }
                } else if (cResult.getResult() == 1) {
                    if (cResult.getContent() != null) {
                        statusView.sendMessageBroadcast(cResult.getContent());
                    } else {
                        statusView.sendMessageBroadcast("Please retry");
                    }
                } else if (cResult.getResult() == 2) {
                    Logger.logDebug("Error " + cResult.getContent());
                    if (cResult.getContent() != null && !cResult.getContent().isEmpty()) {
                        statusView.sendMessageBroadcast(cResult.getContent());
                    } else {
                        statusView.sendMessageBroadcast("Unknow error");
                    }
                }
            } else {
                statusView.sendMessageBroadcast("Fail to connect server");
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns 16 when postJson's output carries the "CODE:" prefix of a non-200 status or is
     * empty, and 0 otherwise. 0 only means a body arrived, not that its JSON is valid. Example: a
     * 500 reply becomes "CODE:500", which gives 16.
     */
    private int checkResponseCode(String scode) {
        try {
            if (scode.contains("CODE:")) {
                return 16;
            }
            if (scode.equals("")) {
                return 16;
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the response body on HTTP 200, "CODE:" plus the status on any other status, and an
     * empty string on an exception, so the result is never null.
     */
    private String postJson(URL vUrl, String jString) {
        String result = "";
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) vUrl.openConnection();
            urlConnection.setRequestMethod("POST");
            // Both timeouts are in milliseconds, so connecting and reading may each wait 10
            // seconds.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("accept", "*/*");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

            String string = jString;
            OutputStream out = urlConnection.getOutputStream();
            out.write(string.getBytes());
            out.flush();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                byte[] buffer = new byte[1024];
                // Reads in 1 KB chunks until read returns -1 at the end of the stream.
                while ((len = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                in.close();
                baos.close();
                result = new String(baos.toByteArray());
                return result;
            } else {
                result = "CODE:" + String.valueOf(urlConnection.getResponseCode());
                Logger.logDebug("code:" + urlConnection.getResponseCode());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return result;
        }
        Logger.logDebug("get response " + result);
        return result;
    }
}
