/*
 * Reads a serialized message body, resolving each class in the stream and refusing any whose
 * element type is neither primitive nor declared directly in java.lang, java.math or java.util.
 * Stream errors and refused classes surface as the unchecked SerializationException.
 */
package com.tellelio.aliyun.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.StringUtils;

/**
 * 消息体反序列化工具类：只接受JDK的值与集合类（java.lang、java.math、java.util包），其它类拒绝反序列化.
 */
public class SerializeUtil {

	private static final List<String> ALLOWED_PACKAGES = Arrays.asList("java.lang", "java.math", "java.util");

	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> type = super.resolveClass(desc);
				Class<?> element = type;
				while (element.isArray()) {
					element = element.getComponentType();
				}
				// The package is the name before its last dot, compared exactly, so
				// java.util.concurrent classes are refused, while int[][] passes because its
				// innermost component is primitive.
				if (!element.isPrimitive() && !ALLOWED_PACKAGES.contains(StringUtils.substringBeforeLast(element.getName(), "."))) {
					throw new InvalidClassException(desc.getName(), "消息体中不允许反序列化的类");
				}
				return type;
			}
		}) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new SerializationException(e);
		}
	}
}
