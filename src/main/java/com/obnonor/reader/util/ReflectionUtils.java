package com.obnonor.reader.util;

import java.lang.reflect.Method;

public class ReflectionUtils {
	/**
	 * Calls the target's public no-argument method by name, for methods that older platforms
	 * lack. Returns defaultValue if the method is missing, fails or returns null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T callWithDefault(Object target, String methodName, T defaultValue) {
		try {
			Method method = target.getClass().getMethod(methodName);
			Object result = method.invoke(target);
			if (result != null && defaultValue.getClass().isInstance(result)) {
				return (T) result;
			}
		} catch (Exception e) {
			// fall through to the default
		}
		return defaultValue;
	}
}
