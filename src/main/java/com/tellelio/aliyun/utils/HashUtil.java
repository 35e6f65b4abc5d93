/*
 * Returns the CRC-32 of the bytes, a value from 0 to 2^32-1 held in a long.
 */
package com.tellelio.aliyun.utils;

import java.util.zip.CRC32;

/**
 * 散列工具类.
 */
public class HashUtil {

	public static long crc32Code(byte[] data) {
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		return crc32.getValue();
	}
}
