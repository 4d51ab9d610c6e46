/*
 * Declares MyBatis SQL for the task trajectory table through annotations. Rows are inserted whole.
 * Later they are updated by id or across a whole instance, and marked ended per instance. They are
 * read per instance or per list of task ids, always ordered by creation time.
 */
package org.flowable.common.engine.impl.innermapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Mapper of the trajectory table A1_FLOW_TASK_TRAJECTORY.
 */
public interface A1FlowTaskTrajectoryDao {

    @Insert("INSERT INTO A1_FLOW_TASK_TRAJECTORY (id, procId, nodeId, title, userName, status, statusVal, opinion, preUserId, preUserName, createTime, ended)"
            + " VALUES (#{id}, #{procId}, #{nodeId}, #{title}, #{userName}, #{status}, #{statusVal}, #{opinion}, #{preUserId}, #{preUserName}, #{createTime}, #{ended})")
    int insertA1FlowTaskTrajectoryEntry(A1FlowTaskTrajectoryEntry entry);

    /**
     * Rewrites only the display fields of one row by id. procId, nodeId, createTime and ended keep
     * their inserted values.
     */
    @Update("UPDATE A1_FLOW_TASK_TRAJECTORY SET title = #{title}, userName = #{userName}, status = #{status}, statusVal = #{statusVal},"
            + " opinion = #{opinion}, preUserId = #{preUserId}, preUserName = #{preUserName} WHERE id = #{id}")
    int update(A1FlowTaskTrajectoryEntry entry);

    /**
     * Sets the previous user on every row of the instance at once and returns the number of rows
     * changed.
     */
    @Update("UPDATE A1_FLOW_TASK_TRAJECTORY SET preUserId = #{preUserId}, preUserName = #{preUserName} WHERE procId = #{procId}")
    int updateMuti(@Param("procId") String procId, @Param("preUserId") String preUserId, @Param("preUserName") String preUserName);

    /**
     * Marks every row of the instance ended in one statement. There is no per-row end here.
     */
    @Update("UPDATE A1_FLOW_TASK_TRAJECTORY SET ended = TRUE WHERE procId = #{procId}")
    void updateEnd(String procId);

    /**
     * Oldest first, so the list reads as the instance's history in order.
     */
    @Select("SELECT * FROM A1_FLOW_TASK_TRAJECTORY WHERE procId = #{procId} ORDER BY createTime")
    List<A1FlowTaskTrajectoryEntry> listA1FlowTaskTrajectoryEntry(String procId);

    /**
     * Newest first, so the latest task of the instance is at index 0.
     */
    @Select("SELECT * FROM A1_FLOW_TASK_TRAJECTORY WHERE procId = #{procId} ORDER BY createTime DESC")
    List<A1FlowTaskTrajectoryEntry> listA1FlowTaskTrajectoryEntryOrderByCreateDesc(String procId);

    /**
     * The script form expands the ids into an IN list, one bind parameter per id. Because nodeId
     * holds task ids, this can match rows from several instances.
     */
    @Select("<script>SELECT * FROM A1_FLOW_TASK_TRAJECTORY WHERE nodeId IN"
            + " <foreach item='id' collection='ids' open='(' separator=',' close=')'>#{id}</foreach> ORDER BY createTime</script>")
    List<A1FlowTaskTrajectoryEntry> listA1FlowTaskTrajectoryEntryByNodeIds(@Param("ids") List<String> ids);

    /**
     * Returns the rows of several instances merged into one list, ordered by creation time across
     * all of them.
     */
    @Select("<script>SELECT * FROM A1_FLOW_TASK_TRAJECTORY WHERE procId IN"
            + " <foreach item='id' collection='ids' open='(' separator=',' close=')'>#{id}</foreach> ORDER BY createTime</script>")
    List<A1FlowTaskTrajectoryEntry> listA1FlowTaskTrajectoryEntryByProcId(@Param("ids") List<String> ids);
}
