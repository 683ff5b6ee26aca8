// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.common.reflect;

import java.lang.reflect.Field;

/**
 * Sets a field of an object by name, private fields included.
 */
public class FieldAccesser<T, V> {
	private final T target;
	private final Field field;

	public FieldAccesser(T target, String fieldName) throws NoSuchFieldException {
		this.target = target;
		field = target.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
	}

	public void set(V value) throws IllegalAccessException {
		field.set(target, value);
	}
}
