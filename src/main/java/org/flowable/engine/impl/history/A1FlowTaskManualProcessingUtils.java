/*
 * Writes manual-processing entries to the database through the engine's ManagementService. Each
 * static method wraps one A1FlowTaskManualProcessingDao call in an anonymous
 * AbstractCustomSqlExecution, and executeCustomSql supplies the mapper and runs it. The entry is
 * captured by the anonymous class, and the mapper's Integer result is not passed back to the
 * caller.
 */
package org.flowable.engine.impl.history;

import org.flowable.common.engine.impl.cmd.CustomSqlExecution;
import org.flowable.common.engine.impl.innermapper.A1FlowTaskManualProcessinEntry;
import org.flowable.common.engine.impl.innermapper.A1FlowTaskManualProcessingDao;
import org.flowable.engine.ManagementService;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.cmd.AbstractCustomSqlExecution;

public class A1FlowTaskManualProcessingUtils {

    public static void insert(ProcessEngineConfigurationImpl engineConfiguration, A1FlowTaskManualProcessinEntry a1FlowTaskManualProcessinEntry) {
        ManagementService managementService = engineConfiguration.getManagementService();
        // The mapper class given to the constructor is the type executeCustomSql resolves and
        // passes into execute.
        CustomSqlExecution customSqlExecution = new AbstractCustomSqlExecution<A1FlowTaskManualProcessingDao, Integer>(A1FlowTaskManualProcessingDao.class) {
            @Override
            public Integer execute(A1FlowTaskManualProcessingDao customMapper) {
                return customMapper.insert(a1FlowTaskManualProcessinEntry);
            }
        };
        managementService.executeCustomSql(customSqlExecution);
    }


    /**
     * Same flow as insert; which row and columns change is decided by the mapper's update
     * statement for this entry.
     */
    public static void update(ProcessEngineConfigurationImpl engineConfiguration, A1FlowTaskManualProcessinEntry a1FlowTaskManualProcessinEntry) {
        ManagementService managementService = engineConfiguration.getManagementService();
        CustomSqlExecution customSqlExecution = new AbstractCustomSqlExecution<A1FlowTaskManualProcessingDao, Integer>(A1FlowTaskManualProcessingDao.class) {
            @Override
            public Integer execute(A1FlowTaskManualProcessingDao customMapper) {
                return customMapper.update(a1FlowTaskManualProcessinEntry);
            }
        };
        managementService.executeCustomSql(customSqlExecution);
    }
}
