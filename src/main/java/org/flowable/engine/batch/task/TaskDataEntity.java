/*
 * Pairs a task id with its title. A list of these forms the taskId property of a batch document.
 */
package org.flowable.engine.batch.task;

/**
 * One task of a batch document.
 */
public class TaskDataEntity {
    private String id;
    private String taskTitle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }
}
