/*
 * A service-task delegate whose execute does nothing, so the execution passes straight through.
 */
package org.flowable.engine.impl.util;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;

public class ServiceTaskInAddOperate implements JavaDelegate {

    @Override
    public void execute(DelegateExecution execution) {
    }
}
