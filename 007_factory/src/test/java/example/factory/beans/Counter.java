package example.factory.beans;

import org.springframework.beans.factory.stereotype.Component;

/**
 * A component without a no-argument constructor, which the factory cannot make. The test classes
 * come first on the class path, so a scan of example.factory.beans meets it before the others.
 */
@Component
public class Counter {
	public Counter(int start) {
	}
}
