/*
 * Each test taps links through the launcher's WebViewClient and builds the screen the resulting
 * intent names. It then waits for the download by polling the progress bar while idling the main
 * looper. Assertions read the screen's last added view, the latest toast and its colour, and the
 * requests MockWebServer recorded. Responses must therefore be queued in the order the screens ask
 * for them.
 */
package shm2.com.shmetro2app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that links open, started with the intent the launcher gives them; the files and the
 * study server (study_server_url, 127.0.0.1:8090) are served by MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {

    private final MockWebServer server = new MockWebServer();
    private TbsThirdAppActivity shell;

    @Before
    public void launch() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 8090);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent is the one the manifest's launcher entry yields, with the start page
        // pointing at this server.
        shell = Robolectric.buildActivity(TbsThirdAppActivity.class, intent.putExtra("url", url("/index.html"))).setup().get();
        // Clears anything started during setup, so open reads the link's own screen.
        shadowOf(shell).clearNextStartedActivities();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /** Taps the link in the launcher's page, starts the screen it opens and lets its download end. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> open(String path, String body) throws Exception {
        // A null body means the caller queued the response itself or expects no request.
        if (body != null) {
            server.enqueue(new MockResponse().setBody(body));
        }
        WebView webView = shell.getWebView();
        // Calls the routing hook as a tap would; the started intent is checked instead of the
        // returned boolean.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, url(path));
        Intent intent = shadowOf(shell).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        View bar = controller.get().findViewById(R.id.progress_bar);
        // Runs at most 500 rounds of 10 ms, about 5 s. Idling the main looper lets results posted
        // by the download run, and a finishing screen ends the wait at once.
        for (int i = 0; i < 500 && bar.getVisibility() == View.VISIBLE && !controller.get().isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    private static View shown(Activity screen) {
        ViewGroup content = screen.findViewById(R.id.tbs_pdf_view);
        // The view the screen added last sits at the end of tbs_pdf_view.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static String readerText(Activity screen) {
        // A document is expected to show as a FrameLayout whose first child TextView reads
        // "<suffix>: <path>".
        return ((TextView) ((FrameLayout) shown(screen)).getChildAt(0)).getText().toString();
    }

    private static void assertToastWidget(String text, int colour) {
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(text, toast.getText().toString());
        // setBackgroundColor leaves a ColorDrawable, so its colour gives the toast type.
        assertEquals(colour, ((ColorDrawable) toast.getBackground()).getColor());
    }

    /** A failed download hides the spinner and tells the user, on the screen that the link opens. */
    private void assertDownloadFailureShown(String path) throws Exception {
        // Queued here because open is given no body.
        server.enqueue(new MockResponse().setResponseCode(404));
        Activity screen = open(path, null).get();
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        // 0xFFC62828 is the ERROR red of ToastWidget.
        assertToastWidget("下载失败：HTTP 404", 0xFFC62828);
    }

    @Test
    public void fileViewShowsEachUrlFormAndRefusesTheRest() throws Exception {
        Activity image = open("/ststa/pic.png", "png").get();
        assertTrue(shown(image) instanceof ImageView);
        assertEquals(100, ((ProgressBar) image.findViewById(R.id.progress_bar)).getProgress());
        // takeRequest returns requests in arrival order, and the path carries no host.
        assertEquals("/ststa/pic.png", server.takeRequest().getPath());
        assertTrue(new File(image.getExternalFilesDir("/"), "pic.png").isFile());

        // The fileName query wins over the path, so file.pdf?fileName=plan.doc is saved as
        // plan.doc and shown as doc.
        Activity doc = open("/ststa/file.pdf?fileName=plan.doc", "doc").get();
        String docPath = new File(doc.getExternalFilesDir("/").getPath(), "plan.doc").getPath();
        assertEquals("doc: " + docPath, readerText(doc));

        // For a .action link, the percent-encoded filename is decoded into the saved name.
        Activity xls = open("/yinlian/downloadfile/get.action?filename=%E6%8A%A5%E8%A1%A8.xlsx", "xls").get();
        String xlsPath = new File(xls.getExternalFilesDir("/").getPath(), "报表.xlsx").getPath();
        assertEquals("xlsx: " + xlsPath, readerText(xls));

        // A link with no suffix is refused before any request, and the screen finishes with a
        // plain toast.
        Activity page = open("/ststa/page", null).get();
        assertTrue(page.isFinishing());
        assertEquals("不支持的文件格式！", ShadowToast.getTextOfLatestToast());
        // Reset so the next check cannot pass on the previous toast.
        ShadowToast.reset();
        assertTrue(open("/ststa/get.action?id=1", null).get().isFinishing());
        assertEquals("不支持的文件格式！", ShadowToast.getTextOfLatestToast());

        assertDownloadFailureShown("/ststa/missing.pdf");

        // An mp4 under /ststa is downloaded, then refused with a red ToastWidget whose text
        // differs from the plain toast's.
        Activity video = open("/ststa/clip.mp4", "mp4").get();
        assertTrue(video.isFinishing());
        assertToastWidget("不支持的文件类型！", 0xFFC62828);
        // Five requests: pic.png, plan.doc, the xlsx, missing.pdf and clip.mp4. The two refused
        // links never reach the server.
        assertEquals(5, server.getRequestCount());
    }

    @Test
    public void studyFileShowsThePdfAndReportsTheStudyIdOnClose() throws Exception {
        WebView webView = shell.getWebView();
        // The bridge is read from the shadow of the platform WebView that getView returns.
        BarcodeCallBack bridge = (BarcodeCallBack) shadowOf((android.webkit.WebView) webView.getView())
                .getJavascriptInterface("barcodeCallBack");
        bridge.setUserStudyId("42");
        server.enqueue(new MockResponse().setBody("pdf"));
        // Two responses in request order: the pdf, then the close report's answer with code 0.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":{\"userStudyId\":\"42\"}}"));

        ActivityController<Activity> study = open("/shmstudy/lesson.pdf", null);
        assertTrue(shown(study.get()) instanceof PDFView);
        assertEquals("/shmstudy/lesson.pdf", server.takeRequest().getPath());

        // Destroying the screen sends the report asynchronously, so takeRequest waits up to 5 s.
        study.pause().stop().destroy();
        RecordedRequest report = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/closeUpdate", report.getPath());
        // The form body holds only the id the bridge stored.
        assertEquals("userStudyId=42", report.getBody().readUtf8());

        ShadowToast.reset();
        // With no active network, closing shows the amber warning and sends no report. The count
        // is therefore 3: lesson.pdf, closeUpdate and lesson.pdf?v=2.
        shadowOf((ConnectivityManager) shell.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<Activity> withQuery = open("/shmstudy/lesson.pdf?v=2", "pdf");
        assertTrue(shown(withQuery.get()) instanceof PDFView);
        withQuery.pause().stop().destroy();
        assertToastWidget("无网络", 0xFFFFB300);
        assertEquals(3, server.getRequestCount());

        // An unsupported .action link under /shmstudy is refused with the plain toast.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, url("/shmstudy/get.action?id=1"));
        Robolectric.buildActivity(TbsStudyFileViewActivity.class, shadowOf(shell).getNextStartedActivity()).setup();
        assertEquals("不支持的文件格式！", ShadowToast.getTextOfLatestToast());
        assertDownloadFailureShown("/shmstudy/missing.pdf");
    }

    @Test
    public void downloadedVideoPlaysAndIsReleasedOnClose() throws Exception {
        ActivityController<Activity> screen = open("/yinlian/downloadfile/clip.mp4", "mp4");
        JCVideoPlayerStandard player = screen.get().findViewById(R.id.local_view_jiecao_Player);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The downloaded video goes to the external cache dir, not the files dir the file screen
        // uses.
        assertEquals(new File(screen.get().getExternalCacheDir(), "clip.mp4").getPath(), player.url);
        assertEquals(JCVideoPlayer.CURRENT_STATE_PREPARING, player.currentState);
        screen.pause().stop().destroy();
        // Closing the screen resets the player to CURRENT_STATE_NORMAL.
        assertEquals(JCVideoPlayer.CURRENT_STATE_NORMAL, player.currentState);

        assertDownloadFailureShown("/yinlian/downloadfile/missing.mp4");
    }

    @Test
    public void studyVideoPlaysTheLink() throws Exception {
        ActivityController<Activity> screen = open("/shmstudy/video/intro.mp4", null);
        JCVideoPlayerStandard player = screen.get().findViewById(R.id.local_view_jiecao_Player);
        // The study video screen plays the link itself.
        assertEquals(url("/shmstudy/video/intro.mp4"), player.url);
        assertEquals(JCVideoPlayer.CURRENT_STATE_PREPARING, player.currentState);
        assertEquals(View.GONE, screen.get().findViewById(R.id.progress_bar).getVisibility());
        screen.pause().stop().destroy();
        // Nothing is fetched first: no request arrives within 100 ms.
        assertNull(server.takeRequest(100, TimeUnit.MILLISECONDS));
    }
}
