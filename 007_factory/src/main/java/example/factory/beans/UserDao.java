/*
 * A scanned component with no dependencies; UserService is injected with it.
 */
package example.factory.beans;

import org.springframework.beans.factory.stereotype.Component;

@Component
public class UserDao {
	public String findUser(int id) {
		return "user" + id;
	}
}
