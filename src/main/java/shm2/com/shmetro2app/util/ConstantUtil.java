/*
 * App-wide constants in one class: a log tag, the HTTP timeout in milliseconds, codes for the
 * three HTTP request types, request codes for activity results and permission requests, fragment
 * tags, names for the update thread and the notification channel, and task state codes. The int
 * codes hold no state and only need to differ from each other where one handler compares them.
 */
package shm2.com.shmetro2app.util;

/**
 * 常量类
 */

public class ConstantUtil {

    //APP TAG
    public static final String TAG = "HeZY.";

    //消息框高度
    public static final int TEXTVIEWSIZE = 1;

    //HTTP超时时间（毫秒）
    public static final int HTTP_TIME_OUT = 5000;

    //HTTP请求类型
    public static final int TYPE_GET = 0;
    /**
     * The request type codes are 0, 1 and 2, and each one is distinct.
     */
    public static final int TYPE_POST_JSON = 1;
    public static final int TYPE_POST_FORM = 2;

    //跳转标识
    public static final int SCANNIN_GREQUEST_CODE = 4;
    /**
     * The request codes 4 to 12 here and below, plus 211 and 1997, are all different, so one
     * onActivityResult or onRequestPermissionsResult can tell them apart.
     */
    public static final int REQUEST_ERWERMA_CODE = 5;
    public static final int REQUEST_TASKS = 6;
    public static final int TITLETAG = 7;
    public static final int CONTENTTAG = 8;
    public static final int ACTIVITY_LIST = 9;

    /**
     * Index order matters to callers that use a position: 0 is "task" and 4 is "taskhis".
     */
    public static final String[] FRAGMENT_TAG = {"task", "attendence", "mine", "drivertask", "taskhis"};

    //Permission request id
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 211;
    public static final int REQUEST_CODE_NUMBERS = 10;
    public static final int REQUEST_CODE_GALLERY = 11;
    public static final int REQUEST_CODE_PREVIEW = 12;

    public static final int PERMISSION_REQUEST_CODE = 1997;


    //Update Constants
    public static final String APK_SUFFIX = ".apk";
    public static final String THREAD_NAME = "app update thread";


    //更新服务相关常量
    public static final String DEFAULT_CHANNEL_ID = "MetroDriverApp";
    /**
     * The channel id and the display name use the same string.
     */
    public static final String DEFAULT_CHANNEL_NAME = "MetroDriverApp";

    /*
     *TASK STATE
     */
    public static String TASKSTATE_0_INIT = "0";                  //初始化
    /**
     * The states are digit Strings from "0" to "11". Compare them with equals, and do not sort
     * them as text, because "10" sorts before "2".
     */
    public static String TASKSTATE_1_USER_CONFIRMED = "1";        //用户核实
    public static String TASKSTATE_2_PWD_CONFIRMED = "2";         //行车调度注销确认
    public static String TASKSTATE_3_PWD_EXCEPTION = "3";         //行车调度注销异常
    public static String TASKSTATE_4_CHECK_TRAIN_BEGIN = "4";    //列车检查开始
    public static String TASKSTATE_5_CHECK_TRAIN_END = "5";      //列车检查结束
    public static String TASKSTATE_6_CHECK_TRAIN_EXCEPTION = "6";//列车检查异常
    public static String TASKSTATE_7_CHECK_TRAIN_ERR = "7";      //列车检查失败
    public static String TASKSTATE_8_CONTROL_KEY = "8";          //获取操作钥匙
    public static String TASKSTATE_9_OPEN_SIGNAL = "9";          //解除信号
    public static String TASKSTATE_10_RETURN_CONTROL = "10";     //归还操作钥匙
    public static String TASKSTATE_11_DEPARTURE = "11";          //发车

}
