/*
 * Lets ActivityStack identify a screen by a numeric class id.
 */
package l4;

/**
 * A screen known to ActivityStack under a class id.
 */
public interface ClassIdentifiable {
    int getNextClassId();

    void addClassId();

    int getClassId();
}
