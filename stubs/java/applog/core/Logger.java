package applog.core;

/**
 * Stand-in for the outside logging library {@code applog.core.Logger}: the same tag logger as
 * {@link app.log.Logger}, under the name this library gives it.
 */
public final class Logger extends app.log.Logger {

    private Logger(String tag) {
        super(tag);
    }
}
