/*
 * A thin wrapper over java.util.logging's "com.tellalin.vast" logger.
 */
package com.tellalin.vast;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The parser's own log: debug messages take {} placeholders, and a trailing Throwable that no
 * placeholder takes is logged with its stack trace.
 */
final class Log {

    private static final Logger LOGGER = Logger.getLogger("com.tellalin.vast");

    private Log() {
    }

    static boolean isDebugEnabled() {
        return LOGGER.isLoggable(Level.FINE);
    }

    static void debug(String message, Object... args) {
        // Skips building the message when FINE is off.
        if (!isDebugEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        int at;
        // Fills placeholders left to right. Placeholders beyond the arguments stay as literal
        // "{}".
        while ((at = message.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            sb.append(message, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(message.substring(from));
        // Only a leftover last argument counts as the thrown. Example: debug("Exception: ", e)
        // fills nothing, so e is logged with its trace. Other leftover arguments are dropped.
        Throwable thrown = argIndex < args.length && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        LOGGER.log(Level.FINE, sb.toString(), thrown);
    }

    static void error(String message) {
        LOGGER.severe(message);
    }
}
