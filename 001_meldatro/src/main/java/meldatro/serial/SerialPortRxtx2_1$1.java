/*
 * Declares an empty package-private class with no fields or methods.
 */
package meldatro.serial;

class SerialPortRxtx2_1$1 {
}
