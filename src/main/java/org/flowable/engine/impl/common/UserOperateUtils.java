/*
 * Resolves a list of user-rule records into a list of user ids. operateUser feeds each rule in
 * order to operateUsers, which picks one generator by ruleId or pluginType. Every generator
 * mutates the same shared users list, adding ids when logicCal is "or" or empty and removing them
 * when it is "exclude". Role, job, position and org rules look up ids through a
 * ConditionScriptService bean, script rules run a Groovy command through the ManagementService,
 * and spec rules use the listed ids directly. The bean lookup and the script path both read engine
 * state through CommandContextUtil, so they are meant to run while a command executes.
 */
package org.flowable.engine.impl.common;

import com.a1bpm.model.ExtA1UserRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.cfg.PanguSpringBeanFactoryProxyMap;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.ManagementService;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.condition.PanguGroovyConditionCmd;
import org.flowable.uc.ConditionScriptService;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;

public class UserOperateUtils {

    /**
     * Rule order matters because exclusion only removes ids already collected: [spec "a,b" or,
     * spec "b" exclude] gives [a], while the reverse order removes nothing first and gives [a, b].
     * A null rule list gives an empty list; the final distinct keeps the first occurrence of each
     * id.
     */
    public List<String> operateUser(List<ExtA1UserRule> extA1UserRules, DelegateExecution execution) {
        List<String> users = new ArrayList<>();
        if(extA1UserRules!=null){
            for (ExtA1UserRule extA1UserRule : extA1UserRules) {
                operateUsers(extA1UserRule, users, execution);
            }
        }
        return users.stream().distinct().collect(Collectors.toList());
    }

    public void operateUsers(ExtA1UserRule extA1UserRule, List<String> users, DelegateExecution execution) {
        // A ruleId of "spec" takes priority over any pluginType; a rule that matches no branch,
        // such as one with an unknown pluginType, changes nothing.
        if(extA1UserRule.getRuleId().equals("spec")) {
            genareateSpecUsers(extA1UserRule, users);
        }else if(extA1UserRule.getPluginType().equals("position")){
             genareatePositionUsers(extA1UserRule, users);
        }else if(extA1UserRule.getPluginType().equals("org")){
             genareateOrgUsers(extA1UserRule, users);
        }else if(extA1UserRule.getPluginType().equals("job")){
             genareateJobUsers(extA1UserRule, users);
        }else if(extA1UserRule.getPluginType().equals("role")){
             genareateRoleUsers(extA1UserRule, users);
        }else if(extA1UserRule.getPluginType().equals("script")){
             genareateScriptUsers(extA1UserRule, users , execution);
        }
    }

    private List<String> genareateScriptUsers(ExtA1UserRule extA1UserRule, List<String> users, DelegateExecution delegateExecution ) {

        String pluginVal = extA1UserRule.getPluginVal();
        Object o  = null;
        try {
            // Runs the rule's pluginVal as a script through PanguGroovyConditionCmd, given the
            // execution and its variables; any exception is swallowed and leaves o null, so the
            // rule adds or removes no one.
            o = managementService().executeCommand(new PanguGroovyConditionCmd(pluginVal, delegateExecution, delegateExecution.getVariables(), null, 1));
        }catch (Exception e) {
            // a failing script contributes no users
        }
        List<String> userIds = new ArrayList<>();
        // Only a List result counts, and only its String elements; a non-list result or non-string
        // items are ignored, e.g. ["u1", 7] yields [u1].
        if(o instanceof List){
            List list = (List) o;
            for (Object obj : list) {
                if(obj instanceof String){
                    userIds.add((String) obj);
                }
            }
        }
        // 添加 或者 排除
        String logicCal = extA1UserRule.getLogicCal();
        // "or" or empty adds; "exclude" removes every occurrence of each id; any other value
        // leaves users unchanged. Script ids are not deduplicated here, unlike the lookup rules,
        // but operateUser's final distinct covers that.
        if(logicCal.equals("or") || logicCal.equals("")){
            users.addAll(userIds);
        }else if (logicCal.equals("exclude")){
            users.removeAll(userIds);
        }
        return users;
    }

    /**
     * Returns the first ConditionScriptService bean found, or null. It assumes the engine's beans
     * map is a PanguSpringBeanFactoryProxyMap; any other map type causes a ClassCastException.
     */
    public static ConditionScriptService getConditionScriptService(){
        Map<Object, Object> beansMap = CommandContextUtil.getProcessEngineConfiguration().getBeans();
        PanguSpringBeanFactoryProxyMap springBeanFactoryProxyMap= (PanguSpringBeanFactoryProxyMap) beansMap;
        BeanFactory beanFactory = springBeanFactoryProxyMap.getBeanFactory();

        // Only an ApplicationContext can list beans by type; a plain BeanFactory makes this method
        // return null.
        if(beanFactory instanceof ApplicationContext){
            ApplicationContext applicationContext = ( ApplicationContext) beanFactory;
            Map<String, ConditionScriptService> conditionScriptServices = applicationContext.getBeansOfType(ConditionScriptService.class);
            if(conditionScriptServices != null){
                for (Map.Entry<String, ConditionScriptService> entry : conditionScriptServices.entrySet()) {
                    return entry.getValue();
                }
            }

        }
        return null;
    }

    private List<String> genareateRoleUsers(ExtA1UserRule extA1UserRule, List<String> users) {
        String ruleVal = extA1UserRule.getSpecId();
        ConditionScriptService conditionScriptService = getConditionScriptService();
        if(StringUtils.isNotEmpty(ruleVal)){
            // specId is split on commas with no trimming, so "r1, r2" sends " r2", with its
            // leading space, to the lookup.
            List<String> roleCodeList = Arrays.asList(ruleVal.split(","));
            List<String> userIds = conditionScriptService.getUcUserByRoleCodeIds(roleCodeList);
            // Lookup results are deduplicated before being applied, so an id returned for two role
            // codes is added once.
            userIds = userIds.stream().distinct().collect(Collectors.toList());
            String logicCal = extA1UserRule.getLogicCal();
            if(logicCal.equals("or") || logicCal.equals("")){
                users.addAll(userIds);
            }else if (logicCal.equals("exclude")){
                users.removeAll(userIds);
            }
        }
        return users;
    }


    private List<String> genareateJobUsers(ExtA1UserRule extA1UserRule, List<String> users) {
        String ruleVal = extA1UserRule.getSpecId();
        ConditionScriptService conditionScriptService = getConditionScriptService();
        if(StringUtils.isNotEmpty(ruleVal)){
            List<String> jobCodeList = Arrays.asList(ruleVal.split(","));
            // Same split, deduplication and logicCal handling as the role rule, with the job codes
            // passed to getUcUserByJobCodeIds.
            List<String> userIds = conditionScriptService.getUcUserByJobCodeIds(jobCodeList);
            userIds = userIds.stream().distinct().collect(Collectors.toList());
            String logicCal = extA1UserRule.getLogicCal();
            if(logicCal.equals("or") || logicCal.equals("")){
                users.addAll(userIds);
            }else if (logicCal.equals("exclude")){
                users.removeAll(userIds);
            }
        }
        return users;
    }

    public List<String> genareateSpecUsers(ExtA1UserRule extA1UserRule, List<String> users) {
        String ruleVal = extA1UserRule.getSpecId();
        if(StringUtils.isNotEmpty(ruleVal)){
            // Spec ids are used as given, with no service lookup, so "u1,u2" adds u1 and u2
            // exactly as written.
            List<String> list = Arrays.asList(ruleVal.split(","));
            String logicCal = extA1UserRule.getLogicCal();
            if(logicCal.equals("or") || logicCal.equals("")){
                users.addAll(list);
            }else if (logicCal.equals("exclude")){
                users.removeAll(list);
            }
        }
        return users;
    }

    private List<String> genareatePositionUsers(ExtA1UserRule extA1UserRule, List<String> users) {
        String ruleVal = extA1UserRule.getSpecId();
        ConditionScriptService conditionScriptService = getConditionScriptService();
        if(StringUtils.isNotEmpty(ruleVal)){
            List<String> postCodeList = Arrays.asList(ruleVal.split(","));
            // Position rules send the comma-split codes to getUcUserByPostCodeIds and then apply
            // logicCal like the role rule.
            List<String> userIds = conditionScriptService.getUcUserByPostCodeIds(postCodeList);
            userIds = userIds.stream().distinct().collect(Collectors.toList());
            String logicCal = extA1UserRule.getLogicCal();
            if(logicCal.equals("or") || logicCal.equals("")){
                users.addAll(userIds);
            }else if (logicCal.equals("exclude")){
                users.removeAll(userIds);
            }
        }
        return users;
    }

    public ManagementService managementService(){
        // Reads the current command context, so this must run inside a command; the configuration
        // is cast to ProcessEngineConfiguration to reach its ManagementService.
        CommandContext commandContext = CommandContextUtil.getCommandContext();
        return ((ProcessEngineConfiguration) commandContext.getCurrentEngineConfiguration()).getManagementService();
    }

    private List<String> genareateOrgUsers(ExtA1UserRule extA1UserRule, List<String> users) {
        String ruleVal = extA1UserRule.getSpecId();
        ConditionScriptService conditionScriptService = getConditionScriptService();
        if(StringUtils.isNotEmpty(ruleVal)){
            List<String> orgCodesList = Arrays.asList(ruleVal.split(","));
            // Org rules pass the comma-split codes to getUcUserByOrgCodeList; results are
            // deduplicated before logicCal is applied.
            List<String> userIds = conditionScriptService.getUcUserByOrgCodeList(orgCodesList);
            userIds = userIds.stream().distinct().collect(Collectors.toList());
            String logicCal = extA1UserRule.getLogicCal();
            if(logicCal.equals("or") || logicCal.equals("")){
                users.addAll(userIds);
            }else if (logicCal.equals("exclude")){
                users.removeAll(userIds);
            }
        }
        return users;
    }
}
