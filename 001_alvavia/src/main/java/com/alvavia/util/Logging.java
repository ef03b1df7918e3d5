/*
 * Configures Log4J from the /log4j.xml classpath resource, printing the resolved URL to standard
 * output first.
 */
package com.alvavia.util;

import java.net.URL;

import org.apache.log4j.xml.DOMConfigurator;

public class Logging {
     public static void init() {
          URL log4jConfigURL = Logging.class.getResource( "/log4j.xml" );
          System.out.println( "Initialising Log4J using properties: " + log4jConfigURL );
          DOMConfigurator.configure( log4jConfigURL );
     }
}
