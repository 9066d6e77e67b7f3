package a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside logging library that the app calls as {@code a.a.a_2}: a tag-scoped
 * logger that formats each message with String.format and hands it to every planted tree.
 * {@code a} logs at VERBOSE, {@code b} at DEBUG, {@code c} at INFO, {@code d} at WARN; a throwable
 * is logged at ERROR.
 */
public final class a_2 {

    private static final List<a_3> trees = new ArrayList<>();

    private a_2() {
    }

    /** Plants a tree that receives every line logged from now on. */
    public static void a(a_3 tree) {
        synchronized (trees) {
            trees.add(tree);
        }
    }

    /** Returns the logger for the given tag. */
    public static Tagged a(String tag) {
        return new Tagged(tag);
    }

    /** A planted log output. */
    public abstract static class a_3 {
        /** Writes one line. */
        protected abstract void a(int priority, String tag, String message, Throwable t);

        /** Says whether a line of this tag and priority is to be written. */
        protected boolean a(String tag, int priority) {
            return true;
        }
    }

    /** A logger bound to one tag. */
    public static final class Tagged {
        private final String tag;

        Tagged(String tag) {
            this.tag = tag;
        }

        public void a(String format, Object... args) {
            log(android.util.Log.VERBOSE, null, format, args);
        }

        public void b(String format, Object... args) {
            log(android.util.Log.DEBUG, null, format, args);
        }

        public void c(String format, Object... args) {
            log(android.util.Log.INFO, null, format, args);
        }

        public void d(String format, Object... args) {
            log(android.util.Log.WARN, null, format, args);
        }

        public void a(Throwable t) {
            log(android.util.Log.ERROR, t, null);
        }

        public void a(Throwable t, String format, Object... args) {
            log(android.util.Log.ERROR, t, format, args);
        }

        private void log(int priority, Throwable t, String format, Object... args) {
            String message = format == null ? "" : (args == null || args.length == 0 ? format : String.format(format, args));
            List<a_3> planted;
            synchronized (trees) {
                planted = new ArrayList<>(trees);
            }
            for (a_3 tree : planted) {
                if (tree.a(tag, priority)) {
                    tree.a(priority, tag, message, t);
                }
            }
        }
    }
}
