/*
 * Contract for a logic step that takes a map of values and returns a map.
 */
package org.flowable.engine;

import java.util.Map;

public interface FlowableLogicService {
    public Map<String, Object> execute(Map<String, Object> map) throws Exception;
}
