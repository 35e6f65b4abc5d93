/*
 * Calls BlExecuteUtil from this package directly on sample BLs, after starting the shared context
 * once. The tests show how the state field, a mappingId and the fail-stop flag decide the returned
 * code.
 */
package com.tellelio.special.utils;

import static org.junit.Assert.assertEquals;

import com.tellelio.example.Main;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BlExecuteUtil (aliyun, and the special executeBlogic) on the sample BLs of example.xml.
 */
public class BlExecuteUtilTest {

	@BeforeClass
	public static void start() throws Exception {
		Main.start();
	}

	private static Map<String, Object> params(String... fields) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1]);
		}
		return params;
	}

	@Test
	public void theStateFieldDecidesTheResult() throws Exception {
		// state "true" gives 0, any other value such as "no" gives 1, and an empty bid also gives
		// 1.
		assertEquals(0, BlExecuteUtil.execute("mqReceived", null, params("state", "true"), "state"));
		assertEquals(1, BlExecuteUtil.execute("mqReceived", null, params("state", "no"), "state"));
		assertEquals(1, BlExecuteUtil.execute("", null, params(), "state"));
	}

	@Test
	public void withAMappingIdTheParamsAreUnformattedFirst() {
		Map<String, Object> message = params("amt", "abc");
		// txLocal compares amount with limit: only the amount mapped from "amt" makes it fail
		assertEquals(0, BlExecuteUtil.execute(Arrays.asList("txLocal"), null, message, null));
		assertEquals(1, BlExecuteUtil.execute(Arrays.asList("txLocal"), Arrays.asList("order"), message, null));
	}

	@Test
	public void aListStopsAtTheFirstFailureWhenFailStop() {
		Map<String, Object> params = params("state", "false");
		assertEquals(1, BlExecuteUtil.execute(Arrays.asList("mqReceived", "nonexistentBl"), null, params, "state", true));
		// With state false, mqReceived fails, and nonexistentBl fails too. Stopping at the first
		// failure returns 1, while going on to the end returns 2.
		assertEquals(2, BlExecuteUtil.execute(Arrays.asList("mqReceived", "nonexistentBl"), null, params, "state", false));
	}

	@Test
	public void theSpecialExecuteBlogicReadsTheStateField() throws Exception {
		assertEquals(0, BlExecuteUtil.executeBlogic("txCheck", "order", params("amt", "1"), "state"));
		// The run through mapping order ends with 0, and with no mapping a state of false gives 1.
		assertEquals(1, BlExecuteUtil.executeBlogic("txCheck", null, params("state", "false"), "state"));
	}
}
