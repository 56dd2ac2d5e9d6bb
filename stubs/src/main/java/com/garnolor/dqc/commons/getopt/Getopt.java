// Stand-in for the platform's command-line parser (com.garnolor.dqc.commons.getopt.Getopt).
package com.garnolor.dqc.commons.getopt;

import com.garnolor.dqc.commons.util.reflect.BeanUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command-line switches bound to a bean. Each getter of the bean marked with {@link OptionName}
 * defines a switch; the matching setter receives its value, converted like an XML attribute by
 * {@link BeanUtil#convertValue(String, Class)} (enum names ignore case). Switches are written
 * {@code -name=value}; a boolean switch may be written {@code -name} alone, meaning true.
 */
public class Getopt {

	/**
	 * Applies the switches in args to bean and returns the other (positional) arguments in their
	 * order. An argument is a switch when it starts with '-' and is longer than one character.
	 */
	public static String[] getopt(String[] args, Object bean) throws GetoptException {
		Map<String, Method> setters = new HashMap<>();
		for (Method getter : bean.getClass().getMethods()) {
			OptionName option = getter.getAnnotation(OptionName.class);
			if (option == null) {
				continue;
			}
			String property = getter.getName().substring(getter.getName().startsWith("is") ? 2 : 3);
			try {
				setters.put(option.value(), bean.getClass().getMethod("set" + property, getter.getReturnType()));
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException("No setter for switch -" + option.value() + " in " + bean.getClass().getName());
			}
		}
		List<String> rest = new ArrayList<>();
		for (String arg : args) {
			if (!arg.startsWith("-") || arg.length() == 1) {
				rest.add(arg);
				continue;
			}
			int eq = arg.indexOf('=');
			String name = eq < 0 ? arg.substring(1) : arg.substring(1, eq);
			Method setter = setters.get(name);
			if (setter == null) {
				throw new GetoptException("Unknown switch -" + name);
			}
			Class<?> type = setter.getParameterTypes()[0];
			String value = eq < 0 ? null : arg.substring(eq + 1);
			if (value == null) {
				if (type != boolean.class && type != Boolean.class) {
					throw new GetoptException("Switch -" + name + " needs a value");
				}
				value = "true";
			}
			try {
				setter.invoke(bean, BeanUtil.convertValue(value, type));
			} catch (Exception e) {
				throw new GetoptException("Invalid value '" + value + "' of switch -" + name);
			}
		}
		return rest.toArray(new String[0]);
	}
}
