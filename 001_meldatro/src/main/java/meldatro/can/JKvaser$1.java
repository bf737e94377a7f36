/*
 * Declares an empty package-private class with no members or behavior.
 */
package meldatro.can;

class JKvaser$1
{}
