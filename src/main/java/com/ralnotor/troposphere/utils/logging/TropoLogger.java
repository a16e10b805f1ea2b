package com.ralnotor.troposphere.utils.logging;

import org.slf4j.LoggerFactory;

/**
 * The app's logging: SLF4J loggers named by tag, with String.format-style messages. Where the
 * lines go is set in assets/logback.xml.
 */
public final class TropoLogger {

    private TropoLogger() {
    }

    public static void d(String tag, String format, Object... args) {
        LoggerFactory.getLogger(tag).debug(format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        LoggerFactory.getLogger(tag).error(format(format, args));
    }

    public static void e(String tag, Throwable t, String format, Object... args) {
        LoggerFactory.getLogger(tag).error(format(format, args), t);
    }

    /** Formats only when args are given, so a message holding '%' passes unchanged. */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
