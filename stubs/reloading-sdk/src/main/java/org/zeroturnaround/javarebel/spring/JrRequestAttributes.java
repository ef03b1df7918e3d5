// Stand-in for the class-reloading agent SDK's JrRequestAttributes (the agent can't be had here): request
// attributes that can hand out a copy which stays valid after the request, to be set again later.
package org.zeroturnaround.javarebel.spring;

public interface JrRequestAttributes {
  Object jrCacheableRequestAttributes();
}
