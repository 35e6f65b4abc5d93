/*
 * Stand-in for the Aliyun MQ (ONS) server, which cannot be had here: an Apache RocketMQ name server
 * and broker started in this JVM on 127.0.0.1. The ONS client reaches it through NAMESRV_ADDR,
 * which example.xml reads from the system property "mq.namesrv" set by start(). As in the Aliyun
 * console, topics are created before the clients start, so a consumer finds its route and the broker at once.
 */
package com.tellelio.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class LocalMqServer {

	private static String namesrvAddr;

	/**
	 * Starts the name server and the broker once per JVM, with the given topics.
	 * @return the name server's address, 127.0.0.1:port
	 */
	public static synchronized String start(String... topics) throws Exception {
		if (null != namesrvAddr) {
			return namesrvAddr;
		}
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
		final File dir = Files.createTempDirectory("local-mq").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> UtilAll.deleteFile(dir)));

		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(new File(dir, "kvConfig.json").getPath());
		namesrvConfig.setConfigStorePath(new File(dir, "namesrv.properties").getPath());
		NettyServerConfig namesrvNettyConfig = new NettyServerConfig();
		namesrvNettyConfig.setListenPort(freePort(0));
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNettyConfig);
		namesrv.initialize();
		namesrv.start();
		String addr = "127.0.0.1:" + namesrvNettyConfig.getListenPort();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setRocketmqHome(dir.getPath());
		brokerConfig.setNamesrvAddr(addr);
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setAutoCreateTopicEnable(true);
		brokerConfig.setAutoCreateSubscriptionGroup(true);
		brokerConfig.setTransactionCheckInterval(3000);
		brokerConfig.setTransactionTimeOut(3000);
		// the broker listens on port p, p-2 (VIP channel) and p+1 (HA)
		int port = freePort(0);
		while (freePort(port - 2) < 0 || freePort(port + 1) < 0) {
			port = freePort(0);
		}
		NettyServerConfig brokerNettyConfig = new NettyServerConfig();
		brokerNettyConfig.setListenPort(port);
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(dir.getPath());
		storeConfig.setStorePathCommitLog(new File(dir, "commitlog").getPath());
		storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
		storeConfig.setMappedFileSizeConsumeQueue(20 * 10000);
		storeConfig.setHaListenPort(port + 1);
		BrokerController broker = new BrokerController(brokerConfig, brokerNettyConfig, new NettyClientConfig(), storeConfig);
		broker.initialize();
		broker.start();
		for (String topic : topics) {
			broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
		}
		broker.registerBrokerAll(true, false, true);

		namesrvAddr = addr;
		System.setProperty("mq.namesrv", addr);
		return addr;
	}

	/**
	 * @return the port (a free one for 0) when it can be bound on 127.0.0.1, else -1
	 */
	private static int freePort(int port) {
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		} catch (IOException e) {
			return -1;
		}
	}
}
