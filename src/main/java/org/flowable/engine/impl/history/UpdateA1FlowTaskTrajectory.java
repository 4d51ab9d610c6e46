/*
 * Reads and writes task trajectory rows, plus one process-instance lookup, through the engine's
 * ManagementService. Every method follows one pattern: build an anonymous
 * AbstractCustomSqlExecution bound to a mapper interface, capture the arguments, and let
 * executeCustomSql supply the mapper and run execute. Write methods drop the mapper's result,
 * while query methods return what the mapper returns without checking it. Filtering and ordering
 * live in the mapper statements, not here.
 */
package org.flowable.engine.impl.history;

import java.util.List;

import org.flowable.common.engine.impl.cmd.CustomSqlExecution;
import org.flowable.common.engine.impl.innermapper.A1FlowTaskTrajectoryDao;
import org.flowable.common.engine.impl.innermapper.A1FlowTaskTrajectoryEntry;
import org.flowable.common.engine.impl.innermapper.PanguFlowInstanceEntity;
import org.flowable.common.engine.impl.innermapper.nodeoperate.A1FlowProcessInstanceDao;
import org.flowable.engine.ManagementService;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.cmd.AbstractCustomSqlExecution;

public class UpdateA1FlowTaskTrajectory {

    /**
     * Adds a new trajectory entry; the mapper method called is insertA1FlowTaskTrajectoryEntry
     * rather than a plain insert.
     */
    public static void insert(ProcessEngineConfigurationImpl engineConfiguration, A1FlowTaskTrajectoryEntry a1FlowTaskTrajectoryEntry) {
        ManagementService managementService = engineConfiguration.getManagementService();
        CustomSqlExecution customSqlExecution = new AbstractCustomSqlExecution<A1FlowTaskTrajectoryDao, Integer>(A1FlowTaskTrajectoryDao.class) {
            @Override
            public Integer execute(A1FlowTaskTrajectoryDao customMapper) {
                return customMapper.insertA1FlowTaskTrajectoryEntry(a1FlowTaskTrajectoryEntry);
            }
        };
        managementService.executeCustomSql(customSqlExecution);
    }


    /**
     * Writes back an entry read earlier, as CompleteTimerEventJobHandler does after setting
     * status, opinion and user name on it.
     */
    public static void update(ProcessEngineConfigurationImpl engineConfiguration, A1FlowTaskTrajectoryEntry a1FlowTaskTrajectoryEntry) {
        ManagementService managementService = engineConfiguration.getManagementService();
        CustomSqlExecution customSqlExecution = new AbstractCustomSqlExecution<A1FlowTaskTrajectoryDao, Integer>(A1FlowTaskTrajectoryDao.class) {
            @Override
            public Integer execute(A1FlowTaskTrajectoryDao customMapper) {
                return customMapper.update(a1FlowTaskTrajectoryEntry);
            }
        };
        managementService.executeCustomSql(customSqlExecution);
    }

    /**
     * Updates by process instance id instead of by entry, passing preUserId and preUserName to the
     * mapper's updateMuti statement.
     */
    public static void updateMuti(ProcessEngineConfigurationImpl engineConfiguration, String procId,String preUserId,String preUserName) {
        ManagementService managementService = engineConfiguration.getManagementService();
        // procId, preUserId and preUserName are captured by the anonymous class, so they must stay
        // effectively final.
        CustomSqlExecution customSqlExecution = new AbstractCustomSqlExecution<A1FlowTaskTrajectoryDao, Integer>(A1FlowTaskTrajectoryDao.class) {
            @Override
            public Integer execute(A1FlowTaskTrajectoryDao customMapper) {
                return customMapper.updateMuti(procId,preUserId,preUserName);
            }
        };
        managementService.executeCustomSql(customSqlExecution);
    }


    public static void updateEnd(ProcessEngineConfigurationImpl engineConfiguration, String procId) {
        ManagementService managementService = engineConfiguration.getManagementService();
        // Void is the result type: execute ignores whatever updateEnd returns and returns null, as
        // the type parameter requires.
        CustomSqlExecution customSqlExecution = new AbstractCustomSqlExecution<A1FlowTaskTrajectoryDao, Void>(A1FlowTaskTrajectoryDao.class) {
            @Override
            public Void execute(A1FlowTaskTrajectoryDao customMapper) {
                customMapper.updateEnd(procId);
                return null;
            }
        };
        managementService.executeCustomSql(customSqlExecution);
    }

    /**
     * Returns every trajectory entry the mapper finds for the process instance id; no ordering is
     * applied in this method.
     */
    public static List<A1FlowTaskTrajectoryEntry> listA1FlowTaskTrajectoryEntry(ProcessEngineConfigurationImpl engineConfiguration,String procId) {
        ManagementService managementService = engineConfiguration.getManagementService();
        // The List result type parameter lets executeCustomSql hand back the mapper's list without
        // a cast.
        List<A1FlowTaskTrajectoryEntry> a1FlowTaskTrajectoryEntries =
        managementService.executeCustomSql(new AbstractCustomSqlExecution<A1FlowTaskTrajectoryDao, List<A1FlowTaskTrajectoryEntry>>(A1FlowTaskTrajectoryDao.class) {
            @Override
            public List<A1FlowTaskTrajectoryEntry> execute(A1FlowTaskTrajectoryDao customMapper) {
                return customMapper.listA1FlowTaskTrajectoryEntry(procId);
            }
        });
        return a1FlowTaskTrajectoryEntries;
    }

    /**
     * Same lookup by process instance id; the descending order by creation is whatever the mapper
     * statement applies, and callers taking the first element depend on it.
     */
    public static List<A1FlowTaskTrajectoryEntry> listA1FlowTaskTrajectoryEntryOrderByCreateDesc(ProcessEngineConfigurationImpl engineConfiguration,String procId) {
        ManagementService managementService = engineConfiguration.getManagementService();
        List<A1FlowTaskTrajectoryEntry> a1FlowTaskTrajectoryEntries =
                managementService.executeCustomSql(new AbstractCustomSqlExecution<A1FlowTaskTrajectoryDao, List<A1FlowTaskTrajectoryEntry>>(A1FlowTaskTrajectoryDao.class) {
                    @Override
                    public List<A1FlowTaskTrajectoryEntry> execute(A1FlowTaskTrajectoryDao customMapper) {
                        return customMapper.listA1FlowTaskTrajectoryEntryOrderByCreateDesc(procId);
                    }
                });
        return a1FlowTaskTrajectoryEntries;
    }




    /**
     * Takes a list of ids; CompleteTimerEventJobHandler passes a one-element list holding a task
     * id and uses only the first match.
     */
    public static List<A1FlowTaskTrajectoryEntry> listA1FlowTaskTrajectoryEntryByNodeIds(ProcessEngineConfigurationImpl engineConfiguration,List<String> ids) {
        ManagementService managementService = engineConfiguration.getManagementService();
        List<A1FlowTaskTrajectoryEntry> a1FlowTaskTrajectoryEntries =
                managementService.executeCustomSql(new AbstractCustomSqlExecution<A1FlowTaskTrajectoryDao, List<A1FlowTaskTrajectoryEntry>>(A1FlowTaskTrajectoryDao.class) {
                    @Override
                    public List<A1FlowTaskTrajectoryEntry> execute(A1FlowTaskTrajectoryDao customMapper) {
                        return customMapper.listA1FlowTaskTrajectoryEntryByNodeIds(ids);
                    }
                });
        return a1FlowTaskTrajectoryEntries;
    }

    /**
     * Keyed by a list of process instance ids, so one call covers all given ids instead of one
     * call per id.
     */
    public static List<A1FlowTaskTrajectoryEntry> listA1FlowTaskTrajectoryEntryByProcId(ProcessEngineConfigurationImpl engineConfiguration,List<String> ids) {
        ManagementService managementService = engineConfiguration.getManagementService();
        List<A1FlowTaskTrajectoryEntry> a1FlowTaskTrajectoryEntries =
                managementService.executeCustomSql(new AbstractCustomSqlExecution<A1FlowTaskTrajectoryDao, List<A1FlowTaskTrajectoryEntry>>(A1FlowTaskTrajectoryDao.class) {
                    @Override
                    public List<A1FlowTaskTrajectoryEntry> execute(A1FlowTaskTrajectoryDao customMapper) {
                        return customMapper.listA1FlowTaskTrajectoryEntryByProcId(ids);
                    }
                });
        return a1FlowTaskTrajectoryEntries;
    }


    /**
     * Unlike the other methods it is bound to A1FlowProcessInstanceDao and returns one
     * PanguFlowInstanceEntity, as that mapper's listByProcId returns it.
     */
    public static PanguFlowInstanceEntity listByProcId(ProcessEngineConfigurationImpl engineConfiguration,String procId) {
        ManagementService managementService = engineConfiguration.getManagementService();
        PanguFlowInstanceEntity panguFlowInstanceEntity =
                managementService.executeCustomSql(new AbstractCustomSqlExecution<A1FlowProcessInstanceDao,PanguFlowInstanceEntity>(A1FlowProcessInstanceDao.class) {
                    @Override
                    public PanguFlowInstanceEntity execute(A1FlowProcessInstanceDao customMapper) {
                        // If the mapper returns null, the caller receives null.
                        return customMapper.listByProcId(procId);
                    }
                });
        return panguFlowInstanceEntity;
    }
}
