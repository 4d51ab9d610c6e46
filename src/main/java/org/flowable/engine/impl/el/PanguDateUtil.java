package org.flowable.engine.impl.el;

import java.text.SimpleDateFormat;

import org.flowable.engine.impl.util.CommandContextUtil;

/**
 * The function pangu_date:getCurrentDate(pattern).
 */
public class PanguDateUtil {

    /**
     * The engine clock's now, formatted with the pattern.
     */
    public static String getCurrentDate(Object pattern) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Needs an
        // active command context.
        return new SimpleDateFormat(String.valueOf(pattern)).format(CommandContextUtil.getProcessEngineConfiguration().getClock().getCurrentTime());
    }
}
