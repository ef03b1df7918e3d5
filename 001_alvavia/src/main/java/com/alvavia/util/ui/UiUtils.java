package com.alvavia.util.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

public class UiUtils {
     /**
      * Places the component in the middle of the screen. It uses the component's current size, so
      * a window is packed before it is centred.
      */
     public static void centerComponent( Component c ) {
          Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
          Dimension size = c.getSize();
          c.setLocation( ( screen.width - size.width ) / 2, ( screen.height - size.height ) / 2 );
     }
}
