/*
 * Maps the autoTask XML element to and from an AutoTask model object for the BPMN converter.
 * Reading creates an empty AutoTask, records where it sits in the document, and passes nested
 * elements to the base class's child parsing. Writing adds nothing beyond what the base class
 * writes.
 */
package org.flowable.bpmn.converter;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.flowable.bpmn.converter.util.BpmnXMLUtil;
import org.flowable.bpmn.model.AutoTask;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;

/**
 * Reads and writes the {@code <autoTask id name>} element.
 */
public class AutoTaskXMLConverter extends BaseBpmnXMLConverter {

    @Override
    public Class<? extends BaseElement> getBpmnElementType() {
        return AutoTask.class;
    }

    @Override
    protected String getXMLElementName() {
        return "autoTask";
    }

    @Override
    protected BaseElement convertXMLToElement(XMLStreamReader xtr, BpmnModel model) throws Exception {
        AutoTask autoTask = new AutoTask();
        BpmnXMLUtil.addXMLLocation(autoTask, xtr);
        // The element name is passed so the base class knows which end tag closes this element's
        // children.
        parseChildElements(getXMLElementName(), autoTask, model, xtr);
        return autoTask;
    }

    /**
     * Writes no extra attributes, so an autoTask is written with only what the base class writes.
     */
    @Override
    protected void writeAdditionalAttributes(BaseElement element, BpmnModel model, XMLStreamWriter xtw) throws Exception {
    }

    @Override
    protected void writeAdditionalChildElements(BaseElement element, BpmnModel model, XMLStreamWriter xtw) throws Exception {
    }
}
