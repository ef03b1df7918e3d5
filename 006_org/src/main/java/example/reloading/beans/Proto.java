/*
 * Counts how often Spring autowires each prototype instance and records the request-scoped "user"
 * attribute seen at the latest injection. Tests use it to tell whether a reload injected an
 * instance again, and under which request.
 */
package example.reloading.beans;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * A prototype that counts its injections and notes the request user each one ran under.
 */
@Component
@Scope("prototype")
public class Proto {
  /**
   * Shared by all instances, so each new Proto gets a distinct id, starting at 1.
   */
  private static final AtomicInteger instances = new AtomicInteger();

  private final int id = instances.incrementAndGet();
  private Greeter greeter;
  private int injections;
  private Object user;

  @Autowired
  public void setGreeter(Greeter greeter) {
    this.greeter = greeter;
    // Each call to this autowired setter counts as one injection, so a second injection after a
    // reload raises the count to 2.
    injections++;
    RequestAttributes request = RequestContextHolder.getRequestAttributes();
    // With no request bound, the user becomes null and overwrites any value from an earlier
    // injection.
    user = request == null ? null : request.getAttribute("user", RequestAttributes.SCOPE_REQUEST);
  }

  public Greeter getGreeter() {
    return greeter;
  }

  public int getInjections() {
    return injections;
  }

  public Object getUser() {
    return user;
  }

  @Override
  public String toString() {
    return "proto#" + id;
  }
}
