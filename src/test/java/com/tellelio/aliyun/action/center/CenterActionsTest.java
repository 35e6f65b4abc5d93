/*
 * Runs sample center-action BLs of example.xml through Main.run and checks their result codes and
 * the data map they leave behind. JUnit creates a new instance for each test method, so each test
 * gets a fresh dataMap.
 */
package com.tellelio.aliyun.action.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellelio.core.exception.ActionException;
import com.tellelio.example.Main;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The center actions, each through its sample BL in example.xml.
 */
public class CenterActionsTest {

	private final Map<String, Object> dataMap = new HashMap<String, Object>();

	@Test
	public void amtCmpComparesTheTwoAmountFields() throws Exception {
		assertEquals(1, Main.run(dataMap, "amtCmp", "amt1=10.5", "amt2=3"));
		// Amounts compare by value: 10.5 against 3 gives 1, and 2.00 against 3 gives -1.
		assertEquals(-1, Main.run(dataMap, "amtCmp", "amt1=2.00", "amt2=3"));
	}

	@Test
	public void amtCmpWithoutAmtField1Fails() throws Exception {
		try {
			Main.run(dataMap, "amtCmpNoConf", "amt1=1", "amt2=2");
			fail();
		} catch (ActionException e) {
			assertEquals("amtField1 is null", e.getMessage());
		}
	}

	@Test
	public void cleanFieldsBlanksTheListedFieldsOnly() throws Exception {
		assertEquals(0, Main.run(dataMap, "cleanFields", "name=Li", "phone=123", "city=Hangzhou"));
		assertEquals("", dataMap.get("name"));
		assertEquals("", dataMap.get("phone"));
		assertEquals("Hangzhou", dataMap.get("city"));
	}

	@Test
	public void emptyProcessReturnsZero() throws Exception {
		assertEquals(0, Main.run(dataMap, "empty"));
	}

	@Test
	public void serialNumberIsPrefixTimestampAndTenDigits() throws Exception {
		assertEquals(0, Main.run(dataMap, "serialNumber"));
		// The serial number is used as the assertion message, so a mismatch shows it; the pattern
		// is SN, 17 digits, an underscore and 10 digits.
		assertTrue((String) dataMap.get("serialNo"), ((String) dataMap.get("serialNo")).matches("SN\\d{17}_\\d{10}"));
	}
}
