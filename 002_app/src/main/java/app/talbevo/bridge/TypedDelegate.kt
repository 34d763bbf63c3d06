package app.talbevo.bridge

import K.j0_2
import K.p_2
import P0.r_2
import P0.z_2
import Q.Q_2
import Q.T_2
import Q.a0_2
import Q.b0_2
import Q.t_2
import T2.n_2
import T2.q_2
import X1.k_2
import X1.m_2
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.o_2
import androidx.profileinstaller.ProfileInstallReceiver
import app.obrilix.PhoneBridge
import app.obrilix.ProfileEventReceiver
import app.obrilix.TelemetryKeys
import app.obrilix.VehicleTelemetry
import app.vision.HalStringStore
import app.vision.Logger2
import com.google.android.material.appbar.AppBarLayout
import java.io.Serializable
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.Objects
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

// `kind` selects which of the merged behaviours this instance provides for `delegate`.
class TypedDelegate(
  @JvmField val kind: Int, @JvmField var delegate: Any?,
) : p_2, F2.d_2, K.c_2, K.e_2, r_2, W1.d_2<Any?>, D2.a_2<D2.d_2>, q_2, Q.h_2<Any?>, q1.h_2, f0.e_2 {

  companion object {
    @JvmField
    var instance: TypedDelegate? = null
  }

  @Suppress("UNUSED_PARAMETER")
  constructor(kind: Int, flag: Boolean) : this(kind, null)

  constructor(kind: Int) : this(kind, null) {
    when (kind) {
      13 -> {
        delegate = AtomicInteger(0)
      }

      15 -> {
        delegate = W1.q_2(b0_2.b)
      }

      27 -> {
        delegate = g2.r_2(f2.d_2.l)
      }

      else -> {
        // Kinds without their own setup hold a plain object, so the casts in the other methods
        // fail for them.
        delegate = Any()
        Handler(Looper.getMainLooper(), K0.d_2(this))
      }
    }
  }

  constructor(view: TextView) : this(22, X.g_2(view))

  constructor(text: EditText) : this(21, L2.c_2(text))

  constructor(uri: Uri, description: ClipDescription, uri1: Uri) : this(
    9,
    if (Build.VERSION.SDK_INT >= 25) M.h_2(
      uri, description, uri1,
    )
    else D1.f(uri, description, uri1, 3),
  )

  constructor(block: suspend W1.e_2<Any?>.() -> Unit) : this(20, block)

  /**
   * No core threads and a SynchronousQueue: each task goes straight to an idle thread or a new
   * one, and idle threads exit after 60 seconds.
   */
  constructor(f1: d2.f) : this(
    29,
    ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), f1),
  )

  constructor(info: ContentInfo) : this(5, info)

  constructor(data: ClipData, i: Int) : this(4, C.g_2.i(data, i))

  fun reportSpeed(d: Double) {
    val now = System.currentTimeMillis()
    val telemetry = delegate as VehicleTelemetry
    // Non-zero speeds are reported at most every 100 ms.
    if (d == 0.0 || now - telemetry.lastUpdateMillis >= 100L) {
      // The timestamp moves only when a sample is emitted, so with samples at 0, 60 and 120 ms
      // only 0 and 120 are sent. A zero speed always goes out and restarts the window.
      telemetry.lastUpdateMillis = now
      val snapshot = HashMap<String, Any?>()
      snapshot["currentSpeed"] = d
      telemetry.emitSnapshot(snapshot)
      Logger2.info("VeltraVehicleTelemetry", "onSpeedChanged (dl5) speed=$d")
    }
  }

  fun reportTyrePressure(area: Int, value: Int) {
    val key = TelemetryKeys.tyreAreaCode(area)
    if (key == null) {
      Logger2.warn("VeltraVehicleTelemetry", "onTyrePressureChanged (dl5) unknown area=$area")
      return
    }
    // A value with no pressure string is dropped without a log, unlike an unknown area.
    val pressure = TelemetryKeys.tyreStringFromMillibars(value) ?: return
    Logger2.info("VeltraVehicleTelemetry", "onTyrePressureChanged (dl5) area=$area key=$key v=$value")
    val snapshot = HashMap<String, Any?>()
    snapshot[key] = pressure
    (delegate as VehicleTelemetry).emitSnapshot(snapshot)
  }

  // Compare-and-set loop on the wrapped state flow; a newer version replaces the current state.
  fun update(newState: a0_2) {
    val stateFlow = delegate as W1.q_2<*>
    var expected: Any?
    var updated: Any?
    do {
      // The flow stores null as this sentinel, so a raw value equal to it is read back as null.
      val nullSymbol: Any = k_2.a_3
      val raw = W1.q_2.h.get(stateFlow)
      val current = (if (raw === nullSymbol) null else raw) as a0_2?
      val next: a0_2? = if (current is T_2 || current == b0_2.b) {
        newState
      } else if (current is Q.c_2) {
        if (newState.a > current.a) newState else current
      } else if (current is Q_2) {
        current
      } else {
        throw N0.p_2(0)
      }
      // Nulls are turned back into the sentinel because the compare-and-set matches raw stored
      // values; a failed set rereads the state and retries.
      expected = current ?: nullSymbol
      updated = next ?: nullSymbol
    } while (!stateFlow.a(expected, updated))
  }

  override fun a(): Int {
    return (delegate as ContentInfo).source
  }

  override fun b() {
    val phoneBridge = delegate as PhoneBridge
    // The sink is cleared before unregistering so no further events reach it.
    phoneBridge.eventSink = null
    phoneBridge.unregisterStatusReceiver()
  }

  override fun c(): o_2 {
    return (delegate as T2.r_2).d
  }

  override fun d(): ClipData {
    return (delegate as ContentInfo).clip
  }

  override fun e(view: View, insets: j0_2): j0_2 {
    val appBarLayout = delegate as AppBarLayout
    val newInsets: j0_2? = if (appBarLayout.fitsSystemWindows) {
      insets
    } else {
      null
    }
    // The cached values are reset to -1 only when the stored insets change; the incoming insets
    // are returned either way.
    if (!Objects.equals(appBarLayout.i, newInsets)) {
      appBarLayout.i = newInsets
      appBarLayout.d = -1
      appBarLayout.e = -1
      appBarLayout.f_2 = -1
    }
    return insets
  }

  override fun f(): K.f {
    return K.f(TypedDelegate((delegate as ContentInfo.Builder).build()))
  }

  override fun g(i: Int, serializable: Serializable?) {
    val str: String
    when (i) {
      1 -> {
        str = "RESULT_INSTALL_SUCCESS"
      }

      2 -> {
        str = "RESULT_ALREADY_INSTALLED"
      }

      3 -> {
        str = "RESULT_UNSUPPORTED_ART_VERSION"
      }

      4 -> {
        str = "RESULT_NOT_WRITABLE"
      }

      5 -> {
        str = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
      }

      6 -> {
        str = "RESULT_BASELINE_PROFILE_NOT_FOUND"
      }

      7 -> {
        str = "RESULT_IO_EXCEPTION"
      }

      8 -> {
        str = "RESULT_PARSE_EXCEPTION"
      }

      10 -> {
        str = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
      }

      11 -> {
        str = "RESULT_DELETE_SKIP_FILE_SUCCESS"
      }

      else -> str = ""
    }
    // Codes 6, 7 and 8 are logged as errors with the serializable as the cause; every other code,
    // including unknown ones logged with an empty message, goes to debug.
    if ((
              i != 6
                      ) && i != 7 && i != 8
    ) {
      Log.d("ProfileInstaller", str)
    } else {
      Log.e("ProfileInstaller", str, serializable as Throwable?)
    }
    (delegate as ProfileInstallReceiver).setResultCode(i)
  }

  override val data: W1.d_2<Any?>
    get() = (delegate as Q.h_2<Any?>).data

  override fun h(bundle: Bundle?) {
    C.g_2.q((delegate as ContentInfo.Builder), bundle)
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun i(collector: W1.e_2<Any?>) {
    when (kind) {
      // Kind 14 wraps an L2.c_2; every other kind treats the delegate as the suspend block.
      14 -> {
        (delegate as L2.c_2).i(t_2(collector, 0))
      }

      else -> {
        val safeCollector = m_2(collector, coroutineContext)
        try {
          val block = delegate as suspend W1.e_2<Any?>.() -> Unit
          safeCollector.block()
        } finally {
          // Runs in finally so the collector is released even if the block throws or is cancelled.
          safeCollector.k()
        }
      }
    }
  }

  override fun j(arguments: Any?, events: q1.g_2?) {
    val phoneBridge = delegate as PhoneBridge
    // The sink is replaced on every call, even when the receiver is already registered.
    phoneBridge.eventSink = events
    if (!phoneBridge.receiverRegistered) {
      try {
        val action7 = HalStringStore.eventName(7)
        val action8 = HalStringStore.eventName(8)
        val action9 = HalStringStore.eventName(9)
        val action6 = HalStringStore.eventName(6)
        val filter = IntentFilter()
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED")
        filter.addAction(action7)
        filter.addAction(action8)
        filter.addAction(action9)
        filter.addAction(action6)
        val receiver = ProfileEventReceiver(phoneBridge, action7, action6, action8, action9)
        phoneBridge.profileListener = receiver
        // On API 33 and above registration goes through ReceiverCompat.
        if (Build.VERSION.SDK_INT >= 33) {
          ReceiverCompat.registerReceiver(phoneBridge.context, receiver, filter)
        } else {
          phoneBridge.context.registerReceiver(receiver, filter)
        }

        // Set only after registration succeeds, so a failed attempt is tried again on the next
        // call.
        phoneBridge.receiverRegistered = true
      } catch (t: Throwable) {
        Logger2.error("VeltraPhone", "registerReceiver failed", t)
      }
    }

    // Runs whether or not registration succeeded.
    PhoneBridge.updateState(phoneBridge, "state")
  }

  override fun k(): Int {
    return (delegate as ContentInfo).flags
  }

  override fun l(): ContentInfo {
    return delegate as ContentInfo
  }

  override fun m() {
    Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
  }

  override fun n(uri: Uri?) {
    C.g_2.p((delegate as ContentInfo.Builder), uri)
  }

  override fun o(result: D2.d_2) {
    val location = result.b()
    val controller = delegate as n_2
    // Without a location nothing is sent.
    if (location == null) {
      return
    }
    val userLocation = HashMap<String, Any?>(6)
    userLocation["position"] = doubleArrayOf(location.latitude, location.longitude)
    userLocation["speed"] = location.speed
    userLocation["altitude"] = location.altitude
    userLocation["bearing"] = location.bearing
    userLocation["speed"] = location.speed
    userLocation["horizontalAccuracy"] = location.accuracy
    // verticalAccuracyMeters needs API 26; on older devices the key is left out.
    if (Build.VERSION.SDK_INT >= 26) {
      userLocation["verticalAccuracy"] = location.verticalAccuracyMeters
    }
    userLocation["timestamp"] = location.time
    val arguments = HashMap<String, Any?>(1)
    arguments["userLocation"] = userLocation
    controller.d.O("map#onUserLocationUpdated", arguments, null)
  }

  override fun p(): Any? {
    when (kind) {
      11 -> {
        // Kind 11 holds a Class; every other kind holds a no-argument Constructor.
        val c: Class<*> = delegate as Class<*>
        try {
          return z_2.a.a(c)
        } catch (e: Exception) {
          throw RuntimeException(
            "Unable to create instance of " + c
                    + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
            e
          )
        }
      }

      else -> {
        val constructor = delegate as Constructor<*>
        return try {
          constructor.newInstance()
        } catch (e: InstantiationException) {
          throw RuntimeException(
            "Failed to invoke constructor '" + S0.c_2.b(
              constructor
            ) + "'" + " with no args", e
          )
        } catch (e: InvocationTargetException) {
          // The target's cause is passed on, so the error shows what the constructor itself threw.
          throw RuntimeException(
            "Failed to invoke constructor '" + S0.c_2.b(
              constructor
            ) + "'" + " with no args", e.cause
          )
        } catch (e: IllegalAccessException) {
          throw RuntimeException(
            "Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
            e
          )
        }
      }
    }
  }

  override suspend fun q(transform: suspend (Any?) -> Any?): Any? {
    val wrapped = U.c_2(transform, null)
    return (delegate as Q.h_2<Any?>).q(wrapped)
  }

  override fun r(exception: Exception) {
  }

  override fun s(i: Int) {
    C.g_2.o((delegate as ContentInfo.Builder), i)
  }

  override fun toString(): String {
    // Only kind 5 has its own text form.
    return when (kind) {
      5 -> "ContentInfoCompat{" + (delegate as ContentInfo) + "}"
      else -> super.toString()
    }
  }

  fun state(): a0_2? {
    val stateFlow = delegate as W1.q_2<*>
    // Same sentinel decoding as in update, so a stored null reads as null.
    val nullSymbol: Any = k_2.a_3
    val raw = W1.q_2.h.get(stateFlow)
    return (if (raw === nullSymbol) null else raw) as a0_2?
  }

  fun buildStore(context: Context): L2.c_2 {
    val options = delegate as D2.c_2?
    return if (options != null && options.b == 0) {
      L2.c_2(D2.f(context, 1))
    } else {
      L2.c_2(D2.f(context.applicationContext, 0))
    }
  }

  fun refresh() {
    (delegate as Z.v_2).h.P()
  }

  fun reportElecPercentage(d: Double) {
    Logger2.info("VeltraVehicleTelemetry", "onElecPercentageChanged (dl5) value=$d")
    val snapshot = HashMap<String, Any?>()
    snapshot["elecPercentageValue"] = d
    (delegate as VehicleTelemetry).emitSnapshot(snapshot)
  }

  fun reportFuelPercentage(value: Int) {
    val telemetry = delegate as VehicleTelemetry
    // Fuel level is reported only for PHEV vehicles.
    if (!telemetry.isPhev) {
      return
    }

    Logger2.info("VeltraVehicleTelemetry", "onFuelPercentageChanged (dl5) value=$value")
    val snapshot = HashMap<String, Any?>()
    snapshot["fuelPercentageValue"] = value
    telemetry.emitSnapshot(snapshot)
  }

  fun reportGearboxMode(level: Int) {
    Logger2.info("VeltraVehicleTelemetry", "onGearboxAutoModeTypeChanged (dl5) level=$level")
    val snapshot = HashMap<String, Any?>()
    // The level is sent as a string, unlike the other telemetry values.
    snapshot["getGearboxAutoModeType"] = level.toString()
    (delegate as VehicleTelemetry).emitSnapshot(snapshot)
  }
}
