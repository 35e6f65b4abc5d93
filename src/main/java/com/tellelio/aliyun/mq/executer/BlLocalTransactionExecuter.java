/*
 * Lazily created Spring bean named mqBlLocalTransactionExecuter that runs local transactions for
 * messages with a HashMap payload by delegating to the inherited execute logic.
 */
package com.tellelio.aliyun.mq.executer;

import java.util.HashMap;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
* @ClassName: BlLocalTransactionExecuter.java
* @Description: 事务消息执行器
*
*/
@Component("mqBlLocalTransactionExecuter")
@Lazy(true)
public class BlLocalTransactionExecuter extends TransactionExecuter<HashMap<String, Object>>{
	
	@Override
	public boolean doExecute(HashMap<String, Object> data, Object arg) throws Exception {
		return super.doExecute(data, arg);
	}

}
