/*
 * Runs a named service against a process execution's variables. It looks the name up in the engine
 * configuration's bean map, passes the execution's variables to the service, and writes the map
 * the service returns back onto the execution.
 */
package org.flowable.engine.impl.util;

import java.util.Map;

import org.flowable.common.engine.impl.cfg.SpringBeanFactoryProxyMap;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.FlowableLogicService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class FlowableLogicUtil {

   public static void executeInnerLogic(DelegateExecution execution, CommandContext commandContext, String serviceName) throws Exception {
      ProcessEngineConfigurationImpl processEngineConfiguration = CommandContextUtil.getProcessEngineConfiguration(commandContext);
      Map<Object, Object> beans = processEngineConfiguration.getBeans();
      // Only a Spring-backed bean map is consulted; with any other map the method does nothing.
      if (beans instanceof SpringBeanFactoryProxyMap) {
         SpringBeanFactoryProxyMap springBeanFactoryProxyMap = (SpringBeanFactoryProxyMap) beans;
         Object value = springBeanFactoryProxyMap.get(serviceName);
         // A missing bean, or one that is not a FlowableLogicService, is skipped silently, so a
         // mistyped name raises no error.
         if (value instanceof FlowableLogicService) {
            Map<String, Object> maps = execution.getVariables();
            FlowableLogicService flowableLogicService = (FlowableLogicService) value;
            // Any exception thrown by the service propagates to the caller, and the variables are
            // then left unchanged.
            maps = flowableLogicService.execute(maps);
            execution.setVariables(maps);
         }
      }
   }
}
