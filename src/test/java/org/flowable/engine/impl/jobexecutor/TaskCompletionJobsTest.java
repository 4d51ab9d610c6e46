/*
 * Tests completion of tasks in batches and by timer jobs. A BizBpmApi bean, registered before the
 * engine is built, throws when the form data contains "refuse"; otherwise it records a line and
 * completes the task. completeBatch creates a batch with TaskCompleteBatchCmd and checks the
 * hidden flag, one part per task, one async job per task and a single timer job. It then runs the
 * jobs synchronously, deletes any timers and returns the re-read parts, whose status and result
 * document the tests check. A last test schedules a completion timer job by hand and checks its
 * trajectory marking and fired event.
 */
package org.flowable.engine.impl.jobexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.flowable.batch.api.Batch;
import org.flowable.batch.api.BatchPart;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEntityEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.impl.innermapper.A1FlowTaskTrajectoryEntry;
import org.flowable.engine.ManagementService;
import org.flowable.engine.PanguEngineTestSupport;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.api.BizBpmApi;
import org.flowable.engine.batch.task.TaskDataEntity;
import org.flowable.engine.batch.task.TaskEntityDocumentImpl;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.cmd.TaskCompleteBatchCmd;
import org.flowable.engine.impl.history.UpdateA1FlowTaskTrajectory;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.job.api.Job;
import org.flowable.job.service.JobService;
import org.flowable.job.service.impl.persistence.entity.JobEntity;
import org.flowable.task.api.Task;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class TaskCompletionJobsTest extends PanguEngineTestSupport {

    /**
     * Static because the API lambda, created once in setup, appends to it; only
     * batchCompletesEachPartsTaskThroughBizBpmApi clears and checks it.
     */
    private static final List<String> completed = new ArrayList<>();

    @BeforeClass
    public static void buildEngine() {
        GenericApplicationContext context = new GenericApplicationContext();
        // Of the fifteen parameters the lambda uses only taskId, userId, taskTitle and variables.
        context.registerBean(BizBpmApi.class, () -> (taskId, action, opinion, files, nextNodeIds, nextUserIds, userId, userName,
                actionName, copyUserIds, copyUserNames, priority, taskTitle, variables, transientVariables) -> {
            if (variables.get("formData").toString().contains("refuse")) {
                throw new IllegalStateException();
            }
            completed.add(taskTitle + " by " + userId + " with " + variables.get("formData"));
            // The task is completed with the same variables map the batch passed in.
            processEngine.getTaskService().complete(taskId, variables);
        });
        // The lambda reads processEngine only when called, so assigning it after the bean is
        // registered is enough.
        processEngine = buildEngine("jobs", context);
        deploy(processEngine, oneTaskProcess("approve", "approval"));
    }

    private static List<String> startTasks(ProcessEngine engine, String... formData) {
        List<String> taskIds = new ArrayList<>();
        for (String data : formData) {
            String processInstanceId = engine.getRuntimeService().startProcessInstanceByKey("approve",
                    data == null ? Collections.emptyMap() : Collections.singletonMap("form_Data", data)).getId();
            // The one-task process has exactly one task right after start, so singleResult is
            // unambiguous.
            taskIds.add(engine.getTaskService().createTaskQuery().processInstanceId(processInstanceId).singleResult().getId());
        }
        return taskIds;
    }

    private static long activeTasks(ProcessEngine engine, List<String> taskIds) {
        // Counts ids whose task still exists, so 0 means every task was completed.
        return taskIds.stream().filter(id -> engine.getTaskService().createTaskQuery().taskId(id).count() > 0).count();
    }

    /** Creates the batch of the tasks, checks that they are hidden, and runs the batch's jobs. */
    private static List<BatchPart> completeBatch(ProcessEngine engine, List<String> taskIds) {
        // One TaskDataEntity per id with the title "title of <id>", which the API receives as
        // taskTitle; the user id becomes its userId.
        TaskEntityDocumentImpl document = new TaskEntityDocumentImpl();
        document.setUserId("u1");
        document.setUserName("User One");
        document.setTaskId(taskIds.stream().map(id -> {
            TaskDataEntity taskData = new TaskDataEntity();
            taskData.setId(id);
            taskData.setTaskTitle("title of " + id);
            return taskData;
        }).collect(Collectors.toList()));
        ManagementService managementService = engine.getManagementService();
        Batch batch = managementService.executeCommand(new TaskCompleteBatchCmd("source", "key2", document));
        assertEquals("taskCompleteType", batch.getBatchType());
        for (String taskId : taskIds) {
            // Tasks already completed before the batch are skipped; the rest carry local variable
            // hided=true before any job runs.
            if (engine.getTaskService().createTaskQuery().taskId(taskId).count() > 0) {
                assertEquals(true, engine.getTaskService().getVariableLocal(taskId, "hided"));
            }
        }
        // one part a task (the engine's 6.5 insert does not store the part's "waiting" status)
        assertEquals(taskIds.stream().sorted().collect(Collectors.toList()), managementService.findBatchPartsByBatchId(batch.getId()).stream().map(BatchPart::getScopeId).sorted()
                .collect(Collectors.toList()));
        // One async job per task, plus a single timer job for the whole batch.
        List<Job> jobs = managementService.createJobQuery().handlerType(BatchCompleteTaskJobHandler.TYPE).list();
        assertEquals(taskIds.size(), jobs.size());
        assertEquals(1, managementService.createTimerJobQuery().handlerType(BatchCompleteTaskJobHandler.TYPE).count());
        // Running the jobs by id executes each part synchronously; the timers are deleted so none
        // are left when the next test runs.
        jobs.forEach(job -> managementService.executeJob(job.getId()));
        managementService.createTimerJobQuery().list().forEach(timer -> managementService.deleteTimerJob(timer.getId()));
        // Parts are read again because their status changes only when their jobs run.
        return managementService.findBatchPartsByBatchId(batch.getId());
    }

    @Test
    public void batchCompletesEachPartsTaskThroughBizBpmApi() {
        completed.clear();
        // Both tasks carry form data, so both parts should succeed.
        List<String> taskIds = startTasks(processEngine, "{\"a\":1}", "{\"a\":2}");
        List<BatchPart> parts = completeBatch(processEngine, taskIds);
        // Sorted because the jobs' execution order is not fixed.
        assertEquals(Arrays.asList("title of " + taskIds.get(0) + " by u1 with {\"a\":1}", "title of " + taskIds.get(1) + " by u1 with {\"a\":2}").stream()
                .sorted().collect(Collectors.toList()), completed.stream().sorted().collect(Collectors.toList()));
        assertEquals(0, activeTasks(processEngine, taskIds));
        for (BatchPart part : parts) {
            assertEquals("success", part.getStatus());
            assertEquals("{\"resultStatus\":\"success\"}", processEngine.getManagementService().getBatchPartDocument(part.getId()));
        }
    }

    @Test
    public void taskWithoutFormDataRefusedOrGoneFailsItsPart() {
        // Three failure causes: no form data, form data that makes the API throw, and a third task
        // completed before the batch so it is gone.
        List<String> taskIds = startTasks(processEngine, null, "{\"refuse\":1}", "{\"a\":3}");
        processEngine.getTaskService().complete(taskIds.get(2));
        List<String> results = new ArrayList<>();
        for (BatchPart part : completeBatch(processEngine, taskIds)) {
            assertEquals("fail", part.getStatus());
            results.add(processEngine.getManagementService().getBatchPartDocument(part.getId()));
        }
        assertTrue(results.stream().allMatch(result -> result.contains("\"resultMessage\":")));
        // The refuse case puts the API's IllegalStateException into at least one result message.
        assertTrue(results.stream().anyMatch(result -> result.contains("java.lang.IllegalStateException")));
        assertEquals(3, results.size());
        // The first two tasks stay active; the third was already completed, so the count is 2.
        assertEquals(2, activeTasks(processEngine, taskIds));
    }

    @Test
    public void withoutBizBpmApiNoTaskIsCompleted() {
        // A separate engine without the API bean: the batch still runs but the task stays open;
        // the engine is closed at the end.
        ProcessEngine engine = buildEngine("jobsWithoutApi", new GenericApplicationContext());
        deploy(engine, oneTaskProcess("approve", "approval"));
        List<String> taskIds = startTasks(engine, "{\"a\":1}");
        completeBatch(engine, taskIds);
        assertEquals(1, activeTasks(engine, taskIds));
        engine.close();
    }

    @Test
    public void timerCompletesTheTaskAndMarksItsTrajectory() {
        ProcessInstance processInstance = processEngine.getRuntimeService().startProcessInstanceByKey("approve");
        Task task = task(processInstance, "approval");
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration();
        A1FlowTaskTrajectoryEntry entry = new A1FlowTaskTrajectoryEntry();
        entry.setId("trajectory-" + task.getId());
        entry.setNodeId(task.getId());
        entry.setStatus("todo");
        UpdateA1FlowTaskTrajectory.insert(configuration, entry);
        List<FlowableEvent> fired = listen(FlowableEngineEventType.TIMER_FIRED);

        // The lambda runs as a command so the job service is available; the job names activity
        // approval in its configuration and is scheduled async so it can be executed by id.
        String jobId = run(commandContext -> {
            JobService jobService = CommandContextUtil.getJobService(commandContext);
            JobEntity job = jobService.createJob();
            job.setJobHandlerType(CompleteTimerEventJobHandler.TYPE);
            job.setExecutionId(task.getExecutionId());
            job.setProcessInstanceId(processInstance.getId());
            job.setJobHandlerConfiguration("{\"activityId\":\"approval\"}");
            jobService.createAsyncJob(job, false);
            jobService.scheduleAsyncJob(job);
            return job.getId();
        });
        processEngine.getManagementService().executeJob(jobId);

        // The timer job completed the task.
        assertNull(task(processInstance, "approval"));
        A1FlowTaskTrajectoryEntry marked = UpdateA1FlowTaskTrajectory.listA1FlowTaskTrajectoryEntryByNodeIds(configuration,
                Collections.singletonList(task.getId())).get(0);
        // The handler rewrote the trajectory status to "sys" and set the user name checked below.
        assertEquals("sys", marked.getStatus());
        assertEquals("系统", marked.getUserName());
        // The TIMER_FIRED event carries the executed job as its entity.
        assertEquals(jobId, ((Job) ((FlowableEntityEvent) fired.get(0)).getEntity()).getId());
    }
}
