/*
 * Tests a helper that writes and reads task trajectory rows and process subject rows through the
 * engine's data source, and a notify command that fills a NotifyContext from those rows before
 * dispatching it as an engine event. The engine is built once with an empty Spring context and
 * deploys a one-task process "notify" whose task is "approval". The insert helper stores
 * trajectory entries through the helper, while insertInstance writes subject rows with plain JDBC.
 * The notify tests read back the fields the command filled into the context and the event it
 * dispatched.
 */
package org.flowable.engine.impl.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEntityEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.impl.identity.UserInfoAuthentication;
import org.flowable.common.engine.impl.innermapper.A1FlowTaskTrajectoryEntry;
import org.flowable.engine.PanguEngineTestSupport;
import org.flowable.engine.delegate.event.ext.NotifyContext;
import org.flowable.engine.delegate.event.ext.NotifyContextBuilder;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.cmd.OperateNotifyCmd;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.jms.MsgTemplateEnum;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class TrajectoryAndNotifyTest extends PanguEngineTestSupport {

    /**
     * Held as the implementation type because every trajectory helper call takes it.
     */
    private static ProcessEngineConfigurationImpl configuration;

    @BeforeClass
    public static void buildEngine() {
        processEngine = buildEngine("trajectory", new GenericApplicationContext());
        configuration = (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration();
        deploy(processEngine, oneTaskProcess("notify", "approval"));
    }

    /**
     * Sets only id, procId, nodeId, title and createTime; status, users and the ended flag keep
     * their defaults.
     */
    private static A1FlowTaskTrajectoryEntry insert(String id, String procId, String nodeId, String title, long createTime) {
        A1FlowTaskTrajectoryEntry entry = new A1FlowTaskTrajectoryEntry();
        entry.setId(id);
        entry.setProcId(procId);
        entry.setNodeId(nodeId);
        entry.setTitle(title);
        entry.setCreateTime(new Date(createTime));
        UpdateA1FlowTaskTrajectory.insert(configuration, entry);
        return entry;
    }

    /**
     * Writes straight to A1_FLOW_PROCESS_INSTANCE with JDBC, bypassing the engine;
     * try-with-resources closes statement and connection.
     */
    private static void insertInstance(String procId, String subject) throws SQLException {
        try (Connection connection = configuration.getDataSource().getConnection();
                PreparedStatement statement = connection.prepareStatement("INSERT INTO A1_FLOW_PROCESS_INSTANCE (procId, subject) VALUES (?, ?)")) {
            statement.setString(1, procId);
            statement.setString(2, subject);
            statement.executeUpdate();
        }
    }

    private static List<String> ids(List<A1FlowTaskTrajectoryEntry> entries) {
        return entries.stream().map(A1FlowTaskTrajectoryEntry::getId).collect(Collectors.toList());
    }

    @Test
    public void trajectoryIsWrittenAndRead() throws SQLException {
        // Rows t1 and t2 belong to p1 and t3 to p2, with create times of 1000, 2000 and 3000
        // fixing the sort order.
        A1FlowTaskTrajectoryEntry first = insert("t1", "p1", "n1", "first", 1000);
        insert("t2", "p1", "n2", "second", 2000);
        insert("t3", "p2", "n3", "other", 3000);
        first.setTitle("changed");
        first.setStatus("agree");
        // update rewrites t1's title and status, updateMuti sets the previous user id and name on
        // every p1 row, and updateEnd marks every p1 row ended, which is why t2 also shows u0 and
        // true.
        UpdateA1FlowTaskTrajectory.update(configuration, first);
        UpdateA1FlowTaskTrajectory.updateMuti(configuration, "p1", "u0", "User Zero");
        UpdateA1FlowTaskTrajectory.updateEnd(configuration, "p1");

        // Rows of one process come back in ascending create time: t1 at 1000, then t2 at 2000.
        List<A1FlowTaskTrajectoryEntry> p1 = UpdateA1FlowTaskTrajectory.listA1FlowTaskTrajectoryEntry(configuration, "p1");
        assertEquals(Arrays.asList("t1", "t2"), ids(p1));
        assertEquals(Arrays.asList("changed", "agree", "u0", "User Zero", true),
                Arrays.asList(p1.get(0).getTitle(), p1.get(0).getStatus(), p1.get(0).getPreUserId(), p1.get(0).getPreUserName(), p1.get(0).isEnded()));
        assertEquals(Arrays.asList("second", "u0", true), Arrays.asList(p1.get(1).getTitle(), p1.get(1).getPreUserId(), p1.get(1).isEnded()));
        assertEquals(Arrays.asList("t2", "t1"), ids(UpdateA1FlowTaskTrajectory.listA1FlowTaskTrajectoryEntryOrderByCreateDesc(configuration, "p1")));
        // The node-id filter crosses processes: n1 matches t1 of p1 and n3 matches t3 of p2.
        assertEquals(Arrays.asList("t1", "t3"), ids(UpdateA1FlowTaskTrajectory.listA1FlowTaskTrajectoryEntryByNodeIds(configuration, Arrays.asList("n1", "n3"))));
        assertEquals(Arrays.asList("t1", "t2", "t3"), ids(UpdateA1FlowTaskTrajectory.listA1FlowTaskTrajectoryEntryByProcId(configuration, Arrays.asList("p1", "p2"))));
        // updateEnd only touched p1, so p2's row is still not ended.
        assertEquals(false, UpdateA1FlowTaskTrajectory.listA1FlowTaskTrajectoryEntry(configuration, "p2").get(0).isEnded());

        // listByProcId reads the process instance table, so it is null until insertInstance adds
        // p1's row.
        assertNull(UpdateA1FlowTaskTrajectory.listByProcId(configuration, "p1"));
        insertInstance("p1", "Trip to Paris");
        assertEquals("Trip to Paris", UpdateA1FlowTaskTrajectory.listByProcId(configuration, "p1").getSubject());
    }

    @Test
    public void notifyTakesTheSubjectsFromTheTablesAndDispatches() throws SQLException {
        ProcessInstance processInstance = processEngine.getRuntimeService().startProcessInstanceByKey("notify");
        TaskEntity task = (TaskEntity) task(processInstance, "approval");
        insertInstance(processInstance.getId(), "Trip to Rome");
        // The trajectory row's nodeId is the task id and its title is where the task subject comes
        // from.
        insert("notify-" + task.getId(), processInstance.getId(), task.getId(), "Approve the trip", 1000);
        // The listener is registered before the command runs, so the CUSTOM event it dispatches is
        // captured.
        List<FlowableEvent> events = listen(FlowableEngineEventType.CUSTOM);
        NotifyContext notifyContext = NotifyContextBuilder.buildCommon(Collections.singletonList("u1"), Collections.singletonList("User One"),
                "please check", "u0", "User Zero", MsgTemplateEnum.AGREE);

        // The command fills the given context in place.
        run(new OperateNotifyCmd(notifyContext, FlowableEngineEventType.CUSTOM, task));

        // The instance subject comes from the table row, the task subject from the trajectory
        // title, and the ids and key from the task.
        assertEquals(Arrays.asList("Trip to Rome", "Approve the trip", task.getId(), processInstance.getId(), "approval", task.getExecutionId()),
                Arrays.asList(notifyContext.getInstSubject(), notifyContext.getTaskSubject(), notifyContext.getTaskId(),
                        notifyContext.getProcId(), notifyContext.getTaskDefinitionKey(), notifyContext.getExecutionId()));
        // Fields passed to the builder come out unchanged.
        assertEquals(Arrays.asList(Collections.singletonList("u1"), Collections.singletonList("User One"), "u0", "User Zero", MsgTemplateEnum.AGREE, "please check"),
                Arrays.asList(notifyContext.getReceiverUserId(), notifyContext.getReceiver(), notifyContext.getCreateUserId(),
                        notifyContext.getCreateUserName(), notifyContext.getMsgTemplateEnum(), notifyContext.getCause()));
        assertSame(notifyContext, ((FlowableEntityEvent) events.get(0)).getEntity());
    }

    @Test
    public void notifyFallsBackToTheUserInfoSubject() {
        ProcessInstance processInstance = processEngine.getRuntimeService().startProcessInstanceByKey("notify");
        NotifyContext notifyContext = new NotifyContext();
        // This instance has no table rows, so both subjects fall back to the instSubject entry of
        // the thread's authenticated user info.
        UserInfoAuthentication.setAuthenticatedUserId(Collections.singletonMap("instSubject", "From the user"));
        try {
            run(new OperateNotifyCmd(notifyContext, FlowableEngineEventType.CUSTOM, (TaskEntity) task(processInstance, "approval")));
        } finally {
            // Reset in finally so the thread-bound user info does not carry over to later tests.
            UserInfoAuthentication.setAuthenticatedUserId(null);
        }
        assertEquals("From the user", notifyContext.getInstSubject());
        assertEquals("From the user", notifyContext.getTaskSubject());
    }
}
