/*
 * Does one slow piece of cluster or shortcut work off the calling thread. Kinds 0 and 1 ask a
 * ClusterSession to move or launch a window on the cluster with horizontal and vertical insets.
 * They then post a BooleanResultTask to the given Handler, so the Flutter result is answered
 * there. Any other kind reuses the fields to forward a pinned-shortcut event to Dart.
 * ClusterMethodHandler queues kinds 0 and 1 on ClusterJarBridge.executor.
 */
package app.cluster;

import app.obrilix.PinnedShortcutBridge;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;
import app.cluster.session.ClusterSession;
import app.vision.Logger;

import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ClusterLaunchRunnable implements Runnable {
	public final int launchKind;
	
	public final String target;
	
	public final Object insetH;
	
	public final Object insetV;
	
	public final Object handler;
	
	public final Object result;
	
	/**
	 * Fields are typed Object because their meaning depends on launchKind. For kinds 0 and 1 they
	 * hold Integer insets, a Handler and a MethodChannel.Result. For the shortcut kind they hold
	 * shortcutId, label, intentUri and icon bytes, in that order.
	 */
	public ClusterLaunchRunnable(final String target, final Object insetH, final Object insetV, final Object handler, final Object result, int launchKind) {
		this.launchKind = launchKind;
		this.target = target;
		this.insetH = insetH;
		this.insetV = insetV;
		this.handler = handler;
		this.result = result;
	}
	
	@Override
	public final void run() {
		switch (this.launchKind) {
			case 0: {
				ClusterSession conn = ClusterJarBridge.acquireSession();
				boolean success = false;
				
				// A null session skips the request, so the caller still gets an answer of false.
				if (null != conn) {
					Integer insetH = (Integer)this.insetH;
					// Missing insets are sent as 0; for example, insetH null and insetV 12 moves
					// the window with 0 and 12.
					int horizontal = null != insetH ? insetH : 0;
					Integer insetV = (Integer)this.insetV;
					try {
						success = conn.moveWindow(target, horizontal, null != insetV ? insetV : 0);
					} catch (IOException e) {
						Logger.warn("TalbevoClusterBridge", "moveToCluster failed", e);
						// The reply below is posted on every path, so the Dart call is answered
						// even when the session fails.
						success = false;
					}
				}
				
				
				((Handler)this.handler).post(new BooleanResultTask((MethodChannel.Result)this.result, success, 2));
				break;
			}
			case 1: {
				ClusterSession conn = ClusterJarBridge.acquireSession();
				boolean success = false;
				
				if (null != conn) {
					Integer insetH = (Integer)this.insetH;
					int horizontal = null != insetH ? insetH : 0;
					Integer insetV = (Integer)this.insetV;
					try {
						success = conn.launchWindow(target, horizontal, null != insetV ? insetV : 0);
					} catch (IOException e) {
						Logger.warn("TalbevoClusterBridge", "launchOnCluster failed", e);
						success = false;
					}
				}
				
				((Handler)this.handler).post(new BooleanResultTask((MethodChannel.Result)this.result, success, 0));
				break;
			}
			default: {
				// The shortcut kind gets no Handler or Result, so nothing is answered; it only
				// emits an event.
				String pkg = this.target;
				String shortcutId = (String) this.insetH;
				String label = (String) this.insetV;
				String intentUri = (String) this.handler;
				byte[] iconBytes = (byte[]) this.result;
				EventChannel.EventSink sink = PinnedShortcutBridge.eventSink;
				// With no sink attached, the event is dropped and not stored for later.
				if (sink == null) {
					Logger.debug("TalbevoPinnedShortcutBridge", "onShortcutPinned: no Dart listener attached, queuing skipped");
				} else {
					Map<String, Object> map = new HashMap();
					map.put("type", "pinned");
					map.put("packageName", pkg);
					map.put("shortcutId", shortcutId);
					map.put("label", label);
					map.put("intentUri", intentUri);
					// When there is no icon, the iconBytes key is left out rather than set to
					// null, so the Dart map lacks the key.
					if (iconBytes != null) {
						map.put("iconBytes", iconBytes);
					}
					
					sink.success(map);
					Logger.debug("TalbevoPinnedShortcutBridge", "Sent pinned event to Dart: " + pkg + "/" + shortcutId + " iconBytes=" + (iconBytes != null ? iconBytes.length : 0));
				}
			}
		}
		
	}
}
