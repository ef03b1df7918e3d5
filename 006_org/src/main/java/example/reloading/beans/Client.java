/*
 * A scanned component whose Proto arrives through the autowired setter, which a reload calls
 * again.
 */
package example.reloading.beans;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Client {
  private Proto proto;

  @Autowired
  public void setProto(Proto proto) {
    this.proto = proto;
  }

  public Proto getProto() {
    return proto;
  }
}
