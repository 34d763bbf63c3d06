package app.obrilix;

public final class MediaCallbackTask implements Runnable {
    public final MediaControllerCallback callback;
    public final int kind;

    public MediaCallbackTask(MediaControllerCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                callback.owner.emitCurrent(false);
                return;
            case 1:
                callback.owner.emitCurrent(true);
                return;
            default:
                MediaBridge o = callback.owner;
                o.unregisterPrimaryCallback();
                o.register(null);
                return;
        }
    }
}
