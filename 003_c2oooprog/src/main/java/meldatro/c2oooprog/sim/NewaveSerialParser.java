/*
 * Declares a public class with no members beyond the implicit default constructor.
 */
package meldatro.c2oooprog.sim;

public class NewaveSerialParser {}
