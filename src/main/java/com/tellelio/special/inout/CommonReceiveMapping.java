package com.tellelio.special.inout;

import com.tellelio.core.data.DataMap;

/**
 * rpc返回报文，转datamap接口
 *
 */
public interface CommonReceiveMapping<F> extends CommonMapping<F, DataMap> {

}
