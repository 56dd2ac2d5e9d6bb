// Stand-in for the platform's request-parameter binder (com.garnolor.dqc.commons.beanwriter.MapReflectionUtils).
package com.garnolor.dqc.commons.beanwriter;

import com.garnolor.dqc.commons.util.reflect.BeanUtil;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Binds request parameters to bean setters.
 */
public class MapReflectionUtils {

	/**
	 * For each parameter, calls the bean's setter of that name (parameter "issueType" calls
	 * setIssueType) with the first value, converted by {@link BeanUtil#convertValue(String, Class)}.
	 * Parameters whose name starts with prefix, and parameters without a setter, are skipped.
	 */
	public static void setupBean(Map<String, String[]> params, Object bean, String prefix) throws Exception {
		for (Map.Entry<String, String[]> param : params.entrySet()) {
			String name = param.getKey();
			String[] values = param.getValue();
			if (name.isEmpty() || (prefix != null && name.startsWith(prefix)) || values == null || values.length == 0) {
				continue;
			}
			String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (Method m : bean.getClass().getMethods()) {
				if (m.getName().equals(setterName) && m.getParameterCount() == 1) {
					m.invoke(bean, values[0] == null ? null : BeanUtil.convertValue(values[0], m.getParameterTypes()[0]));
					break;
				}
			}
		}
	}
}
