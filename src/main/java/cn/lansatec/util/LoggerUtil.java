/*
 * Level-filtered logging to logcat and to daily text files. Each of the five levels has its own
 * logcat and file switches, set through setLogD, setLogE, setLogI, setLogV and setLogW. File
 * output needs init to set logDirectory first. writeLog builds the line under a lock and passes it
 * to LogFileController, which appends it on one background thread to the current day's file and
 * removes the oldest file when more than seven exist. Every switch starts false, so nothing is
 * logged until a setter enables a level.
 */
package cn.lansatec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class LoggerUtil {

    private static final String defaultTag = "lansatec-dk";
    private static final String verbosePrefix = "verbose-";
    private static final String debugPrefix = "debug-";
    private static final String infoPrefix = "info-";
    private static final String warnPrefix = "warn-";
    private static final String errorPrefix = "error-";
    private static final String lineSeparator = "\n";
    /**
     * Stays empty until init runs; while it is empty, createLogFile throws on the executor thread.
     */
    private static String logDirectory = "";
    /**
     * The switches are volatile so that a change made by a setter on one thread is seen by logging
     * calls on other threads.
     */
    private static volatile boolean verboseLogcat = false;
    private static volatile boolean verboseFile = false;
    private static volatile boolean debugLogcat = false;
    private static volatile boolean debugFile = false;
    private static volatile boolean infoLogcat = false;
    private static volatile boolean infoFile = false;
    private static volatile boolean warnLogcat = false;
    private static volatile boolean warnFile = false;
    private static volatile boolean errorLogcat = false;
    private static volatile boolean errorFile = false;
    /**
     * Reused for every line; writeLog's lock and its toString copy keep one call's text from
     * mixing into another's.
     */
    private static final StringBuffer logBuffer = new StringBuffer();
    private LoggerUtil() {
    }

    public static void d(String content) {
        d(defaultTag, content);
    }

    /**
     * Only records the path; the directories are created later by createLogFile on the first file
     * write.
     */
    public static void init(Context context) {

        // Logs go under the app's external pictures directory, in Lansatec/SdkLog.
        logDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()
                + File.separator + "Lansatec" + File.separator + "SdkLog"
                + File.separator;
    }

    public static void setLogD(boolean logcat, boolean file) {
        debugLogcat = logcat;
        debugFile = file;
    }

    public static void setLogE(boolean logcat, boolean file) {
        errorLogcat = logcat;
        errorFile = file;
    }

    public static void setLogI(boolean logcat, boolean file) {
        infoLogcat = logcat;
        infoFile = file;
    }

    public static void setLogV(boolean logcat, boolean file) {
        verboseLogcat = logcat;
        verboseFile = file;
    }

    public static void setLogW(boolean logcat, boolean file) {
        warnLogcat = logcat;
        warnFile = file;
    }

    /**
     * Logcat and file output are checked separately, so a message can reach either, both or
     * neither.
     */
    public static void d(String tag, String content) {
        if (debugLogcat)
            Log.d(tag, content);
        if (debugFile)
            writeLog(tag, debugPrefix, content);
    }

    public static void e(String content) {
        e(defaultTag, content);
    }

    public static void e(String tag, String content) {
        if (errorLogcat)
            Log.e(tag, content);
        if (errorFile)
            writeLog(tag, errorPrefix, content);
    }

    public static void i(String content) {
        i(defaultTag, content);
    }

    public static void i(String tag, String content) {
        if (infoLogcat)
            Log.i(tag, content);
        if (infoFile)
            writeLog(tag, infoPrefix, content);
    }

    public static void v(String content) {
        v(defaultTag, content);
    }

    public static void v(String tag, String content) {
        if (verboseLogcat)
            Log.v(tag, content);
        if (verboseFile)
            writeLog(tag, verbosePrefix, content);
    }

    public static void w(String content) {
        w(defaultTag, content);
    }

    public static void w(String tag, String content) {
        if (warnLogcat)
            Log.w(tag, content);
        if (warnFile)
            writeLog(tag, warnPrefix, content);
    }

    /**
     * The timestamp is taken on the caller's thread. Because this method is synchronized and the
     * executor runs one task at a time, lines reach the file in call order.
     */
    private static synchronized void writeLog(String tag, String level, String content) {


        // Clears the previous line before the next one is built.
        logBuffer.delete(0, logBuffer.length());
        logBuffer.append("Time：").append(TimeUtil.getNowString()).append("，").append("Tag：").append(tag)
                .append("，").append("Message：").append(level)
                .append(content).append(lineSeparator);
        LogFileController.inputFile(logBuffer.toString());
    }

    private static class LogFileController {
        /**
         * The count is checked before today's file is created, so eight files can exist until the
         * next write removes the oldest.
         */
        private static final int MAX_LOG_FILES = 7;

        @SuppressLint("SimpleDateFormat")
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        /**
         * Has a single worker thread, so file writes never overlap and run in the order they were
         * queued.
         */
        private static final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);

        /**
         * Directories sort before files, then entries sort by name; because names embed a
         * year-month-day date, name order among log files is date order.
         */
        private static List<File> sortFiles(List<File> files) {
            Collections.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    if (f1.isDirectory() && f2.isFile())
                        return -1;
                    if (f1.isFile() && f2.isDirectory())
                        return 1;
                    return f1.getName().compareTo(f2.getName());
                }
            });
            return files;
        }

        private static File createLogFile() {
            if (TextUtils.isEmpty(logDirectory))
                throw new RuntimeException("Please init LoggerUtil");

            // One file per calendar day: every write on the same day appends to the same file
            // name.
            String fileName = "log" + TimeUtil.getNowString(dateFormat) + ".txt";
            File file = new File(logDirectory, fileName);
            try {
                File parentFile = file.getParentFile();
                boolean isParentPath = parentFile != null;
                if (isParentPath) {
                    if (!parentFile.exists()) {
                        // createNewFile is tried if mkdirs fails, or if it succeeds and the file
                        // is still absent. An IOException is ignored and the File is returned
                        // anyway, leaving FileWriter to create it or fail.
                        if (!parentFile.mkdirs() || !file.exists())
                            file.createNewFile();
                    } else {
                        if (!file.exists())
                            file.createNewFile();
                    }
                } else {
                    if (!file.exists())
                        file.createNewFile();
                }
            } catch (IOException e) {

            }
            return file;
        }

        private static void deleteOldestFile() {
            List<File> list = getFileList();
            if (!list.isEmpty()) {
                if (list.size() > MAX_LOG_FILES) {
                    list.get(0).delete();
                }
            }
        }

        /**
         * Returns an empty list when the directory is missing or cannot be listed; otherwise the
         * sorted result puts the oldest log at index 0 when the directory holds only files.
         */
        public static List<File> getFileList() {
            List<File> fileList = new ArrayList<>(0);
            File logFile = new File(logDirectory);
            if (logFile.exists()) {
                File[] files = logFile.listFiles();
                if (null != files)
                    fileList = sortFiles(Arrays.asList(files));
            }
            return fileList;
        }

        /**
         * The work is queued and the caller returns at once. Any exception in the task, including
         * the one thrown for a missing init, is caught and dropped.
         */
        public static void inputFile(final String writeString) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    BufferedWriter bw = null;
                    try {
                        // Pruning runs before every write, so old files are trimmed as logging
                        // continues rather than in a separate job.
                        deleteOldestFile();
                        File logFile = createLogFile();
                        // 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
                        FileWriter writer = new FileWriter(logFile, true);
                        bw = new BufferedWriter(writer);
                        bw.write(writeString);
                        bw.flush();

                    } catch (Exception e) {
                    } finally {
                        try {
                            if (bw != null)
                                bw.close();
                        } catch (IOException e) {

                        }
                    }
                }
            });
        }


    }
}
