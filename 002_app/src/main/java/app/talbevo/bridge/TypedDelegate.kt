/*
 * Implements a Flutter event stream handler whose untyped delegate is cast differently per method:
 * the stream callbacks treat it as a PhoneBridge, and the report methods treat it as a
 * VehicleTelemetry. A wrong delegate type therefore throws ClassCastException at the cast. Each
 * report method builds a one-entry map and hands it to emitSnapshot. onListen stores the sink,
 * registers a broadcast receiver once and emits a state event; onCancel clears the sink and
 * unregisters the receiver.
 */
package app.talbevo.bridge

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import io.flutter.plugin.common.EventChannel
import app.obrilix.PhoneBridge
import app.obrilix.ProfileEventReceiver
import app.obrilix.SystemHelper
import app.obrilix.VehicleTelemetry
import app.vision.HalStringStore
import app.vision.Logger

// `kind` selects which of the merged behaviours this instance provides for `delegate`: 23 the phone
// events stream handler (PhoneBridge), 24 the DL5 telemetry reports (VehicleTelemetry).
class TypedDelegate(
  @JvmField val kind: Int, @JvmField var delegate: Any?,
) : EventChannel.StreamHandler {

  fun reportSpeed(d: Double) {
    // A speed of zero always passes the throttle: with the last update at 1000 ms, 40.0 arriving
    // at 1050 is dropped, but 0.0 arriving at 1050 is sent and moves the timestamp to 1050.
    val now = System.currentTimeMillis()
    val telemetry = delegate as VehicleTelemetry
    // Non-zero speeds are reported at most every 100 ms.
    if (d == 0.0 || now - telemetry.lastUpdateMillis >= 100L) {
      telemetry.lastUpdateMillis = now
      val snapshot = HashMap<String, Any?>()
      snapshot["currentSpeed"] = d
      telemetry.emitSnapshot(snapshot)
      Logger.info("VeltraVehicleTelemetry", "onSpeedChanged (dl5) speed=$d")
    }
  }

  fun reportTyrePressure(area: Int, value: Int) {
    val key = SystemHelper.tyreAreaCode(area)
    if (key == null) {
      Logger.warn("VeltraVehicleTelemetry", "onTyrePressureChanged (dl5) unknown area=$area")
      return
    }
    // A null formatted value drops the reading silently, unlike an unknown area, which is logged.
    val pressure = SystemHelper.formatTyrePressure(value) ?: return
    Logger.info("VeltraVehicleTelemetry", "onTyrePressureChanged (dl5) area=$area key=$key v=$value")
    val snapshot = HashMap<String, Any?>()
    snapshot[key] = pressure
    (delegate as VehicleTelemetry).emitSnapshot(snapshot)
  }

  override fun onCancel() {
    val phoneBridge = delegate as PhoneBridge
    phoneBridge.eventSink = null
    phoneBridge.unregisterStatusReceiver()
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    val phoneBridge = delegate as PhoneBridge
    phoneBridge.eventSink = events
    // The guard keeps repeated onListen calls from registering a second receiver, while the sink
    // above is still replaced.
    if (!phoneBridge.receiverRegistered) {
      try {
        val action7 = HalStringStore.get(7)
        val action8 = HalStringStore.get(8)
        val action9 = HalStringStore.get(9)
        val action6 = HalStringStore.get(6)
        val filter = IntentFilter()
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED")
        filter.addAction(action7)
        filter.addAction(action8)
        filter.addAction(action9)
        filter.addAction(action6)
        // The receiver takes the actions in the order 7, 6, 8, 9, which differs from the order the
        // filter adds them.
        val receiver = ProfileEventReceiver(phoneBridge, action7, action6, action8, action9)
        phoneBridge.statusReceiver = receiver
        // On API 33 and above registration needs the exported flag.
        if (Build.VERSION.SDK_INT >= 33) {
          phoneBridge.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
          phoneBridge.context.registerReceiver(receiver, filter)
        }

        // The flag is set only after registration succeeds, so a failure leaves it false and the
        // next onListen retries.
        phoneBridge.receiverRegistered = true
      } catch (t: Throwable) {
        Logger.error("VeltraPhone", "registerReceiver failed", t)
      }
    }

    // This runs on every onListen, whether or not registration succeeded, so each new listener
    // gets a state event.
    PhoneBridge.emitConnectionEvent(phoneBridge, "state")
  }

  fun reportElecPercentage(d: Double) {
    Logger.info("VeltraVehicleTelemetry", "onElecPercentageChanged (dl5) value=$d")
    val snapshot = HashMap<String, Any?>()
    snapshot["elecPercentageValue"] = d
    (delegate as VehicleTelemetry).emitSnapshot(snapshot)
  }

  fun reportFuelPercentage(value: Int) {
    val telemetry = delegate as VehicleTelemetry
    // Fuel readings are dropped unless the vehicle is flagged as a PHEV.
    if (!telemetry.isPhev) {
      return
    }

    Logger.info("VeltraVehicleTelemetry", "onFuelPercentageChanged (dl5) value=$value")
    val snapshot = HashMap<String, Any?>()
    snapshot["fuelPercentageValue"] = value
    telemetry.emitSnapshot(snapshot)
  }

  fun reportGearboxMode(level: Int) {
    Logger.info("VeltraVehicleTelemetry", "onGearboxAutoModeTypeChanged (dl5) level=$level")
    val snapshot = HashMap<String, Any?>()
    // The level is sent as text, so 3 becomes "3", while the other reports send numbers.
    snapshot["getGearboxAutoModeType"] = level.toString()
    (delegate as VehicleTelemetry).emitSnapshot(snapshot)
  }
}
