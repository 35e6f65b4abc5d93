/*
 * Stand-in for a remote HSF FlowService (another tellelio system's BL service), which cannot be had here:
 * it runs the requested BL (the context's logicPath) with this project's own engine on a copy of the
 * context's data map, as the remote side would on the data it receives, and returns the resulting context.
 */
package com.tellelio.stubs;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.task.job.ExecuteBlogicTaskJob;

public class LocalFlowService implements FlowService {

	@Override
	public BlogicContext execute(BlogicContext context) throws BaseException {
		DataMap dataMap = context.getDataMap().clone();
		int result = SpringContextsUtil.getBean("executeBlogicTaskJob", ExecuteBlogicTaskJob.class)
				.executeBlogic(null, context.getLogicPath(), dataMap);
		if (0 != result) {
			throw new BaseException("RBL0001", "remote bl " + context.getLogicPath() + " ended with " + result);
		}
		BlogicContext returnContext = new BlogicContext();
		returnContext.setLogicPath(context.getLogicPath());
		returnContext.setDataMap(dataMap);
		return returnContext;
	}
}
