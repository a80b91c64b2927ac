/*
 * Keeps shared objects under string names in one process-wide instance, reached through
 * getInstance and backed by a concurrent map, so threads can put and get without locking.
 */
package org.quaterix.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide store of shared objects by name.
 */
public class ContextStore {

	private static final ContextStore INSTANCE = new ContextStore();

	private final Map<String, Object> objects = new ConcurrentHashMap<>();

	private ContextStore() {
	}

	public static ContextStore getInstance() {
		return INSTANCE;
	}

	/**
	 * ConcurrentHashMap rejects a null name or object with a NullPointerException, and a second
	 * put under the same name replaces the earlier object.
	 */
	public void put(String name, Object object) {
		objects.put(name, object);
	}

	public Object get(String name) {
		return objects.get(name);
	}
}
