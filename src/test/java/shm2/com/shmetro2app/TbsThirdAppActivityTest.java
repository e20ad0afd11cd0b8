/*
 * Each test starts the launcher from the manifest's launch intent with a start url and subtitle.
 * It then drives the page's side through the WebViewClient and WebChromeClient hooks and checks
 * what the activity starts or hands back. answer feeds results back by popping the last intent
 * started for a result, so each answer belongs to the request made just before it. The platform
 * WebView's shadow records reloads, history, JS interfaces and evaluated script.
 */
package shm2.com.shmetro2app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.zxing.client.android.Intents;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher as Android starts it: web shell, link routing, both scans and the page's uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class TbsThirdAppActivityTest {

    private static final String URL = "http://127.0.0.1:8090/shmstudy/dist/index.html";

    private Intent intent;
    private ActivityController<TbsThirdAppActivity> controller;
    private TbsThirdAppActivity activity;
    private WebView webView;
    private ShadowActivity shadowActivity;

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("url", URL).putExtra("subtitle", "Study");
        controller = Robolectric.buildActivity(TbsThirdAppActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getWebView();
        shadowActivity = shadowOf(activity);
        // Cleared so that tests see only what their own steps start.
        shadowActivity.clearNextStartedActivities();
    }

    private ShadowWebView systemWebView() {
        // getView gives the platform WebView beneath the SDK's WebView, and its shadow records the
        // calls.
        return shadowOf((android.webkit.WebView) webView.getView());
    }

    /** Answers the last activity started for a result, as the screen it opened would. */
    private void answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        // receiveResult delivers through onActivityResult with the request code the activity used.
        shadowActivity.receiveResult(started.intent, resultCode, data);
    }

    @Test
    public void webShellShowsThePageKeepsItsHistoryAndGoesBackInItFirst() {
        // The subtitle extra shows on the toolbar, and the url extra is what gets loaded.
        assertEquals("Study", ((Toolbar) activity.findViewById(R.id.fix_toolbar)).getSubtitle());
        assertEquals(URL, webView.getUrl());
        View loading = activity.findViewById(R.id.bookloading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The loading view hides once the page reports it has finished.
        webView.getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.GONE, loading.getVisibility());

        int reloads = systemWebView().getReloadInvocations();
        // One pause and resume reloads the page exactly once.
        controller.pause().resume();
        assertEquals(reloads + 1, systemWebView().getReloadInvocations());

        systemWebView().pushEntryToHistory(URL);
        systemWebView().pushEntryToHistory("http://127.0.0.1:8090/next.html");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // History saved into the Bundle is restored into a new activity, which can then go back.
        assertTrue(Robolectric.buildActivity(TbsThirdAppActivity.class, intent).setup(state).get().getWebView().canGoBack());

        // With two history entries, the first back press goes back in the page. The second, with
        // no history left, finishes the activity.
        activity.onBackPressed();
        assertEquals(1, systemWebView().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** A page's camera or microphone request, answered into granted. */
    private static PermissionRequest mediaRequest(final String origin, final List<String> granted) {
        // Records grant's resources, or "denied" on deny, in call order.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.addAll(Arrays.asList(resources)); }
            public void deny() { granted.add("denied"); }
        };
    }

    @Test
    public void pageMediaIsGrantedOnlyToTheStartPagesOrigin() {
        List<String> granted = new ArrayList<>();
        webView.getWebChromeClient().onPermissionRequest(mediaRequest("http://127.0.0.1:8090/", granted));
        webView.getWebChromeClient().onPermissionRequest(mediaRequest("http://other.example:8090/", granted));
        webView.getWebChromeClient().onPermissionRequest(mediaRequest("https://127.0.0.1:8090/", granted));
        // Scheme, host and port must all match the start page, so another host, or https in place
        // of http, is denied.
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE, "denied", "denied"), granted);
    }

    @Test
    public void linksOpenTheirScreensWithTheLinkAsUrl() {
        // /shmstudy/video links play directly and other /shmstudy links open the study viewer.
        // /yinlian/downloadfile mp4 links go to the local video screen, and other downloads go to
        // the file viewer.
        String[][] links = {
                {"http://h/shmstudy/a.pdf", TbsStudyFileViewActivity.class.getName()},
                {"http://h/shmstudy/video/a.mp4", VideoPlayerActivity.class.getName()},
                {"http://h/yinlian/downloadfile/a.mp4", TbsVideoLocalViewActivity.class.getName()},
                {"http://h/yinlian/downloadfile/a.pdf", TbsFileViewActivity.class.getName()},
                {"http://h/ststa/a.png", TbsFileViewActivity.class.getName()},
        };
        WebViewClient client = webView.getWebViewClient();
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowActivity.getNextStartedActivity();
            assertEquals(link[1], started.getComponent().getClassName());
            // The link itself travels as the "url" extra.
            assertEquals(link[0], started.getStringExtra("url"));
        }
        // Links outside these paths return false, stay in the WebView and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://h/yinlian/list.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://h/other.pdf"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void promptScanAnswersThePromptAndABridgeScanAfterItReachesThePage() {
        final List<String> answers = new ArrayList<>();
        JsPromptResult prompt = new JsPromptResult() {
            public void confirm(String text) { answers.add(text); }
            public void confirm() { }
            public void cancel() { }
        };
        assertTrue(webView.getWebChromeClient().onJsPrompt(webView, URL, "qr://startScan", "", prompt));
        assertEquals(ScanActivity.class.getName(), shadowActivity.peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // Intents.Scan.RESULT is where the capture screen puts its text.
        answer(Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "prompt-code"));
        assertEquals(1, answers.size());
        // The scan text confirms the pending prompt.
        assertEquals("prompt-code", answers.get(0));

        BarcodeCallBack bridge = (BarcodeCallBack) systemWebView().getJavascriptInterface("barcodeCallBack");
        // Other prompts return false, leaving them to the WebView's default handling.
        assertFalse(webView.getWebChromeClient().onJsPrompt(webView, URL, "Your name?", "", prompt));
        bridge.startScan();
        assertEquals(ScanActivity.class.getName(), shadowActivity.peekNextStartedActivityForResult().intent.getComponent().getClassName());
        answer(Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "bridge \"code\""));
        // A bridge scan reaches the page through onBarcodeResult, not the prompt, so answers stays
        // at one.
        assertEquals(1, answers.size());
        assertEquals("onBarcodeResult(\"bridge \\\"code\\\"\")", systemWebView().getLastEvaluatedJavascript());

        bridge.startScan();
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled scan evaluates nothing, so the last script is unchanged.
        assertEquals("onBarcodeResult(\"bridge \\\"code\\\"\")", systemWebView().getLastEvaluatedJavascript());
    }

    /**
     * Collects every value the page would have received.
     */
    private static class Received<T> implements ValueCallback<T> {
        final List<T> values = new ArrayList<>();

        @Override
        public void onReceiveValue(T value) {
            values.add(value);
        }
    }

    private Received<Uri[]> chooseFiles() {
        Received<Uri[]> callback = new Received<>();
        // Open-multiple mode with any type, so a result may hold several files.
        webView.getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return callback;
    }

    /** The device's media store, which takes the photo's path as a legacy-storage device does. */
    public static class MediaStoreProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void uploadsHandTheChosenFilesOrThePhotoToThePage() {
        Uri a = Uri.parse("content://files/a"), b = Uri.parse("content://files/b");
        Received<Uri[]> several = chooseFiles();
        Intent clip = new Intent();
        // ClipData with two items yields both Uris in order.
        clip.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(a)));
        clip.getClipData().addItem(new ClipData.Item(b));
        answer(Activity.RESULT_OK, clip);
        assertArrayEquals(new Uri[]{a, b}, several.values.get(0));

        Received<Uri[]> one = chooseFiles();
        // A single pick comes in getData and gives a one-element array.
        answer(Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, one.values.get(0));

        Received<Uri[]> none = chooseFiles();
        answer(Activity.RESULT_CANCELED, null);
        // A cancel still answers the callback, with an empty array rather than null.
        assertEquals(0, none.values.get(0).length);

        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Received<Uri> photo = new Received<>();
        // The single-Uri chooser with capture "camera" starts the camera, and the photo Uri exists
        // before any result arrives.
        webView.getWebChromeClient().openFileChooser(photo, "image/*", "camera");
        assertNotNull(activity.getImageUri());
        // The camera answers without data, so the Uri comes from the activity.
        answer(Activity.RESULT_OK, null);
        // The page gets the same Uri the activity created.
        assertEquals(activity.getImageUri(), photo.values.get(0));

        Received<Uri> photoByCode5 = new Received<>();
        webView.getWebChromeClient().openFileChooser(photoByCode5, "image/*", "camera");
        shadowActivity.getNextStartedActivityForResult();
        // Request code 5 alone routes the answer to the photo callback, whatever intent was
        // started.
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(activity.getImageUri(), photoByCode5.values.get(0));
        // The callback is cleared after its one answer.
        assertNull(activity.getmUploadMessage());
    }
}
