package com.torberel.core.utils;

/**
 * A mutable slot for one object, so an inner class or another thread can hand a value back.
 */
public class ObjectHolder {

	public Object value;

	public ObjectHolder(Object value) {
		this.value = value;
	}
}
