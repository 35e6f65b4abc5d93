/*
 * Runs business-logic beans by id and reports the outcome as an int, where 0 means success and a
 * positive value counts failures. The single-id execute treats a blank id as one failure and
 * otherwise delegates to executeBlogic. The list execute adds those results together, counts a
 * thrown exception as one failure, and by default stops at the first failure. executeBlogic runs
 * the logic through a shared ExecuteBlogicTaskJob. When a state field is named, it turns the
 * returned value into 0 or 1.
 */
package com.tellelio.aliyun.utils;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.special.utils.FieldMappingUtil;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.task.job.ExecuteBlogicTaskJob;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.util.StringUtils;

public class BlExecuteUtil {
    /**
     * Cached in a static field and filled on first use by getBlogicTask.
     */
    private static ExecuteBlogicTaskJob blogicTask = null;

    /**
     * Prefers the Spring bean named executeBlogicTaskJob. If the lookup throws or yields nothing,
     * it falls back to a new instance, which is kept for later calls.
     */
    protected static ExecuteBlogicTaskJob getBlogicTask() {
        if (null == blogicTask) {
            try {
                blogicTask =  (ExecuteBlogicTaskJob)SpringContextsUtil.getBean("executeBlogicTaskJob");
            } catch (Exception e) {
                Trace.logWarn("COMMON", "bean of executeBlogicTaskJob not found or was not a ExecuteBlogicTaskJob instance. But it doesn't matter, I will instance it after.");
            }
        }
        if (null == blogicTask) {
            blogicTask = new ExecuteBlogicTaskJob();
        }
        return blogicTask;
    }

    /**
     * 执行BL
     *
     * @param bid
     * @param mappingId
     * @param contentMap
     * @param stateField
     * @return int
     * @throws Exception
     */
    public static int execute(String bid, String mappingId, Map<String, Object> contentMap, String stateField) throws Exception {
        int result = 0;
        if (StringUtils.hasText(bid)) {
            result = executeBlogic(bid, mappingId, contentMap, stateField);

            Trace.logDebug("COMMON", ">>>>>>>>> BlExecuteUtils >>>>>>>>> execute bl[{}] result {}:{}", bid, result, (0 == result ? "success" : "fail"));
        } else {
            // A blank id yields 1, so callers see it as a failed step.
            result ++;
            Trace.logInfo("COMMON", ">>>>>>>>> BlExecuteUtils >>>>>>>>> no bl to execute was forbidden. so mark this fail.");
        }
        return result;
    }

    public static int execute(List<String> bidList, List<String> mappingIdList, Map<String, Object> contentMap, String stateField) {
        return execute(bidList, mappingIdList, contentMap, stateField, true);
    }

    /**
     * 执行BL列表
     *
     * @param bidList
     * @param mappingIdList
     * @param contentMap
     * @param stateField
     * @param failStop
     * @return int
     */
    public static int execute(List<String> bidList, List<String> mappingIdList, Map<String, Object> contentMap, String stateField, boolean failStop) {
        int result = 0;
        if (null != bidList && bidList.size() > 0) {
            Trace.log("MESSAGE", 0, "开始执行bl集合");

            for (int i = 0; i < bidList.size(); i++) {
                Trace.log("MESSAGE", 0, "开始执行第{}个bl", i);

                try {
                    // When mappingIdList is given it is read at the same index, so it needs at
                    // least as many entries as bidList.
                    result += execute(bidList.get(i), null != mappingIdList ? mappingIdList.get(i) : null, contentMap, stateField);
                } catch (Exception e) {
                    result ++;
                    Trace.logError("COMMON", "blUtil execute bl[{}] fail. exception: {}", bidList.get(i), e);
                }

                // result only grows, so after the first failure this check stays true. With
                // failStop false and ids a, b, c where b fails, c still runs and 1 is returned.
                if (0 != result && failStop) {
                    Trace.logDebug("COMMON", "execute bl error and stopped. bidList:{}, error bi:{}, error index:{}", bidList, bidList.get(i), i);
                    return result;
                }
            }
            return result;
        }
        return result;
    }

    protected static int executeBlogic(String logicId, String mappingId, Map<String, Object> paramsMap, String stateField) throws Exception {
        Map<String, Object> returnMap = null;
        // A result map is created only when a state field has to be read back.
        if (StringUtils.hasText(stateField)) {
            returnMap = new HashMap<String, Object>();
        }

        Trace.logDebug("COMMON", "执行bl, bid: {}", logicId);
        // With a mapping id, paramsMap is mapped into a clone of the bean's default DataMap rather
        // than into the default itself. Without one, paramsMap goes to the logic as it is.
        if (StringUtils.hasText(mappingId)) {
            BusinessLogic businessLogic = (BusinessLogic) SpringContextsUtil.getBean(logicId);
            DataMap dataMap = businessLogic.getDefaultDataMap().clone();

            // 将paramsMap map给bl的dataMap
            FieldMappingUtil.unformat(mappingId, dataMap, paramsMap);

            getBlogicTask().executeBlogic(returnMap, logicId, dataMap);
        } else {
            getBlogicTask().executeBlogic(returnMap, logicId, paramsMap);
        }

        if (StringUtils.hasText(stateField)) {
            // read stateField from returnMap
            String state = (String) returnMap.get(stateField);

            Trace.logDebug("COMMON", "context state is {}:{}", stateField, state);

            // Only a String that BooleanUtils.toBoolean reads as true, such as "true" or "yes",
            // gives 0. A missing value or "false" gives 1.
            return (null == state || !BooleanUtils.toBoolean(state) ? 1 : 0);
        }
        return 0;
    }
}
