package factorytest.beans;

/**
 * Not a component.
 */
public class Helper {
}
