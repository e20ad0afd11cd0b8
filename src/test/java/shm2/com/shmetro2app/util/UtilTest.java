/*
 * Drives the utility classes under Robolectric and checks the intents, files, permission requests
 * and strings they produce. LogUtils keeps its policy and path in static fields, so resetLog puts
 * them back after every test. Log lines may reach the file after the call has returned, so
 * awaitLog polls the file before any assertion reads it. The remaining tests are pure
 * input-to-output checks on URL, name, MD5 and MIME helpers.
 */
package shm2.com.shmetro2app.util;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import shm2.com.shmetro2app.TbsThirdAppActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shm2.com.shmetro2app.TbsVideoLocalViewActivity.resolveFilename;

/**
 * FileOpen, LogUtils and the permission requests, then the URL and file-name rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetLog() {
        // Without this reset, a policy or path set in one test would leak into the next.
        LogUtils.policy = LogUtils.LOG_ALL_TO_FILE;
        LogUtils.setPath("");
    }

    @Test
    public void fileOpenBuildsTheViewIntentThroughTheFileProvider() throws Exception {
        // The upper-case extension shows that the MIME lookup ignores case: .PDF still gives
        // application/pdf.
        File file = new File(app.getExternalFilesDir(null), "Plan.PDF");
        assertTrue(file.createNewFile());

        FileOpen.openFileBySystem(app, file.getPath());
        // getNextStartedActivity removes the intent it returns, so each later call sees only the
        // next start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("shm2.com.shmetro2app.fileProvider", intent.getData().getAuthority());
        assertEquals("application/pdf", intent.getType());
        // The receiving app can open the content URI only with this read grant.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        FileOpen.openFile(app, file.getPath());
        intent = shadowOf(app).getNextStartedActivity();
        // Before the package below is installed, openFile sends an implicit intent in the default
        // category.
        assertNull(intent.getComponent());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));

        PackageInfo wps = new PackageInfo();
        wps.packageName = "cn.wps.moffice_eng";
        // Once that package is installed, openFile names its activity directly, still passing a
        // FileProvider URI.
        shadowOf(app.getPackageManager()).installPackage(wps);
        FileOpen.openFile(app, file.getPath());
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals("cn.wps.moffice.documentmanager.PreStartActivity2", intent.getComponent().getClassName());
        assertEquals("shm2.com.shmetro2app.fileProvider", intent.getData().getAuthority());
    }

    private static String awaitLog(File log, String text) throws Exception {
        // Polls every 10 ms for up to about 5 s. A file that does not exist yet counts as empty.
        for (int i = 0; i < 500; i++) {
            String content = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
            if (content.contains(text)) {
                return content;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(text + " not written to " + log);
    }

    @Test
    public void logUtilsWritesTheFileByPolicyAndRollsItOver() throws Exception {
        File log = new File(folder.getRoot(), "logs/app.log");
        LogUtils.setPath(log.getPath());
        LogUtils.d("Tag", "debug line");
        assertTrue(awaitLog(log, "debug line").contains("        D    Tag    "));

        LogUtils.policy = LogUtils.LOG_ERROR_TO_FILE;
        LogUtils.d("Tag", "second debug line");
        LogUtils.e("Tag", "error line");
        // Under LOG_ERROR_TO_FILE only e() reaches the file. So once the error line is present,
        // the debug line written just before it must be absent.
        assertFalse(awaitLog(log, "error line").contains("second debug line"));

        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            // Growing the file to one byte over 10 MiB makes the next write roll it over. The
            // result is a file under 1000 bytes.
            big.setLength(10 * 1024 * 1024 + 1);
        }
        LogUtils.e("Tag", "after rollover");
        awaitLog(log, "after rollover");
        assertTrue(log.length() < 1000);
    }

    @Test
    public void permissionRequestsAskOnlyForWhatIsNotGranted() {
        // These are granted up front, so the activity's launch request lists only the three
        // permissions still missing.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("url", "http://127.0.0.1:8090/");
        TbsThirdAppActivity activity = Robolectric.buildActivity(TbsThirdAppActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));

        // CAMERA is already granted, yet request 102 asks for it together with write storage. The
        // pair is requested whenever either one is missing.
        PermissionHandler.checkPermissionForCameraAndWriteStorage(activity);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionHandler.checkPermissionForCameraAndWriteStorage(activity);
        // The same request object means no new request was made once both permissions were held.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void urlFormsAndFileNames() {
        // The suffix comes from the path before '?', so a name given in the query is ignored.
        assertEquals("pdf", SuffixValidateUtil.getUrlSuffix("http://h/a.pdf?fileName=b.docx"));
        assertEquals("action", SuffixValidateUtil.getUrlSuffix("http://h/download.action?filename=x.docx"));
        // A dot in the host or in a directory does not count; the last segment, page, has no
        // suffix.
        assertEquals("", SuffixValidateUtil.getUrlSuffix("http://h.example.com/v1.2/page?x=a.pdf"));

        // Only the text between the first and second '?' is parsed, so tail is dropped. Keys are
        // lower-cased and the empty pair from && is skipped. A bare key maps to an empty value,
        // and a repeated key keeps its last value. The result is k equal to 3 and three entries in
        // all.
        Map<String, String> params = CommonUtil.URLRequest(" http://H/get.action?FileName=A.PDF&&flag&k=1=2&k=3?tail=9 ");
        assertEquals("A.PDF", params.get("filename"));
        assertEquals("", params.get("flag"));
        assertEquals("3", params.get("k"));
        assertEquals(3, params.size());
        assertTrue(CommonUtil.URLRequest("http://h/a?").isEmpty());

        // A fileName query parameter takes precedence over the name in the path.
        assertEquals("b.mp4", resolveFilename("http://h/a.mp4?fileName=b.mp4", app));
        // Without that parameter, the name is cut at the last '/' of the path, slash included.
        assertEquals("/clip.mp4", resolveFilename("http://h/dl/clip.mp4?x=1", app));
        // For an .action URL, the filename parameter is percent-decoded as UTF-8.
        assertEquals("视频.mp4", resolveFilename("http://h/get.action?filename=%E8%A7%86%E9%A2%91.mp4", app));
        // A path with no extension gives null, and so does an .action URL with no filename. The
        // latter raises the toast checked below.
        assertNull(resolveFilename("http://h/page", app));
        assertNull(resolveFilename("http://h/get.action?id=1", app));
        assertEquals("不支持的文件格式！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileTypeAndMimeTypeEdgeCases() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "27".getBytes(StandardCharsets.UTF_8));
        // The digest is expected as 32 upper-case hex digits.
        assertEquals("02E74F10E0327AD868D138F2B4FDD6F0", FileUtil.getFileMD5(file));

        assertEquals("PDF", FileUtil.getFileType("a.PDF"));
        // Only a dot in the last path segment counts. Null gives an empty string rather than
        // throwing.
        assertEquals("", FileUtil.getFileType("/a.b/c"));
        assertEquals("", FileUtil.getFileType("noext"));
        assertEquals("", FileUtil.getFileType(null));

        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                FileOpen.getMimeTypeFromFile(new File("/x/Plan.DOCX")));
        assertEquals("*/*", FileOpen.getMimeTypeFromFile(new File("/x/.pdf")));
        assertEquals("*/*", FileOpen.getMimeTypeFromFile(new File("/x/notes.txt")));
        assertEquals("*/*", FileOpen.getMimeTypeFromFile(new File("/x.pdf/noext")));
    }
}
