/*
 * Extends the framework's RPC handle with two ways to call a remote service and move data between
 * the caller's DataMap and the request and reply. executeFlowService passes a BlogicContext to a
 * FlowService. With a mappingId it builds a separate request map from that mapping configuration;
 * without one it fills header fields in the caller's own map through the commonSendMapping and
 * commonReceiveMapping beans. executeOtherService reflectively calls a one-Map-argument method on
 * any service and needs a mappingId. Both follow the same sequence: optional monitoring with a
 * call id, request mapping, the call, the reply written back into the caller's DataMap, a flume
 * success or failure record, and failures rethrown as FlowException.
 */
package com.tellelio.special.rpc;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.DataChangeException;
import com.tellelio.core.exception.FlowException;
import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.core.handle.ExceptionHandle;
import com.tellelio.core.log.RemoteCallInfo;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.IpUtils;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;
import com.tellelio.special.inout.CommonReceiveMapping;
import com.tellelio.special.inout.CommonSendMapping;
import com.tellelio.special.utils.FieldMapping4IFPUtil;
import com.tellelio.special.utils.FieldMappingUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 
 * (系统定制版)RPC服务调用器类
 * 
 *
 */
@SuppressWarnings("deprecation")
public class RPCHandle extends com.tellelio.rpc.RPCHandle {

    @Deprecated
    private CommonSendMapping<Map<String, Object>> commonSendMapping;

    @Deprecated
    private CommonReceiveMapping<Map<String, Object>> commonReceiveMapping;

    @Deprecated
    public void setCommonSendMapping(CommonSendMapping<Map<String, Object>> commonSendMapping) {
        this.commonSendMapping = commonSendMapping;
    }

    @Deprecated
    public void setCommonReceiveMapping(CommonReceiveMapping<Map<String, Object>> commonReceiveMapping) {
        this.commonReceiveMapping = commonReceiveMapping;
    }

    /**
     * 执行rpc调用flowService服务实例
     * 
     * @param logicId 远程调用的服务id
     * @param mappingId 转参mapping配置id
     */
    protected void executeFlowService(BlogicContext blogicContext, Object service, String logicId,
        String mappingId) throws DataChangeException, FlowException {
        Trace.log("MVC", 1, ">> exec remote bl: {}", logicId);
        FlowService flowService = (FlowService) service;
        // Starts as the caller's own context and is replaced by a copy only when mappingId is
        // given, so without one the remote call receives the caller's context and DataMap.
        BlogicContext rpcBlogicContext = blogicContext;
        // 监控对象
        RemoteCallInfo rc = null;
        String cid = null;
        Long startTime = System.currentTimeMillis();
        // Monitoring runs only when the context carries a monitor id that the monitor manager
        // knows; otherwise rc and cid stay null and the flume records below get a null call id.
        if (StringUtils.hasText(rpcBlogicContext.getMonitorId())
            && null != getMonitorManager().getMonitor(rpcBlogicContext.getMonitorId())) {
            rc = new RemoteCallInfo(getMonitorManager().getMonitor(rpcBlogicContext.getMonitorId())
                .getCurrentMonitorStep(), logicId, "RPCCLIENT", null);
            // 记录flume，rpc客户端
            this.getLogHandle().logFlumeRemote(rc);
            // The call id joins host address, application name, current milliseconds and 7 random
            // characters, so two calls in the same millisecond differ only in the random suffix.
            cid = IpUtils.getHostAddress() + this.getLogHandle().getAppName()
                + String.valueOf(System.currentTimeMillis())
                + StringUtil.generateRandomString(7);
        }

        // The caller's map: replies are always written back into it, and the flume fields copied
        // into a mapped request are read from it.
        DataMap dataMap = rpcBlogicContext.getDataMap();

        this.getLogHandle().getFlumeLogInfToDataMap(dataMap);
        // pcid is written only when RPC service info printing is on, and it is null when
        // monitoring did not run.
        if (this.getLogHandle().isPrintRPCSvcInfo()) {
            dataMap.put("pcid", cid);
        }

        // 没有此配置就走代码配置
        if (StringUtils.hasText(mappingId)) {
            try {
                rpcBlogicContext = (BlogicContext) blogicContext.clone();
            } catch (CloneNotSupportedException e) {
                Trace.logInfo("DATA", "clone rpc用的blogicContext出错，直接new一个新的", e);
                // The fallback context keeps only the monitor id and logic path of the original;
                // no other context state reaches the remote call.
                rpcBlogicContext = new BlogicContext();
                rpcBlogicContext.setMonitorId(blogicContext.getMonitorId());
                rpcBlogicContext.setLogicPath(blogicContext.getLogicPath());
            }
            DataMap rpcDataMap = new DataMap();
            try {
                // transCode is the name of the first interface the service class implements; a
                // class with no interfaces makes this index throw, which surfaces as
                // DataChangeException before any remote call.
                rpcDataMap.put("transCode", service.getClass().getInterfaces()[0].getName());
                FieldMapping4IFPUtil.format(mappingId, dataMap, rpcDataMap);
            } catch (Exception e) {
                Trace.logWarn("ACTION", "rpc前参数转换出错, {}", e);
                throw new DataChangeException(e);
            }
            // 传递dataMap中的flume监控信息
            try {
                // The three copies share one try, so if one read throws, the later ones are
                // skipped and the call goes ahead without them.
                rpcDataMap.put("flumeReqIp", dataMap.getElementValue("flumeReqIp"));
                rpcDataMap.put("reqId", dataMap.getElementValue("reqId"));
                rpcDataMap.put("pcid", dataMap.getElementValue("pcid"));
            } catch (Exception e) {
                Trace.logDebug("DATA", "dataMap has no flume's params, but ignore it.");
            }

            rpcBlogicContext.setDataMap(rpcDataMap);
        } else {
            // 通过commonSendMapping bean转换请求参数
            try {
                // The bean is looked up by the CommonSendMapping type but cast to SendMapping,
                // whose mappingDataMap gets the caller's map as both source and target and adds
                // header fields in place; any exception here is only logged and the call proceeds
                // with the map as is.
                SendMapping commonSendMapping = (SendMapping) SpringContextsUtil.getBean("commonSendMapping",
                    CommonSendMapping.class);
                if (null != commonSendMapping) {
                    dataMap.put("transCode", service.getClass().getInterfaces()[0].getName());
                    commonSendMapping.mappingDataMap(dataMap, dataMap);
                } else {
                    Trace.logInfo("DATA",
                        "Not definded CommonSendMapping bean to mapping fields. exception:{}");
                }
            } catch (Exception e) {
                Trace.logInfo("DATA", "when get CommonSendMapping bean no found", e.getMessage());
            }
        }

        try {
            Trace.log("MVC", 0, ">> exec remote bl, params: {}",
                rpcBlogicContext.getDataMap());
            BlogicContext returnBlogicContext = flowService.execute(rpcBlogicContext);
            // A null reply leaves the caller's DataMap untouched but is still recorded as a flume
            // success.
            if (null == returnBlogicContext) {
                Trace.log("MVC", 0, "<< exec ajax remote bl");
            } else {
                DataMap returnDataMap = returnBlogicContext.getDataMap();
                Trace.log("MVC", 0, "<< exec remote bl, params: {}",
                    returnDataMap);
                if (StringUtils.hasText(mappingId)) {
                    FieldMapping4IFPUtil.unformat(mappingId, dataMap, returnDataMap);
                } else {
                    // 通过commonReceiveMapping bean转换返回参数
                    try {
                        // ReceiveMapping writes a header field only where the caller's map already
                        // has that key and the reply value is not blank; copyDataMap then copies
                        // the reply in whether or not the bean was found.
                        ReceiveMapping commonReceiveMapping = (ReceiveMapping) SpringContextsUtil.getBean(
                            "commonReceiveMapping", CommonReceiveMapping.class);
                        if (null != commonReceiveMapping) {
                            commonReceiveMapping.mappingDataMap(returnDataMap, dataMap);
                        } else {
                            Trace.logInfo("DATA",
                                "Not definded CommonReceiveMapping bean to mapping fields. exception:{}");
                        }
                    } catch (Exception e) {
                        Trace.logInfo("DATA",
                            "when get CommonReceiveMapping bean no found", e.getMessage());
                    }
                    ContextMapChangeUtil.copyDataMap(returnDataMap, dataMap);
                }
            }
            // 记录flume
            this.getLogHandle().logFlumeRPCService("RPCAction@svcId=" + logicId, null, null, null, startTime,
                cid);

        } catch (BaseException e) {
            // 错误处理
            BaseException ex = ExceptionHandle.handleBaseException(e);
            // The log and the FlowException use the result of handleBaseException, while the flume
            // failure record receives the original exception.
            Trace.log("MVC", 3, "exec remote bl error: " + logicId, ex);
            this.getLogHandle().logFlumeRPCSvcEx("RPCAction@svcId=" + logicId, null, null, null, startTime,
                cid, e);
            throw new FlowException("exec remote bl error: " + logicId, ex);
        } catch (Exception e) {
            // 错误处理
            Trace.log("MVC", 3, "exec remote bl error: " + logicId, e);
            this.getLogHandle().logFlumeRPCSvcEx("RPCAction@svcId=" + logicId, null, null, null, startTime,
                cid, e);
            throw new FlowException("exec remote bl error: " + logicId, e);
        }
        // Reached only on success: every failure inside the try ends in a FlowException, and the
        // DataChangeException from request mapping is thrown before any flume record is written.
        Trace.log("MVC", 1, "<< exec remote bl: {}", logicId);
    }

    /**
     * 执行rpc调用第三方系统接口
     * 
     * @param logicId 远程调用的服务id
     * @param methodName 方法名称, 如空默认为： execute
     * @param mappingId 参数mapping，必填
     */
    protected void executeOtherService(BlogicContext blogicContext, Object service, String logicId,
        String methodName, String mappingId) throws BaseException, FlowException {
        Trace.log("MVC", 1, ">> exec remote service: serviceId{}", logicId);
        // The request map is built only by FieldMappingUtil, so mappingId is checked first, before
        // any monitoring or flume record.
        if (!StringUtils.hasText(mappingId)) {
            throw new BaseException("mappingId can not be null.");
        }

        // 监控对象
        RemoteCallInfo rc = null;
        String cid = null;
        Long startTime = System.currentTimeMillis();
        if (StringUtils.hasText(blogicContext.getMonitorId())
            && null != getMonitorManager().getMonitor(blogicContext.getMonitorId())) {
            rc = new RemoteCallInfo(getMonitorManager().getMonitor(blogicContext.getMonitorId())
                .getCurrentMonitorStep(), logicId, "RPCCLIENT", null);
            // 记录flume，rpc客户端
            this.getLogHandle().logFlumeRemote(rc);
            cid = IpUtils.getHostAddress() + this.getLogHandle().getAppName()
                + String.valueOf(System.currentTimeMillis())
                + StringUtil.generateRandomString(7);
        }

        DataMap dataMap = blogicContext.getDataMap();

        Map<String, Object> sendDataMap = new HashMap<String, Object>();
        Map<String, Object> returnContextMap = null;
        try {
            sendDataMap.put("transCode", service.getClass().getInterfaces()[0].getName());
            FieldMappingUtil.format(mappingId, dataMap, sendDataMap);
        } catch (Exception e) {
            // Conversion failures are thrown as BaseException outside the guarded block, so they
            // get no flume failure record.
            throw new BaseException("调其它系统的服务时，入参转换出错", e);
        }

        try {
            Trace.logDebug("MVC", ">> exec remote {} method of service, params: {}", methodName,
                sendDataMap);
            // The name is defaulted after the debug log, so that line shows the raw argument,
            // which may be null or empty.
            if (!StringUtils.hasText(methodName)) {
                methodName = "execute";
            }
            // getMethod finds only a public method whose single parameter is declared exactly as
            // Map, e.g. execute(Map); if there is none, NoSuchMethodException goes to the generic
            // branch below.
            Method executeMethod = service.getClass().getMethod(methodName, Map.class);
            // Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException
            // and so also take the generic branch, as does a reply that is not a Map and fails the
            // cast.
            returnContextMap = (Map<String, Object>) executeMethod.invoke(service, sendDataMap);

            if (null == returnContextMap) {
                Trace.log("MVC", 0, "<< exec ajax remote service");
            } else {
                Trace.log("MVC", 0, "<< exec remote service, params: {}",
                    returnContextMap);
                // Reply fields are mapped back into the caller's DataMap with the same mappingId
                // used for the request.
                FieldMappingUtil.unformat(mappingId, dataMap, returnContextMap);
            }
            // 记录flume
            this.getLogHandle().logFlumeRPCService("RPCAction@svcId=" + logicId, null, null, null, startTime,
                cid);
        } catch (BaseException e) {
            // 错误处理
            BaseException ex = ExceptionHandle.handleBaseException(e);
            Trace.log("MVC", 3, "exec remote bl error: " + logicId, ex);
            this.getLogHandle().logFlumeRPCSvcEx("RPCAction@svcId=" + logicId, null, null, null, startTime,
                cid, e);
            throw new FlowException("exec remote bl error: " + logicId, ex);
        } catch (Exception e) {
            // 错误处理
            Trace.log("MVC", 3, "exec remote bl error: " + logicId, e);
            this.getLogHandle().logFlumeRPCSvcEx("RPCAction@svcId=" + logicId, null, null, null, startTime,
                cid, e);
            throw new FlowException("exec remote bl error: " + logicId, e);
        }
        Trace.log("MVC", 1, "<< exec remote bl: {}", logicId);
    }

}
