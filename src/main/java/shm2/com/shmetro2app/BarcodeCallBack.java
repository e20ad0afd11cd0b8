/*
 * Gives the page two calls through the JS bridge. Bridge methods run on a WebView thread rather
 * than the UI thread, so startScan hands showScaner to the activity's UI thread. setUserStudyId
 * only stores the id in the Application singleton, where it stays until the study screen closes.
 */
package shm2.com.shmetro2app;

import android.webkit.JavascriptInterface;

import shm2.com.shmetro2app.base.BaseApplication;

/**
 * The page's bridge to the app, added to the WebView as "barcodeCallBack".
 */
public class BarcodeCallBack {

    private final TbsThirdAppActivity activity;

    public BarcodeCallBack(TbsThirdAppActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the scanner; the text comes back to the page's onBarcodeResult(text).
     */
    @JavascriptInterface
    public void startScan() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showScaner();
            }
        });
    }

    /**
     * Keeps the study record id that TbsStudyFileViewActivity reports when it closes.
     */
    @JavascriptInterface
    public void setUserStudyId(String userStudyId) {
        BaseApplication.getInstance().setUserStudyId(userStudyId);
    }
}
