/*
 * Runs a business logic by id, optionally unformatting the caller's parameters into a clone of the
 * bean's default data map first, and turns a named result field into a 0/1 code.
 */
package com.tellelio.special.utils;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.util.StringUtils;

public class BlExecuteUtil extends com.tellelio.aliyun.utils.BlExecuteUtil {

	protected static int executeBlogic(String logicId, String mappingId,
			Map<String, Object> paramsMap, String stateField) throws Exception {

		// Allocated only when a state field is named; otherwise null is passed as the return map.
		Map<String, Object> returnMap = null;
		if (StringUtils.hasText(stateField)) {
			returnMap = new HashMap<String, Object>();
		}

		Trace.logDebug("COMMON", "执行bl, bid: {}", logicId);
		if (StringUtils.hasText(mappingId)) {
			BusinessLogic businessLogic = (BusinessLogic) SpringContextsUtil
					.getBean(logicId);
			DataMap dataMap = businessLogic
					.getDefaultDataMap().clone();

			FieldMappingUtil.unformat(mappingId, dataMap, paramsMap);
			getBlogicTask().executeBlogic(returnMap, logicId, dataMap);
		} else {
			getBlogicTask().executeBlogic(returnMap, logicId, paramsMap);
		}
		if (StringUtils.hasText(stateField)) {
			String state = (String) returnMap.get(stateField);
			Trace.logDebug("COMMON", "context state is {}:{}", stateField, state);
			// "true" gives 0, while "false" or a missing value gives 1.
			return BooleanUtils.toBoolean(state) ? 0 : 1;
		}
		return 0;
	}

}
