package org.flowable.engine.impl.bpmn.parser.factory;

import org.flowable.bpmn.model.AutoTask;
import org.flowable.engine.impl.bpmn.behavior.AutoTaskActivityBehavior;

/**
 * The engine's behavior factory, with the behavior of the auto task.
 */
public class PanguActivityBehaviorFactory extends DefaultActivityBehaviorFactory {

    /**
     * Returns a fresh behavior on each call. The AutoTask passed in is not read here.
     */
    public AutoTaskActivityBehavior createAutoTaskActivityBehavior(AutoTask autoTask) {
        return new AutoTaskActivityBehavior();
    }
}
