/*
 * Lazily created Spring bean named mqBlTransactionChecker that answers transaction check-backs for
 * messages whose payload is a string-keyed HashMap.
 */
package com.tellelio.aliyun.mq.checker;

import java.util.HashMap;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
* @ClassName: BlTransactionChecker.java
* @Description: 事务消息状态回查器
*
*/
@Component("mqBlTransactionChecker")
@Lazy(true)
public class BlTransactionChecker extends TransactionChecker<HashMap<String,Object>>{
	
	/**
	 * Passes the map unchanged to the inherited check logic.
	 */
	@Override
	public boolean doCheck(HashMap<String, Object> data) throws Exception {
		return super.doCheck(data);
	}

}
