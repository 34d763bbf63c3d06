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
            case 12:
                notificationListenerRebind((android.app.Activity) owner, (app.channel.MethodResult) value);
                break;
            case 17:
                // The perf collector emits its snapshot to the sink it was listened with.
                ((java.util.function.Consumer) owner).accept(value);
                break;
            default:
                break;
        }
    }

    /** talbevo_adb_grant requestNotificationListenerRebind: asks the system to bind the media notification listener again. */
    private static void notificationListenerRebind(android.app.Activity activity, app.channel.MethodResult result) {
        try {
            android.service.notification.NotificationListenerService.requestRebind(new android.content.ComponentName(
                    activity, "com.aldalin.talbevo.listeners.TalbevoMediaNotificationListener"));
            result.success(app.obrilix.AppHelper.okResult());
        } catch (RuntimeException e) {
            result.success(app.obrilix.AppHelper.errorResult(e.toString()));
        }
    }
}
