package org.flowable.uc;

import java.util.List;

/**
 * User lookups handed in by the application as a Spring bean: the ids of the users holding the
 * given codes.
 */
public interface ConditionScriptService {

    /**
     * Each method takes one kind of code and returns the ids of the users holding those codes.
     */
    List<String> getUcUserByRoleCodeIds(List<String> roleCodes);

    List<String> getUcUserByJobCodeIds(List<String> jobCodes);

    List<String> getUcUserByPostCodeIds(List<String> postCodes);

    List<String> getUcUserByOrgCodeList(List<String> orgCodes);
}
