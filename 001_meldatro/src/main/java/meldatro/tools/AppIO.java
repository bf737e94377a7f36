package meldatro.tools;

/**
 * What boot loaders and program loaders report to the programmer front end.
 */
public interface AppIO {
    /** Phase or end events such as DOWNLD_OK or DOWNLD_TIMEOUT_ERROR. */
    void signal(String event);

    void statusWrite(String text);

    /** Progress of the current phase, 0.0 to 1.0. */
    void updateProcess(double fraction);

    void debugWriteLn(String text);
}
