/*
 * Gives the local host's IP address as text, or the loopback address when the local host name does
 * not resolve.
 */
package com.tellelio.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 本机地址工具类.
 */
public class IpUtils {

	public static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
