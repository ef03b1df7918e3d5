/*
 * A scanned component that gets UserDao through its annotated field and its own bean name through
 * BeanNameAware.
 */
package example.factory.beans;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.stereotype.Component;

@Component
public class UserService implements BeanNameAware {
	@Autowired
	private UserDao userDao;
	private String beanName;

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setBeanName(String name) {
		this.beanName = name;
	}

	@Override
	public String toString() {
		// Shows null for the dao until it is injected; after that it shows the dao's lookup of id
		// 1, "user1".
		return "UserService[name=" + beanName + ", dao=" + (userDao == null ? null : userDao.findUser(1)) + "]";
	}
}
