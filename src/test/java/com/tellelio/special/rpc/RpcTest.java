/*
 * Runs the rpc sample BLs of example.xml through Main.run. It checks the fields they copy back
 * into the data map, the reply of a map-based service, and the errors for a missing mappingId and
 * for a failing remote BL.
 */
package com.tellelio.special.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.FlowException;
import com.tellelio.example.Main;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * HsfFlowAction through the special RPCHandle, against the remote services' stand-ins of example.xml.
 */
public class RpcTest {

	private final Map<String, Object> dataMap = new HashMap<String, Object>();

	@Test
	public void flowServiceWithoutMappingCarriesTheHeaderFieldsAndCopiesTheResultBack() throws Exception {
		assertEquals(0, Main.run(dataMap, "rpcFlow"));
		// The flow reply sets orderNo starting with R and transFlow starting with CS, and the
		// header fields version and systemID come through into the data map.
		assertTrue(((String) dataMap.get("orderNo")).startsWith("R"));
		assertEquals("001", dataMap.get("version"));
		assertEquals("BACKEND", dataMap.get("systemID"));
		assertTrue(((String) dataMap.get("transFlow")).startsWith("CS"));
	}

	@Test
	public void flowServiceWithMappingSendsANewDataMapAndUnformatsTheReply() throws Exception {
		assertEquals(0, Main.run(dataMap, "rpcFlowMapping", "payerName=Li"));
		assertTrue(((String) dataMap.get("orderNo")).startsWith("R"));
		assertEquals("Li", dataMap.get("payerName"));
		// With a mapping the request is sent as a new data map, so the header field version does
		// not come back.
		assertFalse(dataMap.containsKey("version"));
	}

	@Test
	public void otherServiceMethodTakesAndAnswersAMap() throws Exception {
		assertEquals(0, Main.run(dataMap, "rpcFee", "amount=200"));
		assertEquals("1.20", dataMap.get("fee"));
		assertEquals("0000", dataMap.get("respCode"));
	}

	@Test
	public void otherServiceWithoutMappingIdFails() throws Exception {
		try {
			Main.run(dataMap, "rpcFeeNoMapping");
			fail();
		} catch (BaseException e) {
			assertEquals("mappingId can not be null.", e.getMessage());
		}
	}

	@Test
	public void aFailingRemoteBlEndsInAFlowException() throws Exception {
		try {
			Main.run(dataMap, "rpcFlowFail");
			fail();
		} catch (FlowException e) {
			// amtCmpNoConf is the BL that fails on a missing amtField1, and the error message
			// names it.
			assertEquals("exec remote bl error: amtCmpNoConf", e.getMessage());
		}
	}
}
