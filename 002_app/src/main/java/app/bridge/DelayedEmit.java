package app.bridge;

/** Hands value on to owner on the thread that runs it; kind selects the owner's type and what it does. */
public final class DelayedEmit implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object value;

    public DelayedEmit(Object owner, int kind, Object value) {
        this.owner = owner;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                break;
        }
    }
}
