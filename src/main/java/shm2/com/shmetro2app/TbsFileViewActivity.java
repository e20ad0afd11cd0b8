/*
 * Downloads the document named by the "url" intent extra and shows it in this screen. onCreate
 * requests permissions, sets up the toolbar and calls initDoc. initDoc works out a file name from
 * the URL and starts a worker thread that saves the file into the app's external files folder. Its
 * listener moves each view change onto the main thread. displayFile then shows images through
 * Glide, and shows pdf, doc and xls files through the TBS reader placed in a FrameLayout. The
 * progress bar is shared state: it is shown in onCreate, advanced during the download and hidden
 * on success or failure, and onDestroy closes the reader and interrupts the download thread.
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

import shm2.com.shmetro2app.net.OkHttpManager;
import shm2.com.shmetro2app.util.CommonUtil;
import shm2.com.shmetro2app.util.DynamicPremissionUtil;
import shm2.com.shmetro2app.util.FileUtil;
import shm2.com.shmetro2app.util.SuffixValidateUtil;
import shm2.com.shmetro2app.widget.ToastWidget;

public class TbsFileViewActivity extends AppCompatActivity {
    /**
     * Assigned only once a document is handed to the TBS reader, so it stays null for images and
     * unsupported files; onDestroy checks for that.
     */
    private TbsFileInterfaceImpl mFileOpenImpl;
    /**
     * Set in onCreate and used by the inner listeners and runnables, which cannot use "this" for
     * the activity.
     */
    public Context mContext;
    RelativeLayout mRelativeLayout;
    private ProgressBar progressBar;
    private ImageView imageView;
    private String fileUrl, userStudyId;
    private Thread downloadThread;//下载文件的线程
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
        // Stays visible until the download ends: displayFile or the failure hides it.
        progressBar.setVisibility(View.VISIBLE);
        //动态申请权限
        GrantedPremissions();
        initActionBar();
        // Runs after the permission request is issued, and its boolean result is ignored here: on
        // an unsupported URL it has already closed the page itself.
        initDoc();
    }

    //初始化顶部标题栏
    public void initActionBar() {
        Toolbar toolbar = findViewById(R.id.pdf_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed just above, so it is not null at this
        // point.
        getSupportActionBar().setHomeButtonEnabled(true); //设置返回键可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the up arrow enabled in initActionBar reports.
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

        // The list covers network state, storage and settings access.
        DynamicPremissionUtil.requestPremissions(permissionList, this);
    }

    //网络加载文档
    private boolean initDoc(){
        String fileName = null;
        //判断地址后缀 分别判断
        String urlSuffix = SuffixValidateUtil.getUrlSuffix(fileUrl);
        // Three URL forms are handled. A known file suffix takes its name from the URL. An action
        // suffix takes it from the "filename" parameter, which it must have. Anything else closes
        // the page.
        if (SuffixValidateUtil.fileSuffixSet.contains(urlSuffix)){
            if (fileUrl.contains("fileName")){
                // lastIndexOf picks the last occurrence, and everything after it, including any
                // later parameters, becomes the name.
                int firstIndex = fileUrl.lastIndexOf("fileName");
                fileName = fileUrl.substring(firstIndex + 9);
            }
            else {
                // Drops the query so the name comes only from the path.
                String[] substringParam = fileUrl.split("\\?");
                String str = substringParam[0];
                int lastIndex = str.lastIndexOf("/");
                fileName = str.substring(lastIndex);
            }
        }else if (SuffixValidateUtil.actionSuffixSet.contains(urlSuffix) && CommonUtil.URLRequest(fileUrl).containsKey("filename")){
            //从地址参数中取文件名
            Map<String, String> map = CommonUtil.URLRequest(fileUrl);
            try {
                // UTF-8 is a charset every Java platform must support, so the catch does not fire
                // in practice.
                fileName = URLDecoder.decode(map.get("filename"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else {
            Toast.makeText(this,"不支持的文件格式！",Toast.LENGTH_LONG).show();
            // Finishing and returning false here means no download thread is created.
            this.finish();
            return false;
        }

        String appFolderPath;
        //每个应用根目录下如：/Android/data/包名/files/
        if (getExternalFilesDir("/").exists()) {
            appFolderPath = getExternalFilesDir("/").getPath();
            // getName keeps only the last path segment, so "/a.pdf" or a decoded "docs/a.pdf" both
            // become "a.pdf" under appFolderPath.
            String decodedName = new File(URLDecoder.decode(fileName)).getName();
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpManager okHttpManager = new OkHttpManager(getApplicationContext());

                    // The listener callbacks are treated as coming off the main thread, so each
                    // one that touches views goes through runOnUiThread.
                    okHttpManager.downloadFileSync(mContext,fileUrl,appFolderPath,decodedName,new OkHttpManager.OnDownloadListener(){
                        @Override
                        public void onDownloadSuccess(File file) {
                            // The file's path string, which displayFile reads from disk.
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
                                    // The exception message is shown to the user alongside the
                                    // fixed prefix.
                                    ToastWidget toastWidget = ToastWidget.makeText(mContext,"下载失败：" + e.getMessage(), Toast.LENGTH_LONG, ToastWidget.ERROR,false);
                                    toastWidget.show();
                                }
                            });
                        }
                    });
                }
            });
            // The reference is kept so onDestroy can interrupt the thread.
            downloadThread.start();
        }
        // True is also returned when the folder check fails and no download was started.
        return true;
    }

    //当文件下载成功时，在主线程中根据文件类型调用相关方法展示给用户
    private void displayFile(String filePath,String fileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //当下载完成时，进度条不可见
                progressBar.setVisibility(View.GONE);
                File file = new File(filePath);
                // The type comes from the decoded name, not from the file's contents, so a
                // misnamed file takes the wrong branch.
                String fileType = FileUtil.getFileType(fileName);
                if(SuffixValidateUtil.imgSuffixSet.contains(fileType)){
                    imageView = new ImageView(mContext);
                    // Each viewer is added as a new full-size child of the layout.
                    mRelativeLayout.addView(imageView,new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    Glide.with(getApplicationContext()).load(filePath).into(imageView);
                }else if("pdf".equals(fileType) || SuffixValidateUtil.docSuffixSet.contains(fileType) || SuffixValidateUtil.xlsSuffixSet.contains(fileType)){
                    FrameLayout mFlRoot = new FrameLayout(mContext, null);
                    mRelativeLayout.addView(mFlRoot,new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    //调用加载文档的方法
                    openFile(filePath,fileType,mFlRoot);
                }else{
                    ToastWidget toastWidget = ToastWidget.makeText(mContext,"不支持的文件类型！", Toast.LENGTH_SHORT, ToastWidget.ERROR,false);
                    toastWidget.show();
                    // Unsupported types close the page once the message is shown.
                    TbsFileViewActivity.this.finish();
                }
            }
        });
    }

    //使用腾讯TBS加载本地文档
    private void openFile(String filePath,String fileExt,FrameLayout mFlRoot){
        ITbsReaderCallback callback = new ITbsReaderCallback() {
            @Override
            public void onCallBackAction(Integer actionType, Object args, Object result) {
                // Every reader action is logged, whichever branch follows.
                Log.i("openFile", "actionType=" + actionType + "，args=" + args + "，result=" + result);

                //动作类型为7000且typeId为1时关闭页面
                if (7000 == actionType && args instanceof Bundle) {
                    Bundle bundle = (Bundle) args;
                    int typeId = bundle.getInt("typeId");
                    if (1 == typeId) {
                        TbsFileViewActivity.this.finish();
                    }
                }
            }
        };
        // filePath, fileExt and tempPath are the keys handed to openFileReader.
        final Bundle param = new Bundle();
        param.putString("filePath", filePath);
        param.putString("fileExt", fileExt);
        // The reader is given its own "temp" folder under the app's external files.
        param.putString("tempPath",getExternalFilesDir("temp").getAbsolutePath());

        // Posting defers the open until the frame has been laid out, so getHeight returns its real
        // height instead of the 0 it would report right after addView.
        mFlRoot.post(new Runnable() {
            @Override
            public void run() {
                int height = mFlRoot.getHeight();
                param.putInt("set_content_view_height", height);
                // The reader instance is stored in the field so onDestroy can close it.
                mFileOpenImpl = TbsFileInterfaceImpl.getInstance();
                mFileOpenImpl.openFileReader(TbsFileViewActivity.this,param,callback,mFlRoot);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFileOpenImpl != null) {
            mFileOpenImpl.closeFileReader();
        }
        if(downloadThread!=null){
            // interrupt only sets the thread's interrupt flag, and any work that ignores it runs
            // on.
            downloadThread.interrupt();
        }
    }
}
