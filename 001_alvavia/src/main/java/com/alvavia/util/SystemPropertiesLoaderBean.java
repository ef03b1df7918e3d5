/*
 * Copies the properties configured on this Spring loader into the JVM system properties when
 * init() runs, logging any failure instead of throwing.
 */
package com.alvavia.util;

import org.apache.log4j.Logger;
import org.springframework.core.io.support.PropertiesLoaderSupport;

/**
 * Add spring bean loaded properties to system properties. 
 */
public class SystemPropertiesLoaderBean extends PropertiesLoaderSupport {
     private static Logger LOGGER = Logger.getLogger( SystemPropertiesLoaderBean.class );
     
     public void init() {
          try {
               // Loads straight into the live system Properties object, in place.
               super.loadProperties( System.getProperties() );
               LOGGER.info( "Added all configured properties to system properties." );
          } catch( Exception e ) {
               LOGGER.error( "Unable to add to system properties.", e );
          }
     }
}
