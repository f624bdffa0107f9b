/*
 * Per-pointer drawing state: a Path, the last coordinates, a point count and an active flag that
 * starts true.
 */
package app.metrics;

import android.graphics.Path;

public final class TouchTrail {
    public static int counter;
    public float lastX;
    public float lastY;
    public int pointerId = 0;
    public int pointCount = 0;
    public boolean active;
    public final Path path;

    public TouchTrail(int pointerId) {
        this.path = new Path();
        this.pointerId = pointerId;
        this.active = true;
    }
}
