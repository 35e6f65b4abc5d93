/*
 * Copies the header fields of an RPC reply into a DataMap, either from a plain Map via mapping or
 * from another DataMap via mappingDataMap. Seven header keys are copied under fixed names. Date,
 * time, flow numbers, server system id and error fields use target names held in settable fields,
 * so configuration can rename them. Both methods write through setDataMapValue, which overwrites
 * only keys the target already contains, and only with non-blank values, so the target's own
 * fields decide what gets filled.
 */
package com.tellelio.special.rpc;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.special.inout.CommonReceiveMapping;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * rpc返回报文，转datamap-mapping类 定制该类的可能改动有： 
 * 
 * 1，时间获取字段； 
 * 
 * 2，流水号字段； 
 * 
 * 3，错误信息字段； 都可以通过spring注入的方式来设置具体的字段，注入动作请通过系统定制的模块来插拔件完成
 * 
 *
 */
public class ReceiveMapping
    implements CommonReceiveMapping<Map<String, Object>> {

    /**
     * Name of the target field that receives the transaction date; mappingDataMap also uses it as
     * the fallback source key, while mapping falls back to the fixed key tranDate.
     */
    private String tranDate = "tranDate";

    public void setTranDate(String tranDate) {
        this.tranDate = tranDate;
    }

    public String getTranDate() {
        return tranDate;
    }

    private String tranTime = "tranTime";

    public void setTranTime(String tranTime) {
        this.tranTime = tranTime;
    }

    public String getTranTime() {
        return tranTime;
    }

    private String transGlobalFlow = "transGlobalFlow";

    public void setTransGlobalFlow(String transGlobalFlow) {
        this.transGlobalFlow = transGlobalFlow;
    }

    public String getTransGlobalFlow() {
        return transGlobalFlow;
    }

    private String transFlow = "transFlow";

    public void setTransFlow(String transFlow) {
        this.transFlow = transFlow;
    }

    public String getTransFlow() {
        return transFlow;
    }

    private String serverSystemId = "serverSystemId";

    public void setServerSystemId(String serverSystemId) {
        this.serverSystemId = serverSystemId;
    }

    public String getServerSystemId() {
        return serverSystemId;
    }

    /**
     * With errorCode set to retCode, mapping reads the reply's errorCode and writes it to retCode,
     * whereas mappingDataMap reads retCode and writes retCode.
     */
    private String errorCode = "errorCode";

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    private String errorMsg = "errorMsg";

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Returns null for a missing key rather than calling getElementValue, so absent reply fields
     * count as blank downstream.
     */
    protected String getDataMapValue(DataMap dataMap, String field) {
        if (dataMap.containsKey(field))
            return dataMap.getElementValue(field);
        else
            return null;
    }

    protected void setDataMapValue(DataMap dataMap, String field, String value) {
        // Both conditions must hold: a key absent from the target is never added, and a blank
        // value never overwrites an existing one, e.g. an errorMsg of two spaces leaves the
        // target's errorMsg unchanged.
        if (dataMap.containsKey(field) && StringUtils.isNotBlank(value)) {
            try {
                dataMap.setElementValue(field, StringUtils.defaultString(value));
            } catch (BaseException e) {
                // A BaseException from setElementValue is only printed, so the remaining fields
                // are still copied.
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void mapping(Map<String, Object> fromData, DataMap toData) {
        // Null maps make the method return without copying anything.
        if (fromData == null || toData == null) return;

        // Values are cast to String, so a non-String value in the reply map fails with
        // ClassCastException.
        this.setDataMapValue(toData, "version", (String) fromData.get("version"));
        this.setDataMapValue(toData, "transCode", (String) fromData.get("transCode"));
        this.setDataMapValue(toData, "systemID", (String) fromData.get("systemID"));
        this.setDataMapValue(toData, "srcSystemID", (String) fromData.get("srcSystemID"));
        this.setDataMapValue(toData, "transDate", (String) fromData.get("transDate"));
        this.setDataMapValue(toData, "transTime", (String) fromData.get("transTime"));
        this.setDataMapValue(toData, "macValue", (String) fromData.get("macValue"));
        // transDate takes priority over tranDate: if transDate is blank and tranDate has a value,
        // tranDate's value goes to the target field named by tranDate; if both are blank, nothing
        // is written.
        this.setDataMapValue(toData, tranDate,
            StringUtils.defaultIfBlank((String) fromData.get("transDate"),
                (String) fromData.get("tranDate")));
        this.setDataMapValue(toData, tranTime,
            StringUtils.defaultIfBlank((String) fromData.get("transTime"),
                (String) fromData.get("tranTime")));
        this.setDataMapValue(toData, transGlobalFlow, (String) fromData.get("transGlobalFlow"));
        this.setDataMapValue(toData, transFlow, (String) fromData.get("transFlow"));
        this.setDataMapValue(toData, serverSystemId, (String) fromData.get("serverSystemId"));
        this.setDataMapValue(toData, errorCode, (String) fromData.get("errorCode"));
        this.setDataMapValue(toData, errorMsg, (String) fromData.get("errorMsg"));
    }

    public void mappingDataMap(DataMap fromData, DataMap toData) {
        if (fromData == null || toData == null) return;

        // Mirrors mapping but reads from a DataMap through getDataMapValue, and for the
        // configurable fields uses the configured names on the source side as well.
        this.setDataMapValue(toData, "version", getDataMapValue(fromData, "version"));
        this.setDataMapValue(toData, "transCode", getDataMapValue(fromData, "transCode"));
        this.setDataMapValue(toData, "systemID", getDataMapValue(fromData, "systemID"));
        this.setDataMapValue(toData, "srcSystemID", getDataMapValue(fromData, "srcSystemID"));
        this.setDataMapValue(toData, "transDate", getDataMapValue(fromData, "transDate"));
        this.setDataMapValue(toData, "transTime", getDataMapValue(fromData, "transTime"));
        this.setDataMapValue(toData, "macValue", getDataMapValue(fromData, "macValue"));
        this.setDataMapValue(toData, tranDate, StringUtils.defaultIfBlank(
            getDataMapValue(fromData, "transDate"), getDataMapValue(fromData, tranDate)));
        this.setDataMapValue(toData, tranTime, StringUtils.defaultIfBlank(
            getDataMapValue(fromData, "transTime"), getDataMapValue(fromData, tranTime)));
        this.setDataMapValue(toData, transGlobalFlow, getDataMapValue(fromData, transGlobalFlow));
        this.setDataMapValue(toData, transFlow, getDataMapValue(fromData, transFlow));
        this.setDataMapValue(toData, serverSystemId, getDataMapValue(fromData, serverSystemId));
        this.setDataMapValue(toData, errorCode, getDataMapValue(fromData, errorCode));
        this.setDataMapValue(toData, errorMsg, getDataMapValue(fromData, errorMsg));
    }
}
