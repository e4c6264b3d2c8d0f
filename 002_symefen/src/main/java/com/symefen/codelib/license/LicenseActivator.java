package com.symefen.codelib.license;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.symefen.codelib.bean.GetLicResult;
import com.symefen.codelib.bean.LoginResult;
import com.symefen.codelib.bean.RegResult;
import com.symefen.codelib.bean.ValidateResult;
import com.symefen.codelib.utils.LicenseConfigUtils;
import com.symefen.codelib.utils.LicenseHelper;
import com.symefen.codelib.utils.LicenseManager;
import com.symefen.codelib.utils.RsaCipher;
import com.symefen.codesetting.hsm.hw.DecoderNative;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class LicenseActivator {

    private LicenseApi api;
    private static Context appContext;
    private LicenseHelper notifier;
    private LicenseManager deviceInfo;
    private static boolean busy = false;

    private static String baseUrl = LicenseConfigUtils.getServerUrl();
    private static String requestPath = "activator/request";
    private static String licPath = "aus/lic/getter";
    private static String loginPath = "auth/connect";
    private static String validatePath = "activator/validate";

    private static String remainDays = "";
    
    public LicenseActivator(Context context) {
        api = new LicenseApi(context);
        notifier = new LicenseHelper(context);
        deviceInfo = LicenseManager.getInstance(context);
        setContext(context);
    }
    
    private void setContext(Context context) {
        appContext = context;
    }

    public void startDownloadFlow() {
        if (! busy) {
            new ActivationTask().execute(0);
        } else {
            LicenseConfigUtils.logError("In processing");
        }
    }

    public void startLogin() {
        if (! busy) {
            new ActivationTask().execute(2);
        } else {
            LicenseConfigUtils.logError("In processing");
        }
    }

    public void startActivation() {
        if (! busy) {
            new ActivationTask().execute(1);
        } else {
            LicenseConfigUtils.logError("In processing");
        }
    }

    private String login() {
        try {
            String jsonString = api.buildLoginRequest();
            String result = postJson(new URL(baseUrl + loginPath), jsonString);

            int response = checkResponse(result);
            if (response == 0) {
                LoginResult resultResponse = api.parseLoginResult(result);

                if (resultResponse.getResult() != 0)
                    return  "";

                return  resultResponse.getToken();

            }  else
                return "timeout";

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return "";
    }

    private boolean downloadLicense() {
        boolean secretValid;
        DecoderNative De = new DecoderNative();
        secretValid = De.connect(appContext);
        if (! secretValid) {

            for (int i=0; i < 5; i++) {
                notifier.sendUpdateMessage("Downloading...");

                if (fetchLicense()) {
                    return true;
                }

                notifier.sendUpdateResult(5);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return false;

        } else {
            notifier.sendUpdateMessage("License is granted");
            return true;
        }
    }

    private void loginWithRetry() {

        for (int i=0; i< 5; i++) {
            notifier.sendUpdateMessage("Login...");
            String sessionToken = login();

            if (! sessionToken.isEmpty()) {
                if (validateToken(sessionToken)) {
                    return;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } else {
                notifier.sendUpdateResult(2);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void activateWithRetry() {
        LicenseConfigUtils.logDebug("RegisterWithValidity");

        for (int i=0; i < 5; i++) {

            notifier.sendUpdateMessage("Activating...");
            String sessionToken = login();

            if (sessionToken.isEmpty()) {

                notifier.sendUpdateResult(2);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } else if ("timeout".equals(sessionToken)) {
                notifier.sendUpdateResult(24);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } else {

                if (requestValidity(sessionToken)) {

                    if (validateToken(sessionToken)) {
                        if (! remainDays.isEmpty()) {
                            notifier.sendUpdateMessage("Barcode Activation Success. \n Validation days left: " + remainDays);
                        } else {
                            notifier.sendUpdateMessage("Barcode Activation Success.");
                        }

                        notifier.sendUpdateResult(1);

                        return;
                    } else {
                        notifier.sendUpdateResult(4);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    notifier.sendUpdateResult(4);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private boolean validateToken(String sessionToken) {
        String jsonString = api.buildRegisterRequest(sessionToken);

        try {
            String result = postJson(new URL(baseUrl + validatePath), jsonString);
            int response = checkResponse(result);


            if (response == 0) {
                RegResult resultResponse = api.parseRegResult(result);
                LicenseConfigUtils.logError("result " + result);

                if (resultResponse.getResult() != 0) {
                    if (resultResponse.getResult() == 1) {
                        notifier.sendUpdateResult(2);

                    } else if (resultResponse.getResult() == 2) {

                        LicenseConfigUtils.logDebug("Error " + resultResponse.getCheckValue());
                        if (resultResponse.getCheckValue() != null && !resultResponse.getCheckValue().isEmpty()) {
                            notifier.sendUpdateMessage(resultResponse.getCheckValue());
                            notifier.sendUpdateResult(20);
                        } else {
                            notifier.sendUpdateResult(1);
                        }

                    }

                    return false;
                }
                

                if (resultResponse.getCheckValue() != null && !resultResponse.getCheckValue().isEmpty()) {

                    byte[] lic = Base64.decode(resultResponse.getCheckValue(), Base64.DEFAULT);

                    if (notifier.writeLicenseFile(lic)) {
                        notifier.sendUpdateResult(1);
                        return true;
                    } else {
                        notifier.sendUpdateMessage("112");
                        notifier.sendUpdateResult(4);
                        return false;
                    }
                        

                } else {
                    return false;
                }
                        

            } else {
                notifier.sendUpdateResult(2);
                return false;
            }                    
                    

        } catch (Exception e) {
            e.printStackTrace();

            notifier.sendUpdateResult(2);
            return false;
        }
        
    }

    private boolean requestValidity(String sessionToken) {
        try {
            String jsonString = api.buildValidateRequest(sessionToken);

            String result = postJson(new URL(baseUrl + requestPath), jsonString);

            int response = checkResponse(result);

            if (response == 0) {
                ValidateResult resultResponse = api.parseValidateResult(result);
                LicenseConfigUtils.logDebug("result " + result);


                if (resultResponse.getResult() == 0) {

                    if (resultResponse.getSignValue() != null && !resultResponse.getSignValue().isEmpty()) {

                        LicenseConfigUtils.logDebug("save white list");

                        String shortMac = deviceInfo.getMac().replaceAll(":", "");
                        String androidId = deviceInfo.computeAndroidId();
                        FileOutputStream fout = appContext.openFileOutput(androidId + "_" + shortMac + ".lic", Context.MODE_PRIVATE);
                        fout.write(resultResponse.getSignValue().getBytes());
                        fout.close();

                        LicenseConfigUtils.logDebug("validate " + resultResponse.getRemainValue());

                        if (resultResponse.getRemainValue() != null)
                            remainDays = resultResponse.getRemainValue();
                        else
                            remainDays = "0";

                        notifier.saveRemainDays(appContext, remainDays);
                        return true;
                    } else {
                        notifier.sendUpdateMessage("Empty response");
                    }

                } else if (resultResponse.getResult() == 1) {
                    
                    if (resultResponse.getSignValue() != null) {
                        notifier.sendUpdateMessage(resultResponse.getSignValue());
                    } else {
                        notifier.sendUpdateMessage("Please retry");
                    }

                    
                } else if (resultResponse.getResult() == 2) {
                    LicenseConfigUtils.logDebug("Error " + resultResponse.getSignValue());
                    if (resultResponse.getSignValue() != null && ! resultResponse.getSignValue().isEmpty()) {
                        notifier.sendUpdateMessage(resultResponse.getSignValue());
                    } else {
                        notifier.sendUpdateMessage("Unknow error");
                    }
                }
                
            } else {
                notifier.sendUpdateMessage("Fail to connect server");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean fetchLicense() {

        String jsonString = api.buildLicRequest(appContext);
        LicenseConfigUtils.logDebug("request json: " + jsonString);
        
        try {
            String result = postJson(new URL(baseUrl + licPath), jsonString);
            LicenseConfigUtils.logDebug( "result json: " + result);

            int response = checkResponse(result);

            if (response == 0) {
                GetLicResult resultResponse = api.parseGetLicResult(result);
                LicenseConfigUtils.logDebug("result = " + resultResponse.getResult());

                if (resultResponse.getResult() == 0) {

                    if (resultResponse.getCheckValue() != null && !resultResponse.getCheckValue().isEmpty()) {

                        byte[] encode_result = Base64.decode(resultResponse.getCheckValue(), Base64.DEFAULT);
                        byte[] lic = RsaCipher.decryptBytes(encode_result);

                        if (LicenseHelper.writeLic(lic)) {
                            notifier.sendUpdateMessage("Save Success");
                            return true;
                        } else {
                            notifier.sendUpdateMessage("112");
                            notifier.sendUpdateResult(4);
                        }
                        
                    } else {
                        notifier.sendUpdateMessage("Value is empty");
                        notifier.sendUpdateResult(4);
                    }
                    
                } else {
                    notifier.sendUpdateMessage("code:" + resultResponse.getResult() + " " + resultResponse.getCheckValue());
                    notifier.sendUpdateResult(4);
                }
                
            } else {
                notifier.sendUpdateMessage("connect fail");
                notifier.sendUpdateResult(24);
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            notifier.sendUpdateMessage(e.getMessage());
            notifier.sendUpdateResult(4);
        }

        return false;
    }

    // 0 for a usable server reply, 16 for an error code, empty reply or timeout
    private int checkResponse(String response) {
        try {
            if (response.contains("CODE:")) {
                return 16;

            } else if (response.equals("")) {
                return 16;

            } else if (response.equals("timeout")) {
                return 16;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    private String postJson(URL url, String json) {
        String result = "";
        try {

            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);

            con.setRequestProperty("accept", "*/*");
            con.setRequestProperty( "Content-Type", "application/json;charset=UTF-8");

            con.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

            byte[] outputInBytes = json.getBytes();
            OutputStream os = con.getOutputStream();
            os.write(outputInBytes);
            os.flush();

            if (con.getResponseCode() == 200) { // 读取响应
                InputStream is = con.getInputStream();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                int ch = 0;
                byte[] buff = new byte[1024];
                while ((ch = is.read(buff)) != -1) {
                    bout.write(buff, 0, ch);
                }
                is.close();
                bout.close();

                result = new String(bout.toByteArray());
                return result;

            } else {
                result = "CODE:" + String.valueOf(con.getResponseCode());
                LicenseConfigUtils.logDebug("code:" + con.getResponseCode());
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return "timeout";

        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        LicenseConfigUtils.logDebug("get response " + result);
        return result;
    }


    public class ActivationTask extends AsyncTask<Integer, Integer, Integer> {
         
        @Override
        protected void onPreExecute() {
            busy = true;
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            switch (params[0]) {
                case 0:
                    if (downloadLicense()) {
                            loginWithRetry();
                    } else {
                        LicenseConfigUtils.logError("lic download failed");
                    }
                    break;

                case 1:

                    activateWithRetry();

                    break;

                case 2:

                    loginWithRetry();
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            busy = false;
            notifier.sendUpdateResult(25);
            super.onPostExecute(result);
        }
        
    }


}
