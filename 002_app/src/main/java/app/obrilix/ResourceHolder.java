package app.obrilix;

/** Something that holds a resource until release() (ActionRunnable kind 11). */
public interface ResourceHolder {
    void release();
}
