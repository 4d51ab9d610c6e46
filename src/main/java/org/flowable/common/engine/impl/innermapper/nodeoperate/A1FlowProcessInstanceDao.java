/*
 * Reads the subject of one process instance by its id. MyBatis returns null when no row matches.
 */
package org.flowable.common.engine.impl.innermapper.nodeoperate;

import org.apache.ibatis.annotations.Select;
import org.flowable.common.engine.impl.innermapper.PanguFlowInstanceEntity;

/**
 * Mapper of the process-instance table A1_FLOW_PROCESS_INSTANCE.
 */
public interface A1FlowProcessInstanceDao {

    @Select("SELECT procId, subject FROM A1_FLOW_PROCESS_INSTANCE WHERE procId = #{procId}")
    PanguFlowInstanceEntity listByProcId(String procId);
}
