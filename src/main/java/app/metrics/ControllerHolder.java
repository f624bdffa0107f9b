package app.metrics;

/**
 * Holds a final reference to one DeviceMonitor, set at construction.
 */
public final class ControllerHolder {
    public final DeviceMonitor controller;

    public ControllerHolder(DeviceMonitor controller) {
        this.controller = controller;
    }
}
