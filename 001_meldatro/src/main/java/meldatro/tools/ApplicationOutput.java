package meldatro.tools;

/**
 * Console output that the shell modes can silence.
 */
public class ApplicationOutput {
    public static boolean superquiet = false;

    public static void println(String text) {
        if (!superquiet)
            System.out.println(text);
    }
}
