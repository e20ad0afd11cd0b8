/*
 * Runs OkHttpManager downloads and NetWraper.closeUpdate against a MockWebServer that is bound
 * before each test and shut down after it. Every listener or callback call becomes one string, so
 * each test compares a sequence of events. download returns only after the synchronous download
 * has finished. closeUpdate, by contrast, has to pump the main looper until its callback has run.
 */
package shm2.com.shmetro2app.net;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import shm2.com.shmetro2app.net.entity.ApkEntity;
import shm2.com.shmetro2app.util.CookieManagerUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads and the close report against MockWebServer on the study server's address.
 */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One entry per listener call, in arrival order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Uses the fixed loopback port 8090 because closeUpdate is given no URL and so goes to the
        // study server's address. If the port is already in use, start throws.
        server.start(InetAddress.getByName("127.0.0.1"), 8090);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void download(String path) {
        // The listener runs before downloadFileSync returns, so events is complete as soon as
        // download returns.
        new OkHttpManager(context).downloadFileSync(context, server.url(path).toString(), context.getCacheDir().getPath(), "f.bin",
                new OkHttpManager.OnDownloadListener() {
                    public void onDownloadSuccess(File file) { events.add("success " + file.length()); }
                    public void onDownloading(int progress) { events.add("progress " + progress); }
                    public void onDownloadFailed(Exception e, File file) { events.add("failed " + e.getMessage()); }
                });
    }

    @Test
    public void downloadReportsProgressCarriesThePageCookieAndFailsOnHttpError() throws Exception {
        // Stores the cookie for the server root; the download must send it back as its Cookie
        // header.
        CookieManagerUtils.getInstance().setCookie(server.url("/").toString(), "sid=page");
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[20000])));
        download("/a.pdf");
        assertEquals("sid=page", server.takeRequest().getHeader("Cookie"));
        assertTrue(events.size() > 2);
        // Progress may be reported any number of times, so only the last two events are fixed:
        // 100, then success with all 20000 bytes.
        assertEquals("progress 100", events.get(events.size() - 2));
        assertEquals("success 20000", events.get(events.size() - 1));

        events.clear();
        server.enqueue(new MockResponse().setResponseCode(404));
        download("/missing.pdf");
        // A 404 yields a single failed event, with no progress before it.
        assertEquals("[failed HTTP 404]", events.toString());
    }

    private String closeUpdate(String userStudyId, MockResponse answer) throws Exception {
        server.enqueue(answer);
        final List<String> result = new ArrayList<>();
        NetWraper.getInstance(context).closeUpdate(ApkEntity.class, userStudyId, new OkHttpCallback() {
            public void onSuccess(String msg, ServerResponse response) { result.add("success " + msg + " " + response); }
            public void onFailure(String msg) { result.add("failure " + msg); }
        });
        // Runs up to 500 rounds of 10 ms. The sleep lets the request complete, and idle runs
        // whatever was posted to the main thread. If nothing arrives, result.get(0) throws.
        for (int i = 0; i < 500 && result.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get(0);
    }

    @Test
    public void closeUpdatePostsTheIdAndTellsSuccessFromFailure() throws Exception {
        assertEquals("success ok ServerResponse{code=0, msg=ok, data=ApkEntity{userStudyId=42}}",
                closeUpdate("42", new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":{\"userStudyId\":\"42\"}}")));
        assertEquals("userStudyId=42", server.takeRequest().getBody().readUtf8());

        assertEquals("failure missing userStudyId",
                closeUpdate(null, new MockResponse().setBody("{\"code\":1,\"msg\":\"missing userStudyId\",\"data\":null}")));
        // A null id sends an empty form, and the code 1 reply reaches onFailure carrying the
        // server's msg.
        assertEquals("", server.takeRequest().getBody().readUtf8());

        assertEquals("failure HTTP 500", closeUpdate("42", new MockResponse().setResponseCode(500)));
        // A 200 whose body is not JSON still ends in onFailure, whatever its message.
        assertTrue(closeUpdate("42", new MockResponse().setBody("<html>")).startsWith("failure "));
    }
}
