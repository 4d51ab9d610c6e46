/*
 * Starts a batch that completes a list of tasks asynchronously and returns it. The batch is
 * created in progress with the document JSON. Each listed task then gets a waiting batch part and
 * an async job that points at that part. When the list is non-empty, a repeating timer job points
 * at the whole batch. Both kinds of job share the handler type TaskEntityDocument.TYPE and differ
 * only in their handler configuration (part id versus batch id). All services are taken from the
 * given CommandContext, so the call must run inside an active command.
 */
package org.flowable.engine.batch.task;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.flowable.batch.api.Batch;
import org.flowable.batch.api.BatchPart;
import org.flowable.batch.api.BatchService;
import org.flowable.common.engine.impl.calendar.BusinessCalendar;
import org.flowable.common.engine.impl.calendar.CycleBusinessCalendar;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.jobexecutor.ProcessInstanceMigrationJobHandler;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.job.api.Job;
import org.flowable.job.service.JobService;
import org.flowable.job.service.TimerJobService;
import org.flowable.job.service.impl.persistence.entity.JobEntity;
import org.flowable.job.service.impl.persistence.entity.TimerJobEntity;
import org.flowable.task.api.Task;
import org.flowable.task.service.TaskService;

public class BatchTaskManagerImpl implements BatchTaskManager {

    @Override
    public Batch batchComplete(String source, String searchKey, TaskEntityDocument taskDocument, CommandContext commandContext) {
        TaskService taskService = CommandContextUtil.getTaskService(commandContext);
        BatchService batchService = CommandContextUtil.getBatchService(commandContext);

        // The document's list drives everything below: one part and one job per entry. A
        // duplicated id yields two parts and two jobs for the same task.
        List<TaskDataEntity> tasks = taskDocument.getTaskId();

        List<String> taskIds = tasks.stream().map(TaskDataEntity::getId).collect(Collectors.toList());
        // Tasks are marked hidden before any job runs, so they are hidden from the moment the
        // batch is created; an id of a task that is gone is skipped.
        taskIds.stream().map(taskService::getTask).filter(Objects::nonNull).forEach(task -> task.setVariableLocal("hided", true));

        // The batch is found later by its type plus the two search keys: source goes into
        // searchKey and searchKey into searchKey2.
        Batch batch = batchService.createBatchBuilder()
                        .batchType("taskCompleteType")
                        .searchKey(source)
                        .searchKey2(searchKey)
                        .status(BatchCompleteTaskResult.STATUS_IN_PROGRESS)
                        .batchDocumentJson(taskDocument.asJsonString())
                        .create();
        JobService jobService = CommandContextUtil.getJobService(commandContext);
        
        // Parts are created one by one after the batch exists, because each part needs the batch's
        // id. The part's scope id is the task id with scope type "bpmn", which is how a part's job
        // finds its task.
        for (TaskDataEntity taskData : tasks) {

            BatchPart batchPart = batchService.createBatchPart(batch,
                    BatchCompleteTaskResult.STATUS_WAITING,
                    taskData.getId(), null, "bpmn");

            // singleResult returns null when the id matches no task; its part's job still runs and
            // fails that part alone.
            Task task = taskService.createTaskQuery().taskId(taskData.getId()).singleResult();
            JobEntity job = jobService.createJob();
            job.setJobHandlerType(TaskEntityDocument.TYPE);
            // The process instance id is copied only when the task was found; otherwise the job
            // carries none.
            job.setProcessInstanceId(task != null ? task.getProcessInstanceId() : null);
            // The configuration holds the batch part id, so a job handles exactly one part.
            job.setJobHandlerConfiguration(ProcessInstanceMigrationJobHandler.getHandlerCfgForBatchPartId(batchPart.getId()));
            jobService.createAsyncJob(job, false);
            jobService.scheduleAsyncJob(job);
        }
        
        // For an empty task list the batch is still created and returned, but with no parts and no
        // status timer.
        if (taskIds.size() > 0) {
            // create the timer job
            TimerJobService timerJobService = CommandContextUtil.getTimerJobService(commandContext);
            TimerJobEntity timerJob = timerJobService.createTimerJob();
            timerJob.setJobType(Job.JOB_TYPE_TIMER);
            timerJob.setRevision(1);
            timerJob.setJobHandlerType(TaskEntityDocument.TYPE);
            // The configuration holds the batch id rather than a part id, so this job looks at the
            // batch as a whole.
            timerJob.setJobHandlerConfiguration(ProcessInstanceMigrationJobHandler.getHandlerCfgForBatchId(batch.getId()));

            ProcessEngineConfigurationImpl processEngineConfiguration = CommandContextUtil.getProcessEngineConfiguration(commandContext);
            BusinessCalendar businessCalendar = processEngineConfiguration.getBusinessCalendarManager().getBusinessCalendar(CycleBusinessCalendar.NAME);
            // The cycle calendar turns the engine's batch status cycle into the first due date.
            // The same cycle is set as the repeat, so the timer keeps firing on that schedule
            // after the first run.
            timerJob.setDuedate(businessCalendar.resolveDuedate(processEngineConfiguration.getBatchStatusTimeCycleConfig()));
            timerJob.setRepeat(processEngineConfiguration.getBatchStatusTimeCycleConfig());
            timerJobService.scheduleTimerJob(timerJob);
        }
        


        return batch;
    }

}
