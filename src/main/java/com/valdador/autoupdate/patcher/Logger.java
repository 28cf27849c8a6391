package com.valdador.autoupdate.patcher;

import lombok.experimental.UtilityClass;

/**
 * Formats like String.format, to standard error.
 */
@UtilityClass
public class Logger {

    public void info(String format, Object... args) {
        System.err.println("INFO " + String.format(format, args));
    }

    // A Throwable as the last argument has its stack trace printed as well
    public void warn(String format, Object... args) {
        System.err.println("WARN " + String.format(format, args));
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
