// Stand-in for the request attributes of the class-reloading agent's patched Spring web layer (the agent
// and a servlet container can't be had here): attributes kept in maps, one per scope, that hand out a
// copy of themselves to be stored and set again after the request.
package example.reloading;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.context.request.RequestAttributes;
import org.zeroturnaround.javarebel.spring.JrRequestAttributes;

public class ExampleRequestAttributes implements RequestAttributes, JrRequestAttributes {
  private final Map<String, Object> request;
  private final Map<String, Object> session;
  private final String sessionId;

  public ExampleRequestAttributes() {
    this(new ConcurrentHashMap<String, Object>(), new ConcurrentHashMap<String, Object>(),
        UUID.randomUUID().toString());
  }

  private ExampleRequestAttributes(Map<String, Object> request, Map<String, Object> session, String sessionId) {
    this.request = request;
    this.session = session;
    this.sessionId = sessionId;
  }

  private Map<String, Object> scope(int scope) {
    return scope == SCOPE_SESSION ? session : request;
  }

  public Object getAttribute(String name, int scope) {
    return scope(scope).get(name);
  }

  public void setAttribute(String name, Object value, int scope) {
    scope(scope).put(name, value);
  }

  public void removeAttribute(String name, int scope) {
    scope(scope).remove(name);
  }

  public String[] getAttributeNames(int scope) {
    return scope(scope).keySet().toArray(new String[0]);
  }

  public void registerDestructionCallback(String name, Runnable callback, int scope) {
    // No request here ever completes, so no destruction callback is ever due.
  }

  public Object resolveReference(String key) {
    return null;
  }

  public String getSessionId() {
    return sessionId;
  }

  public Object getSessionMutex() {
    return session;
  }

  /** A copy of the request's attributes; the session is shared, as it outlives the request. */
  public Object jrCacheableRequestAttributes() {
    return new ExampleRequestAttributes(new ConcurrentHashMap<String, Object>(request), session, sessionId);
  }

  @Override
  public String toString() {
    return "request" + request;
  }
}
