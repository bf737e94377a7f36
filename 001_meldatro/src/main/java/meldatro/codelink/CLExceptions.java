/*
 * Groups three checked exception types that carry only a message: the CodeLink message and codec
 * classes throw them for a bad argument index, too many arguments, or a byte or value out of
 * range.
 */
package meldatro.codelink;

/**
 * The errors of CodeLink messages and their codec.
 */
public class CLExceptions {

    public static class ArgIndexOutOfBoundsException extends Exception {
        public ArgIndexOutOfBoundsException(String msg) {
            super(msg);
        }
    }

    public static class BufferOverflowException extends Exception {
        public BufferOverflowException(String msg) {
            super(msg);
        }
    }

    public static class ValueOutOfRangeException extends Exception {
        public ValueOutOfRangeException(String msg) {
            super(msg);
        }
    }
}
