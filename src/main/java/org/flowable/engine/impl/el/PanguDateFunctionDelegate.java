/*
 * Exposes PanguDateUtil to expressions as pangu_date:getCurrentDate. The method used is the one
 * the base class's getSingleObjectParameterMethod finds, taking a single Object argument.
 */
package org.flowable.engine.impl.el;

import java.lang.reflect.Method;

import org.flowable.common.engine.impl.el.AbstractFlowableFunctionDelegate;

public class PanguDateFunctionDelegate extends AbstractFlowableFunctionDelegate {

	@Override
	public String prefix() {
		return "pangu_date";
	}

	@Override
	public String localName() {
		return "getCurrentDate";
	}

	@Override
	public Class<?> functionClass() {
		return PanguDateUtil.class;
	}

	@Override
	public Method functionMethod() {
		return getSingleObjectParameterMethod();
	}

}
