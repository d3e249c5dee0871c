// Stands in for the FenreNor framework: reads, writes, formats and parses the members of model objects.
package org.fenrenor.model;

import java.lang.annotation.Annotation;
import java.lang.reflect.*;
import java.math.*;
import java.text.*;
import java.time.*;
import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.fenrenor.util.*;
import org.hibernate.*;

public class Beans {

	private static final String DATE_FORMAT = "M/d/yyyy", DATE_TIME_FORMAT = "M/d/yyyy h:mm a";
	private static final String DATE_PARSE_FORMAT = "M/d/yy"; // Takes 2/25/91 as 1991, and 4 digit years as they are

	/** The value of a member path such as "address.street", null when a step of the path is null. A member without field is read by its getter. */
	public static Object get(Object bean, String path) {
		for (String name: path.split("\\.")) {
			if (bean == null) return null;
			bean = Hibernate.unproxy(bean);
			try {
				Field field = findField(bean.getClass(), name);
				bean = field != null ? field.get(bean) : getGetter(bean.getClass(), name).invoke(bean);
			}
			catch (InvocationTargetException ex) {
				throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new XavaException(ex.getCause().toString());
			}
			catch (ReflectiveOperationException ex) {
				throw new XavaException(ex.getMessage());
			}
		}
		return bean;
	}

	/**
	 * Sets a member path from its text. Embedded objects on the way are created, and a path that
	 * ends in the key of a reference ("customer.number") sets the reference to that entity.
	 */
	public static void set(Object bean, String path, String text) throws Exception {
		String [] names = path.split("\\.");
		for (int i = 0; i < names.length - 1; i++) {
			Field field = getField(bean.getClass(), names[i]);
			if (isEntity(field.getType())) {
				Object key = parse(text, getType(field.getType(), names[i + 1]));
				field.set(bean, key == null ? null : XPersistence.getManager().find(field.getType(), key));
				return;
			}
			if (field.get(bean) == null) field.set(bean, field.getType().getDeclaredConstructor().newInstance());
			bean = field.get(bean);
		}
		setValue(bean, names[names.length - 1], parse(text, getField(bean.getClass(), names[names.length - 1]).getType()));
	}

	/** Sets a member of a bean to a value, by its setter when it has one. */
	public static void setValue(Object bean, String name, Object value) throws Exception {
		Field field = getField(bean.getClass(), name);
		try {
			bean.getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), field.getType()).invoke(bean, value);
		}
		catch (NoSuchMethodException ex) {
			field.set(bean, value);
		}
	}

	/** The type of a member path, null when the class has no such member. */
	public static Class<?> getType(Class<?> type, String path) {
		Type generic = getGenericType(type, path);
		return generic instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) generic).getRawType() : (Class<?>) generic;
	}

	/** The class of the elements of a collection member. */
	public static Class<?> getElementType(Class<?> type, String path) {
		return (Class<?>) ((ParameterizedType) getGenericType(type, path)).getActualTypeArguments()[0];
	}

	/** A member without a field of its own, calculated by its getter. */
	public static boolean isCalculated(Class<?> type, String path) {
		int dot = path.lastIndexOf('.');
		Class<?> owner = dot < 0 ? type : getType(type, path.substring(0, dot));
		return owner != null && findField(owner, path.substring(dot + 1)) == null;
	}

	public static boolean isCollection(Class<?> type, String path) {
		Class<?> memberType = type == null ? null : getType(type, path);
		return memberType != null && Collection.class.isAssignableFrom(memberType);
	}

	/** The annotation of a member's field, null when it has none or no field. */
	public static <A extends Annotation> A getAnnotation(Class<?> type, String name, Class<A> annotation) {
		Field field = findField(type, name);
		return field == null ? null : field.getAnnotation(annotation);
	}

	private static Type getGenericType(Class<?> type, String path) {
		Type result = type;
		for (String name: path.split("\\.")) {
			if (!(result instanceof Class)) return null;
			Field field = findField((Class<?>) result, name);
			Method getter = field == null ? getGetter((Class<?>) result, name) : null;
			if (field == null && getter == null) return null;
			result = field != null ? field.getGenericType() : getter.getGenericReturnType();
		}
		return result;
	}

	private static Method getGetter(Class<?> type, String name) {
		String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix: new String [] { "get", "is" }) {
			try {
				return type.getMethod(prefix + property);
			}
			catch (NoSuchMethodException ex) {
			}
		}
		return null;
	}

	public static boolean isEntity(Class<?> type) {
		return type.isAnnotationPresent(Entity.class);
	}

	/** The name of the member annotated with @Id. */
	public static String getKeyName(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field: c.getDeclaredFields()) if (field.isAnnotationPresent(Id.class)) return field.getName();
		}
		throw new XavaException("No @Id in " + type.getName());
	}

	public static String format(Object value) {
		if (value == null) return "";
		if (value instanceof java.sql.Timestamp) return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(value);
		if (value instanceof java.util.Date) return new SimpleDateFormat(DATE_FORMAT).format(value);
		if (value instanceof LocalDate) return new SimpleDateFormat(DATE_FORMAT).format(java.sql.Date.valueOf((LocalDate) value));
		if (value instanceof BigDecimal) return formatDecimal((BigDecimal) value);
		if (isEntity(Hibernate.getClass(value))) return format(get(value, getKeyName(Hibernate.getClass(value))));
		return value.toString();
	}

	/** With grouping and the decimals of its scale: 47,000.00. */
	private static String formatDecimal(BigDecimal value) {
		DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		format.setMinimumFractionDigits(Math.max(0, value.scale()));
		format.setMaximumFractionDigits(Math.max(0, value.scale()));
		return format.format(value);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object parse(String text, Class<?> type) throws ParseException {
		if (type == boolean.class || type == Boolean.class) return "true".equals(text);
		if (text == null || text.trim().isEmpty()) return type.isPrimitive() ? parse("0", type) : null;
		text = text.trim();
		if (type == String.class) return text;
		if (type == int.class || type == Integer.class) return Integer.valueOf(text);
		if (type == long.class || type == Long.class) return Long.valueOf(text);
		if (type == BigDecimal.class) return new BigDecimal(text.replace(",", ""));
		if (type == double.class || type == Double.class) return Double.valueOf(text);
		if (type == java.util.Date.class) return new SimpleDateFormat(DATE_PARSE_FORMAT).parse(text);
		if (type == LocalDate.class) return new java.sql.Date(new SimpleDateFormat(DATE_PARSE_FORMAT).parse(text).getTime()).toLocalDate();
		if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, text);
		return text;
	}

	private static Field getField(Class<?> type, String name) {
		Field field = findField(type, name);
		if (field == null) throw new XavaException("Member " + name + " not found in " + type.getSimpleName());
		return field;
	}

	private static Field findField(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException ex) {
			}
		}
		return null;
	}

}
