// Stand-in for the platform's logging module: a log on slf4j.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void warn(Throwable t) {
        logger.warn(String.valueOf(t), t);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
