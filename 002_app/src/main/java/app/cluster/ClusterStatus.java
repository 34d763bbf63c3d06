package app.cluster;

/** The cluster server's getStatus reply: whether the cluster is active, and its display. */
public final class ClusterStatus {
    public final boolean isActive;
    public final int displayId;
    public final int width;
    public final int height;

    public ClusterStatus(boolean isActive, int displayId, int width, int height) {
        this.isActive = isActive;
        this.displayId = displayId;
        this.width = width;
        this.height = height;
    }
}
