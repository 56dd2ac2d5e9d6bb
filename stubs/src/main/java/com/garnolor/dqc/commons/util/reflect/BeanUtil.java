// Stand-in for the platform's XML-to-bean binder (com.garnolor.dqc.commons.util.reflect.BeanUtil).
package com.garnolor.dqc.commons.util.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Binds XML elements to JavaBeans and back. {@link #writeDown(Element, Object)} is the inverse of
 * {@link #setUpBean(Object, Element)}. The layout:
 * <ul>
 * <li>Properties are setX/getX (isX for booleans); the property name is the attribute or child
 * element name. The root element's own name is not checked.</li>
 * <li>A scalar value (String, primitives and their boxes, BigDecimal, enums by constant name, Date
 * in {@value #DATE_FORMAT}) is an attribute, or a child element whose trimmed text is the
 * value.</li>
 * <li>A nested bean is a child element. Its attribute {@code class} names the class to create
 * (needed for interfaces and abstract types), through the no-arg constructor. A property with a
 * getter but no setter has the bean the getter returns filled in place.</li>
 * <li>An array or {@code List<T>} is a wrapper element named after the property with one child
 * element per item (any tag name; {@code item} when written). Bean items may carry {@code class};
 * scalar items are the element text (not trimmed for Strings). An empty wrapper gives an empty
 * array or list.</li>
 * <li>Absent properties keep their defaults; an attribute or element matching no property is an
 * error.</li>
 * </ul>
 */
public class BeanUtil {
	private static final String CLASS_ATTRIBUTE = "class";
	private static final String ITEM = "item";
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * Fills bean from the attributes and child elements of element.
	 */
	public static void setUpBean(Object bean, Element element) throws ReflectionException {
		Map<String, Property> props = properties(bean.getClass());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (!CLASS_ATTRIBUTE.equals(a.getName())) {
				Property p = property(props, a.getName(), bean);
				p.set(bean, convert(a.getValue(), p.type, p, bean));
			}
		}
		for (Element child : children(element)) {
			Property p = property(props, child.getTagName(), bean);
			if (isScalar(p.type)) {
				p.set(bean, convert(child.getTextContent().trim(), p.type, p, bean));
			} else if (p.type.isArray() || p.type == List.class) {
				List<Object> items = new ArrayList<>();
				for (Element item : children(child)) {
					items.add(isScalar(p.itemType) ? convert(item.getTextContent(), p.itemType, p, bean) : readBean(item, p.itemType));
				}
				p.set(bean, p.type == List.class ? items : toArray(items, p.itemType));
			} else if (p.setter == null) {
				Object nested = p.get(bean);
				if (nested == null) {
					throw new ReflectionException("Property '" + p.name + "' of " + bean.getClass().getName() + " is null and cannot be set", null);
				}
				setUpBean(nested, child);
			} else {
				p.set(bean, readBean(child, p.type));
			}
		}
	}

	/**
	 * Writes bean into element: scalars as attributes, beans, arrays and lists as child elements.
	 * Properties with both a getter and a setter are written, plus getter-only nested beans; null
	 * values are left out.
	 */
	public static void writeDown(Element element, Object bean) throws ReflectionException {
		for (Property p : properties(bean.getClass()).values()) {
			if (p.getter == null || (p.setter == null ? !isInPlaceBean(p.type) : !p.type.isAssignableFrom(p.getter.getReturnType()))) {
				continue;
			}
			Object value = p.get(bean);
			if (value == null) {
				continue;
			}
			if (isScalar(p.type)) {
				element.setAttribute(p.name, toText(value));
			} else if (p.type.isArray() || p.type == List.class) {
				Element wrapper = addChild(element, p.name);
				Iterable<?> items = p.type.isArray() ? asList(value) : (List<?>) value;
				for (Object item : items) {
					if (item == null) {
						continue;
					}
					Element itemElement = addChild(wrapper, ITEM);
					if (isScalar(p.itemType)) {
						itemElement.setTextContent(toText(item));
					} else {
						writeBean(itemElement, item, p.itemType);
					}
				}
			} else {
				writeBean(addChild(element, p.name), value, p.type);
			}
		}
	}

	/**
	 * The value of text as type: String, primitive or boxed number, boolean or char, BigDecimal,
	 * enum (by constant name; if none matches exactly, ignoring case) or Date ({@value #DATE_FORMAT}).
	 * Text that does not fit the type throws IllegalArgumentException.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object convertValue(String text, Class<?> type) {
		if (type == String.class) {
			return text;
		}
		String s = text.trim();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(s);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(s);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(s);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(s);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(s);
		} else if (type == char.class || type == Character.class) {
			if (text.length() != 1) {
				throw new IllegalArgumentException("Not a single character: '" + text + "'");
			}
			return text.charAt(0);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(s);
		} else if (type == Date.class) {
			try {
				return new SimpleDateFormat(DATE_FORMAT).parse(s);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Not a date in the form " + DATE_FORMAT + ": '" + text + "'");
			}
		} else if (type.isEnum()) {
			for (Object constant : type.getEnumConstants()) {
				if (((Enum) constant).name().equals(s)) {
					return constant;
				}
			}
			for (Object constant : type.getEnumConstants()) {
				if (((Enum) constant).name().equalsIgnoreCase(s)) {
					return constant;
				}
			}
			throw new IllegalArgumentException("No constant '" + text + "' in " + type.getName());
		}
		throw new IllegalArgumentException("Unsupported value type " + type.getName());
	}

	private static Object convert(String text, Class<?> type, Property p, Object bean) throws ReflectionException {
		try {
			return convertValue(text, type);
		} catch (IllegalArgumentException e) {
			throw new ReflectionException("Invalid value of property '" + p.name + "' of " + bean.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	private static String toText(Object value) {
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		}
		return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
	}

	private static boolean isScalar(Class<?> type) {
		return type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class || type == Boolean.class
				|| type == Double.class || type == Float.class || type == Short.class || type == Character.class
				|| type == BigDecimal.class || type == Date.class || type.isEnum();
	}

	/** A getter-only property that setUpBean fills in place (a concrete bean class). */
	private static boolean isInPlaceBean(Class<?> type) {
		return !isScalar(type) && !type.isArray() && !type.isInterface() && !type.getName().startsWith("java");
	}

	/** Creates the bean described by element (its class attribute, else type) and fills it. */
	private static Object readBean(Element element, Class<?> type) throws ReflectionException {
		String className = element.getAttribute(CLASS_ATTRIBUTE);
		Object bean;
		try {
			Class<?> c = className.isEmpty() ? type : Class.forName(className, true, classLoader());
			if (!type.isAssignableFrom(c)) {
				throw new ReflectionException("Class " + className + " of element <" + element.getTagName() + "> is not a " + type.getName(), null);
			}
			Constructor<?> ctor = c.getDeclaredConstructor();
			ctor.setAccessible(true);
			bean = ctor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ReflectionException("Cannot create " + (className.isEmpty() ? type.getName() : className) + " for element <"
					+ element.getTagName() + ">", e);
		}
		setUpBean(bean, element);
		return bean;
	}

	/** Writes bean into element, with the class attribute when its class is not the declared one. */
	private static void writeBean(Element element, Object bean, Class<?> declared) throws ReflectionException {
		if (bean.getClass() != declared) {
			element.setAttribute(CLASS_ATTRIBUTE, bean.getClass().getName());
		}
		writeDown(element, bean);
	}

	private static ClassLoader classLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : BeanUtil.class.getClassLoader();
	}

	private static List<Element> children(Element element) {
		List<Element> ret = new ArrayList<>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				ret.add((Element) n);
			}
		}
		return ret;
	}

	private static Element addChild(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	private static Object toArray(List<Object> items, Class<?> itemType) {
		Object array = Array.newInstance(itemType, items.size());
		for (int i = 0; i < items.size(); i++) {
			Array.set(array, i, items.get(i));
		}
		return array;
	}

	private static List<Object> asList(Object array) {
		List<Object> ret = new ArrayList<>();
		for (int i = 0; i < Array.getLength(array); i++) {
			ret.add(Array.get(array, i));
		}
		return ret;
	}

	private static Property property(Map<String, Property> props, String name, Object bean) throws ReflectionException {
		Property p = props.get(name);
		if (p == null || (p.setter == null && (isScalar(p.type) || p.type.isArray() || p.type == List.class))) {
			throw new ReflectionException("Unknown property '" + name + "' of " + bean.getClass().getName(), null);
		}
		return p;
	}

	/** The bean properties of c by name, in name order. */
	private static Map<String, Property> properties(Class<?> c) {
		Map<String, Property> ret = new TreeMap<>();
		for (Method m : c.getMethods()) {
			if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.getDeclaringClass() == Object.class) {
				continue;
			}
			m.trySetAccessible();
			String n = m.getName();
			int params = m.getParameterCount();
			if (params == 0 && n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class
					|| params == 0 && n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
				ret.computeIfAbsent(decapitalize(n.substring(n.startsWith("is") ? 2 : 3)), Property::new).getter = m;
			} else if (params == 1 && n.startsWith("set") && n.length() > 3) {
				ret.computeIfAbsent(decapitalize(n.substring(3)), Property::new).setters.add(m);
			}
		}
		for (Property p : ret.values()) {
			p.resolveType();
		}
		return ret;
	}

	private static String decapitalize(String s) {
		if (s.length() > 1 && Character.isUpperCase(s.charAt(1)) && Character.isUpperCase(s.charAt(0))) {
			return s;
		}
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	/** One bean property: its accessors, its type and, for arrays and lists, the item type. */
	private static class Property {
		private final String name;
		private Method getter;
		private final List<Method> setters = new ArrayList<>();
		private Method setter;
		private Class<?> type;
		private Class<?> itemType;

		private Property(String name) {
			this.name = name;
		}

		private void resolveType() {
			// of overloaded setters, the one taking the getter's type wins
			for (Method m : setters) {
				if (setter == null || (getter != null && m.getParameterTypes()[0] == getter.getReturnType())) {
					setter = m;
				}
			}
			Type generic = setter != null ? setter.getGenericParameterTypes()[0] : getter.getGenericReturnType();
			type = setter != null ? setter.getParameterTypes()[0] : getter.getReturnType();
			if (type.isArray()) {
				itemType = type.getComponentType();
			} else if (type == List.class) {
				Type arg = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
				itemType = arg instanceof Class ? (Class<?>) arg
						: arg instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) arg).getRawType() : Object.class;
			}
		}

		private Object get(Object bean) throws ReflectionException {
			try {
				return getter.invoke(bean);
			} catch (ReflectiveOperationException e) {
				throw new ReflectionException("Cannot read property '" + name + "' of " + bean.getClass().getName(), e);
			}
		}

		private void set(Object bean, Object value) throws ReflectionException {
			try {
				setter.invoke(bean, value);
			} catch (ReflectiveOperationException | IllegalArgumentException e) {
				throw new ReflectionException("Cannot set property '" + name + "' of " + bean.getClass().getName(), e);
			}
		}
	}
}
