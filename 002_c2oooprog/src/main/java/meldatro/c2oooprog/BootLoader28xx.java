/*
 * Boot loader variant that passes IntelHexReader's boot array through unchanged and sets its own
 * constructor values and timing.
 */
package meldatro.c2oooprog;

import meldatro.tools.IntelHexReader;

import java.io.IOException;

public class BootLoader28xx extends BootLoader2xxx{

  int[] getBootArray(byte[] jobArray)
    throws IOException{
    return new IntelHexReader().getBoot280Array(jobArray);
  }

  public BootLoader28xx(){
    super((byte) 65, (byte) 65, 1000);
    configureTiming(10, 50);
  }
}
