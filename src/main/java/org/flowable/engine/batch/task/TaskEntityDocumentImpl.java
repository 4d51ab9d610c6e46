/*
 * Holds the tasks of one batch and the user completing them. It turns itself into fastjson text
 * through its getters.
 */
package org.flowable.engine.batch.task;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Batch document stored as fastjson text and read back by the batch job.
 */
public class TaskEntityDocumentImpl implements TaskEntityDocument {
    /**
     * A list of task entries, each an id with a title, written under the JSON key taskId.
     */
    private List<TaskDataEntity> taskId;
    private String userId;
    private String userName;

    @Override
    public List<TaskDataEntity> getTaskId() {
        return taskId;
    }

    public void setTaskId(List<TaskDataEntity> taskId) {
        this.taskId = taskId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String asJsonString() {
        // fastjson writes the getters, so the JSON keys are taskId, userId and userName.
        return JSON.toJSONString(this);
    }
}
