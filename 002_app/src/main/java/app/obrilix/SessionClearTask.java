package app.obrilix;

public final class SessionClearTask implements Runnable {
    public final MediaControllerCallback callback;
    public final int kind;

    public SessionClearTask(MediaControllerCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                callback.owner.register(null);
                return;
            default:
                callback.owner.register(null);
                return;
        }
    }
}
