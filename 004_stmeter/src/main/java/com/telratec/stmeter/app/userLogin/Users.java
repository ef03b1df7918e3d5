package com.telratec.stmeter.app.userLogin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The users who may log in, as kept in the setting "users": entries "name:password hash:admin"
 * separated by ";", the password hash being "salt$hash" (see hash) or, in entries stored before,
 * the unsalted hex SHA-256 of the password. The user "admin" is always an administrator.
 */
public class Users {

	/** name, {password hash, admin} */
	private final Map<String, String[]> users = new LinkedHashMap<>();

	private static final int PBKDF2_ROUNDS = 600000;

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
		return users.containsKey(name) && matches(password, users.get(name)[0]);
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

	/**
	 * @return "salt$hash": a new random 16-byte salt and the PBKDF2 (HMAC-SHA256) hash of the
	 *         password with it, both hex.
	 */
	static String hash(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return HexFormat.of().formatHex(salt) + "$" + HexFormat.of().formatHex(digest(password, salt));
	}

	private static boolean matches(String password, String stored) {
		int cut = stored.indexOf('$');
		byte[] salt = cut < 0 ? null : HexFormat.of().parseHex(stored.substring(0, cut));
		return MessageDigest.isEqual(digest(password, salt), HexFormat.of().parseHex(stored.substring(cut + 1)));
	}

	/**
	 * @param salt null for the unsalted SHA-256 of entries stored before
	 */
	private static byte[] digest(String password, byte[] salt) {
		try {
			if (salt == null) {
				return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			}
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ROUNDS, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
