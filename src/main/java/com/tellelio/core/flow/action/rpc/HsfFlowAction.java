/*
 * Deprecated alias keeping the old package for the aliyun HsfFlowAction.
 */
package com.tellelio.core.flow.action.rpc;

@Deprecated
public class HsfFlowAction extends com.tellelio.aliyun.action.rpc.HsfFlowAction {
}
