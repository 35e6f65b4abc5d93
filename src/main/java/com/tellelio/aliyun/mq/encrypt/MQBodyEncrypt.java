/*
 * encrypt serializes the body with Spring's SerializationUtils, and decryption turns bytes back
 * into an object through SerializeUtil.deserialize.
 */
package com.tellelio.aliyun.mq.encrypt;

import com.tellelio.aliyun.utils.SerializeUtil;

import java.io.Serializable;

import org.springframework.util.SerializationUtils;

public class MQBodyEncrypt implements Serializable {

	private static final long serialVersionUID = 6191100824897665371L;

	public static <T extends Serializable> byte[] encrypt(T body) {
		return SerializationUtils.serialize(body);
	}

	public static <T extends Serializable> T decryption(byte[] data) {
		return SerializeUtil.deserialize(data);
	}
}
