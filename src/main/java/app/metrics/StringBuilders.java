/*
 * Returns a new StringBuilder seeded with the given first text, ready for further appends.
 */
package app.metrics;

public abstract class StringBuilders {

    public static StringBuilder startBuilder(String first) {
        return new StringBuilder().append(first);
    }
}
