package app.ui.anim;

import android.view.Surface;

import app.vision.VehicleRenderer;

/** Merged Runnable; kind 7 swaps the vehicle renderer's output Surface on its GL thread. */
public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;
    public final boolean flag;

    public TaskRunner(int kind, Object target, Object value, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                ((VehicleRenderer) target).swapSurface((Surface) value);
                return;
        }
    }
}
