/*
 * Does nothing to the context and always returns 0. It can fill a flow step that must exist but
 * has no work to do.
 */
package com.tellelio.aliyun.action.center;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.flow.action.AbstractAction;

public class EmptyProcessAction extends AbstractAction {

	/* (non Javadoc)
	 * @see com.tellelio.core.flow.action.AbstractAction#execute(com.tellelio.core.context.BlogicContext, com.tellelio.core.data.DataMap)
	 */
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws ActionException {
		return 0;
	}

}
