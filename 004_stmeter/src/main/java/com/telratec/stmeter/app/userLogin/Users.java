package com.telratec.stmeter.app.userLogin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The users who may log in, as kept in the setting "users": entries "name:password hash:admin"
 * separated by ";", the password hash being the hex SHA-256 of the password. The user "admin" is
 * always an administrator.
 */
public class Users {

	/** name, {password hash, admin} */
	private final Map<String, String[]> users = new LinkedHashMap<>();

	/**
	 * @param setting the value of the setting "users", may be null.
	 */
	public static Users parse(String setting) {
		Users parsed = new Users();
		if (setting != null) {
			for (String entry : setting.split(";")) {
				String[] fields = entry.split(":");
				if (fields.length == 3) {
					parsed.users.put(fields[0], new String[] { fields[1], fields[2] });
				}
			}
		}
		return parsed;
	}

	/**
	 * @return the value for the setting "users".
	 */
	public String format() {
		List<String> entries = new ArrayList<>();
		users.forEach((name, fields) -> entries.add(name + ":" + fields[0] + ":" + fields[1]));
		return String.join(";", entries);
	}

	/**
	 * @return true if the user exists and the password is hers.
	 */
	public boolean check(String name, String password) {
		return users.containsKey(name) && users.get(name)[0].equals(hash(password));
	}

	public boolean isAdmin(String name) {
		return name.equals("admin") || (users.containsKey(name) && Boolean.parseBoolean(users.get(name)[1]));
	}

	/**
	 * ..adds the user or gives her a new password and role.
	 * @throws IllegalArgumentException for an empty name or password, or a name holding ":" or ";".
	 */
	public void put(String name, String password, boolean admin) {
		if (name.isBlank() || password.isEmpty() || name.contains(":") || name.contains(";")) {
			throw new IllegalArgumentException("A user needs a name without \":\" and \";\" and a password.");
		}
		users.put(name, new String[] { hash(password), String.valueOf(admin) });
	}

	public void remove(String name) {
		users.remove(name);
	}

	public List<String> names() {
		return new ArrayList<>(users.keySet());
	}

	static String hash(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
