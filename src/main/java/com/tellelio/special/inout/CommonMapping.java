package com.tellelio.special.inout;

/**
 *
 * RPC通讯报文转换接口
 * mapping 报文转换
 * @param <F> from数据
 * @param <T> to数据
 */
public interface CommonMapping<F, T> {

    /**
     * Writes the converted fields of fromData into toData, which the caller supplies and which is
     * changed in place.
     */
    void mapping(F fromData, T toData);
}
