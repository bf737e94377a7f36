package meldatro.tools;

/**
 * The composite that hosts an embedded programmer view; told when the view closes.
 */
public interface ParentComposite {
    void signal(String event);
}
