/*
 * A logging facade whose level methods, file writer and cursor printer all have empty bodies, so
 * calls to them have no effect. Only two methods do any work: writeToFile(Object) forwards a
 * non-null object's text, and longInfo splits long text into pieces that it passes to d.
 */
package fenvalin.server;

import android.database.Cursor;
import android.os.Environment;

class Logger {
    private static final String TAG = "DCS";

    /**
     * Computed once when the class loads, from the external storage directory.
     */
    private static String DEBUG_FILE_PATH = Environment.getExternalStorageDirectory().toString() + "/";

    // Logging is switched off; the methods below do nothing.
    private static final boolean DEBUG_MODE = false;

    public static void d(String message) {
    }

    public static void d(String tag, String message) {
    }

    public static void i(String message) {
    }

    public static void i(String tag, String message) {
    }

    public static void e(String message) {
    }

    public static void e(String tag, String message) {
    }

    public static void v(String message) {
    }

    public static void v(String tag, String message) {
    }

    public static void w(String message) {
    }

    public static void w(String tag, String message) {
    }

    public static void writeToFile(String fileName, String message) {
    }

    public static void writeToFile(String fileName, Object obj) {
        // A null object is skipped instead of being written as "null".
        if (obj != null) {
            writeToFile(fileName, obj.toString());
        }
    }

    public static void printCursor(Cursor cursor) {
        printCursor("", cursor);
    }

    public static void printCursor(String title, Cursor cursor) {
    }

    public static void longInfo(String tag, String str) {
        // Splits recursively into 4000-character pieces: a 9000-character string yields calls with
        // 4000, 4000 and 1000 characters; a null str throws.
        if (str.length() > 4000) {
            d(tag, str.substring(0, 4000));
            longInfo(tag, str.substring(4000));
        } else {
            d(tag, str);
        }
    }

}
