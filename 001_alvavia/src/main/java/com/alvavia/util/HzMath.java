/*
 * Converts frequencies between hertz, megahertz and gigahertz. Conversions to hertz round to the
 * nearest whole hertz.
 */
package com.alvavia.util;

public final class HzMath {

     public static double Hz_TO_MHz( long freqHz ) {
          return freqHz / 1e6;
     }

     public static long MHz_TO_Hz( double freqMHz ) {
          return Math.round( freqMHz * 1e6 );
     }

     public static long GHz_TO_Hz( double freqGHz ) {
          return Math.round( freqGHz * 1e9 );
     }
}
