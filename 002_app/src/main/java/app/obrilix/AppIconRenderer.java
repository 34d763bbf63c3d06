package app.obrilix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import app.common.Strings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Renders application icons clipped to a circle and encoded as PNG.
 */
public abstract class AppIconRenderer {

    /** Single-threaded executor for icon rendering. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Main-thread handler. */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Renders the given package's icon clipped to a circle at the supplied
     * size in pixels and returns it as PNG bytes, or null if the icon
     * cannot be loaded.
     */
    public static byte[] renderCircularIcon(
            final android.content.pm.PackageManager pm,
            final String packageName,
            final int sizePx) {
        android.graphics.drawable.Drawable drawable = null;
        try {
            // Any lookup failure, including an unknown package, is logged and ends in null rather
            // than an exception.
            drawable = pm.getApplicationIcon(packageName);
        } catch (Exception ex) {
            Strings.logFailure(ex, new StringBuilder("icon lookup failed: "), "TalbevoAppIcon");
        }
        if (drawable == null) return null;

        // The icon is drawn unclipped first. The circle is applied when copying onto the second
        // bitmap.
        Bitmap source = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Bitmap clipped = null;
        try {
            Canvas src = new Canvas(source);
            drawable.setBounds(0, 0, sizePx, sizePx);
            drawable.draw(src);

            clipped = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas out = new Canvas(clipped);
            android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            float radius = sizePx / 2f;
            out.drawCircle(radius, radius, radius, paint);
            // SRC_IN keeps source pixels only where the circle was drawn, so the corners stay
            // transparent.
            paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
            out.drawBitmap(source, 0, 0, paint);

            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            clipped.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } finally {
            // Both bitmaps are recycled even if drawing or compression throws; the PNG bytes have
            // already been copied out.
            source.recycle();
            if (clipped != null) clipped.recycle();
        }
    }
}
