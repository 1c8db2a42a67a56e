/*
 * Runs one photo request at a time for native code, either picked from the gallery or taken with
 * the camera, then cropped to a square and saved as a JPEG. The host activity must forward
 * onActivityResult and onRequestPermissionResult here, since the steps are chained through the
 * request codes below. A single static _inst holds the request's settings; selectPhoto and
 * takePhoto refuse to start while it is set, and onResult clears it after reporting. The result
 * reaches native code as a JSON string through the registered callback id, which is then
 * unregistered.
 */
package com.ixberel.api;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.json.JSONObject;

public class Photo {
    /**
     * Returns true when the request code belongs to an active session, so the caller knows the
     * result was consumed; with no session even these codes return false.
     */
    static public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        if(_inst == null){
            return false;
        }

        switch(requestCode){
            case REQUEST_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    _inst.onStartCropPhotoFromIntent(data);
                }else{
                    onResult(false);
                }
                return true;
            case REQUEST_TAKE_PHOTO:
                if(resultCode == Activity.RESULT_OK) {
                    _inst.onStartCropPhotoFromTakePhotoFile();
                }else{
                    onResult(false);
                }
                return true;
            case REQUEST_CROP_PHOTO:
                // A failed save counts as failure; because of the && short-circuit, a cancelled
                // crop never calls onResultCropPhoto.
                if(resultCode == Activity.RESULT_OK && _inst.onResultCropPhoto(data)){
                    onResult(true);
                }else{
                    onResult(false);
                }
                return true;
        }

        return false;
    }
    static public boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode != REQUEST_PERMISION_READ_EXTERNAL_STORAGE){
            return false;
        }

        if(_inst == null){
            return false;
        }

        // An empty grant array comes from an interrupted request and is treated as a denial.
        if(grantResults.length <= 0 ||  grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            onResult(false);
            return false;
        }

        // On grant, the take-photo flow restarts from the top, and the permission check now
        // passes.
        _inst.onStartTakePhoto();
        return true;
    }
    /**
     * cropWidth and cropHeight become the crop output size; callback is the native id that
     * receives the JSON result.
     */
    static public void selectPhoto(String outFilePath, int cropWidth, int cropHeight, int callback){
        if(_inst != null){
            Log.e("libpatisdk", "[PATI] prev photo instance exists");
            return;
        }

        _inst = new Photo(outFilePath, cropWidth, cropHeight, callback);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Pati.getInstance().getActivity().startActivityForResult(intent, REQUEST_GALLERY);
    }

    static public void takePhoto(String outFilePath, int cropWidth, int cropHeight, int callback){
        if(_inst != null){
            Log.e("libpatisdk", "[PATI] prev photo instance exists");
            return;
        }

        _inst = new Photo(outFilePath, cropWidth, cropHeight, callback);
        _inst.onStartTakePhoto();
    }

    /**
     * Both overloads assume _inst is set and then clear it, which is what lets the next request
     * start.
     */
    static private void onResult(boolean success){
        _inst.callNativeCallback(success, null);
        _inst = null;
    }

    static private void onResult(boolean success, String deniedPermission){
        _inst.callNativeCallback(success, deniedPermission);
        _inst = null;
    }

    static private Photo _inst;
    static private final int REQUEST_GALLERY = 20001;
    static private final int REQUEST_TAKE_PHOTO = 20002;
    static private final int REQUEST_CROP_PHOTO = 20003;
    static private final int REQUEST_PERMISION_READ_EXTERNAL_STORAGE = 101;

    private int _cropWidth;
    private int _cropHeight;
    private String _outFilePath;
    private int _callback;
    private File _tempTakePhotoFile;

    private Photo(String outFilePath, int cropWidth, int cropHeight, int callback)
    {
        _outFilePath = outFilePath;
        _cropWidth = cropWidth;
        _cropHeight = cropHeight;
        _callback = callback;
    }

    private void onStartTakePhoto(){
        // Below Jelly Bean the permission check is skipped and the camera starts at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Activity activity = Pati.getInstance().getActivity();
            if(!Utility.isPermissionGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)){
                boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                // When the system would show a rationale, no new request is made; instead the
                // request fails at once, naming the permission in the result so native code can
                // explain it.
                if(shouldProvideRationale) {
                    onResult(false, Manifest.permission.READ_EXTERNAL_STORAGE);
                }else{
                    // Leaves _inst set; the flow picks up again in onRequestPermissionResult.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISION_READ_EXTERNAL_STORAGE);
                }
                return;
            }
        }

        Random generator = new Random();
        int imageNumber = generator.nextInt(Integer.MAX_VALUE);
        // A random number in [0, Integer.MAX_VALUE) keeps repeated captures from sharing a file
        // name in external storage root.
        _tempTakePhotoFile = new File(String.format("%s/PatiFriendsTakeProfile%d.jpg", Environment.getExternalStorageDirectory(), imageNumber));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to the file, so the result intent
        // holds no image and the crop reads the file instead.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_tempTakePhotoFile));
        Pati.getInstance().getActivity().startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    private void onStartCropPhotoFromTakePhotoFile(){
        onStartCropPhoto(Uri.fromFile(_tempTakePhotoFile));
    }

    private void onStartCropPhotoFromIntent(Intent data){
        onStartCropPhoto(data.getData());
    }
    private void onStartCropPhoto(Uri fileUri){
        Intent intent = new Intent(Pati.getInstance().getContext(), CropImage.class);
        intent.putExtra("image-uri", fileUri.toString());
        intent.putExtra("outputX", _cropWidth);
        intent.putExtra("outputY", _cropHeight);
        // Aspect 1 to 1 fixes a square crop box; return-data asks the cropper to return the bitmap
        // in the result extras under "data".
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        Pati.getInstance().getActivity().startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    private boolean onResultCropPhoto(Intent data){
        // The camera temp file is deleted before saving, whether or not the save below succeeds.
        if(_tempTakePhotoFile != null && _tempTakePhotoFile.exists()){
            _tempTakePhotoFile.delete();
        }

        try {
            Bundle extras = data.getExtras();
            // A missing extras bundle or bitmap throws here and is caught below, giving false.
            Bitmap bmp = extras.getParcelable("data");
            try (FileOutputStream fos = new FileOutputStream(_outFilePath)) {
                // JPEG quality 70 on a 0 to 100 scale; the stream is closed by try-with-resources
                // even if compress throws.
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            }
            return true;
        }catch(Exception e){
            Log.e("libpatisdk", "[PATI] saving crop photo result failed : " + e.getMessage());
        }
        return false;
    }

    private void callNativeCallback(boolean success, String deniedPermission){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("success", success);
            // For example, a denial yields
            // {"success":false,"denied_permission":"android.permission.READ_EXTERNAL_STORAGE"},
            // while a plain outcome has only the success key.
            if(deniedPermission != null && !deniedPermission.isEmpty()) {
                jsonObject.put("denied_permission", deniedPermission);
            }
            NativeSupport.CallNativeTS(_callback, jsonObject.toString());
        }catch(Exception e){
            Log.e("libpatisdk", "[PATI] make native callback result fail : " + e.getMessage());
            // If building the JSON fails, native code still gets an empty object, so it is never
            // left waiting.
            NativeSupport.CallNativeTS(_callback, "{}");
        }
        // Unregisters after every outcome, so each callback id serves one request only.
        NativeSupport.UnregisterNativeCallbackTS(_callback);
    }
}
