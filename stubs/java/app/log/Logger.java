package app.log;

import android.util.Log;

/**
 * Stand-in for the outside logging library {@code app.log.Logger} (and, through its subclass, {@code applog.core.Logger}): {@code Logger.tag(tag)} gives a
 * logger whose levels format the message with String.format and write it to android.util.Log.
 */
public class Logger {

    private final String tag;

    protected Logger(String tag) {
        this.tag = tag;
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public void verbose(String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
