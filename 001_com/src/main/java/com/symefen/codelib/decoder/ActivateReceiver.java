package com.symefen.codelib.decoder;

import static com.symefen.codelib.decoder.CodeUtils.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.symefen.codelib.util.Logger;

class ActivateReceiver extends BroadcastReceiver{
	final CodeUtils owner;
	
	ActivateReceiver(CodeUtils owner){
		this.owner = owner;
		
	}

	@Override
	public void onReceive(Context content, Intent intent) {
		Logger.logDebug("get " + intent.getAction());
		
		if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
			//wifistate
	        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
	        
	        switch (wifiState){
	        case WifiManager.WIFI_STATE_ENABLED:
	        	if(owner.validateOnConnect){
	        		owner.validateBarcode();
	        	}else{
	        		owner.activateBarcode();
	        	}
	        	break;
	        
	        }
						
		}
	
		if(intent.getAction().equals("com.symefen.update")){
			try {
				String status = intent.getStringExtra("msgStr");
				if(CodeUtils.activateListener != null && status != null){
					CodeUtils.activateListener.onActivateProcess(status);
				}
				
				int result = intent.getIntExtra("result", 0);
				Logger.logDebug("get active result " + result + "msg " + status);
				if (result == COMM_SUCCESS) {
					if (CodeUtils.licenseManager.isActivated() && CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(
								RESULT_SUCCESS, "Barcode Activation Success");
						
						CodeUtils.activateListener.onActivateState(true);
						
						CodeUtils.appContext.unregisterReceiver(this.owner.activateReceiver);
						
						
					} else {
						if (CodeUtils.activateListener != null) {
							CodeUtils.activateListener.onActivateResult(
									RESULT_NO_LICENSE,
									"Error:Barcode license is invalid.");
							
							CodeUtils.activateListener.onActivateState(false);
						}
					}
				}else if(result == COMM_EXCEPTION){
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(
								RESULT_SERVER_EXCEPION,
								"Error:Communicate to server failed");
						
						CodeUtils.activateListener.onActivateState(false);
					}
					
				}else if(result == NO_WIFI){
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(RESULT_NO_NETWORK,
								"Error:Network is not connected");
						
						CodeUtils.activateListener.onActivateState(false);
					}
		
				}else if(result == NO_WIFI_OPEN){
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(RESULT_NO_NETWORK,
								"Error:WIFI connection is closed");
						
						CodeUtils.activateListener.onActivateState(false);
					}
		
				}else if(result == NO_LICENSE){
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(
								RESULT_NO_LICENSE,
								"Error:Barcode license is missing or not match");
						
						CodeUtils.activateListener.onActivateState(false);
					}					
				}else if(result == NO_DEVINFO){
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(
								RESULT_NO_LICENSE,
								"Error:Device information is missing");
						
						CodeUtils.activateListener.onActivateState(false);
					}						
				}else if(result == REPEAT_ACTIVE_VERIFY_FAIL){
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(
								RESULT_NO_LICENSE,
								"Error:License has been activated on different device");
						
						CodeUtils.activateListener.onActivateState(false);
					}						
				}else if(result == NO_IMEI){
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(
								RESULT_NO_LICENSE,
								"Error:Can't read IMEI");
						
						CodeUtils.activateListener.onActivateState(false);
					}							
				}else if(result == NO_MAC){
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(
								RESULT_NO_LICENSE,
								"Error:Can't read MAC");

					}							
				}else if(result == NO_ANDROIDID){
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(RESULT_NO_LICENSE,
								"Error:Can't read AndroidID");
						
						CodeUtils.activateListener.onActivateState(false);
					}							
				} else if (result == EXPIRED) {
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(
								RESULT_NO_LICENSE,
								"请申请开通试用");

						CodeUtils.activateListener.onActivateState(false);
					}

				} else if (result == IMEI_INVALID) {
					if (CodeUtils.activateListener != null) {
						CodeUtils.activateListener.onActivateResult(
								RESULT_NO_LICENSE, "Error:IMEI is invalid");
						CodeUtils.activateListener.onActivateState(false);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
}
