/*
 * Builds a transaction serial number from an optional prefix, the current time to the millisecond,
 * an underscore and a random ten-digit number. It logs the number and stores it in the data field
 * named by "outputField". For example, prefix "TX" gives a 30-character value.
 */
package com.tellelio.aliyun.action.center;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DateUtil;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.RandomUtils;

/**
 * 获取流水号
 */
public class GetSerialNumberAction extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {

		DataMap dataMap = context.getDataMap();
		
		String prefixName = confMap.getElementValue("prefix");
		String outputFieldName = confMap.getElementValue("outputField");
		
		// A missing prefix becomes "", so the number then starts directly with the timestamp.
		StringBuilder serialNumber = new StringBuilder(StringUtils.defaultString(prefixName));
		
		serialNumber.append(DateUtil.formatDate(new Date(), "yyyyMMddHHmmssSSS"));
		serialNumber.append("_");
		
		// The upper bound is exclusive, so the value always lies between 1000000000 and 9999999998
		// and always has exactly ten digits.
		serialNumber.append(RandomUtils.nextLong(1000000000, 9999999999L));
		
		Trace.logInfo("DATA", "生成{}位交易流水号{}", serialNumber.length(), serialNumber);
		
		// 保存流水号
		DataField outputField = (DataField) dataMap.get(outputFieldName);
		outputField.setValue(serialNumber.toString());
		
		return 0;
	}
}
