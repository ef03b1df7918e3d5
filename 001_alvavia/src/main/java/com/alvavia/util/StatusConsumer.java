/*
 * Callback that receives status messages as plain strings.
 */
package com.alvavia.util;

public interface StatusConsumer {
     public void handleStatusMessage( String msg );
}
