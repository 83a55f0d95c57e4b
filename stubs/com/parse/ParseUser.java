package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** Stand-in for Parse's user (sign-in and account): one local user, kept in memory, as there is no Parse server here. */
public class ParseUser {
	private static ParseUser current;
	private final String username = UUID.randomUUID().toString();
	private final HashMap<String, Object> data = new HashMap<>();

	public static ParseUser getCurrentUser() {
		// Parse returns null when nobody is signed in; this stub creates a user.
		if (current == null)
			current = new ParseUser();
		return current;
	}

	public String getUsername() {
		return username;
	}

	public int getInt(String key) {
		Object value = data.get(key);
		return value == null ? 0 : (Integer) value;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String key) {
		return (List<T>) data.get(key);
	}

	public void addUnique(String key, Object value) {
		if (!data.containsKey(key))
			data.put(key, new ArrayList<>());
		List<Object> list = getList(key);
		if (!list.contains(value))
			list.add(value);
	}

	public void removeAll(String key, Collection<?> values) {
		if (data.containsKey(key))
			getList(key).removeAll(values);
	}

	public void increment(String key, Number amount) {
		data.put(key, getInt(key) + amount.intValue());
	}

	/**
	 * Empty; Parse would send the changes to its server.
	 */
	public void saveInBackground() {
	}
}
