/*
 * Decides whether two injection metadata objects differ by comparing the sets of fields or methods
 * they inject. Those members are read by reflection from InjectionMetadata's private
 * injectedElements field.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.lang.reflect.Member;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.InjectionMetadata;
import org.springframework.beans.factory.annotation.JrInjectionMetadata;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class InjectionMetadataCompareUtil {

  /** True when the two metadata inject different fields or methods. */
  public static boolean hasChanged(JrInjectionMetadata oldMetadata, JrInjectionMetadata newMetadata) {
    // Both sides become hash sets, so order and duplicates are ignored, and nothing but the
    // injected member is compared.
    return !injectedMembers(oldMetadata).equals(injectedMembers(newMetadata));
  }

  private static Set<Member> injectedMembers(JrInjectionMetadata metadata) {
    Collection<?> elements;
    try {
      // The field is looked up on InjectionMetadata itself, so each argument must be an
      // InjectionMetadata instance.
      elements = (Collection<?>) ReflectionUtil.getFieldValue(InjectionMetadata.class, metadata,
          "injectedElements");
    } catch (ReflectiveOperationException e) {
      // A field that is missing or unreadable ends the comparison with an unchecked exception
      // instead of reporting "no change".
      throw new IllegalStateException("Cannot read the injected elements of " + metadata, e);
    }
    Set<Member> members = new HashSet<Member>();
    for (Object element : elements) {
      members.add(((InjectionMetadata.InjectedElement) element).getMember());
    }
    return members;
  }
}
