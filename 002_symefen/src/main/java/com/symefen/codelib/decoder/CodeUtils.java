/*
 * Public entry point for licence activation and symbology settings. The constructor records a
 * shared context and fetches the BarcodeDecoder and CodeFormatStore singletons; the format methods
 * delegate to the store after basic checks. The two activation calls store a static listener and
 * register an inner BroadcastReceiver for "com.symefen.update" broadcasts, adding WiFi state
 * changes when no WiFi MAC is known yet. When WiFi turns on, the receiver re-reads the MAC and
 * resumes activation or validation. Each update broadcast carries a result code that the receiver
 * maps to a RESULT_MSG code and a state callback.
 */
package com.symefen.codelib.decoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.symefen.codelib.utils.LicenseConfigUtils;
import com.symefen.codelib.utils.LicenseManager;
import com.symefen.codelib.utils.LicenseHelper;
import com.symefen.codelib.util.Logger;

public class CodeUtils {
    /**
     * Set by the first constructor call only and then shared by every instance; it holds the
     * context as passed, not its application context.
     */
    private static Context appContext = null;
    private ActivateReceiver activateReceiver = new ActivateReceiver();
    private final String updateAction = "com.symefen.update";
    /**
     * Static and reassigned by every constructor; static methods such as getVersion dereference
     * it, so a CodeUtils must be constructed first.
     */
    private static BarcodeDecoder licenseManager = null;
    /**
     * Set by whichever activation call is waiting for WiFi: true resumes through
     * validateActivation, false through startActivation.
     */
    private boolean validateAfterWifi;
    /**
     * Shared by all instances; each tryActivate call replaces it, so only the latest listener gets
     * callbacks.
     */
    private static IActivateListener activateListener;
    private CodeFormatStore formatStore;
    private class ActivateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                switch (state) {
                case WifiManager.WIFI_STATE_ENABLED:
                    LicenseConfigUtils.logDebug("WIFI Enabled");
                    // Re-reads the MAC now that WiFi is up, before activation or validation runs
                    // against it.
                    LicenseManager.getInstance(appContext).readMac();
                    if(validateAfterWifi) {
                        CodeUtils.this.validateActivation();
                    } else {
                        CodeUtils.this.startActivation();
                    }
                    break;
                default:
                    break;
                }
            }
		    if(intent.getAction().equals(updateAction)) {
		        try {
		            String msg = intent.getStringExtra("msgStr");
		            if(msg != null) {
		                if(activateListener != null) {
		                    activateListener.onActivateProcess(msg);
		                }
		            }
		            // A broadcast without a result uses 0, which matches no branch, so only the
		            // progress text is passed on.
		            int ret = intent.getIntExtra("result", 0);
		            LicenseConfigUtils.logDebug("get active result "+ret+"msg " + msg);
		            if(ret == COMM_SUCCESS) {
		                // A successful exchange counts only if the decoder now reports itself
		                // active. The receiver is unregistered only here or on RETRY_DONE, so it
		                // keeps listening after failures.
		                if(licenseManager.checkActiveState() && activateListener != null) {
		                    activateListener.onActivateResult(RESULT_MSG_SUCCESS, "激活成功");
		                    activateListener.onActivateState(true);
		                    appContext.unregisterReceiver(activateReceiver);
		                } else if(activateListener != null){
		                    activateListener.onActivateResult(RESULT_MSG_INVALID_LICENSE, "Error:无效的授权文件");
		                    activateListener.onActivateState(false);
		                }
		            } else if(ret == COMM_EXCEPTION) {
		                if(activateListener != null) {
		                    activateListener.onActivateResult(RESULT_MSG_APPLY, "Error:登陆失败，激活前请先注册");
                            activateListener.onActivateState(false);
                        }
		            } else if(ret == COMM_TIMEOUT) {
		                if(activateListener != null) {
		                    activateListener.onActivateResult(RESULT_MSG_TIMEOUT, "Error:连接服务器超时");
		                    activateListener.onActivateState(false);
		                }
		            } else if(ret == NO_WIFI) {
		                if(activateListener != null) {
		                    activateListener.onActivateResult(RESULT_MSG_NO_NETWORK, "Error:未检测到有效的网络连接");
		                    activateListener.onActivateState(false);
		                }
		            } else if(ret == NO_WIFI_OPEN) {
		                if(activateListener != null) {
		                    activateListener.onActivateResult(RESULT_MSG_NO_WIFI, "Error:WIFI开关未打开过");
		                    activateListener.onActivateState(false);
		                }
		            } else if(ret == NO_LICENSE) {
		                if(activateListener != null) {
		                    activateListener.onActivateResult(RESULT_MSG_MISS_LICENSE, "Error:授权文件丢失或不匹配");
		                    activateListener.onActivateState(false);
		                }
            } else if (ret == NO_DEVINFO) {
                if (activateListener != null) {
                    activateListener.onActivateResult(RESULT_MSG_MISS_DEVICEINFO, "Error:设备信息不全");
                    activateListener.onActivateState(false);
                }
            } else if (ret == REPEAT_ACTIVE_VERIFY_FAIL) {
                if (activateListener != null) {
                    activateListener.onActivateResult(RESULT_MSG_DECRYPE_FAIL, "Error:服务器解密失败");
                    activateListener.onActivateState(false);
                }
            } else if(ret == NO_IMEI) {
		                if(activateListener != null) {
		                    activateListener.onActivateResult(RESULT_MSG_INVALID_IMEI, "Error:读取不到有效的IMEI");
		                    activateListener.onActivateState(false);
		                }
            } else if (ret == NO_MAC) {
                // Unlike the other failure branches, this one reports the result without calling
                // onActivateState.
                if (activateListener != null) {
                    activateListener.onActivateResult(RESULT_MSG_INVALID_MAC, "Error:读到不到有效的ＭＡＣ");
                }
            } else if (ret == NO_ANDROIDID) {
                if (activateListener != null) {
                    activateListener.onActivateResult(RESULT_MSG_INVALID_ANDROIDID, "Error:读到不到AndroidID");
                    activateListener.onActivateState(false);
                }
		            } else if(ret == IMEI_INVALID) {
		                if(activateListener != null) {
		                    activateListener.onActivateResult(RESULT_MSG_INVALID_IMEI, "Error:无效的IMEI");
		                    activateListener.onActivateState(false);
		                }
            } else if(ret == PROCESS_EXCEPTION) {
		                // Reports only a false state, with no result code or message.
		                if(activateListener != null) {
		                    activateListener.onActivateState(false);
		                }
            } else if(ret == RETRY_DONE) {
                        // Ends listening without notifying the listener. Codes with no branch
                        // here, such as DOWNLOAD_EXCEPTION, EXPIRED and NO_PERMISSION, produce no
                        // callback.
                        CodeUtils.this.appContext.unregisterReceiver(CodeUtils.this.activateReceiver);
                }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
		}
	}

    /**
     * Codes passed to IActivateListener.onActivateResult, each paired with a message by the
     * receiver.
     */
    public static final int RESULT_MSG_SUCCESS = 100;/*激活成功*/
    public static final int RESULT_MSG_INVALID_LICENSE = 101;/*无效许可*/
    public static final int RESULT_MSG_TIMEOUT = 102;/*连接超时*/
    public static final int RESULT_MSG_NO_NETWORK = 103;/*未连接到网络*/
    public static final int RESULT_MSG_NO_WIFI = 104;/*网络未打开*/
    public static final int RESULT_MSG_MISS_LICENSE = 105;/*无证书*/
    public static final int RESULT_MSG_MISS_DEVICEINFO = 106;/*设备信息不全*/
    public static final int RESULT_MSG_DECRYPE_FAIL = 107;/*服务器解密*/
    public static final int RESULT_MSG_INVALID_IMEI  = 108;/*无效 IMEI*/
    public static final int RESULT_MSG_INVALID_MAC  = 109;/*无效 MAC*/
    public static final int RESULT_MSG_INVALID_ANDROIDID  = 110;/*无效 ANDROIDID*/
    public static final int RESULT_MSG_APPLY  = 111;
    public static final int RESULT_MSG_SAVE_ERROR = 112;

    public static final int RESULT_SUCCESS = 0x00;
    public static final int RESULT_NO_NETWORK = 0x01;
    public static final int RESULT_SERVER_EXCEPION = 0x02;
    public static final int RESULT_NO_LICENSE = 0x03;

    /**
     * onActivateProcess carries progress text, onActivateResult a RESULT_MSG code with its
     * message, and onActivateState the resulting active flag. The receiver calls them from
     * onReceive; startActivation may also call onActivateState directly when already active.
     */
    public interface IActivateListener {
        public void onActivateState(boolean state);

        public void onActivateResult(int code, String msg);

        public void onActivateProcess(String msg);
    }


    /**
     * Only the first context is kept, but the decoder singleton is looked up with this call's
     * context; formatStore is built from the stored one.
     */
    public CodeUtils(Context c) {
        if(appContext == null) {
            appContext = c;
        }
        licenseManager = BarcodeDecoder.getInstance(c);
        formatStore = CodeFormatStore.getInstance(appContext);
    }

    /*获取版本号*/
    public static String getVersion() {
        return licenseManager.getVersion();
    }

    /*设置自定义so的路径*/
    public void setCustomSoPath(String path) {
        LicenseManager.basePath = path;
    }

    /*更改授权模式*/
    public static boolean setLicenseMode(int iMode) {
        LicenseConfigUtils.setLicenseMode(iMode);
        return true;
    }
    /*读取授权模式*/
    public static int getLicenseMode() {
        return LicenseConfigUtils.getLicenseMode();
    }

    /*是否已激活且证书未过期*/
    public boolean isBarcodeActivated() {
        if(licenseManager != null) {
            if(licenseManager.checkActiveState()) {
                if(!licenseManager.needsActivation()) {
                    LicenseConfigUtils.logError("Licence is not expired");
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /*激活模块*/
    public boolean tryActivateBarcode(IActivateListener aListener) {
        setActivateListener(aListener);
        LicenseManager lm = LicenseManager.getInstance(appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(updateAction);
        if(new LicenseHelper(appContext).isNetworkAvailable() && LicenseManager.isValidMac(lm.getMac())) {//有网络
            registerActivateReceiver(intentFilter);
            return startActivation();
        } else if(!lm.hasWifiMac()){//没有Mac
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerActivateReceiver(intentFilter);
            validateAfterWifi = false;
            return false;
        } else {//有WiFi
            registerActivateReceiver(intentFilter);
            return startActivation();
        }
    }

    /*设置监听器*/
    private void setActivateListener(IActivateListener aListener) {
        activateListener = aListener;
    }

    /*注册仅接收本应用及系统广播的激活接收器*/
    private void registerActivateReceiver(IntentFilter intentFilter) {
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // and system broadcasts such as the WiFi state change reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(activateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(activateReceiver, intentFilter);
        }
    }

    /*使用校验的方式进行激活*/
    public boolean tryActivateBarcodeWithValidate(IActivateListener aListener) {
        setActivateListener(aListener);
        LicenseManager lm = LicenseManager.getInstance(appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(updateAction);
        if(!lm.hasWifiMac()){//没有Mac
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerActivateReceiver(intentFilter);
            validateAfterWifi = true;
            return false;
        } else {//有WiFi
            registerActivateReceiver(intentFilter);
            return validateActivation();
        }
    }


    /*　是否打开日志开关　*/
    public static void enableDebug(boolean bDebug) {
        LicenseConfigUtils.setDebugEnabled(bDebug);
        Logger.setDebug(bDebug);
    }

    /*　控制识别失败结果的图片是否保存　*/
    public static void enableSaveFailImage(boolean bEnable) {
        LicenseConfigUtils.setLicenseReady(bEnable);
    }

    /*　获取保存识别失败的图像的文件夹目录　*/
    public static String getSaveFailImagePath() {
        return LicenseConfigUtils.getQrFailDir();
    }

    /*修改证书命名规则*/
    public static void setLicPathName(String aPre, String aPost) {
        LicenseConfigUtils.setLicPath(aPre, aPost);
    }


    /*开启码制*/
    public boolean enableCodeFormat(int iFormat) {
        if(formatStore == null) {
            return false;
        }

        // Negative ids are rejected here because CodeFormatStore checks only the upper bound of
        // 52.
        if (iFormat < 0)
            return false;

        return formatStore.enableFormat(iFormat);
    }

    /*关闭码制*/
    public boolean disableCodeFormat(int iFormat) {
        if(formatStore == null) {
            return false;
        }

        if (iFormat < 0)
            return false;

        return formatStore.disableFormat(iFormat);
    }

    /*获取当前码制*/
    public byte[] getCurrentCodeFormatList() {
        if(formatStore == null) {
            return null;
        }

        // Returns the store's own array, so writes into it change the live table but are not saved
        // until another store method saves.
        return formatStore.getFormats();
    }

    /*设置默认码制，所有条码均开启*/
    public boolean setToDefaultFormat() {
        if(formatStore == null) {
            return false;
        }

        // Turns on all 52 slots, which is wider than the ids 0 to 19 enabled when nothing has been
        // stored.
        return formatStore.setToDefaultFormat();
    }

    /*开启所有码制*/
    public boolean enableAllFormats(boolean bEnable) {
        if(formatStore == null) {
            return false;
        }

        // Passing false disables every symbology; either way the table is saved.
        return formatStore.enableAllFormats(bEnable);
    }

    /*按照以 / 分隔的 CodeID 列表设置码制*/
    public  void setBarcodeFormat(String strFormats) {
        if(formatStore == null) {
            return;
        }

        formatStore.setFormats(strFormats);
    }


    /*授权类型*/
    public static final int LICENSE_TIMELIMITED = 1;
    public static final int LICENSE_DEVICE = 2;

    /*　未激活时开始激活，已激活则直接通知监听器　*/
    private boolean startActivation() {
        try {
            if(!licenseManager.checkActiveState()) {
                licenseManager.activate();
                return true;
            } else {
                if(activateListener != null) {
                    activateListener.onActivateState(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /*　校验激活状态，需要时重新同步证书　*/
    private boolean validateActivation() {
        try {
            if(!licenseManager.checkActiveState()) {//证书丢失
                licenseManager.syncLicense();
                return true;
            } else {//证书存在
                if(LicenseManager.isDemoApp() && licenseManager.needsActivation()) {//试用版且证书过期
                    licenseManager.syncLicense();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*激活过程结果码*/
    public static final int COMM_SUCCESS = 1;
    public static final int COMM_EXCEPTION = 2;
    public static final int PROCESS_EXCEPTION = 4;
    public static final int DOWNLOAD_EXCEPTION = 5;
    public static final int NO_WIFI = 13;
    public static final int NO_LICENSE = 14;
    public static final int NO_IMEI = 15;
    public static final int NO_MAC = 16;
    public static final int NO_ANDROIDID = 17;
    public static final int NO_DEVINFO = 18;
    public static final int NO_WIFI_OPEN = 19;
    public static final int REPEAT_ACTIVE_VERIFY_FAIL = 20;
    public static final int EXPIRED = 21;
    public static final int IMEI_INVALID = 22;
    public static final int NO_PERMISSION = 23;
    public static final int COMM_TIMEOUT = 24;
    public static final int RETRY_DONE = 25;
}
