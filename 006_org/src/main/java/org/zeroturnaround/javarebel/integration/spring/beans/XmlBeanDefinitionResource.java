package org.zeroturnaround.javarebel.integration.spring.beans;

/**
 * An XML bean-definition resource that is being loaded.
 */
public class XmlBeanDefinitionResource {
}
