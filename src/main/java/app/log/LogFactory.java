/*
 * Makes a Logger tagged with the class's simple name.
 */
package app.log;

public class LogFactory {

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getSimpleName());
    }
}
