/*
 * Downloads the file named by the url extra into the app's external cache on a background thread,
 * then plays it in a JCVideoPlayerStandard. resolveFilename derives the local file name from the
 * URL, and initDoc starts the download. The OkHttpManager listener posts progress, failure and
 * success back to the UI thread before touching any view. The progress bar stays visible until
 * success or failure, and onDestroy releases all players and interrupts the download thread.
 */
package shm2.com.shmetro2app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.smtt.sdk.TbsReaderView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import shm2.com.shmetro2app.net.OkHttpManager;
import shm2.com.shmetro2app.util.CommonUtil;
import shm2.com.shmetro2app.util.DynamicPremissionUtil;
import shm2.com.shmetro2app.util.SuffixValidateUtil;
import shm2.com.shmetro2app.widget.ToastWidget;

public class TbsVideoLocalViewActivity extends AppCompatActivity {

    TbsReaderView mTbsReaderView;
    private String fileUrl;
    private JCVideoPlayerStandard jcVideoPlayerStandard;
    public Context mContext;
    private ProgressBar progressBar;
    /**
     * Kept so that onDestroy can interrupt a download that is still running.
     */
    private Thread downloadThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbs_video_local_view);
        mContext = this;
        Intent intent = getIntent();
        fileUrl = intent.getStringExtra("url");
        jcVideoPlayerStandard = findViewById(R.id.local_view_jiecao_Player);
        jcVideoPlayerStandard.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        GrantedPremissions();
        initActionBar();
        initDoc();
    }

    public void initActionBar(){
        Toolbar toolbar = findViewById(R.id.pdf_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        premissionList.add(Manifest.permission.WRITE_SETTINGS);
        DynamicPremissionUtil.requestPremissions(premissionList,this);
        ////////////////////////
    }

    /**
     * Picks the local name by URL suffix. Known file suffixes use a fileName parameter or the last
     * path segment. Action suffixes use a decoded filename parameter. Any other suffix shows a
     * toast and returns null.
     */
    public static String resolveFilename(String uri, Context context) {
        String suffixName = SuffixValidateUtil.getUrlSuffix(uri);
        String filename = null;
        if (SuffixValidateUtil.fileSuffixSet.contains(suffixName)) {
            if (uri.contains("fileName")) {
                int index = uri.lastIndexOf("fileName");
                // The + 1 skips the one character after fileName. For example, a URL ending
                // ?fileName=v.mp4 gives v.mp4.
                filename = uri.substring(index + "fileName".length() + 1, uri.length());
            } else {
                String[] uris = uri.split("\\?");
                int index = uris[0].lastIndexOf("/");
                // index points at the slash, so the name keeps its leading slash. For example,
                // /a/clip.mp4?x=1 gives /clip.mp4.
                filename = uris[0].substring(index);
            }
        } else if (SuffixValidateUtil.actionSuffixSet.contains(suffixName) && CommonUtil.URLRequest(uri).containsKey("filename")) {
            Map<String, String> map = CommonUtil.URLRequest(uri);
            try {
                filename = URLDecoder.decode(map.get("filename"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If decoding throws, filename stays null and is returned without the toast.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, "不支持的文件格式！", Toast.LENGTH_LONG).show();
            return null;
        }
        return filename;
    }

    private boolean initDoc() {
        String filename = resolveFilename(fileUrl,this);
        // An unsupported format stops here with the toast already shown, and the progress bar
        // stays visible.
        if (filename==null) {
            return false;
        }
        // The download starts only when the cache directory exists. Otherwise nothing is started,
        // yet initDoc still returns true.
        if (getExternalCacheDir().exists()) {
            final String appFolderPath = getExternalCacheDir().getPath();
            // Decoded once more here, so an action-suffix name that resolveFilename already
            // decoded is decoded twice. For example, %2520 first becomes %20 and then a space.
            final String decodedName = URLDecoder.decode(filename);
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpManager manager = new OkHttpManager(getApplicationContext());
                    // Runs synchronously on this worker thread. The listener callbacks therefore
                    // arrive off the UI thread, which is why each one posts its view work.
                    manager.downloadFileSync(mContext, fileUrl, appFolderPath, decodedName, new OkHttpManager.OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess(final File file) {
                                // No runOnUiThread is needed here, because playVideo posts to the
                                // UI thread itself.
                                playVideo(file.getAbsolutePath());
                            }
                            @Override
                            public void onDownloading(final int progress) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(progress);
                                    }
                                });
                            }
                            @Override
                            public void onDownloadFailed(final Exception e, File file) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        ToastWidget toastWidget = ToastWidget.makeText(mContext, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG, ToastWidget.ERROR, false);
                                        toastWidget.show();
                                    }
                                });
                            }
                    });
                }
            });
            downloadThread.start();
        }
        return true;
    }

    private void playVideo(final String localPath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                jcVideoPlayerStandard.setVisibility(View.VISIBLE);
                // Plays the downloaded local path with an empty title.
                jcVideoPlayerStandard.setUp(localPath, JCVideoPlayerStandard.SCREEN_LAYOUT_NORMAL, "");
                jcVideoPlayerStandard.startVideo();
            }
        });


    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from releasing the players is ignored, so the thread interrupt below
            // always runs.
            JCVideoPlayerStandard.releaseAllVideos();
        } catch (Exception err) { }
        if (downloadThread!=null) {
            // interrupt only signals the thread. Whether the synchronous download actually stops
            // is up to OkHttpManager.
            downloadThread.interrupt();
        }

    }
}
