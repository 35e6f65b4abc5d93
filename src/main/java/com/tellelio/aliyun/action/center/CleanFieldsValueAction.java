/*
 * Sets each data field named in the configured "fieldName" list to the empty string and returns 0.
 * The list is split with the separator pattern that the base action supplies.
 */
package com.tellelio.aliyun.action.center;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.util.StringUtils;

public class CleanFieldsValueAction  extends AbstractAction {
	@Override
	public int execute(BlogicContext context, DataMap confMap) throws ActionException {
		DataMap dataMap = context.getDataMap();
		
		// 取得数据域列表
		String fieldName = confMap.getElementValue("fieldName");
		if (!StringUtils.hasText(fieldName)) {
			throw new ActionException("数据域列表为空！");
		}
		// String.split drops trailing empty pieces, so a list that ends with a separator adds no
		// blank field name.
		String[] fieldNames = fieldName.split(getFieldSeperatorRegex());
		
		
		try {
			for (int i = 0; i < fieldNames.length; i ++) {
				// The field keeps its entry but holds "" instead of its old value.
				dataMap.setElementValue(fieldNames[i], "");
			}
		
			return 0;
		} catch (ActionException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}
}
