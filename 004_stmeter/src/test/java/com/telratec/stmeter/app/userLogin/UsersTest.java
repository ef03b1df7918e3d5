/*
 * Checks that Users keeps names in order with salted password hashes and an admin flag, and
 * survives a round trip through format and parse. It also checks that names or passwords that
 * would break the stored setting are refused.
 */
package com.telratec.stmeter.app.userLogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UsersTest {

	@Test
	void keepsUsersWithHashedPasswordsAndRoles() {
		Users users = Users.parse(null);
		users.put("op", "secret", false);
		users.put("boss", "chief", true);
		// Parsing the formatted text back shows the stored form keeps order, roles and hashes. The
		// next assertion shows the plain password never appears in that text.
		Users stored = Users.parse(users.format());
		assertEquals("[op, boss]", stored.names().toString());
		assertFalse(stored.format().contains("secret"));
		assertTrue(stored.check("op", "secret"));
		assertFalse(stored.check("op", "Secret"));
		assertFalse(stored.check("nobody", "secret"));
		assertFalse(stored.isAdmin("op"));
		assertTrue(stored.isAdmin("boss"));
		// "admin" was never put, yet it is expected to count as an admin.
		assertTrue(stored.isAdmin("admin"));
		stored.remove("op");
		assertFalse(stored.check("op", "secret"));
	}

	@Test
	void saltsEachPasswordAndStillReadsEntriesStoredUnsalted() {
		Users users = Users.parse("admin:8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918:true");
		users.put("a", "same", false);
		users.put("b", "same", false);
		// Entries are split on ";" and fields on ":", so entries 1 and 2 are users a and b after
		// the parsed admin entry, and field 1 is each one's stored hash. Equal passwords giving
		// unequal hashes shows each hash is salted.
		String[] entries = users.format().split(";");
		assertNotEquals(entries[1].split(":")[1], entries[2].split(":")[1]);
		assertTrue(users.check("b", "same"));
		// The admin entry was parsed in the unsalted form, yet check still matches it and still
		// rejects a wrong password.
		assertTrue(users.check("admin", "admin"));
		assertFalse(users.check("admin", "same"));
	}

	@Test
	void refusesNamesThatBreakTheSetting() {
		Users users = Users.parse("");
		assertThrows(IllegalArgumentException.class, () -> users.put("a:b", "x", false));
		assertThrows(IllegalArgumentException.class, () -> users.put("a;b", "x", false));
		assertThrows(IllegalArgumentException.class, () -> users.put(" ", "x", false));
		assertThrows(IllegalArgumentException.class, () -> users.put("op", "", false));
		// Each refused put leaves no entry behind, so the formatted setting stays empty.
		assertEquals("", users.format());
	}
}
