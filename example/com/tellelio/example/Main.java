package com.tellelio.example;

import com.tellelio.core.exception.BaseException;
import com.tellelio.stubs.LocalMqServer;
import com.tellelio.task.job.ExecuteBlogicTaskJob;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The host's part: starts the MQ server stand-in, loads example.xml and runs the BL named by the first
 * argument on a data map filled from field=value arguments, as the tellelio platform would; prints the
 * result code and the data map, then waits a few seconds for the MQ listeners before it exits.
 */
public class Main {

	private static ApplicationContext context;

	public static synchronized ApplicationContext start() throws Exception {
		if (null == context) {
			LocalMqServer.start("BACKEND_TOPIC", "BACKEND_ENCRYPT_TOPIC", "BACKEND_TEXT_TOPIC");
			context = new ClassPathXmlApplicationContext("example.xml");
		}
		return context;
	}

	/**
	 * Runs the BL bid on field=value arguments, as the command line does.
	 * @param dataMap receives the BL's data map after the run
	 * @return the BL's result code
	 */
	public static int run(Map<String, Object> dataMap, String bid, String... fields) throws Exception {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (String argument : fields) {
			String[] field = argument.split("=", 2);
			params.put(field[0], field.length > 1 ? field[1] : "");
		}
		return start().getBean("executeBlogicTaskJob", ExecuteBlogicTaskJob.class).executeBlogic(dataMap, bid, params);
	}

	public static void main(String[] args) throws Exception {
		Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
		int exitCode = 0;
		try {
			System.out.println("result: " + run(dataMap, args[0], Arrays.copyOfRange(args, 1, args.length)));
			System.out.println("dataMap: " + dataMap);
		} catch (BaseException e) {
			System.out.println("error: " + e);
			exitCode = 1;
		}
		Thread.sleep(8000);
		System.exit(exitCode);
	}
}
