package com.alvavia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FileUtils {
     private static final Logger LOGGER = Logger.getLogger( FileUtils.class.getName() );

     /**
      * A null stream returns null rather than throwing, and BuildInfo treats that as a missing
      * file. Bytes decode with the platform default charset.
      */
     public static String getTextFileContents( InputStream is ) throws IOException {
          if( is == null ) return null;
          return getTextFileContents( new BufferedReader( new InputStreamReader( is ) ) );
     }

     /**
      * Reads all lines from the reader and returns them as a String, joined
      * with UNIX-style newlines (\n).
      *
      * @param br  The reader to read from
      * @return  The String contents read
      * @throws IOException when a problem occurs
      */
     public static String getTextFileContents( BufferedReader br ) throws FileNotFoundException, IOException {
          StringBuffer s = new StringBuffer();
          String tmpStr = null;
          int i = 0;
          // Separators go only between lines, so "a\nb\n" returns "a\nb" and empty input returns
          // "". The reader is left open.
          while( ( tmpStr = br.readLine() ) != null ) {
               if( i > 0 ) s.append( "\n" );
               s.append( tmpStr );
               i++;
          }
          return s.toString();
     }

     /**
      * Forces the creation of the path to the specified filename.  If the path
      * does not already exist, it will be created.
      *
      * @param filePath  The path to the file to ensure exists
      * @return  A new File object representing the specified filePath
      */
     public static File ensurePath( String filePath ) {
          LOGGER.debug( "Ensuring path: " + filePath );
          String pathStr = null;
          // Only '/' counts as a separator. Directories are created as a side effect, and a mkdirs
          // failure is not reported.
          int pathIndex = filePath.lastIndexOf( "/" );
          File xmlFile = null;
          if( pathIndex != -1 ) {
               pathStr = filePath.substring( 0, pathIndex );
               File file = new File( pathStr );
               boolean pathExists = file.exists();
               LOGGER.debug( "pathStr: " + pathStr + "\tpathExists: " + pathExists );
               if( !pathExists ) {
                    file.mkdirs();
               }
               xmlFile = new File( file, filePath.substring( pathIndex + 1 ) );
          } else {
               xmlFile = new File( filePath );
          }
          return xmlFile;
     }



     public static Properties loadProperties( String filePath ) throws IOException, FileNotFoundException {
          FileInputStream fis = null;
          Properties props = null;
          // Parent directories get created even though this only reads. A missing file still
          // throws FileNotFoundException.
          File propertiesFile = ensurePath( filePath );
          fis = new FileInputStream( propertiesFile );

          props = new Properties();
          try {
               props.load( fis );
          } finally {
               fis.close();
          }

          // Save the path so that we don't have to guess it later.
          props.setProperty( "__propFilepath__", filePath );

          return props;
     }

     public static void saveProperties( Properties props, String comment ) throws IOException {
          if( props == null ) return;
          // The properties must come from loadProperties. Without the path key, getProperty
          // returns null and ensurePath throws NullPointerException. The key is also written into
          // the file.
          File propertiesFile = ensurePath( props.getProperty( "__propFilepath__" ) );
          if(!propertiesFile.exists()) propertiesFile.createNewFile();
          FileWriter fw = new FileWriter( propertiesFile );
          try {
               props.store( fw, comment );
          } finally {
               fw.close();
          }
     }

}
