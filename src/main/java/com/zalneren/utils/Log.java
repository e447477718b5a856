/*
 * Wraps android.util.Log so that each call can reach up to three places: logcat, a server upload
 * and a log written through WriteLogService. Each level method prefixes the tag with the package
 * name and version and prints to logcat only when debug printing is on. It then always forwards
 * the message to sendServerLog and writeLogToTmpDb. Static fields start from the application
 * context when the class loads, and init replaces them with values read from a given context,
 * including the debug switches. Server upload is further gated by a send-log setting and a
 * Wi-Fi-only setting.
 */
package com.zalneren.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.WriteLogService;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {

    /**
     * Callers check this switch before logging; inside this class it only appears in the init
     * message.
     */
    public static boolean IS_LOG = true;
    /**
     * Controls logcat output only; server sending and stored logs do not depend on it.
     */
    private static boolean IS_PRINT_LOG_OUT = UiConst.getIsDebugInitValue();
    public static boolean IS_DEBUG_ON = UiConst.getIsDebugInitValue();
    /**
     * Prefix made of the package name directly followed by the version with no separator, so
     * package "a.b" with version "1.2" gives "a.b1.2".
     */
    private static String APP_TAG = CallsAutoresponderApplication
            .getAppPackageName(CallsAutoresponderApplication.getContext())
            + CallsAutoresponderApplication
            .getVersion(CallsAutoresponderApplication.getContext());

    private static SettingsHandler _settings = CallsAutoresponderApplication
            .getSettingsHandler(CallsAutoresponderApplication.getContext());

    private static Context mContext = CallsAutoresponderApplication.getContext();

    static {
        // Runs init once at class load; if the application context is still null, init does
        // nothing and the field values above remain.
        Log.init(mContext);
    }

    public static void init(Context context) {
        // A null context leaves every current value untouched.
        if (context != null) {
            mContext = context;
            APP_TAG = CallsAutoresponderApplication.
                    getAppPackageName(mContext)
                    + CallsAutoresponderApplication.
                    getVersion(mContext);

            _settings = SettingsHandler.getInstance(mContext);

            // Both debug switches follow the stored debug setting of this context, replacing their
            // initial values.
            IS_PRINT_LOG_OUT = UiConst.getIsDebug(mContext);
            IS_DEBUG_ON = UiConst.getIsDebug(mContext);
            // This message goes through i, so it is printed, sent and stored under the values just
            // set.
            Log.i("Log", "Init values : IS_LOGGER_ON=" + IS_LOG + " IS_DEBUG_ON=" + IS_DEBUG_ON);
        }
    }

    public static void i(String tag, String info) {
        if (IS_PRINT_LOG_OUT) {
            if (tag != null) {
                // The prefix is added only when logcat printing is on, so the server and stored
                // logs receive the prefixed tag in that case and the bare tag otherwise.
                tag = APP_TAG + "/" + tag;
            }
            android.util.Log.i(tag, info);
        }
        sendServerLog(tag, info);
        writeLogToTmpDb(tag, info);
    }

    public static void e(String tag, String msg) {
        if (IS_PRINT_LOG_OUT) {
            if (tag != null) {
                tag = APP_TAG + "/" + tag;
            }

            android.util.Log.e(tag, msg);
        }
        sendServerLog(tag, msg);
        writeLogToTmpDb(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (IS_PRINT_LOG_OUT) {
            if (tag != null) {
                tag = APP_TAG + "/" + tag;
            }
            android.util.Log.e(tag, msg, tr);
        }
        // The stack trace is appended to the server message only; the stored entry keeps just msg.
        sendServerLog(tag, msg + getStackTraceString(tr));
        writeLogToTmpDb(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (IS_PRINT_LOG_OUT) {
            if (tag != null) {
                tag = APP_TAG + "/" + tag;
            }
            android.util.Log.d(tag, msg);
        }
        sendServerLog(tag, msg);
        writeLogToTmpDb(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (IS_PRINT_LOG_OUT) {
            if (tag != null) {
                tag = APP_TAG + "/" + tag;
            }
            android.util.Log.v(tag, msg);
        }
        sendServerLog(tag, msg);
        writeLogToTmpDb(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (IS_PRINT_LOG_OUT) {
            if (tag != null) {
                tag = APP_TAG + "/" + tag;
            }
            android.util.Log.w(tag, msg);
        }
        sendServerLog(tag, msg);
        writeLogToTmpDb(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (IS_PRINT_LOG_OUT) {
            if (tag != null) {
                tag = APP_TAG + "/" + tag;
            }
            android.util.Log.w(tag, msg, tr);
        }
        sendServerLog(tag, msg + getStackTraceString(tr));
        // Unlike e with a throwable, this warning variant stores the stack trace as well as
        // sending it.
        writeLogToTmpDb(tag, msg + getStackTraceString(tr));
    }

    /**
     * Renders the throwable's printStackTrace output into a string, or returns an empty string if
     * that throws; both writers are closed in finally.
     */
    private static String getStackTraceString(Throwable tr) {
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            tr.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (pw != null) {
                pw.close();
            }

            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException e) {
                    // Ignore error about close StringWriter
                }
            }
        }
    }

    private static void sendServerLog(String tag, String msg) {
        // Proceeds only when settings are available and send_server_log, defaulting to
        // UiConst.SEND_SERVER_LOG, is true.
        if (_settings != null
                && _settings.getBooleanFromSettings("send_server_log", UiConst.SEND_SERVER_LOG)) {
            // Falls back to the application context when no context has been set yet.
            if (mContext == null) {
                mContext = CallsAutoresponderApplication.getContext();
            }

            if (mContext != null) {
                boolean logByWifiConn = _settings.getBooleanFromSettings("send_log_by_wifi", UiConst.SEND_LOG_BY_WIFI);
                // A user name that was never set is sent as "Unknown".
                String userName = _settings.getStringFromSettings("debug_user_name", "Unknown");

                // Sends when Wi-Fi-only is off, or when it is on and Wi-Fi is connected; with
                // Wi-Fi-only on and no Wi-Fi the message is skipped.
                if (!logByWifiConn
                        || (logByWifiConn && isWifiConnection())) {
                    ServerRequestService.sendLogToServer(mContext,
                            userName,
                            tag + ": " + msg);
                }
            }
        }
    }

    private static void writeLogToTmpDb(String tag, String msg) {
        // Tag and message are joined with a single space into one entry.
        WriteLogService.writeLog(mContext, tag + " " + msg);
    }


    private static boolean isWifiConnection() {
        Context context = CallsAutoresponderApplication.getContext();
        // Without an application context the check reports true, so the Wi-Fi-only setting does
        // not block sending.
        boolean result = true;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            result = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }

        return result;
    }
}
