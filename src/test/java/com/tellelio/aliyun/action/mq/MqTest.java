/*
 * Drives the MQ send actions and mqHandle end to end. Messages pass through the local MQ server to
 * the context's listeners, and start redirects their tag "test" handler to a BL that records each
 * received data map in RECEIVED. The context and RECEIVED are shared by every test, so each test
 * instance stamps its messages with its own random orderNo and looks only at those records.
 * received polls for them, count tallies fields across them, and assertTheMappingErrorFailsTheSend
 * checks the failure path of actions that take a mappingId.
 */
package com.tellelio.aliyun.action.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.tellelio.adapter.mq.listener.AbstractMessageListener;
import com.tellelio.aliyun.action.mq.AbstractSendMQAction.MQSendMethod;
import com.tellelio.aliyun.action.mq.AbstractSendMQAction.ProducerType;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.DataChangeException;
import com.tellelio.core.flow.action.IAction;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.example.Main;
import com.tellelio.special.MqSendHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The MQ jobs end to end, against the MQ server stand-in: the send actions and mqHandle send with tag "test",
 * which the listeners of example.xml hand to a BL that records what it receives.
 */
public class MqTest {

	/**
	 * Listener threads write to it while the test thread reads it, hence a copy-on-write list; it
	 * is never cleared, so only the orderNo filter separates the tests.
	 */
	private static final List<Map<String, Object>> RECEIVED = new CopyOnWriteArrayList<Map<String, Object>>();

	private static ConfigurableApplicationContext context;

	/**
	 * A new value for each test method, so records left over from earlier tests never match.
	 */
	private final String orderNo = UUID.randomUUID().toString();

	private final Map<String, Object> dataMap = new HashMap<String, Object>();

	@BeforeClass
	public static void start() throws Exception {
		context = (ConfigurableApplicationContext) Main.start();
		// Copies every data field through ContextMapChangeUtil.putDataElement2Map and adds the
		// BL's logic path under "bl", which lets tests tell which listener delivered a message;
		// returning 0 reports success.
		IAction record = (blogicContext, confMap) -> {
			Map<String, Object> received = new HashMap<String, Object>();
			for (Object field : blogicContext.getDataMap().keySet()) {
				ContextMapChangeUtil.putDataElement2Map(received, (String) field, blogicContext.getDataMap().get(field));
			}
			received.put("bl", blogicContext.getLogicPath());
			RECEIVED.add(received);
			return 0;
		};
		BusinessLogic recordBl = new BusinessLogic();
		// A one-step BL whose only step names the bean mqTestRecord, which is registered just
		// after.
		recordBl.setSteps(Collections.singletonList(Collections.singletonMap("action", "mqTestRecord")));
		context.getBeanFactory().registerSingleton("mqTestRecord", record);
		for (String listener : new String[] {"contextFieldsMessageListener", "contextFieldsDecryptionMessageListener"}) {
			context.getBeanFactory().registerSingleton(listener + "Bl", recordBl);
			// getTagHandlerMap returns the listener's own map, so this put changes live routing:
			// tag "test" now runs the BL named after the listener, and that name is the "bl" value
			// the tests count.
			context.getBean(listener, AbstractMessageListener.class).getTagHandlerMap()
					.put("test", Collections.<String, Object>singletonMap("bid", listener + "Bl"));
		}
	}

	/**
	 * Waits for count messages with this test's orderNo.
	 */
	private List<Map<String, Object>> received(int count) throws InterruptedException {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		// At most 300 passes of 100 ms, about 30 seconds. found is rebuilt from a snapshot on each
		// pass, and the loop ends as soon as count records have arrived.
		for (int i = 0; i < 300 && found.size() < count; i++) {
			Thread.sleep(100);
			found.clear();
			for (Map<String, Object> message : RECEIVED) {
				if (orderNo.equals(message.get("orderNo"))) {
					found.add(message);
				}
			}
		}
		// The count must match exactly, so one record more than expected also fails.
		assertEquals(count, found.size());
		return found;
	}

	/**
	 * @return how many messages hold key, with this value when it is not null
	 */
	private static int count(List<Map<String, Object>> messages, String key, Object value) {
		int count = 0;
		for (Map<String, Object> message : messages) {
			// A null value counts every message that holds key with any non-null value; for
			// example, count(messages, "payerName", null) returning 0 means no message carries
			// payerName.
			count += null != message.get(key) && (null == value || value.equals(message.get(key))) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Runs each action with mappingId "none", which names no message definition: the mapping error fails the send.
	 */
	private static void assertTheMappingErrorFailsTheSend(DataMap confMap, String... actions) throws Exception {
		// This overwrites the caller's confMap, so callers set the other keys first.
		confMap.put("mappingId", "none");
		BlogicContext blogicContext = new BlogicContext();
		blogicContext.setDataMap(new DataMap());
		for (String action : actions) {
			try {
				context.getBean(action, IAction.class).execute(blogicContext, confMap);
				// fail throws an AssertionError, which the DataChangeException catch does not
				// swallow; its message names the action that did not throw.
				fail(action);
			} catch (DataChangeException e) {
				// no message with a partial body
			}
		}
	}

	@Test
	public void sendMQActionSendsTheConfBody() throws Exception {
		Properties properties = new Properties();
		// Copies the shared producer properties into a new object, so setting GROUP_ID for this
		// consumer leaves the bean unchanged.
		properties.putAll((Properties) context.getBean("producerProperties", Map.class).get("producer"));
		properties.put("GROUP_ID", "GID_TEST_TEXT");
		List<Object> bodies = new CopyOnWriteArrayList<Object>();
		Consumer consumer = ONSFactory.createConsumer(properties);
		// Subscribing with orderNo as the tag expression limits this consumer to the messages of
		// this run, whose tag is set from orderNo below.
		consumer.subscribe("BACKEND_TEXT_TOPIC", orderNo, (message, consumeContext) -> {
			bodies.add(SerializationUtils.deserialize(message.getBody()));
			return Action.CommitMessage;
		});
		consumer.start();
		try {
			assertEquals(0, Main.run(dataMap, "sendMq", "tag=" + orderNo));
			for (int i = 0; i < 300 && bodies.size() < 2; i++) {
				Thread.sleep(100);
			}
			assertTrue(bodies.toString(), bodies.contains("hello") && bodies.contains("hello again"));
		} finally {
			// Shut down in finally, so the extra consumer does not outlive a failing test.
			consumer.shutdown();
		}
	}

	@Test
	public void contextFieldsSendMQActionSendsTheDataFieldsPlainAndEncrypted() throws Exception {
		assertEquals(0, Main.run(dataMap, "mqFields", "tag=test", "orderNo=" + orderNo, "payerName=Li"));
		List<Map<String, Object>> messages = received(3);
		// Only one of the three records comes from the decryption listener's BL, so the other two
		// came through the plain listener.
		assertEquals(2, count(messages, "payerName", "Li"));
		assertEquals(1, count(messages, "bl", "contextFieldsDecryptionMessageListenerBl"));
		assertEquals(3, count(messages, "amount", "10.00"));
	}

	@Test
	public void contextFieldsSendNormalMQActionSendsByEachMethodAndByMapping() throws Exception {
		assertEquals(0, Main.run(dataMap, "mqNormal", "tag=test", "orderNo=" + orderNo));
		// Six records, five of them through the plain listener, leave exactly one from the
		// decryption listener; one record carries amt 10.00.
		List<Map<String, Object>> messages = received(6);
		assertEquals(5, count(messages, "bl", "contextFieldsMessageListenerBl"));
		assertEquals(1, count(messages, "amt", "10.00"));
		try {
			// An empty topic argument is rejected as a null topic.
			Main.run(dataMap, "mqNormal", "topic=");
			fail();
		} catch (ActionException e) {
			assertEquals("topic为null", e.getMessage());
		}
		// Calls the action beans directly with a bare conf, to reach the mapping failure without a
		// BL.
		DataMap confMap = new DataMap();
		confMap.put("producer", "producer");
		confMap.put("topic", "BACKEND_TOPIC");
		confMap.put("tag", "test");
		assertTheMappingErrorFailsTheSend(confMap, "contextFieldsSendNormalMQAction", "specialContextFieldsSendNormalMQAction");
	}

	@Test
	public void specialContextFieldsSendNormalMQActionAddsTheCommonHeader() throws Exception {
		assertEquals(0, Main.run(dataMap, "mqNormalSpecial", "tag=test", "orderNo=" + orderNo));
		List<Map<String, Object>> messages = received(2);
		assertEquals(2, count(messages, "version", "001"));
		assertEquals(1, count(messages, "amt", "10.00"));
		assertEquals(0, count(messages, "payerName", null));
	}

	@Test
	public void transactionMessagesCommitByTheExecuterOrByTheCheckerWhenUnknown() throws Exception {
		assertEquals(0, Main.run(dataMap, "mqTx", "tag=test", "orderNo=" + orderNo));
		// With state false the special transaction BL returns 1, and as received(2) below shows,
		// no message from that run is delivered.
		assertEquals(1, Main.run(dataMap, "mqTxSpecial", "tag=test", "orderNo=" + orderNo, "state=false"));
		// a local transaction in error is unknown: the checker's txCheck commits it on check-back
		assertEquals(0, Main.run(dataMap, "mqTxSpecial", "tag=test", "orderNo=" + orderNo, "amount=abc"));
		List<Map<String, Object>> messages = received(2);
		// Both delivered messages carry the check bid txCheck, and only the amount=abc run carries
		// amount abc.
		assertEquals(2, count(messages, "MQ_check_bid", "txCheck"));
		assertEquals(1, count(messages, "amount", "abc"));

		DataMap confMap = new DataMap();
		confMap.put("producer", "txProducer");
		confMap.put("topic", "BACKEND_TOPIC");
		confMap.put("tag", "test");
		try {
			// Without checker and checkBid, the transaction action refuses to send.
			context.getBean("contextFieldsSendTransactionMQAction", IAction.class).execute(new BlogicContext(), confMap);
			fail();
		} catch (ActionException e) {
			assertEquals("checkerBid为null", e.getMessage());
		}
		confMap.put("checker", "mqBlTransactionChecker");
		confMap.put("checkBid", "txCheck");
		confMap.put("executer", "mqBlLocalTransactionExecuter");
		// With checker, checkBid and executer set, only the unknown mappingId is left to fail the
		// send.
		assertTheMappingErrorFailsTheSend(confMap, "contextFieldsSendTransactionMQAction", "specialContextFieldsSendTransactionMQAction");
	}

	@Test
	public void mqHandleSendsByEachMethodAndSendsTransactions() throws Exception {
		MqSendHandle mqHandle = context.getBean("mqHandle", MqSendHandle.class);
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("orderNo", orderNo);
		for (MQSendMethod method : new MQSendMethod[] {MQSendMethod.SYNC, MQSendMethod.ASYNC, MQSendMethod.ONEWAY,
				MQSendMethod.DELAY, MQSendMethod.DEFINITE}) {
			// The same body map is reused, with method naming each message's send method so the
			// five can be counted.
			body.put("method", method.name());
			mqHandle.send(mqHandle.getSender(method, "producer"), null, "BACKEND_TOPIC", "test", body, method, 0);
		}
		DataMap confMap = new DataMap();
		// Conf and data map go to the executer as its arg pair, the shape
		// BlLocalTransactionExecuter also takes in MqHandlersTest.
		confMap.put("executer", "BlLocalTransactionExecuter");
		confMap.put("executerBid", "txLocal");
		confMap.put("executerResultField", "state");
		DataMap txDataMap = new DataMap();
		txDataMap.put("state", "true");
		txDataMap.put("amount", "1");
		txDataMap.put("limit", "100");
		txDataMap.put("orderNo", orderNo);
		txDataMap.put("transFlow", "");
		// Builds the transaction body through mapping order; the check bid txCheck ends up in it
		// as MQ_check_bid, which is counted below.
		HashMap<String, Object> txBody = mqHandle.createMsgDataTx(txDataMap, "order", null, "txCheck", "state");
		mqHandle.sendTx(mqHandle.getSender(MQSendMethod.TRANSACTION, "txProducer", "BlTransactionChecker"), null,
				"BACKEND_TOPIC", "test", txBody, MQSendMethod.TRANSACTION, 0, new DataMap[] {confMap, txDataMap});
		List<Map<String, Object>> messages = received(6);
		// Five bodies carry method and one carries the check bid, six records in all.
		assertEquals(5, count(messages, "method", null));
		assertEquals(1, count(messages, "MQ_check_bid", "txCheck"));

		// With a null mappingId and the field list orderNo||state, only those fields are copied,
		// and the common header version 001 is added.
		HashMap<String, Object> fields = mqHandle.createMsgData(txDataMap, null, "orderNo||state");
		assertEquals("001", fields.get("version"));
		assertEquals("true", fields.get("state"));
		assertFalse(fields.containsKey("amount"));
		try {
			mqHandle.createMsgData(txDataMap, "none", null);
			fail();
		} catch (DataChangeException e) {
			// no partial body
		}
		try {
			mqHandle.createMsgDataTx(txDataMap, "none", null, "txCheck", "state");
			fail();
		} catch (DataChangeException e) {
			// no partial body
		}
	}

	@Test
	public void theSendMethodAndProducerTypeFollowTheConf() {
		// The send method is looked up by its code string, and an unknown code falls back to SYNC;
		// TRANSACTION maps to a transaction producer, while DELAY uses a normal one.
		assertEquals(MQSendMethod.DELAY, MQSendMethod.get("4"));
		assertEquals(MQSendMethod.SYNC, MQSendMethod.get("x"));
		assertEquals(ProducerType.TRANSACTION, ProducerType.get(MQSendMethod.TRANSACTION));
		assertEquals(ProducerType.NORMAL, ProducerType.get(MQSendMethod.DELAY));
	}

	@Test
	public void transactionProducersAreCachedByProducerAndChecker() throws Exception {
		ContextFieldsSendTransactionMQAction action = context.getBean("contextFieldsSendTransactionMQAction",
				ContextFieldsSendTransactionMQAction.class);
		Object producer = action.getProducer(ProducerType.TRANSACTION, "txProducer", "mqBlTransactionChecker");
		// The same producer name and checker give back the same instance, and a transaction
		// producer cannot be created without a checker.
		assertSame(producer, action.getProducer(ProducerType.TRANSACTION, "txProducer", "mqBlTransactionChecker"));
		try {
			action.getProducer(ProducerType.TRANSACTION, "txProducer");
			fail();
		} catch (ActionException e) {
			assertEquals("创建事务MQ生产者时，未指定回查的checker", e.getMessage());
		}
	}
}
