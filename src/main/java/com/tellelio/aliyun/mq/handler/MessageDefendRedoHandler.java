/*
 * Keeps a static, process-wide map of in-progress message checksums shared by every handler
 * subclass, so that the same body is not handled twice at once. markDoing must run before
 * processing and stopDoing after it. The key is the CRC32 of the body, so two different messages
 * with identical bodies count as duplicates.
 */
package com.tellelio.aliyun.mq.handler;

import com.aliyun.openservices.ons.api.Message;
import com.tellelio.aliyun.exception.RedoException;
import com.tellelio.aliyun.utils.HashUtil;
import com.tellelio.core.log.Trace;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class MessageDefendRedoHandler<T extends Serializable> extends MessageBodyPicker<T> {
	
	/**
	 * 用于进行消息重复性检测，存放正在处理的crc32Id。
	 */
	public static ConcurrentMap<Long, Boolean> doingMap = new ConcurrentHashMap<Long, Boolean>();
	
	/**
	 * 判断当前消息是否未经处理的MQ信息，如果是新的，则在内存中登记。
	 * @param msg MQ消息对象，以消息体的CRC32值检测消息的重复性。
	 * @return 始终为false。
	 * @throws RedoException 检测出消息为重复消息的异常。
	 */
	protected boolean markDoing(Message msg) throws RedoException {
		// The message id is not used; only the body bytes determine the key.
		long crc32Id = HashUtil.crc32Code(msg.getBody());
		Boolean redoState = doingMap.get(crc32Id);
		// An absent or false entry counts as free and is then set to true.
		if(null == redoState || !redoState) {
			doingMap.put(crc32Id, true);
			Trace.logDebug("COMMON", ">>>>>>>>>>>>>>>> {} >>>>>>>>>>>>>>>> redoHandler's doingMap marking crc32Id:{} is doing.", this.getClass().getName(), crc32Id);
		}else {
			throw new RedoException("当前信息被判断为重复，将阻止后面的操作。");
		}
		Trace.logDebug("COMMON", "current doingMap:{}", doingMap);
		// Always returns false; callers learn of a duplicate only through the exception.
		return false;
	}
	
	/**
	 * 判断当前消息是否完成处理的MQ信息，如果是，则在内存中登记完成，并清理内存空间。
	 * @param msg MQ消息对象，以消息体的CRC32值检测消息的重复性。
	 */
	protected void stopDoing(Message msg) {
		long crc32Id = HashUtil.crc32Code(msg.getBody());
		Boolean redoState = doingMap.get(crc32Id);
		// Only a true entry is removed; a second call for the same body only logs a warning.
		if(null != redoState && redoState) {
			doingMap.remove(crc32Id);
			Trace.logDebug("COMMON", "<<<<<<<<<<<<<<<< {} <<<<<<<<<<<<<<<< redoHandler's doingMap unmark crc32Id:{} as doing.", this.getClass().getName(), crc32Id);
		}else{
			Trace.logWarn("COMMON", "msg is not doing, no need to stop.");
		}
		
		Trace.logDebug("COMMON", "current doingMap:{}", doingMap);
	}
}
