/*
 * Calls listeners, transaction checkers and executers synchronously on ONS Message objects built
 * in memory, so each outcome can be asserted at once without a broker round trip. The shared
 * context is started once and supplies the configured beans. message serializes a HashMap body the
 * way a producer would. aliyunListener builds a listener whose handler outcome is fixed by the
 * body and the handler conf. The class also checks that a consumer starts only when the system
 * conf's mqType is mq.
 */
package com.tellelio.aliyun.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.tellelio.aliyun.mq.checker.AbstractTransactionChecker;
import com.tellelio.aliyun.mq.checker.BlTransactionChecker;
import com.tellelio.aliyun.mq.entity.ConsumerBean;
import com.tellelio.aliyun.mq.executer.AbstractTransactionExecuter;
import com.tellelio.aliyun.mq.executer.BlLocalTransactionExecuter;
import com.tellelio.aliyun.mq.handler.MessageBodyConverter;
import com.tellelio.aliyun.mq.handler.MessageDefendRedoHandler;
import com.tellelio.aliyun.mq.listener.AbstractMessageListener;
import com.tellelio.aliyun.mq.listener.ContextFieldsMessageListener;
import com.tellelio.aliyun.utils.HashUtil;
import com.tellelio.core.base.SystemConf;
import com.tellelio.core.data.DataMap;
import com.tellelio.example.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The listeners, checkers and executers on messages as the ONS client hands them in, and the consumer's start rule.
 */
public class MqHandlersTest {

	private static ApplicationContext context;

	@BeforeClass
	public static void start() throws Exception {
		context = Main.start();
	}

	private static Message message(String tag, Object... fields) {
		// fields alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException.
		HashMap<String, Object> body = new HashMap<String, Object>();
		for (int i = 0; i < fields.length; i += 2) {
			body.put((String) fields[i], fields[i + 1]);
		}
		Message message = new Message("BACKEND_TOPIC", tag, SerializationUtils.serialize(body));
		// The message ID is built from the tag and the body text, so two messages with equal tag
		// and body share an ID.
		message.setMsgID(tag + body);
		return message;
	}

	/**
	 * An aliyun listener whose handler succeeds on a body state "true", unless its conf has state "false".
	 */
	private static AbstractMessageListener<HashMap<String, Object>> aliyunListener(List<Map<String, Object>> executed,
			Map<String, Map<String, Object>> tagHandlerMap) {
		AbstractMessageListener<HashMap<String, Object>> listener = new AbstractMessageListener<HashMap<String, Object>>() {
			@Override
			protected int execute(Map<String, Object> contentMap, HashMap<String, Object> bodyData) {
				// Each call records the body, which lets tests count how many handlers actually
				// ran.
				executed.add(bodyData);
				// For example, body state "true" under a conf {state=false} yields 1, and under an
				// empty conf yields 0.
				return "true".equals(bodyData.get("state")) && !"false".equals(contentMap.get("state")) ? 0 : 1;
			}

			@Override
			protected HashMap<String, Object> getBody(Message msg) {
				return getBody(msg, false);
			}
		};
		listener.setTagHandlerMap(tagHandlerMap);
		return listener;
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void listenersCommitWhenTheHandlerBlSucceedsAndReconsumeOtherwise() {
		ContextFieldsMessageListener listener = context.getBean("contextFieldsMessageListener", ContextFieldsMessageListener.class);
		ContextFieldsMessageListener decryptionListener = context.getBean("contextFieldsDecryptionMessageListener",
				ContextFieldsMessageListener.class);
		assertEquals(Action.CommitMessage, listener.consume(message("pay", "state", "true"), null));
		assertEquals(Action.ReconsumeLater, listener.consume(message("pay", "state", "false"), null));
		// refund matches no configured tag, so nothing commits it.
		assertEquals(Action.ReconsumeLater, listener.consume(message("refund", "state", "true"), null));
		assertEquals(Action.CommitMessage, decryptionListener.consume(message("order", "amt", "5"), null));
		// a body holding a class that is not a JDK value or collection (a File) is not read
		assertEquals(Action.ReconsumeLater, listener.consume(message("order", "state", "true", "file", new File("order.txt")), null));
		assertEquals(Action.ReconsumeLater, decryptionListener.consume(message("order", "state", "true", "file", new File("order.txt")), null));

		// a failed handler is not hidden by a later one that succeeds
		ContextFieldsMessageListener twoHandlers = new ContextFieldsMessageListener();
		twoHandlers.setMessageBodyConverter((com.tellelio.adapter.mq.handler.MessageBodyConverter) context.getBean("mqBodyConverter"));
		// A LinkedHashMap keeps "pay" ahead of "*", so the borrowed "order||pay" handler runs
		// first and the empty BL runs second.
		Map<String, Map<String, Object>> tagHandlerMap = new LinkedHashMap<String, Map<String, Object>>();
		tagHandlerMap.put("pay", listener.getTagHandlerMap().get("order||pay"));
		tagHandlerMap.put("*", Collections.<String, Object>singletonMap("bid", "empty"));
		twoHandlers.setTagHandlerMap(tagHandlerMap);
		assertEquals(Action.CommitMessage, twoHandlers.consume(message("pay", "state", "true"), null));
		assertEquals(Action.ReconsumeLater, twoHandlers.consume(message("pay", "state", "false"), null));
	}

	@Test
	public void theConsumerStartsOnlyWhenMqTypeIsMq() {
		assertTrue(context.getBean("consumer", ConsumerBean.class).isStarted());
		SystemConf systemConf = context.getBean("systemConf", SystemConf.class);
		Map<String, Object> confMap = new HashMap<String, Object>();
		confMap.put("systemID", "BACKEND");
		// Replaces the shared systemConf's map with one whose mqType is not mq.
		confMap.put("mqType", "kafka");
		systemConf.setConfMap(confMap);
		try {
			// without properties a consumer that started would throw
			new ConsumerBean().start();
		} finally {
			// Puts mq back into the map now held by systemConf, since later tests share the
			// context.
			confMap.put("mqType", "mq");
		}
	}

	@Test
	public void theBlCheckerAndExecuterMapTheStateFieldToTheTransactionStatus() {
		BlLocalTransactionExecuter executer = context.getBean("mqBlLocalTransactionExecuter", BlLocalTransactionExecuter.class);
		DataMap confMap = new DataMap();
		confMap.put("executerBid", "txLocal");
		confMap.put("executerResultField", "state");
		DataMap dataMap = new DataMap();
		dataMap.put("state", "true");
		dataMap.put("amount", "1");
		dataMap.put("limit", "100");
		// The executer's arg is the pair of conf map and data map; the BL named by executerBid
		// runs on the data map.
		DataMap[] arg = {confMap, dataMap};
		assertEquals(TransactionStatus.CommitTransaction, executer.execute(message("order"), arg));
		dataMap.put("state", "false");
		assertEquals(TransactionStatus.RollbackTransaction, executer.execute(message("order"), arg));
		dataMap.put("amount", "abc");
		// An amount that is not a number makes txLocal fail, and that maps to Unknow rather than
		// to a rollback.
		assertEquals(TransactionStatus.Unknow, executer.execute(message("order"), arg));

		BlTransactionChecker checker = context.getBean("mqBlTransactionChecker", BlTransactionChecker.class);
		// The checker reads the bid and the result field from the body itself: txCheck commits
		// when the body has no state and rolls back when its state is false.
		assertEquals(TransactionStatus.CommitTransaction,
				checker.check(message("order", "MQ_check_bid", "txCheck", "MQ_check_resultField", "state")));
		assertEquals(TransactionStatus.RollbackTransaction,
				checker.check(message("order", "MQ_check_bid", "txCheck", "MQ_check_resultField", "state", "state", "false")));
	}

	@Test
	public void anAliyunListenerRoutesByTagAndSkipsAMessageBeingHandled() {
		List<Map<String, Object>> executed = new ArrayList<Map<String, Object>>();
		AbstractMessageListener<HashMap<String, Object>> listener = aliyunListener(executed,
				Collections.singletonMap("order||pay", Collections.<String, Object>emptyMap()));
		listener.setMessageBodyConverter(context.getBean("mqBodyConverter", MessageBodyConverter.class));
		// Tags compare without regard to case, so PAY matches the expression order||pay.
		assertEquals(Action.CommitMessage, listener.consume(message("PAY", "state", "true"), null));
		assertEquals(Action.ReconsumeLater, listener.consume(message("refund", "state", "true"), null));
		Message handled = message("order", "state", "true");
		// doingMap is static and keyed by the CRC32 of the body, so marking this body as in
		// progress makes consume back off without running the handler; clearing it in finally
		// keeps the mark from leaking into other tests.
		MessageDefendRedoHandler.doingMap.put(HashUtil.crc32Code(handled.getBody()), true);
		try {
			assertEquals(Action.ReconsumeLater, listener.consume(handled, null));
		} finally {
			MessageDefendRedoHandler.doingMap.clear();
		}
		// Only the PAY message reached the handler: refund matched nothing, and the in-progress
		// message was skipped.
		assertEquals(1, executed.size());
		assertEquals(Action.ReconsumeLater, listener.consume(message("order", "state", "true", "file", new File("order.txt")), null));

		// without a converter; a failed handler is not hidden by a later one that succeeds
		Map<String, Map<String, Object>> tagHandlerMap = new LinkedHashMap<String, Map<String, Object>>();
		tagHandlerMap.put("order", Collections.<String, Object>singletonMap("state", "false"));
		tagHandlerMap.put("*", Collections.<String, Object>emptyMap());
		listener = aliyunListener(executed, tagHandlerMap);
		// pay matches only "*", so one handler runs; order matches both keys, so two run, and the
		// first fails because its conf state is false.
		assertEquals(Action.CommitMessage, listener.consume(message("pay", "state", "true"), null));
		assertEquals(Action.ReconsumeLater, listener.consume(message("order", "state", "true"), null));
		// The earlier 1, plus 1 for pay and 2 for order, gives 4, so the message with a File body
		// never reached the handler.
		assertEquals(4, executed.size());
		assertEquals(Action.ReconsumeLater, listener.consume(message("pay", "state", "true", "file", new File("order.txt")), null));
	}

	@Test
	public void anAliyunCheckerAndExecuterMapTheirAnswerToTheTransactionStatus() {
		AbstractTransactionChecker<HashMap<String, Object>> checker = new AbstractTransactionChecker<HashMap<String, Object>>() {
			@Override
			protected boolean doCheck(Message msg) {
				// The answer comes from the body: state true commits, and anything else rolls
				// back.
				return "true".equals(getBody(msg).get("state"));
			}
		};
		assertEquals(TransactionStatus.CommitTransaction, checker.check(message("order", "state", "true")));
		assertEquals(TransactionStatus.RollbackTransaction, checker.check(message("order", "state", "false")));

		AbstractTransactionExecuter<HashMap<String, Object>> executer = new AbstractTransactionExecuter<HashMap<String, Object>>() {
			@Override
			protected boolean doExecute(Message msg, Object arg) {
				// A non-Boolean arg throws ClassCastException on this cast, and the executer
				// reports that as Unknow, as the second assertion below shows.
				return (Boolean) arg;
			}

			@Override
			protected HashMap<String, Object> getBody(Message msg) {
				return getBody(msg, false);
			}
		};
		assertEquals(TransactionStatus.CommitTransaction, executer.execute(message("order"), true));
		assertEquals(TransactionStatus.Unknow, executer.execute(message("order"), "not an answer"));
	}
}
