/*
 * Builds the launcher activity from the manifest's launch intent with the url and subtitle
 * properties and prints what it shows. It can store a study id through the bridge and follow one
 * link. For that link it builds the screen the link starts, waits for its download, and prints its
 * views, player and toasts. It then closes the screen and waits for the close report's answer or a
 * toast. It only prints and asserts nothing.
 */
package shm2.com.shmetro2app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as the host (not run by the plain test command):
 * mvn -q test -Dtest=LaunchApp [-Durl=...] [-Dsubtitle=...] [-DuserStudyId=...] [-Dlink=...]
 * userStudyId is handed to the page's bridge as the study page would.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The defaults point at the local study server address the tests use.
        intent.putExtra("url", System.getProperty("url", "http://127.0.0.1:8090/index.html"));
        intent.putExtra("subtitle", System.getProperty("subtitle", "Study"));
        TbsThirdAppActivity shell = Robolectric.buildActivity(TbsThirdAppActivity.class, intent).setup().get();
        WebView webView = shell.getWebView();
        System.out.println("subtitle: " + ((Toolbar) shell.findViewById(R.id.fix_toolbar)).getSubtitle());
        System.out.println("WebView loads: " + webView.getUrl());
        String userStudyId = System.getProperty("userStudyId");
        if (userStudyId != null) {
            ((BarcodeCallBack) shadowOf((android.webkit.WebView) webView.getView()).getJavascriptInterface("barcodeCallBack"))
                    .setUserStudyId(userStudyId);
        }
        String link = System.getProperty("link", "");
        // With no link, the run ends after printing the shell.
        if (link.isEmpty()) {
            return;
        }
        // Cleared so that the next started activity is the link's own.
        shadowOf(shell).clearNextStartedActivities();
        // false means the WebView keeps the link and no screen starts.
        if (!webView.getWebViewClient().shouldOverrideUrlLoading(webView, link)) {
            System.out.println("the link stays in the WebView");
            return;
        }
        Intent next = shadowOf(shell).getNextStartedActivity();
        System.out.println("opened: " + next.getComponent().getShortClassName() + " with url " + next.getStringExtra("url"));
        @SuppressWarnings("unchecked")
        Class<Activity> screenClass = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<Activity> screen = Robolectric.buildActivity(screenClass, next).setup();
        View bar = screen.get().findViewById(R.id.progress_bar);
        // Runs up to 1000 rounds of 10 ms, about 10 s, while the spinner shows and the screen
        // stays open.
        for (int i = 0; i < 1000 && bar.getVisibility() == View.VISIBLE && !screen.get().isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewGroup content = screen.get().findViewById(R.id.tbs_pdf_view);
        for (int i = 0; content != null && i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            if (view != bar) {
                // A document view's first child TextView gives its text, for example "doc:
                // <path>".
                View inner = view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : null;
                System.out.println("shows: " + view.getClass().getSimpleName()
                        + (inner instanceof TextView ? " \"" + ((TextView) inner).getText() + "\"" : ""));
            }
        }
        JCVideoPlayerStandard player = screen.get().findViewById(R.id.local_view_jiecao_Player);
        // Only video screens have this player; the others give null.
        if (player != null && player.url != null) {
            System.out.println("plays: " + player.url + " (state " + player.currentState + ")");
        }
        // Printed and reset before closing, so the toasts that follow the close are shown on their
        // own.
        printToasts();
        ShadowToast.reset();
        System.out.println("closing " + next.getComponent().getShortClassName());
        screen.pause().stop().destroy();
        // Runs up to 500 rounds, about 5 s, until a toast appears or a log entry arrives under the
        // tag the close answer is logged with.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0 && ShadowLog.getLogsForTag("上传成功").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("上传成功")) {
            System.out.println("close report answered: " + item.msg);
        }
        printToasts();
    }

    private static void printToasts() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            System.out.println("toast: " + (toast.getView() instanceof TextView
                    ? ((TextView) toast.getView()).getText() : ShadowToast.getTextOfLatestToast()));
        }
    }
}
