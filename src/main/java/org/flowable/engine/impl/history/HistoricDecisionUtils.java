/*
 * Stores a historic decision execution by running HistoricDecisionExecutionDao.insert inside an
 * AbstractCustomSqlExecution handed to the engine's ManagementService, which supplies the mapper;
 * the insert count is dropped.
 */
package org.flowable.engine.impl.history;

import org.flowable.common.engine.impl.cmd.CustomSqlExecution;
import org.flowable.common.engine.impl.innermapper.HistoricDecisionExecutionDao;
import org.flowable.dmn.HistoricDecisionExecutionEntity;
import org.flowable.engine.ManagementService;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.cmd.AbstractCustomSqlExecution;

public class HistoricDecisionUtils {

    public static void insert(ProcessEngineConfigurationImpl engineConfiguration,HistoricDecisionExecutionEntity historicDecisionExecutionEntity) {
        ManagementService managementService = engineConfiguration.getManagementService();
        // The entity is captured by the anonymous class and reaches the mapper unchanged when
        // executeCustomSql calls execute.
        CustomSqlExecution customSqlExecution = new AbstractCustomSqlExecution<HistoricDecisionExecutionDao, Integer>(HistoricDecisionExecutionDao.class) {
            @Override
            public Integer execute(HistoricDecisionExecutionDao customMapper) {
                return customMapper.insert(historicDecisionExecutionEntity);
            }
        };
        managementService.executeCustomSql(customSqlExecution);
    }
}
