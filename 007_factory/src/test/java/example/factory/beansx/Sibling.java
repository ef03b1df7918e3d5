package example.factory.beansx;

import org.springframework.beans.factory.stereotype.Component;

/**
 * In a package whose name starts with example.factory.beans but is not below it.
 */
@Component
public class Sibling {
}
