package shm2.com.shmetro2app.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 用于辅助调试的日志输出工具。
 *<br/><br/>
 *使用方法：
 *<br/>&nbsp;&nbsp;&nbsp;&nbsp;LogUtils.v(TAG, "message");
 *<br/>&nbsp;&nbsp;&nbsp;&nbsp;LogUtils.d(TAG, "message");
 *<br/>&nbsp;&nbsp;&nbsp;&nbsp; LogUtils.i(TAG, "message");
 *<br/>&nbsp;&nbsp;&nbsp;&nbsp; LogUtils.e(TAG, "message");
 *<br/>&nbsp;&nbsp;&nbsp;&nbsp; LogUtils.w(TAG, "message");
 * <br/>
 *功能：
 *<br/>1.决定是否输出log
 *<br/>2.是否输出log至文件（SD卡相关权限与根目录/log路径读写权限）
 */
public class LogUtils {
	/*
	 * Tag與其它設定
	 */
	protected static String logDirPath = Environment.getExternalStorageDirectory() + "/damitv";

	protected static String logFileBaseName = "/log";

	protected static String logFileSuffix = "log";

	/**
	 * These codes are choices, not severity levels in order. For example, 4 means INFO only and
	 * does not include WARN or ERROR.
	 */
	public final static int LOG_NONE_TO_FILE = 0;

	public final static int LOG_WARN_TO_FILE = 1;

	public final static int LOG_ERROR_TO_FILE = 2;

	public final static int LOG_ALL_TO_FILE = 3;

	public final static int LOG_INFO_TO_FILE = 4;

	public static String TAG = "AppLog";

	/**
	 * There is no setter in this class. Being protected, it can only be changed from this package
	 * or from a subclass.
	 */
	protected static int policy = LOG_ALL_TO_FILE;

	enum TYPE {
		INFO, DEBUG, VERBOSE, WARN, ERROR
	}

	/**
	 * The file write happens inside buildMessage, which is reached only while this is true, so
	 * turning it off stops both logcat and file output.
	 */
	protected static boolean isEnable = true;

	private static String path = "";

	private static ExecutorService executor = null;

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. The check is a strict "greater than", so one message
	 * can push the file past this before it is cleared.
	 */
	private static long logFileSize = 10 * 1024 * 1024L;//日志最大值不能超过10M

	protected static String buildMessage(TYPE type, String tag, String msg, Throwable tr) {
		Throwable info = new Throwable();
		// Frame 0 is this method and frame 1 is the public d/e/i/v/w method that called it, so
		// frame 2 is that method's caller. Any extra wrapper in between, such as the empty-tag
		// fallback, moves the reported frame one step back into this class.
		StackTraceElement ste = info.fillInStackTrace().getStackTrace()[2];

		boolean logToFile = false;
		// Only LOG_ALL_TO_FILE writes DEBUG and VERBOSE. The WARN, ERROR and INFO policies each
		// write that exact level only, not that level and above. Unknown values write nothing.
		switch (policy)
		{
			case LOG_NONE_TO_FILE:
				logToFile = false;
				break;
			case LOG_ALL_TO_FILE:
				logToFile = true;
				break;
			case LOG_ERROR_TO_FILE:
				logToFile = type.equals(TYPE.ERROR);
				break;
			case LOG_WARN_TO_FILE:
				logToFile = type.equals(TYPE.WARN);
				break;
			case LOG_INFO_TO_FILE:
				logToFile = type.equals(TYPE.INFO);
				break;
			default:
				logToFile = false;
				break;
		}

		StringBuffer sb = new StringBuffer();

		sb.append(ste.getMethodName());
		sb.append("( ");
		sb.append(ste.getFileName());
		sb.append(": ");
		sb.append(ste.getLineNumber());
		sb.append(") : ");
		sb.append(msg);

		if (tr != null) {
			// The stack trace starts on its own line, using the platform line separator.
			sb.append(System.getProperty("line.separator"));
			sb.append(Log.getStackTraceString(tr));
		}

		// Files are written only after setPath has been given a non-empty path. With the default
		// empty path, LOG_ALL_TO_FILE still writes nothing.
		if (logToFile && !TextUtils.isEmpty(path)) {
			StringBuffer sbFile = new StringBuffer();
			Date date = new Date();
			// A new formatter is made on each call, so no SimpleDateFormat instance is shared
			// between calling threads.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String dateString = formatter.format(date);
			// A file line is the timestamp, eight spaces, the level's first letter (D, E, I, V or
			// W), four spaces, the tag, four spaces, then the same text that goes to logcat.
			sbFile.append(dateString);
			sbFile.append("        ");
			sbFile.append(type.name().charAt(0));
			sbFile.append("    ");
			sbFile.append(tag);
			sbFile.append("    ");
			sbFile.append(sb);

			log2file(path, sbFile.toString());
		}
		// The returned text has no timestamp or tag, because logcat adds its own.
		return sb.toString();
	}

	/*******************************************************************************
	 * Debugging *
	 *******************************************************************************/

	/**
	 * Send a {@link Log#DEBUG} log message.
	 * 
	 * @param tag
	 *          Used to identify the source of a log message. It usually identifies the class or activity where the log
	 *          call occurs.
	 * @param msg
	 *          The message you would like logged.
	 */
	public static void d(String tag, String msg) {
		if (isEnable) {
			// A null or empty tag falls back to the shared TAG, through the one-argument overload.
			if (null == tag || "".equals(tag)) {
				d(msg);
			} else {
				Log.d(tag, buildMessage(TYPE.DEBUG, tag, msg, null));
			}
		}
	}

	/**
	 * Send a {@link Log#DEBUG} log message.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 */
	public static void d(String msg) {
		if (isEnable) {
			Log.d(TAG, buildMessage(TYPE.DEBUG, TAG, msg, null));
		}
	}

	/**
	 * Send a {@link Log#DEBUG} log message and log the exception.
	 * 
	 * @param tag
	 *          Used to identify the source of a log message. It usually identifies the class or activity where the log
	 *          call occurs.
	 * @param msg
	 *          The message you would like logged.
	 * @param tr
	 *          An exception to log
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (isEnable) {
			if (null == tag || "".equals(tag)) {
				d(msg, tr);
			} else {
				Log.d(tag, buildMessage(TYPE.DEBUG, tag, msg, tr), tr);
			}
		}
	}

	/**
	 * Send a {@link Log#DEBUG} log message and log the exception.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 * @param tr
	 *          An exception to log
	 */
	public static void d(String msg, Throwable tr) {
		if (isEnable) {
			Log.d(TAG, buildMessage(TYPE.DEBUG, TAG, msg, tr), tr);
		}
	}

	/*******************************************************************************
	 * Error *
	 *******************************************************************************/

	/**
	 * Send a {@link Log#ERROR} log message.
	 * 
	 * @param tag
	 *          Used to identify the source of a log message. It usually identifies the class or activity where the log
	 *          call occurs.
	 * @param msg
	 *          The message you would like logged.
	 */
	public static void e(String tag, String msg) {
		if (isEnable) {
			if (null == tag || "".equals(tag)) {
				e(msg);
			} else {
				Log.e(tag, buildMessage(TYPE.ERROR, tag, msg, null));
			}
		}
	}

	/**
	 * Send a {@link Log#ERROR} log message.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 */
	public static void e(String msg) {
		if (isEnable) {
			Log.e(TAG, buildMessage(TYPE.ERROR, TAG, msg, null));
		}
	}

	/**
	 * Send a {@link Log#ERROR} log message and log the exception.
	 * 
	 * @param tag
	 *          Used to identify the source of a log message. It usually identifies the class or activity where the log
	 *          call occurs.
	 * @param msg
	 *          The message you would like logged.
	 * @param tr
	 *          An exception to log
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if (isEnable) {
			if (null == tag || "".equals(tag)) {
				e(msg, tr);
			} else {
				Log.e(tag, buildMessage(TYPE.ERROR, tag, msg, tr), tr);
			}
		}
	}

	/**
	 * Send a {@link Log#ERROR} log message and log the exception.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 * @param tr
	 *          An exception to log
	 */
	public static void e(String msg, Throwable tr) {
		if (isEnable) {
			Log.e(TAG, buildMessage(TYPE.ERROR, TAG, msg, tr), tr);
		}
	}

	/*******************************************************************************
	 * more , VERBOSE *
	 *******************************************************************************/

	/**
	 * Send a {@link Log#VERBOSE} log message.
	 * 
	 * @param tag
	 *          Used to identify the source of a log message. It usually identifies the class or activity where the log
	 *          call occurs.
	 * @param msg
	 *          The message you would like logged.
	 */
	public static void v(String tag, String msg) {
		if (isEnable) {
			if (null == tag || "".equals(tag)) {
				v(msg);
			} else {
				Log.v(tag, buildMessage(TYPE.VERBOSE, tag, msg, null));
			}
		}
	}

	/**
	 * Send a {@link Log#VERBOSE} log message.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 */
	public static void v(String msg) {
		if (isEnable) {
			Log.v(TAG, buildMessage(TYPE.VERBOSE, TAG, msg, null));
		}
	}

	/**
	 * Send a {@link Log#VERBOSE} log message and log the exception.
	 * 
	 * @param tag
	 *          Used to identify the source of a log message. It usually identifies the class or activity where the log
	 *          call occurs.
	 * @param msg
	 *          The message you would like logged.
	 * @param tr
	 *          An exception to log
	 */
	public static void v(String tag, String msg, Throwable tr) {
		if (isEnable) {
			if (null == tag || "".equals(tag)) {
				v(msg, tr);
			} else {
				Log.v(tag, buildMessage(TYPE.VERBOSE, tag, msg, tr), tr);
			}
		}
	}

	/**
	 * Send a {@link Log#VERBOSE} log message and log the exception.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 * @param tr
	 *          An exception to log
	 */
	public static void v(String msg, Throwable tr) {
		if (isEnable) {
			Log.v(TAG, buildMessage(TYPE.VERBOSE, TAG, msg, tr), tr);
		}
	}

	/*******************************************************************************
	 * more , INFO *
	 *******************************************************************************/

	/**
	 * Send an {@link Log#INFO} log message.
	 * 
	 * @param tag
	 *          Used to identify the source of a log message. It usually identifies the class or activity where the log
	 *          call occurs.
	 * @param msg
	 *          The message you would like logged.
	 */
	public static void i(String tag, String msg) {
		if (isEnable) {
			if (null == tag || "".equals(tag)) {
				i(msg);
			} else {
				Log.i(tag, buildMessage(TYPE.INFO, tag, msg, null));
			}
		}
	}

	/**
	 * Send a {@link Log#INFO} log message.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 */
	public static void i(String msg) {
		if (isEnable) {
			Log.i(TAG, buildMessage(TYPE.INFO, TAG, msg, null));
		}
	}

	/**
	 * Send a {@link Log#INFO} log message and log the exception.
	 * 
	 * @param tag
	 *          Used to identify the source of a log message. It usually identifies the class or activity where the log
	 *          call occurs.
	 * @param msg
	 *          The message you would like logged.
	 * @param tr
	 *          An exception to log
	 */
	public static void i(String tag, String msg, Throwable tr) {
		if (isEnable) {
			if (null == tag || "".equals(tag))
				i(msg, tr);
			else {
				Log.i(tag, buildMessage(TYPE.INFO, tag, msg, tr), tr);
			}
		}
	}

	/**
	 * Send a {@link Log#INFO} log message and log the exception.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 * @param tr
	 *          An exception to log
	 */
	public static void i(String msg, Throwable tr) {
		if (isEnable)
			Log.i(TAG, buildMessage(TYPE.INFO, TAG, msg, tr), tr);
	}

	/*******************************************************************************
	 * more , WARN *
	 *******************************************************************************/

	/**
	 * Send a {@link Log#WARN} log message and log the exception.
	 * 
	 * @param tr
	 *          An exception to log
	 */
	public static void w(Throwable tr) {
		if (isEnable) {
			// The message is empty, so the line is just the caller's location followed by the
			// stack trace.
			Log.w(TAG, buildMessage(TYPE.WARN, TAG, "", tr), tr);
		}
	}

	/**
	 * Send a {@link Log#WARN} log message.
	 * 
	 * @param tag
	 *          Used to identify the source of a log message. It usually identifies the class or activity where the log
	 *          call occurs.
	 * @param msg
	 *          The message you would like logged.
	 */
	public static void w(String tag, String msg) {
		if (isEnable) {
			if (null == tag || "".equals(tag)) {
				w(msg);
			} else {
				Log.w(tag, buildMessage(TYPE.WARN, tag, msg, null));
			}
		}
	}

	/**
	 * Send a {@link Log#WARN} log message.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 */
	public static void w(String msg) {
		if (isEnable) {
			Log.w(TAG, buildMessage(TYPE.WARN, TAG, msg, null));
		}
	}

	/**
	 * Send a {@link Log#WARN} log message and log the exception.
	 * 
	 * @param tag
	 *          Used to identify the source of a log message. It usually identifies the class or activity where the log
	 *          call occurs.
	 * @param msg
	 *          The message you would like logged.
	 * @param tr
	 *          An exception to log
	 */
	public static void w(String tag, String msg, Throwable tr) {
		if (isEnable) {
			if (null == tag || "".equals(tag))
				w(msg, tr);
			else {
				Log.w(tag, buildMessage(TYPE.WARN, tag, msg, tr), tr);
			}
		}
	}

	/**
	 * Send a {@link Log#WARN} log message and log the exception.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 * @param tr
	 *          An exception to log
	 */
	public static void w(String msg, Throwable tr) {
		if (isEnable) {
			Log.w(TAG, buildMessage(TYPE.WARN, TAG, msg, tr), tr);
		}
	}

	/**
	 * get the path of the Log file.
	 */
	public static String getPath() {
		return path;
	}

	/**
	 * set the path of the Log file and create its parent dir.
	 */
	public static void setPath(String path) {
		// The path is a log file, not a directory, and only its parent directory is created. It is
		// stored even if creating that directory fails.
		LogUtils.path = path;
		LogUtils.createLogDir(path);
	}

	/**
	 * create the parent dir of the Log file.
	 */
	private static void createLogDir(String path) {
		// This is printed at error level on every call, including when the path is empty.
		Log.e("Path", path);
		if (TextUtils.isEmpty(path)) {
			Log.e("Error", "The path is not valid.");
			return;
		}

		File dir = new File(path);
		// The path needs a directory part. For a bare file name getParentFile() returns null, so
		// this call would throw.
		if (!dir.getParentFile().exists()) {
			boolean isCreate = dir.getParentFile().mkdirs();
			if (isCreate) {
				Log.i("Success", "The Log Dir was successfully created! -" + dir.getParent());
			} else {
				Log.e("Error", "The Log Dir can not be created!");
				return;
			}
		}
	}

	/**
	 * get policy
	 * 
	 * @return
	 */
	public static int getPolicy() {
		return policy;
	}

	/**
	 * Converts the throwable's stack trace to a string.
	 * 
	 * @param tr
	 *          A Throwable object to log.
	 * 
	 */
	public static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}

	/**
	 * get TAG
	 * 
	 * @return LogUtils TAG.
	 */
	public static String getTag() {
		return TAG;
	}

	/**
	 * set TAG
	 * 
	 * @param tag
	 *          LogUtils TAG.
	 */
	public static void setTag(String tag) {
		LogUtils.TAG = tag;
	}

	/**
	 * get isEnabled
	 * 
	 * @return whether LogUtils is enabled.
	 */
	public static boolean isEnabled() {
		return isEnable;
	}

	/**
	 * set isEnabled
	 * 
	 * @param isEnable
	 *          LogUtils is able.
	 */
	public static void setEnabled(boolean isEnable) {
		LogUtils.isEnable = isEnable;
	}

	/**
	 * Check to see whether or not a log for the specified tag is loggable at the specified level. The default level of any
	 * tag is set to INFO. This means that any level above and including INFO will be logged.
	 * 
	 * @param tag
	 *          The tag to check.
	 * @param level
	 *          The level to check.
	 * 
	 * @return Whether or not that this is allowed to be logged.
	 */
	public static boolean isLoggable(String tag, int level) {
		// Only the platform's per-tag level is consulted here, not isEnable or policy.
		return Log.isLoggable(tag, level);
	}

	/**
	 * Low-level logging call.
	 * 
	 * @param priority
	 *          The priority/type of this log message.
	 * 
	 * @param msg
	 *          The message you would like logged.
	 */
	public static int println(int priority, String tag, String msg) {
		// This goes straight to Log and skips both the isEnable check and the file output.
		return Log.println(priority, tag, msg);
	}

	/**
	 * 清理日志
	 */
	private static void cleanFiles(String fileName) {
		if (!TextUtils.isEmpty(logDirPath)) {
			File file = new File(logDirPath);
			File[] files = file.listFiles();
			if (files == null) {
				return;
			}
			for (int i = 0; i < files.length; i++) {
				File logFile = files[i];
				if (logFile != null && !fileName.equals(logFile.getName())) {
					// 删除除指定文件以外的所有文件
					files[i].delete();
				}
			}
		}
	}

	/**
	 * 在后台线程中把日志追加写入文件
	 */
	protected static synchronized void log2file(final String path, final String message) {
		// A single worker thread runs the writes in the order they were queued, so lines from one
		// message never interleave with another's.
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		if (executor != null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// The file is looked up and size-checked on the worker thread for every
					// message, so a rollover never blocks the logging caller.
					File file = GetFileFromPath(path);
					PrintWriter out = null;
					try {
						//采用true参数的目的是让多次日志写入时，内容不被覆盖，而是追加到日志末尾
						out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
						out.println(message);
						out.flush();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
			});
		}
	}

	/**
	 * 获得文件
	 * 
	 * @param path
	 * @return
	 */
	private static File GetFileFromPath(String path) {
		if (TextUtils.isEmpty(path)) {
			Log.e("Error", "The path of Log file is Null.");
			return null;
		}

		File file = new File(path);
		boolean isFile = file.exists();
		// This is read before any rollover. After a delete, the recursive call checks the new file
		// again.
		boolean canWrite = file.canWrite();
		if (!isFile) {
			try {
				// createNewFile needs the parent directory to exist. If it does not, the
				// IOException is only logged and the file is still returned, so the later write
				// fails on the worker thread.
				boolean isCreate = file.createNewFile();
				if (isCreate) {
					Log.i("Success", "The Log file was successfully created! -" + file.getAbsolutePath());
				} else {
					Log.i("Success", "The Log file exist! -" + file.getAbsolutePath());
				}
				if (!file.canWrite()) {
					Log.e("Error", "The Log file can not be written.");
				}
			} catch (IOException e) {
				Log.e("Error", "Failed to create The Log file.");
				e.printStackTrace();
			}
		} else {
			// Above the limit the whole file is deleted and started again empty, so older lines
			// are lost. The recursion ends after one step because the new file has length 0.
			if(file.length() > logFileSize){
				//删除旧日志
				if(file.delete()){
					//重新创建
					return GetFileFromPath(path);
				}
				else {
					Log.e(TAG, "delete logfile failed");
				}
			}
			if (!canWrite) {
				Log.e("Error", "The Log file can not be written.");
			}
		}

		return file;
	}
}
