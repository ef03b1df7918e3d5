// Stand-in for the class-reloading agent SDK's WeakIdentityHashMap (the agent can't be had here): a map
// whose keys are held weakly and compared by identity; an entry goes once its key is collected.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
  private final Map<IdentityKey, V> map = new HashMap<IdentityKey, V>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  @Override
  public V put(K key, V value) {
    expunge();
    return map.put(new IdentityKey(key, queue), value);
  }

  @Override
  public V get(Object key) {
    expunge();
    return map.get(new IdentityKey(key, null));
  }

  @Override
  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new IdentityKey(key, null));
  }

  @Override
  public V remove(Object key) {
    expunge();
    return map.remove(new IdentityKey(key, null));
  }

  @Override
  public int size() {
    expunge();
    return map.size();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    return new AbstractSet<Map.Entry<K, V>>() {
      public int size() {
        return map.size();
      }

      public Iterator<Map.Entry<K, V>> iterator() {
        final Iterator<Map.Entry<IdentityKey, V>> entries = map.entrySet().iterator();
        return new Iterator<Map.Entry<K, V>>() {
          private Map.Entry<K, V> next;

          @SuppressWarnings("unchecked")
          public boolean hasNext() {
            while (next == null && entries.hasNext()) {
              Map.Entry<IdentityKey, V> e = entries.next();
              Object key = e.getKey().get();
              if (key != null) {
                next = new SimpleEntry<K, V>((K) key, e.getValue());
              }
            }
            return next != null;
          }

          public Map.Entry<K, V> next() {
            if (!hasNext()) {
              throw new NoSuchElementException();
            }
            Map.Entry<K, V> e = next;
            next = null;
            return e;
          }

          public void remove() {
            entries.remove();
          }
        };
      }
    };
  }

  private void expunge() {
    for (Reference<?> ref; (ref = queue.poll()) != null;) {
      map.remove(ref);
    }
  }

  private static class IdentityKey extends WeakReference<Object> {
    private final int hash;

    IdentityKey(Object key, ReferenceQueue<Object> queue) {
      super(key, queue);
      this.hash = System.identityHashCode(key);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof IdentityKey)) {
        return false;
      }
      Object key = get();
      return key != null && key == ((IdentityKey) o).get();
    }
  }
}
