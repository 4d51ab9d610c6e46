/*
 * Attaches to each parsed AutoTask the behavior made by the parse's activity behavior factory. The
 * factory is cast to PanguActivityBehaviorFactory, so parsing an auto task throws
 * ClassCastException when any other factory is configured.
 */
package org.flowable.engine.impl.bpmn.parser.handler;

import org.flowable.bpmn.model.AutoTask;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.engine.impl.bpmn.parser.BpmnParse;
import org.flowable.engine.impl.bpmn.parser.factory.PanguActivityBehaviorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoTaskParseHandler extends AbstractActivityBpmnParseHandler<AutoTask> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoTaskParseHandler.class);

    @Override
    public Class<? extends BaseElement> getHandledType() {
        return AutoTask.class;
    }

    @Override
    protected void executeParse(BpmnParse bpmnParse, AutoTask autoTask) {
        autoTask.setBehavior(((PanguActivityBehaviorFactory) bpmnParse.getActivityBehaviorFactory()).createAutoTaskActivityBehavior(autoTask));
    }

}
