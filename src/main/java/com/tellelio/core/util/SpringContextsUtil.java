/*
 * Static bean lookup by name. Spring calls setApplicationContext on this bean, and from then on
 * any class can fetch beans through it. Calls made before that throw NullPointerException, and the
 * last context set is the one used.
 */
package com.tellelio.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有spring上下文，按名称取得bean.
 */
public class SpringContextsUtil implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	public static Object getBean(String name) throws BeansException {
		return applicationContext.getBean(name);
	}

	public static <T> T getBean(String name, Class<T> requiredType) throws BeansException {
		return applicationContext.getBean(name, requiredType);
	}
}
