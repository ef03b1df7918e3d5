/*
 * An empty component that Proto receives through its autowired setter.
 */
package example.reloading.beans;

import org.springframework.stereotype.Component;

@Component
public class Greeter {
}
