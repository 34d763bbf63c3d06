/*
 * Routes Flutter method-channel calls for four separate channel groups through one class, chosen
 * by handlerKind. The cluster group reads its arguments, then hands ADB or cluster-session work to
 * ClusterJarBridge.executor together with the main Handler and the Result, so the queued task
 * replies later. A few calls, such as the previews, the finish calls and release, answer on the
 * spot. The bodywork group forwards most calls to TalbevoBodyworkBridge, and the location group
 * checks providers and fine-location permission. The last group starts a mesh-loading thread, and
 * each group answers unknown method names with notImplemented.
 */
package app.cluster;

import app.obrilix.BodyworkSwitchTask;
import app.obrilix.TalbevoBodyworkBridge;
import app.obrilix.LocationBridge;
import app.obrilix.MeshLoader;
import app.obrilix.SystemHelper;
import app.bridge.ActionRunnable;
import io.flutter.plugin.common.MethodCall;
import app.cluster.session.ClusterSession;
import io.flutter.plugin.common.MethodChannel;
import app.vision.AdbInteractiveShell;
import app.vision.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.aldalin.talbevo.TalbevoClusterActivity;
import com.aldalin.talbevo.TalbevoClusterMapActivity;
import com.aldalin.talbevo.MainActivity;

import java.util.List;

/**
 * handlerKind sets how receiver and handlerContext are cast: 0 is MainActivity with Handler, 1 is
 * TalbevoBodyworkBridge with Context, 2 is MainActivity with LocationBridge, and any other value is
 * AssetManager with Handler. Wrong pairings fail at the casts.
 */
public final class ClusterMethodHandler implements MethodChannel.MethodCallHandler {
	public final Object receiver;
	public final int handlerKind;
	
	public final Object handlerContext;
	
	public ClusterMethodHandler(final Object receiver, final int handlerKind, final Object handlerContext) {
		this.handlerKind = handlerKind;
		this.receiver = receiver;
		this.handlerContext = handlerContext;
	}
	
	@Override
	public final void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
		switch (handlerKind) {
			case 0:
				final MainActivity mainActivity = (MainActivity)this.receiver;
				final Handler mainHandler = (Handler)this.handlerContext;
				// The application context, not the activity, is what prepare hands to
				// TalbevoBridgeTask.
				final Context context = mainActivity.getApplicationContext();
				String method = call.method;
				switch (method) {
					case "activate": {
						final Integer screenSize = (Integer)call.argument("screenSizeCmd");
						// A missing screenSizeCmd is sent as 0.
						final int screenSizeCmd = null != screenSize ? screenSize : 0;
						ClusterJarBridge.executor.execute(new ClusterActivateTask(mainHandler, result, screenSizeCmd));
						break;
					}
					case "launchOnCluster": {
						final String target = (String)call.argument("target");
						final Integer insetLeft = (Integer)call.argument("insetH");
						final Integer insetTop = (Integer)call.argument("insetV");
						// Kind 1 makes the runnable call launchWindow; null insets are replaced by
						// 0 there, not here.
						ClusterJarBridge.executor.execute(new ClusterLaunchRunnable(target, insetLeft, insetTop, mainHandler, result, 1));
						break;
					}
					case "moveToCluster": {
						final String target = (String)call.argument("target");
						final Integer insetLeft = (Integer)call.argument("insetH");
						final Integer insetTop = (Integer)call.argument("insetV");
						// Kind 0 selects moveWindow, with the same argument handling as
						// launchOnCluster.
						ClusterJarBridge.executor.execute(new ClusterLaunchRunnable(target, insetLeft, insetTop, mainHandler, result, 0));
						break;
					}
					case "moveToMain": {
						final String target = (String)call.argument("target");
						// Kind 0 sends opcode 5 with target over the cluster session and answers
						// with the status read back.
						ClusterJarBridge.executor.execute(new ClusterMoveRunnable(target, mainHandler, result, 0));
						break;
					}
					case "deactivate": {
						// This call reads the key targetPackage, unlike target in moveToMain; kind
						// 1 sends opcode 2.
						final String target = (String)call.argument("targetPackage");
						ClusterJarBridge.executor.execute(new ClusterMoveRunnable(target, mainHandler, result, 1));
						break;
					}
					case "hideClusterMarginPreview": {
						// The insets are cleared first, so anything that later reads
						// TalbevoClusterActivity.insets sees no preview.
						TalbevoClusterActivity.insets = null;
						TalbevoClusterActivity clusterActivity = TalbevoClusterActivity.activeInstance;
						if (null != clusterActivity) {
							MethodChannel ui = clusterActivity.clusterUi;
							if (null != ui) {
								// The hint is posted rather than run inline, and it checks
								// clusterUi again when it runs.
								new Handler(Looper.getMainLooper()).post(new ClusterHintRunnable(clusterActivity, 0));
							}
						}
						
						// The call reports true whether or not a cluster activity or channel was
						// present.
						result.success(true);
						break;
					}
					case "showClusterMarginPreview": {
						// The stored array is {top, bottom, left, right}, and missing keys become
						// 0. For example, top=10, bottom=20, left=30, right=40 gives {10, 20, 30, 40}.
						final Integer top = (Integer)call.argument("top");
						final Integer bottom = (Integer)call.argument("bottom");
						final Integer left = (Integer)call.argument("left");
						final Integer right = (Integer)call.argument("right");
						TalbevoClusterActivity.insets = new int[]{null != top ? top : 0, null != bottom ? bottom : 0, null != left ? left : 0, null != right ? right : 0};
						TalbevoClusterActivity clusterActivity = TalbevoClusterActivity.activeInstance;
						if (null != clusterActivity) {
							MethodChannel ui = clusterActivity.clusterUi;
							if (null != ui) {
								// Kind 2 sends showMarginPreview with
								// TalbevoClusterActivity.getInsets(), so the array must be stored
								// before this post.
								new Handler(Looper.getMainLooper()).post(new ClusterHintRunnable(clusterActivity, 2));
							}
						}
						
						result.success(true);
						break;
					}
					case "beginClusterShutdown": {
						TalbevoClusterActivity clusterActivity = TalbevoClusterActivity.activeInstance;
						if (null != clusterActivity) {
							MethodChannel ui = clusterActivity.clusterUi;
							if (null != ui) {
								// Kind 1 sends showShutdown; as with the previews, Dart gets true
								// even when no cluster activity is open.
								new Handler(Looper.getMainLooper()).post(new ClusterHintRunnable(clusterActivity, 1));
							}
						}
						
						result.success(true);
						break;
					}
					case "finishClusterActivity": {
						boolean done = false;
						Activity act = TalbevoClusterActivity.activeInstance;
						// Only a live instance is finished, and finishAndRemoveTask also removes
						// its task from recents. The boolean tells Dart whether anything was
						// finished.
						if (null != act && !act.isFinishing() && !act.isDestroyed()) {
							act.finishAndRemoveTask();
							done = true;
						}
						
						Logger.info("TalbevoClusterBridge", "finishClusterActivity: " + done);
						result.success(done);
						break;
					}
					case "startRelocateBackdrop": {
						final Integer left = (Integer)call.argument("left");
						final Integer top = (Integer)call.argument("top");
						final Integer right = (Integer)call.argument("right");
						final Integer bottom = (Integer)call.argument("bottom");
						final Number bgColor = (Number)call.argument("bgColor");
						// bgColor is read as Number, so either an Integer or a Long from Dart is
						// accepted.
						ClusterJarBridge.executor.execute(new RelocateBackdropTask(left, top, right, bottom, bgColor, mainHandler, result));
						break;
					}
					case "finishClusterMapActivity": {
						boolean done = false;
						Activity act = TalbevoClusterMapActivity.instance;
						if (null != act && !act.isFinishing() && !act.isDestroyed()) {
							// ActionRunnable is queued on the map activity's UI thread, so true
							// means the work was queued, not that it has run.
							act.runOnUiThread(new ActionRunnable(3, act));
							done = true;
						}
						
						Logger.info("TalbevoClusterBridge", "finishClusterMapActivity: " + done);
						result.success(done);
						break;
					}
					case "setOverscan": {
						final Integer insetH = (Integer)call.argument("insetH");
						final Integer insetV = (Integer)call.argument("insetV");
						// Kind 0 of BridgeWorkTask gets the two insets as passed, nulls included.
						ClusterJarBridge.executor.execute(new BridgeWorkTask(insetH, insetV, mainHandler, result, 0));
						break;
					}
					case "setOverscanRect": {
						final Integer left = (Integer)call.argument("left");
						final Integer top = (Integer)call.argument("top");
						final Integer right = (Integer)call.argument("right");
						final Integer bottom = (Integer)call.argument("bottom");
						// Uses the same four side keys as startRelocateBackdrop and passes them on
						// without defaults.
						ClusterJarBridge.executor.execute(new ClusterMoveTask(left, top, right, bottom, mainHandler, result));
						break;
					}
					case "moveToDisplay": {
						final String target = (String)call.argument("target");
						final Integer displayId = (Integer)call.argument("displayId");
						final Integer left = (Integer)call.argument("insetH");
						final Integer top = (Integer)call.argument("insetV");
						// A missing displayId becomes 0 here, while the insets stay boxed.
						ClusterJarBridge.executor.execute(new MoveToDisplayTask(target, null != displayId ? displayId : 0, left, top, mainHandler, result));
						break;
					}
					case "prepare": {
						final String adbHost = (String)call.argument("adbHost");
						final Integer adbPort = (Integer)call.argument("adbPort");
						String tag = SystemHelper.cachedTag;
						// sessionKey is reset on every prepare, even when the host is missing. It
						// becomes null when no tag is cached.
						ClusterJarBridge.sessionKey = null != tag && !tag.isEmpty() ? Base64.decode(tag, Base64.NO_WRAP) : null;
						// Without adbPort, the port is 5555.
						final int port = null != adbPort ? adbPort : 5555;
						// With no host, nothing is queued and Dart gets false at once, but the
						// session key set above stays changed.
						if (null != adbHost && !adbHost.isEmpty()) {
							ClusterJarBridge.executor.execute(new TalbevoBridgeTask(context, adbHost, port, mainHandler, result, 0));
						} else {
							result.success(false);
						}
						
						break;
					}
					case "getStatus": {
						// getStatus, isRunning and stopEmbedMirror share BridgeTask and are told
						// apart by kinds 0, 2 and 1.
						ClusterJarBridge.executor.execute(new BridgeTask(mainHandler, result, 0));
						break;
					}
					case "isRunning": {
						ClusterJarBridge.executor.execute(new BridgeTask(mainHandler, result, 2));
						break;
					}
					case "release": {
						// Release runs on the calling thread. The cached connection is detached
						// before disconnect, so later reads of cachedConnection find null rather
						// than a connection being closed.
						final ClusterSession conn = ClusterJarBridge.cachedConnection;
						ClusterJarBridge.cachedConnection = null;
						if (null != conn) {
							conn.disconnect();
						}
						
						// Taking and clearing shellSession under probeLock keeps it from changing
						// between the read and the reset. Close errors are ignored, so release
						// always answers null.
						synchronized (ClusterJarBridge.probeLock) {
							final AdbInteractiveShell sh = ClusterJarBridge.shellSession;
							ClusterJarBridge.shellSession = null;
							if (null != sh) {
								try {
									sh.close();
								} catch (Exception ignored) {}
								
							}
						}
						
						Logger.info("TalbevoClusterBridge", "release: disconnected client and closed cluster shell session");
						result.success(null);
						break;
					}
					case "startEmbedMirror": {
						final Integer layerStack = (Integer)call.argument("layerStack");
						final Integer srcW = (Integer)call.argument("srcW");
						final Integer srcH = (Integer)call.argument("srcH");
						final Number color = (Number)call.argument("bgColor");
						final Integer top = (Integer)call.argument("topMarginPermille");
						final Integer bottom = (Integer)call.argument("bottomMarginPermille");
						final Integer left = (Integer)call.argument("leftMarginPermille");
						final Integer right = (Integer)call.argument("rightMarginPermille");
						// All eight values reach EmbedMirrorTask boxed, so any missing key arrives
						// there as null.
						ClusterJarBridge.executor.execute(new EmbedMirrorTask(layerStack, srcW, srcH, color, top, bottom, left, right, mainHandler, result));
						break;
					}
					case "stopEmbedMirror": {
						ClusterJarBridge.executor.execute(new BridgeTask(mainHandler, result, 1));
						break;
					}
					default: {
						result.notImplemented();
						break;
					}
				}
				
				return;
			case 1:
				method = call.method;
				TalbevoBodyworkBridge bodyworkBridge = (TalbevoBodyworkBridge)this.receiver;
				// The mode switches are posted to the bridge's mainHandler rather than run inline.
				Handler backgroundHandler = bodyworkBridge.mainHandler;
				Context appContext = (Context)this.handlerContext;
				switch (method) {
					// Every bodywork query and command shares one path: invokeBodyworkMethod
					// receives the call and the result, and it is left to dispatch on call.method
					// and reply.
					case "getDoorState": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "setDoorState": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "setRoofPanelPercent": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "setMoonRoofState": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "setAllWindowState": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "getWindowOpenPercent": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "setWindowTargetPercent": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "setSunshadeState": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "setWindowCtrlState": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "getMoonRoofConfig": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "probe": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "dumpDoorFeatureIds": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "dumpDeviceMethods": {
						TalbevoBodyworkBridge.invokeBodyworkMethod(appContext, call, result);
						return;
					}
					case "switchToHalMode": {
						// Kind 1 selects HAL mode and kind 0 selects direct mode; result is passed
						// along for the task to answer.
						backgroundHandler.post(new BodyworkSwitchTask(bodyworkBridge, result, 1));
						return;
					}
					case "switchToDirectMode": {
						backgroundHandler.post(new BodyworkSwitchTask(bodyworkBridge, result, 0));
						return;
					}
					default: {
						result.notImplemented();
						return;
					}
				}
			
			case 2:
				method = call.method;
				
				// The receiver is cast to Activity for the permission calls, while the
				// LocationBridge in handlerContext supplies the context for the provider check.
				Activity activity = (Activity)this.receiver;
				switch (method) {
					case "isLocationEnabled": {
						Context ctx = ((LocationBridge)this.handlerContext).appContext;
						boolean enabled = false;
						
						LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
						if (null != lm) {
							try {
								// Either GPS or network location counts as enabled; a null
								// LocationManager or a thrown exception leaves the answer false.
								enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
							} catch (Exception e) {
								Logger.warn("TalbevoLocation", "isProviderEnabled", e);
							}
						}
						
						result.success(enabled);
						break;
					}
					case "hasLocationPermission": {
						int fine = activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
						// Only the fine permission is checked.
						result.success(fine == PackageManager.PERMISSION_GRANTED);
						break;
					}
					case "requestLocationPermission": {
						int fine = activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
						// Permission already granted answers true at once. A second request while
						// one is pending is refused with busy, since only one Result can be parked
						// in pendingPermissionResult.
						if (fine == PackageManager.PERMISSION_GRANTED) {
							result.success(true);
						} else if (LocationBridge.pendingPermissionResult != null) {
							result.error("busy", "Location permission request already in progress", null);
						} else {
							// The Result is parked here, not answered, and both fine and coarse
							// are requested with request code 5204. The reply depends on code that
							// reads pendingPermissionResult.
							LocationBridge.pendingPermissionResult = result;
							activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 5204);
						}
						break;
					}
					default: {
						result.notImplemented();
						break;
					}
				}
				
				return;
			default:
				// The asset group answers only loadMesh.
				if (!"loadMesh".equals(call.method)) {
					result.notImplemented();
				} else {
					final String assetKey = (String)call.argument("assetKey");
					// A missing or empty assetKey is rejected with BAD_ARGS before any thread
					// starts.
					if (null != assetKey && !assetKey.isEmpty()) {
						// The four name lists are converted with SystemHelper.toStringList from
						// whatever the channel delivered.
						final List<String> bodyPaintNames = SystemHelper.toStringList(call.argument("bodyPaintNames"));
						final List<String> bodyPaintMeshNames = SystemHelper.toStringList(call.argument("bodyPaintMeshNames"));
						final List<String> forcedDarkGlassMeshNames = SystemHelper.toStringList(call.argument("forcedDarkGlassMeshNames"));
						final List<String> interiorKeywords = SystemHelper.toStringList(call.argument("interiorKeywords"));
						// MeshLoader runs on its own named thread and receives the Handler from
						// handlerContext together with result.
						final Runnable loader = new MeshLoader((AssetManager)this.receiver, assetKey, bodyPaintNames, bodyPaintMeshNames, forcedDarkGlassMeshNames, interiorKeywords, (Handler)this.handlerContext, result);
						(new Thread(loader, "TalbevoNavMeshLoad")).start();
					} else {
						result.error("BAD_ARGS", "assetKey is required", null);
					}
				}
				
				return;
		}
		
	}
}
