/*
 * Shows an OpenCV camera preview and feeds grayscale frames to a barcode decoder, then reports
 * each result to a listener with optional beep or vibration. Most setters store their value in a
 * field when no camera is open, and onCameraViewStarted applies those values once one is; with a
 * camera open, the setters also push Camera.Parameters at once. Frames reach onCameraFrame only
 * after setDecodeListener registers this view as the frame listener. There, scanState and
 * oneShotPending decide whether a frame is decoded on every frame, until the first success, or
 * once. A Handler-posted runnable keeps re-arming auto-focus while the focus mode is "auto".
 */
package com.symefen.scanview.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.symefen.codelib.decoder.DecoderManager;
import com.symefen.codelib.utils.BeepPlayer;
import com.symefen.codelib.utils.LicenseConfigUtils;
import com.symefen.scanview.camera.CameraPreview;

import java.util.List;

import org.opencv.core.CameraBridgeViewBase;
import org.opencv.core.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.core.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.core.Core;
import org.opencv.core.FpsMeter;
import org.opencv.core.Mat;

public class Preview extends CameraPreview implements Camera.PictureCallback,
		CvCameraViewListener2 {
	
	public static final int SINGLE = 1;
	public static final int CONTINUE = 2;
	private DecoderManager decoder;
	private IDecodeListener decodeListener;
	private Context context;
	/**
	 * 0 decodes nothing, 1 decodes every frame (startScanning), 2 decodes until the first success
	 * and then drops back to 0 (singleShot).
	 */
	private int scanState = 0;
	/**
	 * Starts at 0, which matches neither FLASH_MODE_ON nor FLASH_MODE_OFF, so the first
	 * setFlashMode call leaves the device's flash setting as it is.
	 */
	private int flashMode = 0;
	private int sceneMode = 0;
	private boolean autoExposureLock = false;
	/**
	 * These three are static, so every Preview instance shares them; a value stored while no
	 * camera is open is reapplied by any instance in onCameraViewStarted.
	 */
	private static String isoValue;
	private static int exposureCompensation;
	private static int zoomValue = 0;
	private boolean frontImageFlip = false;
	/**
	 * -1 means "not set"; setPreviewFpsRange applies a range only when both bounds are positive.
	 */
	private int fpsMax = -1;
	private int fpsMin = -1;
	/**
	 * Width and height handed to the decoder with each frame; toBytes overwrites them with the
	 * camera's actual preview size before every decode.
	 */
	private int imageWidth = LicenseConfigUtils.cameraWidth;
	private int imageHeight = LicenseConfigUtils.cameraHeight;
	private int previewWidth = LicenseConfigUtils.cameraWidth;
	private int previewHeight = LicenseConfigUtils.cameraHeight;
	private String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
	private boolean beepEnabled = false;
	private boolean vibrateEnabled = false;
	public static final int FLASH_MODE_ON = 2;
	public static final int FLASH_MODE_OFF = 3;
	public static final int SCENE_MODE_AUTO = 1;
	public static final int SCENE_MODE_OUTSIDE = 2;
	public static final int SCENE_MODE_INSIDE = 3;
	public static final int SCAN_MODE_SINGEL = 1;
	public static final int SCAN_MODE_CONTINUE = 2;
	public static final String FOCUS_MODE_MANUAL_POSITION = "manual";
	public static final String KEY_MANUAL_FOCUS_TYPE = "manual-focus-pos-type";
	public static final String KEY_MANUAL_FOCUS_POSITION = "manual-focus-position";
	/**
	 * Manual focus position; a negative value keeps enableAutoHdr from switching the camera to
	 * manual focus.
	 */
	private int afSolution = -1;
	// frame rate meter
	private static FpsMeter fpsMeter = new FpsMeter();
	int flag = 0;
	private BeepPlayer feedback;
	/**
	 * Set by oneShot and cleared after exactly one frame has been decoded while scanState is 0.
	 */
	private boolean oneShotPending = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Keeps focus cycling: a successful focus schedules the next attempt after 3000 ms, a failed
	 * one retries after 500 ms.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			LicenseConfigUtils.logDebug("Camera auto focus " + success);
			if (success) {
				handler.postDelayed(autoFocusRunnable, 3000);
			}else{
				handler.postDelayed(autoFocusRunnable, 500);
			}
		}
	};
	private Runnable autoFocusRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The camera may have been closed between posting and running, so the loop ends
			// quietly instead of calling into a null camera.
			if (null != camera && null != autoFocusCallback) {
				LicenseConfigUtils.logDebug("autoFocusing");
				camera.autoFocus(autoFocusCallback);
			}
		}
	};
	
	/**
	 * Gets the decoder lazily, packs the frame as a Bundle with keys "data", "width" and "height",
	 * and returns the decoder's verdict; returns false when no decoder instance is available.
	 */
	private boolean decodeFrame(byte[] data){
		if (decoder == null) {
			decoder = DecoderManager.getInstance(context);
		}
		if (decoder != null) {
			Bundle paras = new Bundle();
			paras.putByteArray("data", data);
			paras.putInt("width", imageWidth);
			paras.putInt("height", imageHeight);
			boolean success = decoder.decode(paras);
			LicenseConfigUtils.logInfo("Decode result " + success);
			// When the license is ready, failed frames are written as BMP files into the QR fail
			// directory, named by the current millisecond time.
			if (LicenseConfigUtils.isLicenseReady() && !success) {
				LicenseConfigUtils.saveBmpFile(data, imageWidth, 
						imageHeight, 
						LicenseConfigUtils.getQrFailDir(), 
						System.currentTimeMillis() + ".bmp");
			}
			return success;
		}else {
			LicenseConfigUtils.logInfo("No decoder to run");
		}
		return false;
	}
	
	/**
	 * A success triggers the beep or vibration first; then the listener receives both
	 * onDecodeResult overloads, the second with the decoder's format list as its byte array.
	 */
	private void notifyDecodeResult(boolean success){
		
		if (success && feedback != null) {
			feedback.requestBeep(beepEnabled, vibrateEnabled);
		}
		if (decodeListener != null) {
			decodeListener.onDecodeResult(success, decoder.getDecoderName(), decoder.getDecoderType());
			decodeListener.onDecodeResult(success, decoder.getDecoderName(), decoder.getFormatList(), decoder.getDecoderType());
		}else {
			LicenseConfigUtils.logInfo("No listener to watch");
		}
	}
	
	/**
	 * Copies a single-channel gray Mat into a buffer of one byte per pixel, sized from the current
	 * preview size; for example, 640x480 gives 307200 bytes. Because imageWidth and imageHeight
	 * are updated here, decodeFrame always describes the buffer it sends.
	 */
	private byte[] toBytes(Mat src){
		byte[] bytes = null;
		Size size = camera.getParameters().getPreviewSize();
		bytes = new byte[size.width * size.height];
		imageWidth = size.width;
		imageHeight = size.height;
		if (frontImageFlip) {
			if (openCameraId == 98) {
				// Flip code 1 mirrors the image around its vertical axis, in place, and only for
				// the front camera (id 98) when frontImageFlip is on.
				Core.flip(src, src, 1);
			}
		}
		src.get(0, 0, bytes);
		return bytes;
	}

	/**
	 * Set flash mode, it will effect when open camera.
	 * @param flashMode
	 */
	public void setFlashMode(int flashMode){
		// The mode is stored even when no camera is open, so onCameraViewStarted can apply it
		// later.
		this.flashMode = flashMode;
		if (camera == null) {
			LicenseConfigUtils.logDebug("Camera is invalid!!!");
			return;
		}
		try {
			Camera.Parameters params = camera.getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			if (flashModes == null) {
				return;
			}
			// ON prefers torch mode and falls back to FLASH_MODE_ON when torch is unsupported; any
			// other value changes no mode, though the parameters are still written back.
			if (flashMode == FLASH_MODE_ON && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}else if (flashMode == FLASH_MODE_OFF && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}else if (flashMode == FLASH_MODE_ON && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}
			LicenseConfigUtils.logInfo("set flash mode " + flashMode);
			camera.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set image capture resolution.
	 * @param width 
	 * @param height
	 * @return success or not
	 */
	@Deprecated
	public boolean setImageResolution(int width, int height){
		try {
			// With no camera open, the requested size is kept and onCameraViewStarted tries it
			// again.
			if (camera == null) {
				imageWidth = width;
				imageHeight = height;
				LicenseConfigUtils.logInfo("Camera is invalid!!!");
				return false;
			}
			// Sizes above LicenseConfigUtils.secondaryWidth or secondaryHeight reset the stored size
			// to the default and are not applied.
			if (width > LicenseConfigUtils.secondaryWidth || height > LicenseConfigUtils.secondaryHeight) {
				LicenseConfigUtils.logInfo("Image Size not supported");
				imageWidth = LicenseConfigUtils.cameraWidth;
				imageHeight = LicenseConfigUtils.cameraHeight;
				return false;
			}
			Camera.Parameters params = camera.getParameters();
			List<Size> sizes = params.getSupportedPreviewSizes();
			Size newSize = camera.new Size(width, height);
			if (sizes != null && sizes.contains(newSize)) {
				imageWidth = width;
				imageHeight = height;
				params.setPreviewSize(width, height);
				camera.setParameters(params);
				LicenseConfigUtils.logInfo("Set image resolution to " + width + " x " + height);
				return true;
			}else {
				// An unsupported size falls back to the default camera size, stores "1" under the
				// "resolution" preference and tells the listener through onSettingUpdateNotify.
				imageWidth = LicenseConfigUtils.cameraWidth;
				imageHeight = LicenseConfigUtils.cameraHeight;
				params.setPreviewSize(imageWidth, imageHeight);
				camera.setParameters(params);
				saveResolution("1");
				return false;
			}  
		} catch (Exception e) {
			// Any exception also resets to the default size and stores the same preference, so the
			// fields never keep a size the camera refused.
			imageWidth = LicenseConfigUtils.cameraWidth;
			imageHeight = LicenseConfigUtils.cameraHeight;
			saveResolution("1");
			return false;
		}
	}
	
	/**
	 * Return string array in the format [WIDTH](X)[HEIGH]
	 */
	public String[] getSupportedPreviewSizes() {
		// Returns null when no camera is open; otherwise each entry looks like "1280X720".
		String [] previewSizes = null;
		if (camera != null) {
			List<Size> mSupportedSizes = camera.getParameters().getSupportedPreviewSizes();
			previewSizes = new String[mSupportedSizes.size()];
			for (int i = 0; i < mSupportedSizes.size();i++) {
				previewSizes[i] = mSupportedSizes.get(i).width + "X" + mSupportedSizes.get(i).height;
			}
		}
		return previewSizes;
	}
	/**
	 * Sets the preview image size.
	 * @param size
	 */
	public boolean setPreviewSize(String size) {
		// 640x480 is used when the string is empty or does not split into exactly two parts around
		// an uppercase "X"; for example, "1280X720" gives 1280 and 720, while "1280x720" falls
		// back to 640x480.
		int width = 640;
		int height = 480;
		if (!TextUtils.isEmpty(size)) {
			String [] splitSize = size.split("X");
			if (splitSize != null && splitSize.length == 2) {
				width = Integer.parseInt(splitSize[0]);
				height = Integer.parseInt(splitSize[1]);
			}
		}
		// The requested size is kept even if the camera is missing or rejects it, so
		// onCameraViewStarted retries it.
		this.previewWidth = width;
		this.previewHeight = height;
		if (this.camera != null) {
			Camera.Parameters params = this.camera.getParameters();
			List<Size> sizes = params.getSupportedPreviewSizes();
			Size newSize = this.camera.new Size(width, height);
			// Camera.Size equality compares width and height, so a freshly built Size matches an
			// entry from the supported list.
			if (sizes.contains(newSize)) {
				params.setPreviewSize(width, height);
				this.camera.setParameters(params);
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
	/**
	 * Sets the preview image size.
	 * @param width
	 * @param height
	 */
	public boolean setPreviewSize(int width, int height) {
		// Same as the string overload without the parsing; onCameraViewStarted calls this after
		// setImageResolution, so its size is the one that finally stays on the camera.
		this.previewWidth = width;
		this.previewHeight = height;
		if (this.camera != null) {
			Camera.Parameters params = this.camera.getParameters();
			List<Size> sizes = params.getSupportedPreviewSizes();
			Size newSize = this.camera.new Size(width, height);
			if (sizes.contains(newSize)) {
				params.setPreviewSize(width, height);
				this.camera.setParameters(params);
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}

	/**
	 * commit writes the preference synchronously before the listener is told to reload settings.
	 */
	private void saveResolution(String value) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString("resolution", value).commit();
		if (decodeListener != null) {
			decodeListener.onSettingUpdateNotify();
		}
	}
	
	/**
	 * With a camera open, focusMode changes only when the device supports the mode. The
	 * enableDenoise call then starts or stops the periodic auto-focus loop to match it.
	 */
	public boolean setFocusMode(String mode){
		if (camera == null) {
			LicenseConfigUtils.logInfo("Camera is invalid!!!");
			focusMode = mode;
			return false;
		}
		boolean success = false;
		try {
			Camera.Parameters params = camera.getParameters();
			List<String> foucses = params.getSupportedFocusModes();
			LicenseConfigUtils.logInfo("support focus mode " + foucses);
			if (foucses != null && foucses.contains(mode)) {
				params.setFocusMode(mode);
				camera.setParameters(params);
				focusMode = mode;
				LicenseConfigUtils.logInfo("set focus mode " + focusMode);
				enableDenoise();
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	public boolean setSceneMode(int value){
		if (camera == null) {
			LicenseConfigUtils.logInfo("Camera is invalid!!!");
			sceneMode = value;
			return false;
		}
		boolean success = false;
		try {
			Camera.Parameters params = camera.getParameters();
			
			// Exposure compensation is set to 0 for auto, to a third of the maximum inside and to
			// a third of the minimum outside; for example, with a range of -12..12 that is 4 and
			// -4. With a range of -2..2, integer division gives 0 for both.
			if (value == SCENE_MODE_AUTO) {
				params.setExposureCompensation(0);
			}else if (value == SCENE_MODE_INSIDE) {
				//Inside use max
				int maxec = params.getMaxExposureCompensation();
				LicenseConfigUtils.logDebug("max exposure " + maxec);
				params.setExposureCompensation(maxec/3);
			}else if (value == SCENE_MODE_OUTSIDE) {
				//Outside use min
				int minec = params.getMinExposureCompensation();
				LicenseConfigUtils.logDebug("min exposure " + minec);
				params.setExposureCompensation(minec/3);
			}
			
			// A scene value matching no branch still writes the parameters unchanged and is stored
			// as the current scene mode.
			camera.setParameters(params);
			sceneMode = value;
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	public boolean setExposureCompensation(Integer step){
		if (camera == null) {
			LicenseConfigUtils.logInfo("Camera is invalid!!!");
			// The static field is written only when no camera is open; later calls with an open
			// camera do not change what onCameraViewStarted reapplies.
			exposureCompensation = step;
			return false;
		}
		boolean success = false;
		Camera.Parameters params = camera.getParameters();
		int minec = params.getMinExposureCompensation();
		int maxec = params.getMaxExposureCompensation();
		LicenseConfigUtils.logDebug("ec is " + minec + "," + maxec + ";set " + step);
		// Steps outside the device range are rejected; for example, with a range of -12..12 a step
		// of 13 returns false and nothing changes.
		if (step >= minec && step <= maxec) {
			params.setExposureCompensation(step);
			camera.setParameters(params);
			success = true;
		}
		return success;
	}
	
	public Camera.Parameters getCameraParameters() {
		if (camera != null) {
			return camera.getParameters();
		}
		return null;
	}
	
	public boolean setCameraParameters(Camera.Parameters Parameters) {
		if (camera != null) {
			camera.setParameters(Parameters);
			return true;
		}
		return false;
	}
	
	public void setUseDefaultOrientation(boolean value){
		this.useFixedOrientation = value;
	}
	
	public void setPreviewFullScreen(boolean mFullScreenPreviewSize) {
		this.keepAspect = mFullScreenPreviewSize;
	}
	
	/**
	 * Scales the preview to fit inside the parent while keeping its aspect ratio, swapping width
	 * and height when the display is rotated by 90 or 270 degrees. For example, a 1080x1920
	 * parent, a 640x480 preview and rotation 90 give ratios 2.25 and 3.0; the smaller one wins,
	 * giving 1080x1440.
	 */
	private void layoutPreview(int width, int height){
		int groupWidth = ((ViewGroup)getParent()).getWidth();
		int groupHeight = ((ViewGroup)getParent()).getHeight();
		if (groupWidth > 0 && groupHeight > 0) {
			LicenseConfigUtils.logDebug("viewgroup : " + groupWidth + "X" + groupHeight + ";Preview :" + width + "X" + height + ";mAngle :" + displayRotation);
			if(displayRotation % 180 == 90){
				float widthRatio = (groupWidth*1.f)/(height*1.f);
				float heightRatio = (groupHeight*1.f)/(width*1.f);
				float ratio = widthRatio > heightRatio ? heightRatio : widthRatio ; //映射比例以填满的一方为准  
				setLayoutSize((int)(ratio * height), (int)(ratio * width)); //居中
			}else{
				float widthRatio = (groupWidth*1.f)/(width*1.f);
				float heightRatio = (groupHeight*1.f)/(height*1.f);
				float ratio = widthRatio > heightRatio ? heightRatio : widthRatio ; //映射比例以填满的一方为准  
				setLayoutSize((int)(ratio * width), (int)(ratio * height)); //居中 
			}
		}else {
			// Before the parent has been measured its size is 0, so the preview keeps its raw
			// size.
			setLayoutSize(width, height);
		}
	}
	
	private void setLayoutSize(int width, int height) {
		// Inside a RelativeLayout the view gets new params centred in the parent; under other
		// parents the existing params are only resized.
		if (getParent() instanceof RelativeLayout) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					width, height);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			setLayoutParams(params);
		} else {
			getLayoutParams().width = width;
			getLayoutParams().height = height;
		}
	}

	public boolean setISOValue(String isoValue) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			String isoValues = params.get("iso-values");
			// The value is accepted when it appears anywhere in the device's "iso-values" string
			// and is then written under the "iso" key.
			if (!TextUtils.isEmpty(isoValues) && !TextUtils.isEmpty(isoValue) && isoValues.contains(isoValue)) {
				params.set("iso", isoValue);
				camera.setParameters(params);
				return true;
			}
			return false;
		}else {
			LicenseConfigUtils.logInfo("Camera is invalid!!!");
			// With no camera open, the value is kept in the shared static field for
			// onCameraViewStarted.
			Preview.isoValue = isoValue;
			return false;
		}
	}

	public boolean setDisplayRotation(int angle){
		this.displayRotation = angle;
		return true;
	}
	
	public void useDefaultSurface(boolean value){
		defaultSurface = value;
	}
	
	public boolean setOpenCameraID(int id) {
		switch (id) {
		// -1: any camera, 98: front camera, 99: back camera
		case -1:
		case 98:
		case 99:
			// The view is stopped, its camera index changed and the view started again; any other
			// id is refused without touching the view.
			disableView();
			setCameraIndex(id);
			enableView();
			break;
		default:
			LicenseConfigUtils.logInfo("Camera ID not support: " + id);
			return false;
		}
		return true;
	}
	
	public void setFrontCamera() {
		disableView();
		setCameraIndex(98);
		enableView();
	}

	public void setBackCamera() {
		disableView();
		setCameraIndex(99);
		enableView();
	}

	/**
	 * Set beep when succeed
	 * @param enable
	 */
	public void setBeep(boolean enable){
		beepEnabled = enable;
	}

	/**
	 * Set vibrate when succeed
	 * @param enable
	 */
	public void setVibrate(boolean enable){
		vibrateEnabled = enable;
	}

	/**
	 * Front camera flip preview to keep the same as camera's preview
	 * @param enable
	 */
	public void setFrontImageFlip(boolean enable){
		frontImageFlip = enable;
	}

	/**
	 * Set the listener to watch the decoder result.
	 * @param listener
	 */
	public void setDecodeListener(IDecodeListener listener){
		this.decodeListener = listener;
		// Registering this view as the OpenCV frame listener is what routes frames into
		// onCameraFrame, so no frame is decoded until a decode listener is set.
		// clearDecodeListener only drops the callback, so frames keep being decoded.
		setCvCameraViewListener(this);
	}

	public interface IDecodeListener {

		/**
		 * 解码后的回调函数
		 *
		 * @param decodeOK 解码是否成功
		 * @param msg      解码结果
		 * @param TYPE     解码格式
		 */
		void onDecodeResult(boolean decodeOK, String msg, String TYPE);

		/**
		 * Same callback as above, with the decoder's format list passed as the byte array.
		 */
		void onDecodeResult(boolean decodeOK, String msg, byte[] data, String TYPE);

		/**
		 * Called after saveResolution stores a fallback resolution in the default shared
		 * preferences.
		 */
		void onSettingUpdateNotify();
	}

	public void enableBeep(boolean enable) {
		setBeep(enable);
	}

	public void enableVibrate(boolean enable) {
		setVibrate(enable);
	}

	public int getCameraID() {
		return openCameraId;
	}

	/**
	 * Returns the same value as getFPS, from the meter shared by all instances.
	 */
	public int getIntFPS() {
		return fpsMeter.getFps();
	}

	public void clearDecodeListener(){
		decodeListener = null;
	}
	
	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// A missing native library is only logged, because UnsatisfiedLinkError is caught with the
		// other exceptions and construction goes on.
		try {  
			System.loadLibrary("java_camera");   
		} catch (Exception | UnsatisfiedLinkError e) {
			LicenseConfigUtils.logInfo("libjava_camera.so not found");
		}  
	}

	public void disconnect() {
		disableView();
		if (feedback != null) {
			feedback.release();
		}
	}
	
	/**
	 * Order matters: the fps meter is reset and the decoder and beep player fetched before the
	 * view is enabled, so the first frames find them ready; the auto-focus loop starts last.
	 */
	public void connect(Context context) {
		this.context = context;
		fpsMeter.init();
		decoder = DecoderManager.getInstance(this.context);
		feedback = BeepPlayer.getInstance(this.context);
		enableView();
		enableAutoExposure();
	}

	// Restarts the periodic auto-focus in "auto" focus mode, stops it otherwise
	private void enableDenoise() {
		// Any pending run is removed before posting, so repeated calls never leave two focus loops
		// running at once.
		if (Camera.Parameters.FOCUS_MODE_AUTO.equalsIgnoreCase(focusMode)) {
			if (handler != null && autoFocusRunnable != null) {
				handler.removeCallbacks(autoFocusRunnable);
			}
			handler.postDelayed(autoFocusRunnable, 3000);
		}else {
			if (handler != null && autoFocusRunnable != null) {
				handler.removeCallbacks(autoFocusRunnable);
			}
		}
	}

	// Starts the periodic auto-focus in "auto" focus mode, replacing any loop already running
	private void enableAutoExposure() {
		enableDenoise();
	}
	
	@Override
	protected void setupPreview() {
		if (camera != null) {
			super.setupPreview();
		}else {
			// With no camera open, the user sees a toast and the parent setup is skipped.
			Toast.makeText(context, "Please connect camera before start preview", Toast.LENGTH_SHORT).show();
		}
		
	}

	public void startScanning( ){
		scanState = 1;
		LicenseConfigUtils.logInfo("continue shoot start");
	}
	public void stopScanning( ){
		scanState = 0;
		LicenseConfigUtils.logInfo("continue shoot stop");
	}
	/**
	 * Decodes only the next frame; scanState is set to 0 so the oneShotPending branch in
	 * onCameraFrame is the one that runs.
	 */
	public void oneShot(){
		scanState = 0;
		oneShotPending = true;
		LicenseConfigUtils.logInfo("one shot");
	}
	public void singleShot(){
		scanState = 2;
		LicenseConfigUtils.logInfo("single success shot");
	}
	public void cancleSingleShot(){
		scanState = 0;
		LicenseConfigUtils.logInfo("cancle single success shot");
	}

	public boolean setAutoExposureLock(boolean lock) {
		if (camera == null) {
			// With no camera open, the lock request is kept for onCameraViewStarted; with a camera
			// open it is stored only when the device supports the lock.
			autoExposureLock = lock;
			return false;
		}
		Camera.Parameters params = camera.getParameters();
		if (params.isAutoExposureLockSupported()) {
			params.setAutoExposureLock(lock);
			camera.setParameters(params);
			autoExposureLock = lock;
			return true;
		}
		return false;
	}

	/**
	 * Reads the lock state from the camera rather than from the stored field; returns false when
	 * there is no camera or no lock support.
	 */
	public boolean getAutoExposureLock(){
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			if (params.isAutoExposureLockSupported()) {
				return params.getAutoExposureLock();
			}
		}
		return false;
	}

	public boolean isSupportFixedFocus() {
		if (camera == null) {
			LicenseConfigUtils.logDebug("Camera is invalid!!!");
			return false;
		}
		Camera.Parameters params = camera.getParameters();
		List<String> mSupportedFocusList = params.getSupportedFocusModes();
		if (mSupportedFocusList != null && mSupportedFocusList.contains("fixed")) {
			return true;
		}
		return false;
	}

	public int getFlashMode() {
		return flashMode;
	}

	public Size getCurrentImageResolution() {
		if (camera == null) {
			LicenseConfigUtils.logDebug("Camera is invalid!!!");
			return null;
		}
		Camera.Parameters params = camera.getParameters();
		return params.getPreviewSize();
	}

	/**
	 * Drops, in place, every supported size wider than secondaryWidth or taller than
	 * secondaryHeight. i-- revisits an index after a removal; for example, if [1920x1080, 640x480]
	 * exceeds the limit at index 0, 640x480 moves to index 0 and is checked next.
	 */
	public List getSupportedResolution() {
		if (camera == null) {
			LicenseConfigUtils.logDebug("Camera is invalid!!!");
			return null;
		}
		Camera.Parameters params = camera.getParameters();
		List<Size> mSupportResolution = params.getSupportedPreviewSizes();
		for (int i = 0 ; i < mSupportResolution.size() ; i++){
			if (mSupportResolution.get(i).width > LicenseConfigUtils.secondaryWidth || mSupportResolution.get(i).height > LicenseConfigUtils.secondaryHeight ){
				mSupportResolution.remove(i);
				i--;
			}
		}
		return mSupportResolution;
	}

	public boolean getSupportExposureCompensation(int[] range) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			int maxec = params.getMaxExposureCompensation();
			int minec = params.getMinExposureCompensation();
			// Callers see the bounds only through an array of length 2 that they pass in: index 0
			// receives the minimum and index 1 the maximum.
			if (range == null || range.length != 2) {
				range = new int[2];
			}
			range[0] = minec;
			range[1] = maxec;
			return true;
		}
		return false;
	}

	public String[] getSupportISOValue() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			String isoValue = params.get("iso-values");
			if (!TextUtils.isEmpty(isoValue)) {
				// The device's comma-separated "iso-values" string becomes one entry per value;
				// null when there is no camera or no list.
				String[] iso = isoValue.split(",");
				if (iso != null && iso.length > 0) {
					return iso;
				}
			}
		}
		return null;
	}

	public String getCurrentFocusMode() {
		return focusMode;
	}

	public boolean isSupportFrontCamera() {
		if (camera != null) {
			// Reports a front camera only while a camera is open and the device has at least two
			// cameras.
			if (Camera.getNumberOfCameras() < 2) {
				return false;
			}
			return true;
		}
		return false;
	}

	public List getSupportedFlashMode() {
		if (camera == null) {
			return null;
		}
		Camera.Parameters params = camera.getParameters();
		List<String> flashModes = params.getSupportedFlashModes();
		return flashModes;
	}

	public List getSupportedFocusMode() {
		if (camera == null) {
			return null;
		}
		Camera.Parameters params = camera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		return focusModes;
	}

	public int getSceneMode(){
		return sceneMode;
	}

	public int getDisplayRotation(){
		return displayRotation;
	}

	public int getOpenCameraID(){
		return openCameraId;
	}

	public int getFPS(){
		return fpsMeter.getFps();
	}

	public void getPreviewFpsRange(int[] range) {
		if (camera == null) {
			LicenseConfigUtils.logDebug("Camera is invalid!!!");
			return ;
		}
		try {
			camera.getParameters().getPreviewFpsRange(range);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bounds are stored even when they are not applied, and onCameraViewStarted passes them on
	 * again; the defaults of -1 are never sent to the camera.
	 */
	public boolean setPreviewFpsRange(int min, int max){
		fpsMin = min;
		fpsMax = max;
		if (fpsMin > 0 && fpsMax > 0 && camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setPreviewFpsRange(min, max);
			camera.setParameters(params);
			return true;
		}
		return false;
	}

	public List getSupportedPreviewFpsRange(){
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			return params.getSupportedPreviewFpsRange();
		}
		return null;
	}

	public boolean isCurrentFrontCamera() {
		// Ids 98 and 99 settle the answer directly; any other id is resolved by asking CameraInfo
		// for its facing direction.
		if (openCameraId == 98) {
			return true;
		}else if (openCameraId == 99) {
			return false;
		}
		if (camera == null) {
			return false;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(openCameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			return false;
		}else {
			return true;
		}
	}

	public boolean isCurrentBackCamera() {
		if (camera == null) {
			return false;
		}
		return !isCurrentFrontCamera();
	}

	public boolean isBeepEnabled(){
		return beepEnabled;
	}

	public boolean isVibrationEnabled(){
		return vibrateEnabled;
	}

	public boolean isUseDefautSurface(){
		return defaultSurface;
	}

	/**
	 * Only torch mode counts as on; FLASH_MODE_ON and read failures both report false.
	 */
	public boolean isFlashOn() {
		if (camera == null) {
			LicenseConfigUtils.logDebug("Camera is invalid!!!");
			return false;
		}
		try {
			Camera.Parameters params = camera.getParameters();
			if (!Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean isScanning(){
		return scanState > 0;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		
	}
	
	/**
	 * Stores the motor position and applies it at once when a camera is open; the stored value is
	 * applied again on each onCameraViewStarted.
	 */
	public boolean setAFsolution(int motor) {
		afSolution = motor;
		return enableAutoHdr();
	}

	/**
	 * Applies the manual focus position, must be call after open camera and start preview
	 */
	private boolean enableAutoHdr() {
		if (camera == null || afSolution < 0) {
			LicenseConfigUtils.logDebug("setAFsolution false!");
			return false;
		}
		
		Camera.Parameters params = camera.getParameters();
		// Switches to the "manual" focus mode, sets the manual focus type to 0 and sets the
		// position, overriding whatever focus mode setFocusMode applied before.
		params.setFocusMode(Preview.FOCUS_MODE_MANUAL_POSITION);
		params.set(Preview.KEY_MANUAL_FOCUS_TYPE, 0);
		params.set(Preview.KEY_MANUAL_FOCUS_POSITION, afSolution);
		camera.setParameters(params);
		LicenseConfigUtils.logDebug("setAFsolution "+afSolution);
		return true;
	}
	
	
///////////Opencv inherit///////////////
	@Override
	public void onCameraViewStarted(int width, int height) {
		LicenseConfigUtils.logDebug("Camera View Started");
		// Reapplies every stored setting to the newly opened camera. setPreviewSize comes after
		// setImageResolution, so the preview size is the one that stays; enableAutoHdr runs after
		// the preview setup, as its contract requires.
		if (camera != null) {
			setFocusMode(focusMode);
			setImageResolution(imageWidth, imageHeight);
			setAutoExposureLock(autoExposureLock);
			setPreviewSize(previewWidth, previewHeight);
			setSceneMode(sceneMode);
			setFlashMode(flashMode);
			setISOValue(isoValue);
			setExposureCompensation(exposureCompensation);
			setZoomValue(zoomValue);
			setPreviewFpsRange(fpsMin, fpsMax);
			super.setupPreview();
			enableAutoHdr();
			// The fit-to-parent layout runs only when keepAspect is false.
			if (!keepAspect) {
				layoutPreview(previewWidth, previewHeight);
			}
		}
	}

	@Override
	public void onCameraViewStopped() {
		
	}

	@Override
	public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
		// Each branch converts the gray frame and decodes it. Continuous mode reports every
		// result; single mode reports only a success and then stops; a pending one shot reports
		// one result of either kind.
		if(scanState == 1){
			boolean success = decodeFrame(toBytes(inputFrame.gray()));
			notifyDecodeResult(success);
		}else if (scanState == 2) {
			boolean success = decodeFrame(toBytes(inputFrame.gray()));
			if (success) {
				notifyDecodeResult(success);
				cancleSingleShot();
			}
		}else if (oneShotPending) {
			boolean success = decodeFrame(toBytes(inputFrame.gray()));
			notifyDecodeResult(success);
			oneShotPending = false;
		}
		// FPS is measured on every frame whether or not it was decoded.
		fpsMeter.measure();
		if (frontImageFlip) {
			if (openCameraId == 98) {
				Core.flip(inputFrame.rgba(), inputFrame.rgba(), 1);
			}
		}
		// The colour frame, mirrored for the front camera when flipping is enabled, is what the
		// view displays.
		return inputFrame.rgba();
	}
	
	public int getMaxZoom() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			return params.getMaxZoom();
		}
		return 0;
	}
	public boolean setZoomValue(int value) {
		// Written even when zoom cannot be applied, so the shared static value is retried on the
		// next camera start.
		this.zoomValue = value;
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			int maxZoom = params.getMaxZoom();
			// Values above the device maximum, or any value when zoom is unsupported, are rejected
			// with false.
			if (params.isZoomSupported() && value <= maxZoom) {
				LicenseConfigUtils.logDebug("set zoom");
				params.setZoom(value);
				camera.setParameters(params);
				return true;
			}
		}
		LicenseConfigUtils.logDebug("set zoom false");
		return false;
	}
	/**
	 * Enable or disable the codabar pre-process output of the decoder.
	 * @param enable
	 */
	public void showCodabarPre(boolean enable) {
		// Each decoder option setter below follows this pattern: fetch the decoder lazily, then
		// forward the flag to its matching setOption method; the flag is dropped when no decoder
		// instance exists.
		if (decoder == null) {
			decoder = DecoderManager.getInstance(context);
		}
		if (decoder != null) {
			decoder.setOption1(enable);
		}
	}
	/**
	 * Enable or disable the MSI pre-process output of the decoder.
	 * @param enable
	 */
	public void showMSIPre(boolean enable) {
		if (decoder == null) {
			decoder = DecoderManager.getInstance(context);
		}
		if (decoder != null) {
			decoder.setOption2(enable);
		}
	}
	/**
	 * Enable or disable the code 11 pre-process output of the decoder.
	 * @param enable
	 */
	public void showCode11Pre(boolean enable) {
		if (decoder == null) {
			decoder = DecoderManager.getInstance(context);
		}
		if (decoder != null) {
			decoder.setOption3(enable);
		}
	}
	/**
	 * Enable or disable the code39 pre-process output of the decoder.
	 * @param enable
	 */
	public void showCode39Pre(boolean enable) {
		if (decoder == null) {
			decoder = DecoderManager.getInstance(context);
		}
		if (decoder != null) {
			decoder.setOption4(enable);
		}
	}
	/**
	 * Enable or disable inverse color decode function.
	 * @param enable
	 */
	public void setInverseColorBar(boolean enable) {
		if (decoder == null) {
			decoder = DecoderManager.getInstance(context);
		}
		if (decoder != null) {
			decoder.setOption5(enable);
		}
	}
	/**
	 * Enable or disable image process function.
	 * @param enable
	 */
	public void setImageProcessMode(boolean enable) {
		if (decoder == null) {
			decoder = DecoderManager.getInstance(context);
		}
		if (decoder != null) {
			decoder.setOption6(enable);
		}
	}
	/**
	 * Enable or disable enhanced mode.
	 * @param enable
	 */
	private void setEnhancedMode(boolean enable) {
		// Private, so no caller outside this view can reach the setOption7 flag.
		if (decoder == null) {
			decoder = DecoderManager.getInstance(context);
		}
		if (decoder != null) {
			decoder.setOption7(enable);
		}
	}
	/**
	 * Enable or disable rotate recognition mode.
	 * @param enable
	 */
	private void setRotateDecodeMode(boolean enable) {
		// Private like setEnhancedMode, so the setOption8 flag can only be set from inside this
		// view.
		if (decoder == null) {
			decoder = DecoderManager.getInstance(context);
		}
		if (decoder != null) {
			decoder.setOption8(enable);
		}
	}
}
