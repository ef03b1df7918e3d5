/*
 * Checks the util helpers: a properties round trip through FileUtils in a JUnit temp directory,
 * text reading, the StringUtils entity table and emptiness test, HzMath conversions, and BuildInfo
 * read from the shipped file and from a missing one.
 */
package com.alvavia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {
     @TempDir
     Path dir;

     @Test
     void propertiesAreLoadedChangedAndSavedBackToTheirFile() throws Exception {
          // The settings folder does not exist yet, and ensurePath creates it, as the next assert
          // shows.
          String path = dir + "/settings/app.properties";
          File file = FileUtils.ensurePath( path );
          assertTrue( file.getParentFile().isDirectory() );
          try( FileWriter w = new FileWriter( file ) ) {
               w.write( "device=ST2826\n" );
          }

          Properties props = FileUtils.loadProperties( path );
          assertEquals( "ST2826", props.getProperty( "device" ) );
          props.setProperty( "device", "ST2830" );
          // No path is given here, and the reload below expects the values to be written back to
          // the file they came from.
          FileUtils.saveProperties( props, "changed" );

          assertEquals( "ST2830", FileUtils.loadProperties( path ).getProperty( "device" ) );
          assertThrows( FileNotFoundException.class, () -> FileUtils.loadProperties( dir + "/missing.properties" ) );
     }

     @Test
     void textContentsJoinLinesWithNewlines() throws Exception {
          // CRLF and LF line ends both become a newline, with none after the last line.
          assertEquals( "a\nb", FileUtils.getTextFileContents( new BufferedReader( new StringReader( "a\r\nb\n" ) ) ) );
          assertNull( FileUtils.getTextFileContents( ( java.io.InputStream ) null ) );
     }

     @Test
     void stringUtilsEntitiesAndEmptiness() {
          // Each row pairs an entity with its character, which is how find reads it.
          assertEquals( 99, StringUtils.HTML_ENTITIES.length );
          assertEquals( "\u00e9", find( "&eacute;" ) );
          assertEquals( "&", find( "&amp;" ) );
          assertTrue( StringUtils.isEmpty( null ) );
          assertTrue( StringUtils.isEmpty( "" ) );
          assertFalse( StringUtils.isEmpty( " " ) );
     }

     @Test
     void hzConversions() {
          assertEquals( 2412.0, HzMath.Hz_TO_MHz( 2412000000L ) );
          // The 0.4 Hz fraction is dropped.
          assertEquals( 2412000000L, HzMath.MHz_TO_Hz( 2412.0000004 ) );
          assertEquals( 5180000000L, HzMath.GHz_TO_Hz( 5.18 ) );
     }

     @Test
     void buildInfoReadsTheShippedFileAndMarksMissingValues() {
          TimeZone zone = TimeZone.getDefault();
          try {
               // Fixing the zone makes the timestamp end in UTC. The default zone is JVM-wide, so
               // it is restored afterwards.
               TimeZone.setDefault( TimeZone.getTimeZone( "UTC" ) );
               BuildInfo info = new BuildInfo( "/buildinfo.txt" );
               info.init();
               assertTrue( info.toString().matches( "1 / " + System.getProperty( "os.arch" ) + " / \\d{8}-\\d{6}UTC" ), info.toString() );

               BuildInfo missing = new BuildInfo( "/no-such-buildinfo.txt" );
               missing.init();
               // A missing file gives question marks rather than an exception. Only a BuildInfo
               // built without a path throws.
               assertEquals( "? / ?", missing.toString() );
               assertThrows( IllegalArgumentException.class, () -> new BuildInfo().init() );
          } finally {
               TimeZone.setDefault( zone );
          }
     }

     /**
      * Searches the table in order and returns null when the entity is absent.
      */
     private static String find( String entity ) {
          for( String[] row : StringUtils.HTML_ENTITIES ) {
               if( row[0].equals( entity ) ) return row[1];
          }
          return null;
     }
}
