/*
 * Answers whether the microphone and the camera can be used, choosing the check by device brand
 * and Android version. On most devices it asks the permission system. On the brands named in the
 * code it opens the hardware instead, recording a short buffer or opening camera 0, and then
 * releases it. The helpers keep no state, so each call repeats the check from scratch and may
 * briefly hold the device.
 */
package com.velmeren.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import org.tkwebrtc.voiceengine.WebRtcAudioUtils;

import solvevia.elvishew.xlog.XLog;

public class RoomMediaUtils {

    private static final String TAG = "RoomMediaUtils";

    // 检测权限是否授予
    public static boolean checkAudioPermission(Context context) {
        boolean result;
        XLog.i("phone model =" + android.os.Build.MODEL, TAG, 0);
        // The brand comparison is exact and case-sensitive. On that brand the permission API is
        // not consulted at all, and a real recording attempt decides.
        if (android.os.Build.BRAND.equals("SMARTISAN")) {//坚果手机通过实际录音探测权限
            result = smartisanRecord();
        } else {
            // Below API 21 the check goes through WebRtcAudioUtils.hasPermission. From API 21
            // ContextCompat is used, and only PERMISSION_GRANTED counts as true.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                result = WebRtcAudioUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO);
            } else {
                int result1 = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
                result = result1 == PackageManager.PERMISSION_GRANTED;
            }
        }

        return result;

    }

    /**
     * 在坚果手机上利用AudioRecord 判断是否有麦克风权限
     */
    private static  boolean smartisanRecord(){
        int recordState;
        int readSize;
        // Gets the minimum buffer for 44100 Hz stereo 16-bit PCM. The same format is passed to the
        // recorder so that the size matches.
        int bufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);

        try {
            // Index 2 of the stack trace is the caller of this method, so the logged line number
            // is where the check was called from.
            XLog.e(" smartisanRecord start befor state " + audioRecord.getRecordingState(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            // startRecording can throw IllegalStateException if the recorder did not initialize.
            // The exception is logged and swallowed, and the state check below turns it into
            // false.
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            XLog.e(" smartisanRecord IllegalStateException " + audioRecord.getRecordingState(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            e.printStackTrace();
        }
        recordState = audioRecord.getRecordingState();
        // Any state other than RECORDSTATE_RECORDING, including a start that threw, releases the
        // recorder and reports no permission.
        if (recordState != AudioRecord.RECORDSTATE_RECORDING){
            XLog.e(" smartisanRecord state " + audioRecord.getRecordingState(), TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            audioRecord.release();
            return false;
        }else {
            byte[] data = new byte[1024];
            readSize = audioRecord.read(data, 0, 1024);
            // AudioRecord error codes are negative, so readSize <= 0 already covers
            // ERROR_INVALID_OPERATION. A read of zero bytes is also treated as no permission.
            if (readSize == AudioRecord.ERROR_INVALID_OPERATION || readSize <= 0) {
                XLog.e(" smartisanRecord readSize " + readSize, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                audioRecord.stop();
                audioRecord.release();
                return false; //探测出没有权限
            }
            audioRecord.stop();//防止继续占用录音源
            audioRecord.release();//释放
            return true;
        }
    }

    private boolean validateMicAvailability(){
        Boolean available = true;
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_DEFAULT,
                        44100);
        try{
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED ){
                available = false;

            }

            recorder.startRecording();
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
                recorder.stop();
                available = false;

            }
            recorder.stop();
        } finally{
            recorder.release();
        }

        return available;
    }

    /**
     * 判断摄像头是否被其他程序占用
     * 是否有权限也在内部进行了判断
     */
    private static boolean canOpenCamera(){
        // Stays false unless open, getParameters and setParameters all succeed on camera 0. Any
        // exception, such as a denied permission or a camera held by another process, leaves it
        // false.
        boolean canUse = false;
        Camera mCamera = null;
        try{
            mCamera = Camera.open(0);
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
            XLog.e("isCameraUseable a1 ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            canUse = true;
        }catch(Exception e){
            XLog.e("isCameraUseable a2 ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            canUse = false;
        }
        // Release runs in its own try, so a failure while releasing is logged but does not change
        // the result already decided.
        if(mCamera != null){
            try{
                mCamera.setPreviewCallback(null);
                mCamera.release();
                XLog.e("isCameraUseable a3 ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }catch(Exception e){
                XLog.e("isCameraUseable a4 ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                e.printStackTrace();
            }
        }
        return canUse;
    }

    /**
     * 检测视频权限是否有并可用
     */
    public static boolean isCameraUseable(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean hasvideo = false;
        XLog.e("isCameraUseable1 " + Build.VERSION.SDK_INT + " 9", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        // Any one of these makes hasvideo true: a back camera feature, a front camera feature, an
        // SDK below API 9, or at least one counted camera. The SDK test comes before
        // getNumberOfCameras, so short-circuiting skips that call on those old versions.
        if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
            || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
            || Camera.getNumberOfCameras() > 0){
            hasvideo = true;
        }
        if (!hasvideo) {
            return false;
        }
        boolean isopen = true;
        XLog.e("isCameraUseable2 ", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        // Meizu and Smartisan devices, and any device on API 21 or 22, are checked by actually
        // opening the camera rather than by the permission API.
        if ((android.os.Build.BRAND.equals("Meizu")
                || android.os.Build.BRAND.equals("SMARTISAN"))
                || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)) {
            //最多尝试打开三次
            int times = 0;
            // Stops at the first success or after three tries. Fail, fail, succeed gives true
            // after three calls, while three failures give false.
            do {
                    boolean opened = canOpenCamera();
                    times++;
                    isopen = opened;

            } while (!isopen && times < 3);
            XLog.e("isCameraUseable3 " + isopen, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        } else {
            XLog.e("isCameraUseable4 " +  Build.VERSION.SDK_INT + " 23", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
            // From API 23 the runtime permission answer decides alone, and no camera is opened on
            // this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    isopen = false;
                }

            } else {
                XLog.e("isCameraUseable5", TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                // This branch runs only below API 21. PermissionChecker can also return
                // PERMISSION_DENIED_APP_OP, and any result other than PERMISSION_GRANTED counts as
                // unusable.
                if (PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    isopen = false;
                }
            }
        }
        XLog.e("isCameraUseable hasvideo " + isopen, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
        return isopen;
    }
}
