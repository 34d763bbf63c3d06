package app.vision;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The root of the overlay service's full-screen bar window. The window watches outside touches and
 * only the bar strip is touchable (TouchableInsetsHandler), so touches elsewhere reach the app below.
 */
public class OutsideTouchFrameLayout extends FrameLayout {
    public OutsideTouchFrameLayout(Context context) {
        super(context);
    }
}
