/*
 * Compares two decimal amounts from the flow's data map and returns the comparison as the action's
 * result code. The names of the two data fields come from the action configuration. The result is
 * the value of BigDecimal.compareTo, so scale is ignored: "1.0" against "1.00" gives 0, and "2"
 * against "10" gives a negative value.
 */
package com.tellelio.aliyun.action.center;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.math.BigDecimal;

import org.springframework.util.StringUtils;

public class AmtCmpAction extends AbstractAction {
	
	/* (non Javadoc)
	 * @see com.tellelio.core.flow.action.AbstractAction#execute(com.tellelio.core.context.BlogicContext, com.tellelio.core.data.DataMap)
	 */
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		
		try {
			String amtField1 = confMap.getElementValue("amtField1");
			String amtField2 = confMap.getElementValue("amtField2");
			
			if (!StringUtils.hasText(amtField1)) {
				throw new ActionException("amtField1 is null");
			}
			
			if (!StringUtils.hasText(amtField2)) {
				throw new ActionException("amtField2 is null");
			}
			
			// A blank, non-numeric or missing field value makes the BigDecimal constructor throw,
			// and that exception is wrapped into an ActionException below.
			BigDecimal amt1 = new BigDecimal(dataMap.getElementValue(amtField1));
			BigDecimal amt2 = new BigDecimal(dataMap.getElementValue(amtField2));
			
			return amt1.compareTo(amt2);
		} catch (ActionException e) {
			// ActionExceptions from the configuration checks are rethrown as they are, so they are
			// not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}
}
