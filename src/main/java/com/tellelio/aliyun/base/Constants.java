/*
 * Holds shared constant names for MQ message attributes, redo and check settings, field-mapping
 * roles, the multi-field separator and the retry count.
 */
package com.tellelio.aliyun.base;

public class Constants {
	public static final String MQ_MSG_ID = "MQ_MsgId";
	public static final String MQ_KEY = "MQ_Key";
	public static final String MQ_TOPIC = "MQ_Topic";
	public static final String MQ_TAG = "MQ_Tag";
	
	public static final String MQ_REDO_KEY  = "MQ_redo_key";
	public static final String MQ_EXECUTER_BID = "MQ_executer_bid";
	public static final String MQ_EXECUTER_RESULTFIELD = "MQ_executer_resultField";
	public static final String MQ_CHECK_BID = "MQ_check_bid";
	public static final String MQ_CHECK_MAPPINGID = "MQ_check_mappingId";
	public static final String MQ_CHECK_RESULTFIELD = "MQ_check_resultField";
	
	public static final String FIELDMAPPING_EXECUTER = "executer";
	public static final String FIELDMAPPING_CHECKER = "checker";
	public static final String FIELDMAPPING_CONSUMER = "consumer";
	
	// 多字段分割串
	public static final String fieldSeperator = "||";
	/**
	 * String.split takes a regex, and an unescaped "||" would match the empty string between every
	 * character. The escaped form matches the literal two-character separator instead.
	 */
	public static final String fieldSeperatorRegex = "\\|\\|";
	
	// 重试次数
	public static final int retryTimes = 3;
}
