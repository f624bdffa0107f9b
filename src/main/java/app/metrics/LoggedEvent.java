/*
 * Holds one recorded event: its name, its parameters and the capture time that EventSender gives
 * in microseconds. The constructor stores the caller's array itself, not a copy.
 */
package app.metrics;

public final class LoggedEvent {
    public final String name;
    public final long timestamp;
    public final EventParameter[] parameters;

    public LoggedEvent(String name, EventParameter[] parameters, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
        this.parameters = parameters;
    }
}
