/*
 * Runs on the main looper to send one cue to the Dart side through TalbevoClusterActivity's
 * clusterUi channel, chosen by hintKind: 0 hides the margin preview, 1 shows shutdown, and any
 * other value shows the preview with the current insets.
 */
package app.cluster;

import io.flutter.plugin.common.MethodChannel;

import com.aldalin.talbevo.TalbevoClusterActivity;

public final class ClusterHintRunnable implements Runnable {
	public final int hintKind;
	
	public final TalbevoClusterActivity activity;
	
	public ClusterHintRunnable(final TalbevoClusterActivity activity, final int hintKind) {
		this.hintKind = hintKind;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		switch (hintKind) {
			case 0: {
				// The channel is read when the task runs rather than when it was built, so a
				// channel cleared in between just skips the call.
				final MethodChannel ui = this.activity.clusterUi;
				if (null != ui) {
					ui.invokeMethod("hideMarginPreview", null, null);
				}
				
				return;
			}
			case 1: {
				final MethodChannel ui = this.activity.clusterUi;
				if (null != ui) {
					ui.invokeMethod("showShutdown", null, null);
				}
				
				return;
			}
			default: {
				final MethodChannel ui = this.activity.clusterUi;
				if (null != ui) {
					ui.invokeMethod("showMarginPreview", TalbevoClusterActivity.getInsets(), null);
				}
				
				return;
			}
		}
		
	}
}
