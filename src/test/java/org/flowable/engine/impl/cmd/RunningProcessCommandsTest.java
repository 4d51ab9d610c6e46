/*
 * Exercises commands that act on running processes against one engine built per class. The
 * commands covered reject tasks, withdraw instances, resolve task destination URLs, list user
 * tasks, load BPMN models, delete historic tasks and page the event log. The Spring context
 * supplies three open-event logic beans: two return variables and one throws. Three definitions
 * are deployed once, and each test starts fresh instances through helpers that seed amount=21,
 * complete tasks by definition key and list the sorted keys of active tasks. Tests then assert on
 * those keys, on process variables or on the exception type thrown.
 */
package org.flowable.engine.impl.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.engine.FlowableLogicService;
import org.flowable.engine.PanguEngineTestSupport;
import org.flowable.engine.event.EventLogEntry;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.service.impl.HistoricTaskInstanceQueryImpl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class RunningProcessCommandsTest extends PanguEngineTestSupport {

    /**
     * Flow: start, then init (category initiateTask), then review, then a parallel fork into left
     * followed by leftCheck, and into right; both branches meet at join and then end. Review's
     * destination map has a default URL with an expression on amount and a fixed mobile URL.
     */
    private static final String APPROVAL = "<process id='approval' isExecutable='true'><startEvent id='start'/>"
            + "<sequenceFlow id='s1' sourceRef='start' targetRef='init'/><userTask id='init' flowable:category='initiateTask'/>"
            + "<sequenceFlow id='s2' sourceRef='init' targetRef='review'/>"
            + "<userTask id='review' flowable:destinationUrlMap='{\"default\":\"/review/${amount}\",\"mobile\":\"http://m.example/review\"}'/>"
            + "<sequenceFlow id='s3' sourceRef='review' targetRef='fork'/><parallelGateway id='fork'/>"
            + "<sequenceFlow id='s4' sourceRef='fork' targetRef='left'/><sequenceFlow id='s5' sourceRef='fork' targetRef='right'/>"
            + "<userTask id='left'/><sequenceFlow id='s6' sourceRef='left' targetRef='leftCheck'/><userTask id='leftCheck'/>"
            + "<sequenceFlow id='s7' sourceRef='leftCheck' targetRef='join'/><userTask id='right'/>"
            + "<sequenceFlow id='s8' sourceRef='right' targetRef='join'/><parallelGateway id='join'/>"
            + "<sequenceFlow id='s9' sourceRef='join' targetRef='end'/><endEvent id='end'/></process>";
    /**
     * No task here has the initiateTask category, so withdraw has nothing to return to; its
     * open-event bean throws.
     */
    private static final String NO_INIT = "<process id='noInit' isExecutable='true'><startEvent id='start'/>"
            + "<sequenceFlow id='s1' sourceRef='start' targetRef='form'/>"
            + "<userTask id='form' flowable:destinationUrlMap='{\"default\":\"/form\"}'/>"
            + "<sequenceFlow id='s2' sourceRef='form' targetRef='end'/><endEvent id='end'/></process>";
    /**
     * Task a has no destination map, while inner has one but sits inside subprocess sub, covering
     * the empty and nested cases of URL lookup and the scope of user tasks.
     */
    private static final String NESTED = "<process id='nested'><startEvent id='start'/><sequenceFlow id='s1' sourceRef='start' targetRef='a'/>"
            + "<userTask id='a' name='A'/><sequenceFlow id='s2' sourceRef='a' targetRef='sub'/>"
            + "<subProcess id='sub'><startEvent id='subStart'/><sequenceFlow id='s3' sourceRef='subStart' targetRef='inner'/>"
            + "<userTask id='inner' flowable:destinationUrlMap='{\"default\":\"/inner\"}'/></subProcess></process>";

    /**
     * Kept for the tests that load the model of approval or filter the event log by the noInit
     * definition.
     */
    private static String approvalDefinitionId;
    private static String noInitDefinitionId;

    @BeforeClass
    public static void buildEngine() {
        GenericApplicationContext context = new GenericApplicationContext();
        // The bean names combine a process key, optionally a task id, and a suffix, and the URL
        // test expects "opened" from this process-level bean and "reviewOpened" from the
        // task-level one below.
        context.registerBean("approvalOnTasksOpenEventService", FlowableLogicService.class,
                () -> variables -> Collections.singletonMap("opened", "process"));
        context.registerBean("approvalreviewOnOpenEventService", FlowableLogicService.class,
                () -> variables -> Collections.singletonMap("reviewOpened", true));
        // Throws so that destinationUrlIsReturnedWhenOpenEventFails can show a failing open event
        // does not stop the URL from being returned.
        context.registerBean("noInitOnTasksOpenEventService", FlowableLogicService.class, () -> variables -> {
            throw new IllegalStateException("listener down");
        });
        processEngine = buildEngine("commands", context);
        approvalDefinitionId = deploy(processEngine, APPROVAL);
        noInitDefinitionId = deploy(processEngine, NO_INIT);
        deploy(processEngine, NESTED);
    }

    private static ProcessInstance start(String key) {
        // amount=21 feeds the ${amount} expression of review's default URL, giving "/review/21".
        return processEngine.getRuntimeService().startProcessInstanceByKey(key, Collections.singletonMap("amount", 21));
    }

    private static void complete(ProcessInstance processInstance, String... keys) {
        for (String key : keys) {
            // Each completion moves the flow on before the next key is looked up, so keys must be
            // passed in process order, e.g. "init" before "review".
            processEngine.getTaskService().complete(task(processInstance, key).getId());
        }
    }

    private static List<String> activeTasks(ProcessInstance processInstance) {
        // Sorted so that concurrent tasks such as left and right compare in a fixed order.
        return processEngine.getTaskService().createTaskQuery().processInstanceId(processInstance.getId()).list().stream()
                .map(Task::getTaskDefinitionKey).sorted().collect(Collectors.toList());
    }

    @Test
    public void rejectToInitiatingTaskMovesAllExecutionsThere() {
        ProcessInstance processInstance = start("approval");
        complete(processInstance, "init", "review");
        // After init and review, left and right are both active; rejecting left to the initiating
        // task replaces both branches with one init task, and the given variables become process
        // variables.
        run(new RejectTaskCmd(task(processInstance, "left").getId(), "init", Collections.singletonMap("rejectReason", "to start")));
        assertEquals(Collections.singletonList("init"), activeTasks(processInstance));
        assertEquals("to start", processEngine.getRuntimeService().getVariable(processInstance.getId(), "rejectReason"));
    }

    @Test
    public void rejectToPredecessorMovesOnlyThisTask() {
        ProcessInstance processInstance = start("approval");
        complete(processInstance, "init", "review", "left");
        // leftCheck goes back to its direct predecessor left; the right branch is untouched, so
        // the active keys are left and right.
        run(new RejectTaskCmd(task(processInstance, "leftCheck").getId(), "left", Collections.singletonMap("rejectReason", "amount missing")));
        assertEquals(Arrays.asList("left", "right"), activeTasks(processInstance));
        assertEquals("amount missing", processEngine.getRuntimeService().getVariable(processInstance.getId(), "rejectReason"));
    }

    @Test
    public void rejectIsRefusedForOtherTargets() {
        ProcessInstance processInstance = start("approval");
        complete(processInstance, "init", "review", "left");
        String taskId = task(processInstance, "leftCheck").getId();
        // review is neither the initiating task nor leftCheck's direct predecessor, and fork is a
        // gateway; both rejects throw and leave leftCheck and right active.
        assertThrows(FlowableException.class, () -> run(new RejectTaskCmd(taskId, "review", null)));
        assertThrows(FlowableException.class, () -> run(new RejectTaskCmd(taskId, "fork", null)));
        assertEquals(Arrays.asList("leftCheck", "right"), activeTasks(processInstance));
    }

    @Test
    public void rejectableTasksAreInitiatingTaskAndPredecessorsOnce() {
        ProcessInstance processInstance = start("approval");
        complete(processInstance, "init", "review", "left");
        // Rejecting and re-completing left puts left in the history twice, yet the list below
        // holds init and left once each, in that order.
        run(new RejectTaskCmd(task(processInstance, "leftCheck").getId(), "left", null));
        complete(processInstance, "left");
        List<FlowElement> rejectable = run(new GetRejectableTaskDefinitionList(task(processInstance, "leftCheck").getId()));
        assertEquals(Arrays.asList("init", "left"), rejectable.stream().map(FlowElement::getId).collect(Collectors.toList()));
    }

    @Test
    public void withdrawReturnsAllExecutionsToInitiatingTask() {
        ProcessInstance processInstance = start("approval");
        complete(processInstance, "init", "review");
        // Withdraw is run while left and right are active and folds both executions back into the
        // single init task.
        run(new WithDrawProcessInstanceCmd(processInstance.getId()));
        assertEquals(Collections.singletonList("init"), activeTasks(processInstance));
    }

    @Test
    public void withdrawIsRefused() {
        // Four refusals in turn: a null id, an unknown id, an instance with no initiating task,
        // and an instance whose current task already is init, which gives a fixed message.
        assertThrows(FlowableIllegalArgumentException.class, () -> run(new WithDrawProcessInstanceCmd(null)));
        assertThrows(FlowableObjectNotFoundException.class, () -> run(new WithDrawProcessInstanceCmd("unknown")));
        String noInitId = start("noInit").getId();
        assertThrows(FlowableException.class, () -> run(new WithDrawProcessInstanceCmd(noInitId)));
        String atInitId = start("approval").getId();
        FlowableException atInit = assertThrows(FlowableException.class, () -> run(new WithDrawProcessInstanceCmd(atInitId)));
        assertEquals("The current process is initiating a task and does not need to be withdrawn", atInit.getMessage());
    }

    @Test
    public void destinationUrlIsEvaluatedAndOpenEventsRun() {
        ProcessInstance processInstance = start("approval");
        complete(processInstance, "init");
        String taskId = task(processInstance, "review").getId();
        // Without a channel the default entry is used and ${amount} resolves to 21; the "mobile"
        // channel returns its URL verbatim.
        assertEquals("/review/21", run(new GetTaskDestinationUrlCmd(taskId)));
        assertEquals("http://m.example/review", run(new GetTaskDestinationUrlCmd(taskId, "mobile")));
        // Resolving a URL also runs the matching open-event beans, and the maps they return are
        // stored as process variables.
        assertEquals("process", processEngine.getRuntimeService().getVariable(processInstance.getId(), "opened"));
        assertEquals(true, processEngine.getRuntimeService().getVariable(processInstance.getId(), "reviewOpened"));
        ProcessInstance nested = processEngine.getRuntimeService().startProcessInstanceByKey("nested");
        // Task a has no destination map, so an empty URL comes back; inner still resolves although
        // it sits inside subprocess sub.
        assertEquals("", run(new GetTaskDestinationUrlCmd(task(nested, "a").getId())));
        complete(nested, "a");
        assertEquals("/inner", run(new GetTaskDestinationUrlCmd(task(nested, "inner").getId())));
    }

    @Test
    public void destinationUrlIsReturnedWhenOpenEventFails() {
        // The noInit open-event bean throws, but the command still returns "/form".
        assertEquals("/form", run(new GetTaskDestinationUrlCmd(task(start("noInit"), "form").getId())));
    }

    @Test
    public void userTasksOfXmlOrModel() {
        // XML variant: NESTED is wrapped in a definitions element that declares the flowable
        // namespace, and the model argument is null.
        List<GetUserTaskCmd.BaseTask> tasks = run(new GetUserTaskCmd("<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL'"
                + " xmlns:flowable='http://flowable.org/bpmn' targetNamespace='test'>" + NESTED + "</definitions>", null));
        GetUserTaskCmd.BaseTask a = tasks.stream().filter(task -> task.getId().equals("a")).findFirst().get();
        GetUserTaskCmd.BaseTask inner = tasks.stream().filter(task -> task.getId().equals("inner")).findFirst().get();
        // Exactly a and inner are found; parentId names the containing process or subprocess, the
        // scope enum tells them apart, and a's sequence flow list holds its outgoing flow to sub.
        assertEquals(2, tasks.size());
        assertEquals("A", a.getName());
        assertEquals("nested", a.getParentId());
        assertEquals(GetUserTaskCmd.FlowElementsContainerEnum.PROCESS, a.getScope());
        assertEquals("sub", a.getBaseSequenceFlowList().get(0).getTargetRef());
        assertEquals("sub", inner.getParentId());
        assertEquals(GetUserTaskCmd.FlowElementsContainerEnum.SUB_PROCESS, inner.getScope());

        BpmnModel model = processEngine.getRepositoryService().getBpmnModel(approvalDefinitionId);
        // Model variant: approval has five user tasks, namely init, review, left, leftCheck and
        // right.
        assertEquals(5, run(new GetUserTaskCmd(null, model)).size());
    }

    @Test
    public void bpmnModelOfTheDefinition() {
        String processInstanceId = start("approval").getId();
        // The two commands take the instance id and the definition id in opposite argument order,
        // and both yield the approval model.
        assertEquals("approval", run(new GeBpmnModelCmd(processInstanceId, approvalDefinitionId)).getMainProcess().getId());
        assertEquals("approval", run(new GetBpmnModelInstanceCmd(approvalDefinitionId, processInstanceId)).getMainProcess().getId());
    }

    @Test
    public void deletesOnlyTheSelectedHistoricTasks() {
        ProcessInstance processInstance = start("approval");
        complete(processInstance, "init");
        HistoricTaskInstanceQueryImpl query = (HistoricTaskInstanceQueryImpl) processEngine.getHistoryService()
                .createHistoricTaskInstanceQuery().processInstanceId(processInstance.getId()).taskDefinitionKey("init");
        // The query is limited to key init, so only that historic task is deleted and review's
        // survives.
        run(new DeleteHistoricTaskInstancesCmd(query));
        assertEquals(Collections.singletonList("review"), processEngine.getHistoryService().createHistoricTaskInstanceQuery()
                .processInstanceId(processInstance.getId()).list().stream().map(HistoricTaskInstance::getTaskDefinitionKey).collect(Collectors.toList()));
        // A null query is refused with an illegal-argument exception.
        assertThrows(FlowableIllegalArgumentException.class, () -> run(new DeleteHistoricTaskInstancesCmd(null)));
    }

    @Test
    public void eventLogIsPagedOrOfOneDefinition() {
        // Starting and completing instances adds event log entries; noInit adds entries for a
        // second definition.
        complete(start("approval"), "init");
        start("noInit");
        // Paging by offset and size: offset 0 and size 3 give log numbers 1 to 3, and offset 3
        // gives 4 to 6.
        List<EventLogEntry> first = run(new GetEventLogEntriesProcessDefinitionCmd(0L, 3L));
        List<EventLogEntry> second = run(new GetEventLogEntriesProcessDefinitionCmd(3L, 3L));
        assertEquals(Arrays.asList(1L, 2L, 3L), first.stream().map(EventLogEntry::getLogNumber).collect(Collectors.toList()));
        assertEquals(Arrays.asList(4L, 5L, 6L), second.stream().map(EventLogEntry::getLogNumber).collect(Collectors.toList()));

        // The no-argument form returns every entry, the same count as the management service with
        // no bounds.
        List<EventLogEntry> all = run(new GetEventLogEntriesProcessDefinitionCmd());
        assertEquals(processEngine.getManagementService().getEventLogEntries(null, null).size(), all.size());
        // The definition filter must return exactly the entries of noInit, in the same order, as a
        // non-empty proper subset of all entries.
        List<EventLogEntry> noInit = run(new GetEventLogEntriesProcessDefinitionCmd(noInitDefinitionId));
        assertEquals(all.stream().filter(entry -> noInitDefinitionId.equals(entry.getProcessDefinitionId())).map(EventLogEntry::getLogNumber)
                .collect(Collectors.toList()), noInit.stream().map(EventLogEntry::getLogNumber).collect(Collectors.toList()));
        assertTrue(noInit.size() > 0 && noInit.size() < all.size());
    }
}
