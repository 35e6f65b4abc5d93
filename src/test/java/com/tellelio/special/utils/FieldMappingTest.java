/*
 * Checks that the "order" mapping turns a flat data map into a message and back, once into a plain
 * nested Map with FieldMappingUtil and once into a DataMap with FieldMapping4IFPUtil. Main.start
 * runs once before any test, and each test reads the same five input fields.
 */
package com.tellelio.special.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tellelio.core.data.DataMap;
import com.tellelio.example.Main;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FieldMappingUtil and FieldMapping4IFPUtil through the "order" message definitions and the common mappings of example.xml.
 */
public class FieldMappingTest {

	/**
	 * JUnit builds a new instance for each test method, so every test starts from a freshly filled
	 * map.
	 */
	private final DataMap dataMap = new DataMap();

	@BeforeClass
	public static void start() throws Exception {
		Main.start();
	}

	public FieldMappingTest() {
		dataMap.put("orderNo", "NO9");
		dataMap.put("amount", "12.50");
		dataMap.put("payerName", "Li");
		dataMap.put("payerAcct", "6222");
		// Left empty here, yet the formatted message must carry a transFlow shaped as CS, 17
		// digits, an underscore and 10 digits.
		dataMap.put("transFlow", "");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void formatAndUnformatAMap() throws Exception {
		Map<String, Object> message = new HashMap<String, Object>();
		FieldMappingUtil.format("order", dataMap, message);
		assertEquals("001", message.get("version"));
		assertTrue(((String) message.get("transFlow")).matches("CS\\d{17}_\\d{10}"));
		assertEquals("BACKEND", message.get("systemID"));
		assertEquals("12.50", message.get("amt"));
		assertEquals("Li", ((Map<String, Object>) message.get("payer")).get("name"));

		DataMap result = new DataMap();
		result.put("transFlow", "");
		// Changing amt to 13.00 shows that unformat reads the message rather than echoing the
		// original 12.50.
		message.put("amt", "13.00");
		FieldMappingUtil.unformat("order", result, message);
		assertEquals("13.00", result.getElementValue("amount"));
		assertEquals("6222", result.getElementValue("payerAcct"));
		// The transFlow written into the message during format must come back unchanged into the
		// result.
		assertEquals(message.get("transFlow"), result.getElementValue("transFlow"));
	}

	@Test
	public void formatAndUnformatADataMap() throws Exception {
		DataMap message = new DataMap();
		FieldMapping4IFPUtil.format("order", dataMap, message);
		assertEquals("001", message.getElementValue("version"));
		assertEquals("12.50", message.getElementValue("amt"));

		DataMap result = new DataMap();
		FieldMapping4IFPUtil.unformat("order", result, message);
		assertEquals("12.50", result.getElementValue("amount"));
		assertEquals("Li", result.getElementValue("payerName"));
	}
}
