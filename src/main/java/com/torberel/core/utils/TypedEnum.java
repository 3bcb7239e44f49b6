package com.torberel.core.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

/**
 * Base of the typed enumerations: each constant has an int value and a description, and is
 * registered under its enumeration class (given explicitly when the constants are anonymous
 * subclasses).
 */
public abstract class TypedEnum {

	private static final Map constants = new HashMap();

	protected int value;
	private String description;

	protected TypedEnum(int value, String description) {
		this.value = value;
		this.description = description;
		register(getClass());
	}

	protected TypedEnum(int value, String description, Class enumClass) throws ClassNotFoundException {
		this.value = value;
		this.description = description;
		register(enumClass);
	}

	private void register(Class enumClass) {
		synchronized (constants) {
			List list = (List) constants.get(enumClass);
			if (list == null) {
				list = new ArrayList();
				constants.put(enumClass, list);
			}
			list.add(this);
		}
	}

	/**
	 * The constants of enumClass sorted by value, in an array of enumClass.
	 */
	public static TypedEnum[] valuesInOrder(Class enumClass) {
		try {
			// makes sure the constants of enumClass exist
			Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		List list;
		synchronized (constants) {
			list = (List) constants.get(enumClass);
			list = (list == null) ? new ArrayList() : new ArrayList(list);
		}
		TypedEnum[] values = (TypedEnum[]) Array.newInstance(enumClass, list.size());
		list.toArray(values);
		Arrays.sort(values, (a, b) -> Integer.compare(a.value, b.value));
		return values;
	}

	/**
	 * The constant of enumClass with the given value, or null.
	 */
	public static TypedEnum fromValue(int value, Class enumClass) {
		TypedEnum[] values = valuesInOrder(enumClass);
		for (int i = 0; i < values.length; i++) {
			if (values[i].value == value) {
				return values[i];
			}
		}
		return null;
	}

	public static JComboBox createComboBox(Class enumClass) {
		return new JComboBox(valuesInOrder(enumClass));
	}

	public String toString() {
		return description;
	}
}
