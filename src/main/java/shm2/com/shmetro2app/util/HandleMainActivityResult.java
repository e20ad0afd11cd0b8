/*
 * Works only through the activity's getters and setters. One handler turns a scan result into a
 * call on the page; the other hands a taken photo to whichever file-chooser callback the page left
 * waiting.
 */
package shm2.com.shmetro2app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import shm2.com.shmetro2app.TbsThirdAppActivity;

/**
 * Hands results that TbsThirdAppActivity receives back to its page.
 */
public class HandleMainActivityResult {

    /**
     * A scan started through the JS bridge: its text goes to the page function onBarcodeResult(text).
     */
    public static void onBarcodeResult(TbsThirdAppActivity activity, int requestCode, int resultCode, Intent intent) {
        // A cancelled scan has null contents, so nothing reaches the page.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null && result.getContents() != null) {
            // JSONObject.quote makes a JS string literal, so the text bridge "code" becomes
            // onBarcodeResult("bridge \"code\"").
            activity.getWebView().evaluateJavascript("onBarcodeResult(" + JSONObject.quote(result.getContents()) + ")", null);
        }
    }

    /**
     * A photo taken for the page: its Uri goes to the waiting upload callback, nothing on cancel.
     */
    public static void onCameraResult(TbsThirdAppActivity activity, int requestCode, int resultCode, Intent intent) {
        Uri uri = resultCode == Activity.RESULT_OK ? activity.getImageUri() : null;
        if (activity.getmUploadCallbackAboveL() != null) {
            // On cancel the array callback gets an empty array and the single-Uri one gets null.
            // Each callback is cleared after one answer.
            activity.getmUploadCallbackAboveL().onReceiveValue(uri == null ? new Uri[0] : new Uri[]{uri});
            activity.setmUploadCallbackAboveL(null);
        } else if (activity.getmUploadMessage() != null) {
            activity.getmUploadMessage().onReceiveValue(uri);
            activity.setmUploadMessage(null);
        }
    }
}
