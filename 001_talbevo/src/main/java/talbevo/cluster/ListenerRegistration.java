/*
 * Connects one vehicle device to the registry's event emitter, picked by descriptor: 0 through 6
 * each pick a fixed device, and any other value takes the default branch. Each branch loads the
 * device class by reflection and calls its static getInstance with what AesStrings.create builds
 * from owner.context. It then stores the instance on the owner and registers a new listener
 * wrapping owner.eventEmitter. Reflection failures propagate as the declared checked exceptions,
 * and a null instance throws IllegalStateException before any listener is registered.
 */
package talbevo.cluster;

import android.content.Context;

import com.aldalin.talbevo.hal.HalLightListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ListenerRegistration {
    /**
     * Values 0 to 6 select a case; any other value, including negatives, selects the default
     * branch.
     */
    public final int descriptor;
    public final HalDeviceRegistry owner;

    public ListenerRegistration(HalDeviceRegistry owner, int descriptor) {
        this.descriptor = descriptor;
        this.owner = owner;
    }

    /**
     * Keeps no record of earlier calls: each call creates and registers a fresh listener object.
     */
    public void registerOne()
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        // Looks up the device class by reflection, gets its instance and
        // registers the matching listener on it.
        Object[] a;
        switch (descriptor) {
            case 0:
                // a first holds the single getInstance argument, then is replaced by a one-element
                // array holding the listener for registerListener.
                a = new Object[1];
                {
                    Class<?> cls = Class.forName(BodyworkRpc.decodeString(2));
                    Method getInstance = cls.getMethod("getInstance", new Class[]{Context.class});
                    a[0] = AesStrings.create(owner.context);
                    // The receiver is null because getInstance is static. The result is stored
                    // before the null check, so a null result leaves the owner's field null as the
                    // exception is thrown.
                    owner.acDevice = getInstance.invoke(null, a);
                    if (owner.acDevice == null) throw new IllegalStateException("AC getInstance null");
                    // Kept on the owner, unlike the speed, statistic, gearbox, tyre and pm25
                    // listeners, which are built inline and not stored.
                    owner.acListener = new AcListener(owner.eventEmitter);
                    // getMethod needs the exact parameter class, so the abstract listener class is
                    // loaded by name. If it is absent, ClassNotFoundException propagates with the
                    // device field already set.
                    Method register = cls.getMethod("registerListener",
                        Class.forName("android.hardware.bydauto.ac.AbsBYDAutoAcListener"));
                    a = new Object[]{owner.acListener};
                    // Any exception thrown inside registerListener arrives wrapped in
                    // InvocationTargetException.
                    register.invoke(owner.acDevice, a);
                break;
                }
            case 1:
                a = new Object[1];
                {
                    Class<?> cls = Class.forName(BodyworkRpc.decodeString(4));
                    Method getInstance = cls.getMethod("getInstance", new Class[]{Context.class});
                    a[0] = AesStrings.create(owner.context);
                    owner.speedDevice = getInstance.invoke(null, a);
                    if (owner.speedDevice == null) throw new IllegalStateException("speed getInstance null");
                    Method register = cls.getMethod("registerListener",
                        Class.forName("android.hardware.bydauto.speed.AbsBYDAutoSpeedListener"));
                    a = new Object[]{new SpeedListener(owner.eventEmitter)};
                    register.invoke(owner.speedDevice, a);
                break;
                }
            case 2:
                a = new Object[1];
                {
                    Class<?> cls = Class.forName(BodyworkRpc.decodeString(5));
                    Method getInstance = cls.getMethod("getInstance", new Class[]{Context.class});
                    a[0] = AesStrings.create(owner.context);
                    owner.statisticDevice = getInstance.invoke(null, a);
                    if (owner.statisticDevice == null) throw new IllegalStateException("statistic getInstance null");
                    Method register = cls.getMethod("registerListener",
                        Class.forName("android.hardware.bydauto.statistic.AbsBYDAutoStatisticListener"));
                    a = new Object[]{new StatisticListener(owner.eventEmitter)};
                    register.invoke(owner.statisticDevice, a);
                break;
                }
            case 3:
                a = new Object[1];
                {
                    // The only branch whose class name is a literal rather than coming from
                    // BodyworkRpc.decodeString.
                    Class<?> cls = Class.forName("android.hardware.bydauto.gearbox.BYDAutoGearboxDevice");
                    Method getInstance = cls.getMethod("getInstance", new Class[]{Context.class});
                    a[0] = AesStrings.create(owner.context);
                    owner.gearboxDevice = getInstance.invoke(null, a);
                    if (owner.gearboxDevice == null) throw new IllegalStateException("gearbox getInstance null");
                    Method register = cls.getMethod("registerListener",
                        Class.forName("android.hardware.bydauto.gearbox.AbsBYDAutoGearboxListener"));
                    a = new Object[]{new GearboxModeListener(owner.eventEmitter)};
                    register.invoke(owner.gearboxDevice, a);
                break;
                }
            case 4:
                a = new Object[1];
                {
                    Class<?> cls = Class.forName(BodyworkRpc.decodeString(6));
                    Method getInstance = cls.getMethod("getInstance", new Class[]{Context.class});
                    a[0] = AesStrings.create(owner.context);
                    owner.tyreDevice = getInstance.invoke(null, a);
                    if (owner.tyreDevice == null) throw new IllegalStateException("tyre getInstance null");
                    Method register = cls.getMethod("registerListener",
                        Class.forName("android.hardware.bydauto.tyre.AbsBYDAutoTyreListener"));
                    a = new Object[]{new TyreListener(owner.eventEmitter)};
                    register.invoke(owner.tyreDevice, a);
                break;
                }
            case 5:
                a = new Object[1];
                {
                    Class<?> cls = Class.forName(BodyworkRpc.decodeString(7));
                    Method getInstance = cls.getMethod("getInstance", new Class[]{Context.class});
                    a[0] = AesStrings.create(owner.context);
                    owner.pm25Device = getInstance.invoke(null, a);
                    if (owner.pm25Device == null) throw new IllegalStateException("pm25 getInstance null");
                    Method register = cls.getMethod("registerListener",
                        Class.forName("android.hardware.bydauto.pm2p5.AbsBYDAutoPM2p5Listener"));
                    a = new Object[]{new Pm2p5Listener(owner.eventEmitter)};
                    register.invoke(owner.pm25Device, a);
                break;
                }
            case 6:
                a = new Object[1];
                {
                    Class<?> cls = Class.forName(BodyworkRpc.decodeString(8));
                    Method getInstance = cls.getMethod("getInstance", new Class[]{Context.class});
                    a[0] = AesStrings.create(owner.context);
                    Object bodywork = getInstance.invoke(null, a);
                    owner.bodyworkDevice = bodywork;
                    if (bodywork == null) throw new IllegalStateException("bodywork getInstance null");
                    // Seed the power flag from the current power level (0 means on).
                    try {
                        // Done before registering the listener so its first onPowerLevelChanged
                        // sees the current state. For example, if the flag is seeded true at level
                        // 0, a first callback with level 2 counts as leaving 0 and runs the
                        // power-on task.
                        Method getPowerLevel = cls.getMethod("getPowerLevel");
                        Object lvl = getPowerLevel.invoke(bodywork);
                        // A null or non-Integer result leaves the flag unchanged.
                        if (lvl instanceof Integer) {
                            BodyworkRpc.powerLevelZero = ((Integer) lvl) == 0;
                        }
                    } catch (Throwable seedErr) {
                        // A seed failure is only logged, so registration still goes ahead.
                        DaemonLog.warnWithError("HalDeviceRegistry",
                            "power level seed failed", seedErr);
                    }
                    Method register = cls.getMethod("registerListener",
                        Class.forName("android.hardware.bydauto.bodywork.AbsBYDAutoBodyworkListener"));
                    // A new BodyworkListener starts with empty dedupe state, so its first
                    // power-level and steering events are always dispatched.
                    a = new Object[]{new BodyworkListener(owner.eventEmitter)};
                    register.invoke(owner.bodyworkDevice, a);
                break;
                }
            default:
                a = new Object[1];
                {
                    Class<?> cls = Class.forName(BodyworkRpc.decodeString(9));
                    Method getInstance = cls.getMethod("getInstance", new Class[]{Context.class});
                    a[0] = AesStrings.create(owner.context);
                    owner.lightDevice = getInstance.invoke(null, a);
                    if (owner.lightDevice == null) throw new IllegalStateException("light getInstance null");
                    Method register = cls.getMethod("registerListener",
                        Class.forName("android.hardware.bydauto.light.AbsBYDAutoLightListener"));
                    // Stored on the owner, like acListener, so the registry keeps a reference to
                    // it.
                    owner.lightListener = new HalLightListener(owner.eventEmitter);
                    a = new Object[]{owner.lightListener};
                    register.invoke(owner.lightDevice, a);
                break;
            }
        }
    }
}
