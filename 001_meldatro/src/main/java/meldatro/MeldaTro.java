package meldatro;

/**
 * Fixed version string of the MeldaTro core library, returned as a literal.
 */
public class MeldaTro {
    public static String getVersion() {
        return "1.3";
    }
}
