/*
 * Boot loader variant that gets its boot image from IntelHexReader as 16-bit words and splits each
 * word into two bytes, low byte first, before handing it to the shared BootLoader2xxx code.
 */
package meldatro.c2oooprog;

import meldatro.tools.IntelHexReader;

import java.io.IOException;

public class BootLoader240x extends BootLoader2xxx{

  int[] convertToBytes(int[] in){
    // incoming boot array is an array of words, consisting of low-high bytes
    int[] bootArr = new int[in.length*2];
    for (int i=0; i<in.length; i++){
      // Word 0x12AB becomes 0xAB then 0x12.
      bootArr[2*i] = (in[i]) & 0xff;
      bootArr[2*i+1] = (in[i]>>8) & 0xff;
    }
    return bootArr;
  }

  int[] getBootArray(byte[] jobArray)
    throws IOException{
    int[] bootImc =  new IntelHexReader().getBoot240Array(jobArray);

    return convertToBytes(bootImc);
  }

  public BootLoader240x(){
    super((byte) 13, (byte) 0xAA, 25*2);
    configureTiming(10, 10);
  }
}
