package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the host platform's kd.bos.logging.Log: it hands each call on to slf4j.
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
