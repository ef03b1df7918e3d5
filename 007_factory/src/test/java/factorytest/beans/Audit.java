package factorytest.beans;

import example.factory.beans.UserDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.stereotype.Component;

/**
 * Its setter is private and its second field's type is not a bean, so neither is injected.
 */
@Component
public class Audit {
	@Autowired
	public UserDao userDao;
	@Autowired
	public String label;

	private void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
