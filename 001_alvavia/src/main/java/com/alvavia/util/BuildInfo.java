/*
 * Reads build metadata from a classpath text resource into a revision number, a build date and an
 * optional CPU architecture, and renders them as one line. A caller sets the resource path through
 * the constructor or the setter, then calls init(). init() loads the text through
 * FileUtils.getTextFileContents, splits it into lines and fills the fields. toString() shows "?"
 * for anything still unset.
 */
package com.alvavia.util;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * BuildInfo is used as a bean within your app to load build information
 * from a specified text file.
 *
 */
public class BuildInfo implements Serializable {
     private static final Logger LOGGER = Logger.getLogger( BuildInfo.class );

     /**
      * Resolved with Class.getResourceAsStream, so a path without a leading "/" is taken relative
      * to this class's package.
      */
     private String buildInfoFilePath;
     private Integer revision;
     private Date buildDate;
     private String cpuArch;
     /**
      * Parses the date part of the "other" line. toString() formats with its own local pattern and
      * does not use this one.
      */
     SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss z" );

     public BuildInfo() {
     }

     public BuildInfo( String buildInfoFilePath ) {
          this();
          setBuildInfoFilePath( buildInfoFilePath );
     }

     public void setBuildInfoFilePath( String path ) {
          buildInfoFilePath = path;
     }

     @Override
     public  String toString() {
          SimpleDateFormat df = new SimpleDateFormat( "yyyyMMdd-HHmmssz" );
          StringBuilder tmpStr = new StringBuilder();
          // With nothing loaded the result is "? / ?". With revision 123 and arch "arm" it is "123
          // / arm / " followed by the compact date.
          tmpStr.append( revision != null ? revision.toString() : "?" );
          tmpStr.append( cpuArch != null ? " / " + cpuArch : "" );
          tmpStr.append( " / " );
          tmpStr.append( buildDate != null ? df.format( buildDate ) : "?" );
          return tmpStr.toString();
     }

     /**
      * Throws IllegalArgumentException if no path is set. If the resource is missing or unreadable
      * it returns early and leaves the fields unchanged. A repeated key on a later line overwrites
      * the earlier value.
      */
     public void init() {
          Assert.notNull( buildInfoFilePath, "buildInfoFilePath is required and not set." );
          String buildInfoStr = null;
          try {
               buildInfoStr = FileUtils.getTextFileContents( getClass().getResourceAsStream( buildInfoFilePath ) );
          } catch( IOException e ) {
               LOGGER.error( "Problem trying to load build info file: " + buildInfoFilePath, e );
               return;
          }
          if( buildInfoStr == null ) {
               LOGGER.info( "Build info file " + buildInfoFilePath + " was not found.  No build info available." );
               return;
          }

          for ( final StringTokenizer tokenizer = new StringTokenizer( buildInfoStr, "\n\r" ); tokenizer.hasMoreTokens(); ) {
               final String line = tokenizer.nextToken();

               if ( line.startsWith( "Revision" ) ) {
                    // The value starts two characters after the first ':', so "Revision: 123"
                    // yields "123". Any other text there makes parseInt throw
                    // NumberFormatException out of init().
                    final String subStr = line.substring( line.indexOf( ':' ) + 2 );
                    revision = Integer.parseInt( subStr );
               } else if ( line.startsWith( "other" ) ) {
                    // Expects "other: <date>|<arch>". The date is the text before the first '|'.
                    final String subStr = line.substring( line.indexOf( ": " ) + 2 );
                    final StringTokenizer otherTokenizer = new StringTokenizer( subStr, "|" );
                    final String dateStr = otherTokenizer.nextToken();

                    try {
                         // On a parse failure buildDate keeps its earlier value and the remaining
                         // lines are still read.
                         buildDate = df.parse( dateStr );
                    } catch( ParseException e ) {
                         LOGGER.error( "Problem trying to parse the build date: \"" + dateStr + "\"", e );
                    }

                    if ( otherTokenizer.hasMoreTokens() ) cpuArch = otherTokenizer.nextToken();
               } else {
                    LOGGER.error( buildInfoFilePath + " contains unknown line: " + line );
               }
          }
          LOGGER.info( "BUILD INFO: " + this );
     }

}
