package com.tellelio.special.inout;

import com.tellelio.core.data.DataMap;

/**
 * datamap转请求报文接口
 *
 */
public interface CommonSendMapping<T> extends CommonMapping<DataMap, T> {

}
