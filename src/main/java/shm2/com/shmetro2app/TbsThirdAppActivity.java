/*
 * Hosts a Tencent TBS WebView that loads the page named by the launching intent and connects that
 * page to native screens and features. Navigation is routed by URL keyword to other activities.
 * Page file inputs open either the system content chooser or the camera. A JS prompt with scheme
 * qr starts a barcode scan, and the scanned text is handed back through the stored prompt result.
 * Every one of these round-trips ends in onActivityResult, which reads the shared fields
 * mUploadMessage, mUploadCallbackAboveL, imageUri, _jsCallBack and extra to pick the pending
 * callback, then clears them so each callback is answered at most once.
 */
package shm2.com.shmetro2app;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebChromeClientExtension;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.MediaAccessPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.victor.loading.rotate.RotateLoading;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shm2.com.shmetro2app.util.CookieManagerUtils;
import shm2.com.shmetro2app.util.DynamicPremissionUtil;
import shm2.com.shmetro2app.util.HandleMainActivityResult;
import shm2.com.shmetro2app.util.LogUtils;

/**
 * 0.默认webview的url
 * 1.分为上传文件和下载文件
 * 2.使用javascriptnative相互交互
 */
public class TbsThirdAppActivity extends AppCompatActivity {

    /**
     * Overwritten in onCreate with the intent's url extra before anything loads. That same value
     * is later the reference origin in onPermissionRequest.
     */
    private String webViewUrl="http://192.168.3.172:8081/#/";
    /**
     * Request codes that onActivityResultAboveL branches on: 2 means read the chooser's data, 1
     * means use the camera's imageUri.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    private static final int FILE_CAMERA_RESULT_CODE = 1;
    private String userStudyId;
    public Context mContext;
    private WebView mWebView;
    /**
     * Single-Uri callback from the openFileChooser overloads. onActivityResult answers it once and
     * then sets it to null.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Array callback from onShowFileChooser. onActivityResultAboveL fills it and always nulls it
     * afterwards.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Set by takeCamera before the camera starts. It is read back when the result has no data URI,
     * since the photo was written to this location.
     */
    private Uri imageUri;
    /**
     * Pending prompt from a qr: message. It is confirmed with the scan text in onActivityResult
     * and then cleared.
     */
    private JsPromptResult _jsCallBack;
    /**
     * Spinner started in initWebView and hidden on the first onPageFinished.
     */
    private RotateLoading loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbs_fix);
        mContext = this;

        Intent intent = getIntent();
        // The caller supplies both the page address and the toolbar subtitle through these extras.
        String url = intent.getStringExtra("url");
        String subtitle = intent.getStringExtra("subtitle");

        Toolbar toolbar = findViewById(R.id.fix_toolbar);
        toolbar.setSubtitle(subtitle);

        webViewUrl = url;
        mWebView = findViewById(R.id.webView_fix);
        loading = findViewById(R.id.bookloading);
        // Permissions are only requested here. Nothing waits for the user's answer before
        // initWebView starts loading the page.
        GrantedPremissions();
        initActionBar();
        initWebView();
        //强制同步WebView与系统的Cookie，保证系统与WebView的Cookie不一致导致请求不带cookie的问题
        CookieManagerUtils.flush();
    }

    public void initActionBar(){
        Toolbar toolbar = findViewById(R.id.fix_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first, otherwise getSupportActionBar has no bar to
        // configure.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this activity outright instead of stepping back through WebView
        // history as onBackPressed does.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void GrantedPremissions() {
        ///////////Granted Premissions////////
        //授权相关权限
        List<String> premissionList = new ArrayList<>();
        premissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        premissionList.add(Manifest.permission.ACCESS_WIFI_STATE);
        premissionList.add(Manifest.permission.INTERNET);
        premissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        premissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        premissionList.add(Manifest.permission.RECORD_AUDIO);
        premissionList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // DynamicPremissionUtil receives the whole list and decides which entries actually prompt
        // the user.
        DynamicPremissionUtil.requestPremissions(premissionList,this);
        ////////////////////////
    }

    private void initWebView() {
        loading.setVisibility(View.VISIBLE);
        loading.start();
        // The load begins before the settings below are applied to the same WebView.
        mWebView.loadUrl(webViewUrl);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is needed both for the barcodeCallBack interface and for the qr: prompts
        // handled in onJsPrompt.
        webSettings.setJavaScriptEnabled(true);
        // Pages are always fetched from the network rather than the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Page scripts reach a BarcodeCallBack bound to this activity under the global name
        // barcodeCallBack.
        mWebView.addJavascriptInterface(new BarcodeCallBack(this), "barcodeCallBack");
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                LogUtils.d("url",url);
                // Checks run in this order, so a URL containing shmstudy never reaches the later
                // branches. For example, a URL with shmstudy and video opens VideoPlayerActivity,
                // and one with yinlian, downloadfile and .mp4 opens TbsVideoLocalViewActivity.
                Intent intent = null;
                //按URL关键字选择打开的页面
                if (url.indexOf("shmstudy")>-1) {
                    if (url.indexOf("video")<0) {
                        intent = new Intent(TbsThirdAppActivity.this, TbsStudyFileViewActivity.class);
                    }else{
                        intent = new Intent(TbsThirdAppActivity.this, VideoPlayerActivity.class);
                    }
                }
                else if (url.indexOf("yinlian")>-1) {
                    // A yinlian URL without downloadfile leaves intent null and so loads inside
                    // this WebView.
                    if (url.indexOf("downloadfile")>-1) {
                        if (url.indexOf(".mp4")>-1) {
                            intent = new Intent(TbsThirdAppActivity.this, TbsVideoLocalViewActivity.class);
                        }else {
                            intent = new Intent(TbsThirdAppActivity.this, TbsFileViewActivity.class);
                        }
                    }
                }
                else if (url.indexOf("ststa")>-1) {
                    intent = new Intent(TbsThirdAppActivity.this, TbsFileViewActivity.class);
                }
                // Returning true cancels the in-WebView navigation after passing the URL on as the
                // url extra. Returning false lets the WebView load the URL itself.
                if (intent!=null) {
                    intent.putExtra("url",url);
                    startActivity(intent);
                    return true;
                }else{
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Runs on every finished page, so later navigations just stop an already hidden
                // spinner again.
                loading.stop();
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String s) {
                // Every resource request is only logged here. Returning null lets the WebView
                // fetch it normally.
                LogUtils.d("url",s);
                return null;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                //打开文件选择器
                fileChooserParams.getAcceptTypes();
                // Held until onActivityResultAboveL answers it. Returning true tells the WebView
                // that the callback will be called later.
                mUploadCallbackAboveL = filePathCallback;
                takeFolder();
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                // All three older openFileChooser overloads ignore the accept type and capture
                // arguments and always open the camera.
                mUploadMessage = valueCallback;
                takeCamera();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                mUploadMessage = valueCallback;
                takeCamera();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mUploadMessage = valueCallback;
                takeCamera();
            }

            @Override
            public boolean onJsPrompt(WebView view , String url, String message, String defaultValue, JsPromptResult result) {
                //qr://startScan 时打开扫一扫，结果通过 result 返回给页面
                final Uri uri = Uri.parse(message);
                if("qr".equals(uri.getScheme())) {
                    _jsCallBack = result;
                    if("startScan".equals(uri.getAuthority())) {
                        showScaner();
                    }
                    return true;
                }

                // Prompts with any other scheme fall back to the default prompt handling.
                return super.onJsPrompt(view, url, message, defaultValue,result);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                //只授权给启动页面同源的请求
                Uri page = Uri.parse(webViewUrl), origin = request.getOrigin();
                // getAuthority compares host and port together, so the same host on port 8081 and
                // on port 80 count as different. The scheme must also match. A null origin, or a
                // page URL without an authority, is denied.
                if (origin != null && page.getAuthority() != null && page.getAuthority().equals(origin.getAuthority())
                        && page.getScheme().equals(origin.getScheme())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }


        });
        mWebView.setWebChromeClientExtension(new ProxyWebChromeClientExtension() {
            @Override
            public boolean onPermissionRequest(String origin, long resources, MediaAccessPermissionsCallback callback) {
                return true;
            }
        });

    }
    /**
     * Carries request code 6 from showScaner to onActivityResult, where it takes precedence over
     * the code the result arrived with. It is cleared after every result.
     */
    public Map<String, Object> extra = new HashMap<>();
    void showScaner() {
        //可以配置关键字,扫一扫类型,多样化扫一扫
        IntentIntegrator integrator = new IntentIntegrator(this);
        //扫一扫类型
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        //自定义扫描窗口
        integrator.setCaptureActivity(ScanActivity.class);

        //设置扫一扫标题
        integrator.setPrompt("请扫描二维码");
        //设置扫一扫摄像头
        integrator.setCameraId(0);
        //扫描到后产生声音
        integrator.setBeepEnabled(true);
        //是否保存图片
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        // Marks the next activity result as a scan, whatever request code IntentIntegrator used to
        // start it.
        extra.put("REQUESTCODE", 6);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("TbsThirdAppActivity","========== onResume ==========");
        LogUtils.d(mWebView.getUrl());
        String currentUrl = mWebView.getUrl();
        // Only a page whose URL contains shmstudy/dist/index.html is reloaded when this activity
        // resumes, for example after an activity launched from here finishes. Other pages keep
        // their state.
        if (currentUrl != null && currentUrl.indexOf("shmstudy/dist/index.html")>-1) {
            mWebView.reload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d("TbsThirdAppActivity","========== onPause ==========");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d("TbsThirdAppActivity","========== onStop ==========");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.d("TbsThirdAppActivity","========== onRestart ==========");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. The WebView must not be used once this call has been made.
        mWebView.destroy();
        LogUtils.d("TbsThirdAppActivity","========== onDestroy ==========");
    }

    // 保存 WebView 状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Stores the WebView's back/forward history in the same bundle that
            // onRestoreInstanceState reads.
            mWebView.saveState(outState);
        }

        LogUtils.d("TbsThirdAppActivity", "onSaveInstanceState");
    }

    //恢复 WebView 状态
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mWebView != null) {
            mWebView.restoreState(savedInstanceState);
        }

        LogUtils.d("TbsThirdAppActivity", "onRestoreInstanceState");
    }

    //NOTE: APP 从后台再次呼起
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogUtils.d("TbsThirdAppActivity", "onNewIntent: 应用从后台唤起，保持当前页面状态");
        // 保持当前页面状态，只更新 Intent
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A stored marker wins, otherwise the real requestCode is used. For example, after
        // showScaner the code is 6, and after takeCamera it is 1, which matches neither branch and
        // goes straight to the upload handling.
        Object objCode = extra.get("REQUESTCODE");
        // The stored value is an autoboxed Integer, so the cast unboxes it.
        int code = objCode == null ? 0 : (int) objCode;
        if (code==0) {
            code = requestCode;
        }
        // A scan result goes to the waiting JS prompt when there is one, otherwise to
        // HandleMainActivityResult. A null parse result leaves _jsCallBack pending.
        if (code == 6) {
            if (_jsCallBack!=null) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {

                    String contents = result.getContents(); //扫描内容数据
                    _jsCallBack.confirm(contents);
                    _jsCallBack = null;
                }
            }else {
                //再检查是否扫一扫
                HandleMainActivityResult.onBarcodeResult(this, requestCode, resultCode, intent);
            }
        }
        // extra only ever holds 6 in this class, so code 5 can only come from the real request
        // code.
        if (code == 5) {
            HandleMainActivityResult.onCameraResult(this, requestCode, resultCode, intent);
        }
        // Cleared before the upload handling, so the marker affects exactly one result.
        extra.clear();
        ////以下为上传文件监听代码////
        if (null == mUploadMessage && null == mUploadCallbackAboveL) {
            return;
        }
        // Null unless the activity returned RESULT_OK together with a data URI.
        Uri result = intent == null || resultCode != FragmentActivity.RESULT_OK ? null
                : intent.getData();

        // When both callbacks are pending, the array callback takes priority, and only it checks
        // the request code.
        if (mUploadCallbackAboveL != null) {
            onActivityResultAboveL(requestCode, resultCode, intent);
        } else if (mUploadMessage != null) {
            if (result == null) {
                // Without a data URI, the older callback receives imageUri on RESULT_OK (for
                // example, a camera shot) or null otherwise.
                mUploadMessage.onReceiveValue(resultCode == FragmentActivity.RESULT_OK ? imageUri : null);
                mUploadMessage = null;
            } else {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    /**
     * 这里是上传文件监听代码
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        // A multi-selection ClipData fills the array first, but a non-null getDataString then
        // replaces it with the single data URI.
        if (requestCode == TbsThirdAppActivity.FILE_CHOOSER_RESULT_CODE) {
            if (resultCode == FragmentActivity.RESULT_OK) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if(clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for(int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        results[i] = uri;
                    }
                }
                if(dataString != null)
                    results = new Uri[] {Uri.parse(dataString)};
            }
            // An empty array rather than null is delivered when nothing was picked, so the
            // callback is still completed.
            if (results != null) {
                mUploadCallbackAboveL.onReceiveValue(results);
            } else {
                mUploadCallbackAboveL.onReceiveValue(new Uri[0]);
            }
        } else if (requestCode == TbsThirdAppActivity.FILE_CAMERA_RESULT_CODE) {
            if (resultCode == FragmentActivity.RESULT_OK) {
                // The camera result uses the URI prepared in takeCamera, because the photo was
                // written there.
                results = new Uri[] { imageUri };
            }
            if (results != null) {
                mUploadCallbackAboveL.onReceiveValue(results);
            } else {
                mUploadCallbackAboveL.onReceiveValue(new Uri[0]);
            }
        }
        // Cleared for every request code, including codes that neither branch handled.
        mUploadCallbackAboveL = null;
    }

    /**
     * 返回上一页面或者退出 APP
     */
    @Override
    public void onBackPressed() {
        // Back steps through WebView history first and leaves the activity only when there is no
        // earlier page.
        if (mWebView != null && mWebView.canGoBack()) {
            // WebView 返回上一页
            LogUtils.d("TbsThirdAppActivity", "WebView 返回上一页");
            mWebView.goBack();
        } else {
            // 没有更多页面可返回，finish Activity
            LogUtils.d("TbsThirdAppActivity", "没有更多页面可返回，finish Activity");
            super.onBackPressed();
        }
    }

    // 启动相册
    private void takePhoto(){
        Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
        getImage.addCategory(Intent.CATEGORY_OPENABLE);
        getImage.setType("image/*");
        startActivityForResult(Intent.createChooser(getImage, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }
    // 启动文件选择
    private void takeFolder(){
        // Any MIME type is offered, and the page's accept types are not applied.
        Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
        getImage.addCategory(Intent.CATEGORY_OPENABLE);
        getImage.setType("*/*");
        startActivityForResult(Intent.createChooser(getImage, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * These public accessors let other code that holds this activity read or replace the pending
     * upload callbacks and imageUri.
     */
    public ValueCallback<Uri> getmUploadMessage() {
        return mUploadMessage;
    }

    public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }

    public ValueCallback<Uri[]> getmUploadCallbackAboveL() {
        return mUploadCallbackAboveL;
    }

    public void setmUploadCallbackAboveL(ValueCallback<Uri[]> mUploadCallbackAboveL) {
        this.mUploadCallbackAboveL = mUploadCallbackAboveL;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    private void takeCamera() {
        final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //系统常量， 启动相机的关键
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyApp");
        //文件夹名
        if(!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // Example name: IMG_ followed by the current millisecond count and .jpg, inside a MyApp
        // folder under the public Pictures directory.
        File file = new File(storageDir, "IMG_" + System.currentTimeMillis() + ".jpg");
        if(currentapiVersion < Build.VERSION_CODES.N) {
            imageUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        // The result comes back to onActivityResult with code 1 and is handled by
        // onActivityResultAboveL or the mUploadMessage branch.
        startActivityForResult(intent, TbsThirdAppActivity.FILE_CAMERA_RESULT_CODE);
    }
}
