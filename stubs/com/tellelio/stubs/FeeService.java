/*
 * Stand-in for a third-party system's HSF service, which cannot be had here: its execute method takes
 * the request map and answers a map computed from it, fee = amount * rate (rounded to cents).
 */
package com.tellelio.stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class FeeService implements FeeCalculator {

	@Override
	public Map<String, Object> execute(Map<String, Object> request) {
		BigDecimal amount = new BigDecimal(String.valueOf(request.get("amount")));
		BigDecimal rate = new BigDecimal(String.valueOf(request.get("rate")));
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("transCode", request.get("transCode"));
		response.put("fee", amount.multiply(rate).setScale(2, RoundingMode.HALF_UP).toPlainString());
		response.put("respCode", "0000");
		return response;
	}
}

/**
 * The third-party service's interface.
 */
interface FeeCalculator {

	Map<String, Object> execute(Map<String, Object> request);
}
