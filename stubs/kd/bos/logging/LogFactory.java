package kd.bos.logging;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host platform's kd.bos.logging.LogFactory: a Log over slf4j's logger of the class.
 */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
