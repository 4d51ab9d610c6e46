/*
 * Completes one task per batch part as a job. The job configuration names a batch part, and that
 * part's batch carries a JSON document listing tasks and the acting user. The entry whose id
 * equals the part's scope id is completed through a BizBpmApi bean found in the Spring context,
 * with the task's form_Data variable reparsed as JSON and passed as formData alongside the other
 * variables. Any exception is caught and the part is completed as failed with the message;
 * otherwise it is completed as successful, with a small JSON result from
 * prepareResultAsJsonString.
 */
package org.flowable.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.batch.api.Batch;
import org.flowable.batch.api.BatchPart;
import org.flowable.batch.api.BatchService;
import org.flowable.common.engine.impl.cfg.PanguSpringBeanFactoryProxyMap;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.TaskService;
import org.flowable.engine.api.BizBpmApi;
import org.flowable.engine.batch.task.TaskDataEntity;
import org.flowable.engine.batch.task.TaskEntityDocumentImpl;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.cfg.PanguProcessEngineConfiguration;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.migration.ProcessInstanceBatchMigrationResult;
import org.flowable.job.service.impl.persistence.entity.JobEntity;
import org.flowable.variable.api.delegate.VariableScope;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * 系统批量执行任务
 */
public class BatchCompleteTaskJobHandler extends AbstractProcessInstanceMigrationJobHandler {

    /**
     * Job handler type under which these jobs are registered and matched to this handler.
     */
    public static final String TYPE = "process-task-batch-complete-status";

    /**
     * Shared by all calls on this handler instance; used only to parse form_Data.
     */
    ObjectMapper objectMapper = new ObjectMapper();
    @Override
    public String getType() {
        return TYPE;
    }
    public String getDes(){
        return "任务批量完成插件";
    }


    @Override
    public void execute(JobEntity job, String configuration, VariableScope variableScope, CommandContext commandContext) {

        BatchService batchService = CommandContextUtil.getBatchService(commandContext);
        ProcessEngineConfigurationImpl engineConfiguration = CommandContextUtil.getProcessEngineConfiguration(commandContext);
        TaskService taskService = engineConfiguration.getTaskService();
        ((PanguProcessEngineConfiguration) engineConfiguration).getBatchTaskManager();

        // The handler configuration identifies the batch part; a part that no longer exists ends
        // the job without recording any result.
        String batchPartId = getBatchPartIdFromHandlerCfg(configuration);
        BatchPart batchPart = batchService.getBatchPart(batchPartId);
        if(batchPart == null){
            return;
        }
        Batch batch = batchService.getBatch(batchPart.getBatchId());
        String batchDocumentJson = batch.getBatchDocumentJson();
        // The whole batch document is parsed for every part, so each part job sees the full task
        // list and the user stored in the document.
        TaskEntityDocumentImpl taskEntityDocument = JSON.parseObject(batchDocumentJson, TaskEntityDocumentImpl.class);
        List<TaskDataEntity> taskIds = taskEntityDocument.getTaskId();

        String userId = taskEntityDocument.getUserId();
        String userName = taskEntityDocument.getUserName();
        // Stays null on success; its value decides both the part status and the result JSON below.
        String exceptionMessage = null;
        // With no task list nothing is attempted, and the part is still completed as successful.
        if(taskIds != null){
            try {
                BizBpmApi bizBpmApi = null;
                // BizBpmApi is looked up from the Spring context; with several beans of that type
                // the last one iterated wins. The cast fails if the beans map is not a
                // PanguSpringBeanFactoryProxyMap.
                Map<Object, Object> beans = CommandContextUtil.getProcessEngineConfiguration().getBeans();
                PanguSpringBeanFactoryProxyMap map = (PanguSpringBeanFactoryProxyMap) beans ;
                 BeanFactory factory = map.getBeanFactory();
                 if(factory instanceof ApplicationContext){
                   ApplicationContext applicationContext = (ApplicationContext)factory;
                     Map<String, BizBpmApi> bizBpmApiMap = applicationContext.getBeansOfType(BizBpmApi.class);
                     if(bizBpmApiMap != null){
                         for (Map.Entry<String, BizBpmApi> stringBizBpmApiEntry : bizBpmApiMap.entrySet()) {
                             bizBpmApi = stringBizBpmApiEntry.getValue();
                         }
                     }
                 }
                // If no BizBpmApi bean is found, or the bean factory is not an ApplicationContext,
                // no task is completed but the part still counts as successful.
                if(bizBpmApi != null) {
                    for (TaskDataEntity td : taskIds) {

                        String taskId = td.getId();
                        // Only this part's task (the part's scope id) is completed; the other
                        // entries belong to the other parts' jobs.
                        if(StringUtils.isNotEmpty(taskId) && taskId.equals(batchPart.getScopeId())) {
                            Map<String, Object> variables = taskService.getVariables(taskId);
                            Object form_data = variables.get("form_Data");

                            // form_Data must hold JSON text; if it is missing, toString throws,
                            // the task is not completed, and the part is marked as
                            // failed.
                            JsonNode jsonNode = objectMapper.readTree(form_data.toString());
                            // The reparsed JSON is stored under formData next to the original
                            // form_Data, and the whole map goes to completeTaskBatch.
                            variables.put("formData",  jsonNode.toString());
                            // The task is completed as "agree" on behalf of the user stored in
                            // the batch document.
                            bizBpmApi.completeTaskBatch(taskId, "agree", null, null, null, null, userId, userName, "agree", "", "", "50", td.getTaskTitle(), variables, null);

                        }
                    }
                }
            } catch (Exception e) {
                // A failure fails this part only; one without a message is named by its class.
                exceptionMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        String resultAsJsonString = prepareResultAsJsonString(exceptionMessage);
        // Only a caught exception marks the part failed; entries skipped because their id does not
        // match leave it successful.
        if(exceptionMessage != null){
            batchService.completeBatchPart(batchPartId, ProcessInstanceBatchMigrationResult.RESULT_FAIL, resultAsJsonString);
        }else {
            batchService.completeBatchPart(batchPartId, ProcessInstanceBatchMigrationResult.RESULT_SUCCESS, resultAsJsonString);
        }
    }


    /**
     * Builds the part result JSON. With a null message it holds only resultStatus set to
     * RESULT_SUCCESS; with the message "Task not found" it holds resultStatus RESULT_FAIL and
     * resultMessage "Task not found".
     */
    protected static String prepareResultAsJsonString(String exceptionMessage) {
        ObjectNode node = getObjectMapper().createObjectNode();

        if (exceptionMessage == null) {
            node.put("resultStatus", ProcessInstanceBatchMigrationResult.RESULT_SUCCESS);
        } else {
            node.put("resultStatus", ProcessInstanceBatchMigrationResult.RESULT_FAIL);
            node.put("resultMessage", exceptionMessage);
        }

        return node.toString();
    }
}
