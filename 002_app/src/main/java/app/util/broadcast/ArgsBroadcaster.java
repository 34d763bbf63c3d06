/*
 * Fans a varargs call out to every listener in BroadcastRegistry.listeners, in the registry's
 * iteration order. It has three entry points, and each calls the listener method of the same name.
 */
package app.util.broadcast;

import java.util.Arrays;

/**
 * Передаёт копию аргументов для каждого экземпляра из реестра.
 */
public final class ArgsBroadcaster {
    public static void broadcastFirst(final Object... args) {
        for (final BroadcastListener listener : BroadcastRegistry.listeners) {
            // Arrays.copyOf makes a shallow copy for each listener, so changes to one array don't
            // reach the next listener, though shared element objects do. A call with no arguments
            // gives each listener an empty array.
            listener.broadcastFirst((Object[])Arrays.copyOf(args, args.length));
        }
    }

    public static void broadcastSecond(final Object... args) {
        for (BroadcastListener listener : BroadcastRegistry.listeners) {
            listener.broadcastSecond((Object[])Arrays.copyOf(args, args.length));
        }

    }

    public static void broadcastThird(final Object... args) {
        for (BroadcastListener listener : BroadcastRegistry.listeners) {
            listener.broadcastThird((Object[])Arrays.copyOf(args, args.length));
        }

    }
}
