/*
 * Downloads the study file named by the "url" intent extra and shows it, then reports the close to
 * the server when the screen is destroyed. onCreate reads the user study id from BaseApplication,
 * requests permissions, sets up the toolbar and calls initDoc. initDoc names the file from the URL
 * and downloads it on a worker thread into the app's external cache folder. displayFile, on the
 * main thread, shows pdf files with PDFView, images with Glide, and doc and xls files through the
 * TBS reader. When the network is connected, onDestroy sends the close report with the study id,
 * then closes the reader and interrupts the download thread.
 */
package shm2.com.shmetro2app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.barteksc.pdfviewer.PDFView;
import com.tencent.tbs.reader.ITbsReaderCallback;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import shm2.com.shmetro2app.base.BaseApplication;
import shm2.com.shmetro2app.net.NetWraper;
import shm2.com.shmetro2app.net.OkHttpCallback;
import shm2.com.shmetro2app.net.OkHttpManager;
import shm2.com.shmetro2app.net.ServerResponse;
import shm2.com.shmetro2app.net.entity.ApkEntity;
import shm2.com.shmetro2app.util.CommonUtil;
import shm2.com.shmetro2app.util.DynamicPremissionUtil;
import shm2.com.shmetro2app.util.FileUtil;
import shm2.com.shmetro2app.util.LogUtils;
import shm2.com.shmetro2app.util.NetworkUtil;
import shm2.com.shmetro2app.util.SuffixValidateUtil;
import shm2.com.shmetro2app.widget.ToastWidget;

public class TbsStudyFileViewActivity extends AppCompatActivity {
    /**
     * Only set when a doc or xls file reaches the TBS reader; pdf and image files leave it null,
     * hence the check in onDestroy.
     */
    private TbsFileInterfaceImpl mFileOpenImpl;
    public Context mContext;
    RelativeLayout mRelativeLayout;
    private ProgressBar progressBar;
    private ImageView imageView;
    /**
     * filePathFinal records the downloaded path once displayFile has run; userStudyId is the value
     * sent by the close report.
     */
    private String fileUrl, userStudyId, filePathFinal;
    private Thread downloadThread;//下载文件的线程

    /**
     * Created only when the downloaded file is a pdf.
     */
    PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbs_pdf_view);
        mContext = this;
        Intent intent = getIntent();
        fileUrl = intent.getStringExtra("url");
        mRelativeLayout = findViewById(R.id.tbs_pdf_view);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        // Read once here, so the report in onDestroy uses the id current when the screen opened.
        userStudyId = BaseApplication.getInstance().getUserStudyId();
        //动态申请权限
        GrantedPremissions();
        initActionBar();
        // The boolean result is dropped; on an unsupported URL the page stays open with its
        // progress bar.
        initDoc();
    }

    //初始化顶部标题栏
    public void initActionBar() {
        Toolbar toolbar = findViewById(R.id.pdf_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true); //设置返回键可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //动态获取权限
    private void GrantedPremissions(){
        List<String> permissionList = new ArrayList<String>();
        permissionList.add("android.permission.ACCESS_NETWORK_STATE");
        permissionList.add("android.permission.ACCESS_WIFI_STATE");
        permissionList.add("android.permission.INTERNET");
        permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissionList.add("android.permission.READ_EXTERNAL_STORAGE");
        permissionList.add("android.permission.WRITE_SETTINGS");

        DynamicPremissionUtil.requestPremissions(permissionList, this);
    }

    //网络加载文档
    private boolean initDoc(){
        String fileName = null;
        //判断地址后缀 分别判断
        String urlSuffix = SuffixValidateUtil.getUrlSuffix(fileUrl);
        // This branch ignores any "fileName" parameter and always takes the last path segment.
        if (SuffixValidateUtil.fileSuffixSet.contains(urlSuffix)){
            String path = fileUrl.split("\\?")[0];
            int lastIndex = path.lastIndexOf("/");
            fileName = path.substring(lastIndex);
        }else if (SuffixValidateUtil.actionSuffixSet.contains(urlSuffix) && CommonUtil.URLRequest(fileUrl).containsKey("filename")){
            //从地址参数中取文件名
            Map<String, String> map = CommonUtil.URLRequest(fileUrl);
            try {
                // UTF-8 is a charset every Java platform must support, so this catch does not fire
                // in practice.
                fileName = URLDecoder.decode(map.get("filename"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else {
            // The page is left open and no download starts.
            Toast.makeText(this,"不支持的文件格式！",Toast.LENGTH_LONG).show();
            // Returning without finishing leaves the visible progress bar and the toast as the
            // only feedback.
            return false;
        }

        String appFolderPath;
        // Files go to the external cache folder, whose contents the system may delete when storage
        // runs low.
        if (getExternalCacheDir().exists()) {
            appFolderPath = getExternalCacheDir().getPath();
            // getName keeps only the last path segment, so the file lands directly in
            // appFolderPath, e.g. "/a.pdf" becomes "a.pdf".
            String decodedName = new File(URLDecoder.decode(fileName)).getName();
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpManager okHttpManager = new OkHttpManager(getApplicationContext());

                    // The listener callbacks are treated as coming off the main thread: each one
                    // that touches views goes through runOnUiThread.
                    okHttpManager.downloadFileSync(mContext,fileUrl,appFolderPath,decodedName,new OkHttpManager.OnDownloadListener(){
                        @Override
                        public void onDownloadSuccess(File file) {
                            // The path of the saved file, passed on with the decoded name that
                            // decides its type.
                            String filePath = file.toString();
                            //展示下载好的文件
                            displayFile(filePath,decodedName);
                        }
                        @Override
                        public void onDownloading(final int progress) {
                            //下载过程中回到主线程更新进度
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(progress);
                                }
                            });
                        }
                        @Override
                        public void onDownloadFailed(final Exception e,File file) {
                            //下载失败时回到主线程隐藏进度条并提示
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    // The exception message is shown with the fixed prefix; the
                                    // page stays open.
                                    ToastWidget toastWidget = ToastWidget.makeText(mContext,"下载失败：" + e.getMessage(), Toast.LENGTH_LONG, ToastWidget.ERROR,false);
                                    toastWidget.show();
                                }
                            });
                        }
                    });
                }
            });
            // Kept in the field so onDestroy can interrupt it.
            downloadThread.start();
        }
        return true;
    }

    //当文件下载成功时，在主线程中根据文件类型调用相关方法展示给用户
    private void displayFile(String filePath,String fileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //当下载完成时，进度条不可见
                progressBar.setVisibility(View.GONE);
                // The type is worked out from the name only, so the branch depends on the URL's
                // naming and not on the file's bytes.
                String fileType = FileUtil.getFileType(fileName);
                // pdf files are checked first and rendered in-process by PDFView, so they never
                // reach the TBS reader.
                if("pdf".equals(fileType)){
                    pdfView = new PDFView(mContext,null);
                    mRelativeLayout.addView(pdfView,new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    // Loads straight from the downloaded file on disk with default settings.
                    pdfView.fromFile(new File(filePath)).load();
                } else if(SuffixValidateUtil.imgSuffixSet.contains(fileType)){
                    imageView = new ImageView(mContext);
                    mRelativeLayout.addView(imageView,new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    // Glide loads the local path into the full-size ImageView, bound to the
                    // application context.
                    Glide.with(getApplicationContext()).load(filePath).into(imageView);
                }else if(SuffixValidateUtil.docSuffixSet.contains(fileType) || SuffixValidateUtil.xlsSuffixSet.contains(fileType)){
                    FrameLayout mFlRoot = new FrameLayout(mContext, null);
                    mRelativeLayout.addView(mFlRoot,new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    //调用加载文档的方法
                    openFile(filePath,fileType,mFlRoot);
                }else{
                    ToastWidget toastWidget = ToastWidget.makeText(mContext,"不支持的文件类型！", Toast.LENGTH_SHORT, ToastWidget.ERROR,false);
                    toastWidget.show();
                    // Unsupported types close the page after the message.
                    TbsStudyFileViewActivity.this.finish();
                }
                // Reached on every branch, including right after finish for an unsupported type.
                filePathFinal = filePath;
            }
        });
    }

    //使用腾讯TBS加载本地文档
    private void openFile(String filePath,String fileExt,FrameLayout mFlRoot){
        ITbsReaderCallback callback = new ITbsReaderCallback() {
            @Override
            public void onCallBackAction(Integer actionType, Object args, Object result) {
                Log.i("openFile", "actionType=" + actionType + "，args=" + args + "，result=" + result);

                //动作类型为7000且typeId为1时关闭页面
                if (7000 == actionType && args instanceof Bundle) {
                    Bundle bundle = (Bundle) args;
                    int typeId = bundle.getInt("typeId");
                    if (1 == typeId) {
                        TbsStudyFileViewActivity.this.finish();
                    }
                }
            }
        };
        final Bundle param = new Bundle();
        param.putString("filePath", filePath);
        param.putString("fileExt", fileExt);
        // The temp folder is under external files, not the cache folder the download uses.
        param.putString("tempPath",getExternalFilesDir("temp").getAbsolutePath());

        // Posting waits until the frame has been laid out, so getHeight gives its real height
        // rather than 0 right after addView.
        mFlRoot.post(new Runnable() {
            @Override
            public void run() {
                int height = mFlRoot.getHeight();
                param.putInt("set_content_view_height", height);
                mFileOpenImpl = TbsFileInterfaceImpl.getInstance();
                mFileOpenImpl.openFileReader(TbsStudyFileViewActivity.this,param,callback,mFlRoot);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The close report goes out before super.onDestroy. Nothing here waits for its result:
        // success is only logged and failure only toasted.
        if (NetworkUtil.isNetworkConnected(mContext)) {
            NetWraper netWraper = NetWraper.getInstance(mContext);
            netWraper.closeUpdate(ApkEntity.class, userStudyId, new OkHttpCallback() {
                @Override
                public void onSuccess(String msg, ServerResponse response) {
                    if (msg != null) {
                        // The response is logged only when a message came back.
                        LogUtils.d("上传成功", response + "");
                    }
                }

                @Override
                public void onFailure(String msg) {
                    ToastWidget toastWidget = ToastWidget.makeText(mContext,"上传失败：" + msg, Toast.LENGTH_LONG, ToastWidget.ERROR,false);
                    toastWidget.show();
                }
            });
        } else {
            // Without a connection no report is sent; only the warning is shown.
            ToastWidget toastWidget = ToastWidget.makeText(mContext,"无网络", Toast.LENGTH_LONG, ToastWidget.WARNING,false);
            toastWidget.show();
        }
        super.onDestroy();
        // The reader is closed only if a doc or xls file was opened.
        if (mFileOpenImpl != null) {
            mFileOpenImpl.closeFileReader();
        }
        if(downloadThread!=null){
            // interrupt only sets the interrupt flag, and any work that ignores it runs on.
            downloadThread.interrupt();
        }

    }
}
