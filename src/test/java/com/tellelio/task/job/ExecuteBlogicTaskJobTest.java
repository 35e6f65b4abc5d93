/*
 * Exercises the BL engine through Main in three ways: a BusinessLogic built in code and registered
 * as a Spring singleton, a configured BL run with a field override, and DataMap rejecting an
 * unknown field.
 */
package com.tellelio.task.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.example.Main;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The BL engine and the data map it runs on.
 */
public class ExecuteBlogicTaskJobTest {

	/**
	 * Pairs the arguments as key then value, so it needs an even count. LinkedHashMap keeps the
	 * pairs in the order given.
	 */
	private static Map<String, String> step(String... conf) {
		Map<String, String> step = new LinkedHashMap<String, String>();
		for (int i = 0; i < conf.length; i += 2) {
			step.put(conf[i], conf[i + 1]);
		}
		return step;
	}

	@Test
	public void stepsRunInOrderUntilOneReturnsNonZero() throws Exception {
		BusinessLogic bl = new BusinessLogic();
		bl.setFields(step("a", "5", "b", "3", "c", "x"));
		// Clearing c makes it "", comparing a=5 with b=3 returns 1, and the third step, which
		// would clear a, never runs.
		bl.setSteps(Arrays.asList(step("action", "cleanFieldsValueAction", "fieldName", "c"),
				step("action", "amtCmpAction", "amtField1", "a", "amtField2", "b"),
				step("action", "cleanFieldsValueAction", "fieldName", "a")));
		((ConfigurableApplicationContext) Main.start()).getBeanFactory().registerSingleton("engineTestBl", bl);

		// Starts empty, so the asserted values can only come from the BL's own fields.
		Map<String, Object> dataMap = new HashMap<String, Object>();
		assertEquals(1, Main.run(dataMap, "engineTestBl"));
		assertEquals("", dataMap.get("c"));
		assertEquals("5", dataMap.get("a"));
	}

	@Test
	public void aRunLeavesTheDefaultDataMapAsItWas() throws Exception {
		// The override city=Hangzhou applies to this run only. The BL's default data map must
		// still hold "" afterwards.
		Main.run(new HashMap<String, Object>(), "cleanFields", "city=Hangzhou");
		assertEquals("", Main.start().getBean("cleanFields", BusinessLogic.class).getDefaultDataMap().getElementValue("city"));
	}

	@Test
	public void settingAFieldThatIsNotThereFails() {
		try {
			new DataMap().setElementValue("missing", "x");
			fail();
		} catch (BaseException e) {
			assertEquals("数据域[missing]不存在", e.getMessage());
		}
	}
}
