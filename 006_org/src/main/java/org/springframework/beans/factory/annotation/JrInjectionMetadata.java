package org.springframework.beans.factory.annotation;

/**
 * Marks injection metadata that the plug-in may compare: the agent's patched InjectionMetadata
 * implements it.
 */
public interface JrInjectionMetadata {
}
