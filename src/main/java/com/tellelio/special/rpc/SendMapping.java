/*
 * Fills the header fields of an RPC request from a DataMap, either into a plain Map via mapping or
 * into a DataMap via mappingDataMap. Each configurable field holds a key: a value starting with #
 * names a source field in the data map, and any other value is used literally. Missing values get
 * defaults: version 001, a generated flow number, a global flow copied from the flow number, the
 * system id from configuration, and the current date and time. mapping writes every header key,
 * while mappingDataMap writes only non-blank values under the configured field names.
 */
package com.tellelio.special.rpc;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.IAction;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DateUtil;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.special.inout.CommonSendMapping;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * datamap转发送报文-mapping类 定制该类的可能改动有：
 * 
 * 1，时间获取字段； 
 * 
 * 2，流水号字段； 都可以通过spring注入的方式来设置具体的字段，注入动作请通过系统定制的模块来插拔件完成
 * 
 * 
 *
 */
public class SendMapping implements CommonSendMapping<Map<String, Object>> {

    /**
     * The default #version reads the data map field version; setting it to e.g. 002 without #
     * sends that literal instead.
     */
    private String version = "#version";

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    private String transCode = "#transCode";

    public void setTransCode(String transCode) {
        this.transCode = transCode;
    }

    public String getTransCode() {
        return transCode;
    }

    private String transGlobalFlow = "#transGlobalFlow";

    public void setTransGlobalFlow(String transGlobalFlow) {
        this.transGlobalFlow = transGlobalFlow;
    }

    public String getTransGlobalFlow() {
        return transGlobalFlow;
    }

    private String srcSystemID = "#srcSystemID";

    public void setSrcSystemID(String srcSystemID) {
        this.srcSystemID = srcSystemID;
    }

    public String getSrcSystemID() {
        return srcSystemID;
    }

    /**
     * Keep the # form here: the serial number generator's output field is this string minus its
     * first character.
     */
    private String transFlow = "#transFlow";

    public void setTransFlow(String transFlow) {
        this.transFlow = transFlow;
    }

    public String getTransFlow() {
        return transFlow;
    }

    private String systemID = "#systemID";

    public void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    public String getSystemID() {
        return systemID;
    }

    private String transDate = "#transDate";

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransDate() {
        return transDate;
    }

    private String transTime = "#transTime";

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getTransTime() {
        return transTime;
    }

    private String macValue = "#macValue";

    public void setMacValue(String macValue) {
        this.macValue = macValue;
    }

    public String getMacValue() {
        return macValue;
    }

    /**
     * For #transFlow, returns field transFlow or an empty string when absent, never null, so the
     * defaultIfBlank fallbacks apply to missing fields; for a key without #, returns the key
     * itself.
     */
    protected String getDataMapValue(DataMap dataMap, String key) {
        if (key.startsWith("#")) {
            String field = key.substring(1);
            if (dataMap.containsKey(field))
                return dataMap.getElementValue(field);
            else
                return "";
        } else
            return key;
    }

    protected void setDataMapValue(DataMap dataMap, String field, String value) {
        // Stripping the # makes the target key equal the source field name; isNoneBlank with one
        // value acts like isNotBlank, so blank values are not written and earlier target values
        // survive.
        if (field.startsWith("#")) field = field.substring(1);
        if (StringUtils.isNoneBlank(value)) {
            dataMap.put(field, StringUtils.defaultString(value));
        }
    }

    @Override
    public void mapping(DataMap fromData, Map<String, Object> toData) {
        if (null == fromData || null == toData) return;

        // Unlike mappingDataMap, every header key is put into toData even when empty, e.g.
        // macValue becomes an empty string when the field is missing.
        toData.put("version", StringUtils.defaultIfBlank(getDataMapValue(fromData, this.version), "001"));
        toData.put("transCode", getDataMapValue(fromData, this.transCode));
        String transFlowValue = getDataMapValue(fromData, this.transFlow);
        // A flow number is generated only when none is found: the serial number action runs on a
        // new context wrapping fromData, with prefix CS and the output field named by transFlow.
        if (StringUtils.isBlank(transFlowValue)) {// 自动生成流水号
            IAction action = (IAction) SpringContextsUtil.getBean("getSerialNumberAction");
            BlogicContext context = new BlogicContext();
            context.setDataMap(fromData);
            DataMap<DataField> confMap = new DataMap<DataField>();
            // 流水号前缀
            confMap.put("prefix", "CS");
            // 交易流水号字段
            confMap.put("outputField", this.transFlow.substring(1));
            // A generation failure is logged and ignored; the re-read below then finds the field
            // still empty, and the request carries a blank flow number.
            try {
                action.execute(context, confMap);
            } catch (BaseException e) {
                Trace.logInfo("DATA", "生成交易流水号失败, 不中断后续", e);
            }
            // The value is read back from fromData, so a generated number is picked up only if the
            // action stores it in that map under the output field.
            transFlowValue = getDataMapValue(fromData, this.transFlow);
        }
        toData.put("transFlow", transFlowValue);

        // The global flow falls back to this call's flow number, so a request with neither ends up
        // with the same generated value in both.
        toData.put("transGlobalFlow", StringUtils.defaultIfBlank(
            getDataMapValue(fromData, this.transGlobalFlow), transFlowValue));
        SystemConf systemConf = (SystemConf) SpringContextsUtil.getBean("systemConf");
        // The systemID from systemConf takes precedence; the data map field is consulted only when
        // the configuration value is blank.
        String systemIDValue = (String) systemConf.getConfByKey("systemID");
        if (StringUtils.isBlank(systemIDValue)) {
            systemIDValue = getDataMapValue(fromData, this.systemID);
        }
        toData.put("systemID", systemIDValue);
        // srcSystemID defaults to the resolved systemID value.
        toData.put("srcSystemID", StringUtils.defaultIfBlank(
            getDataMapValue(fromData, this.srcSystemID), systemIDValue));
        // A missing date or time uses the current clock, formatted as yyyyMMdd and HHmmssSSS,
        // giving 8 and 9 digits.
        toData.put(
            "transDate",
            StringUtils.defaultIfBlank(getDataMapValue(fromData, this.transDate),
                DateUtil.getUserDate("yyyyMMdd")));
        toData.put(
            "transTime",
            StringUtils.defaultIfBlank(getDataMapValue(fromData, this.transTime),
                DateUtil.getUserDate("HHmmssSSS")));
        toData.put("macValue", getDataMapValue(fromData, this.macValue));
    }

    /**
     * Resolves values the same way as mapping but writes into a DataMap under the configured field
     * names without #; RPCHandle calls it with one map as both source and target, so header fields
     * are filled in place.
     */
    public void mappingDataMap(DataMap fromData, DataMap toData) {
        if (null == fromData || null == toData) return;

        this.setDataMapValue(toData, this.version,
            StringUtils.defaultIfBlank(getDataMapValue(fromData, this.version), "001"));
        this.setDataMapValue(toData, this.transCode, getDataMapValue(fromData, this.transCode));
        String transFlowValue = getDataMapValue(fromData, this.transFlow);
        if (StringUtils.isBlank(transFlowValue)) {// 自动生成流水号
            IAction action = (IAction) SpringContextsUtil.getBean("getSerialNumberAction");
            BlogicContext context = new BlogicContext();
            context.setDataMap(fromData);
            DataMap<DataField> confMap = new DataMap<DataField>();
            // 流水号前缀
            confMap.put("prefix", "CS");
            // 交易流水号字段
            confMap.put("outputField", this.transFlow.substring(1));
            try {
                action.execute(context, confMap);
            } catch (BaseException e) {
                Trace.logInfo("DATA", "生成交易流水号失败, 不中断后续", e);
            }
            transFlowValue = getDataMapValue(fromData, this.transFlow);
        }
        // Blank values are skipped here, so a failed flow number generation leaves the target's
        // transFlow unset rather than empty.
        this.setDataMapValue(toData, this.transFlow, transFlowValue);

        this.setDataMapValue(toData, this.transGlobalFlow, StringUtils.defaultIfBlank(
            getDataMapValue(fromData, this.transGlobalFlow), transFlowValue));
        SystemConf systemConf = (SystemConf) SpringContextsUtil.getBean("systemConf");
        String systemIDValue = (String) systemConf.getConfByKey("systemID");
        if (StringUtils.isBlank(systemIDValue)) {
            systemIDValue = getDataMapValue(fromData, this.systemID);
        }
        this.setDataMapValue(toData, this.systemID, systemIDValue);
        this.setDataMapValue(toData, this.srcSystemID, StringUtils.defaultIfBlank(
            getDataMapValue(fromData, this.srcSystemID), systemIDValue));
        this.setDataMapValue(
            toData,
            this.transDate,
            StringUtils.defaultIfBlank(getDataMapValue(fromData, this.transDate),
                DateUtil.getUserDate("yyyyMMdd")));
        this.setDataMapValue(
            toData,
            this.transTime,
            StringUtils.defaultIfBlank(getDataMapValue(fromData, this.transTime),
                DateUtil.getUserDate("HHmmssSSS")));
        this.setDataMapValue(toData, this.macValue, getDataMapValue(fromData, this.macValue));
    }
}
