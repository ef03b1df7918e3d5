/*
 * Marks classes for instantinate to create and register; runtime retention lets reflection find
 * it.
 */
package org.springframework.beans.factory.stereotype;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Component {
}
