package app.vision;

import android.view.View;

import app.bridge.ActionRunnable;
import app.obrilix.BlindSpotController;

/** A tap on the blind-spot window closes it now, as the turn-signal timeout would. */
public final class OverlayDismissListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        BlindSpotController controller = BlindSpotController.instance;
        if (controller != null) new ActionRunnable(5, controller).run();
    }
}
