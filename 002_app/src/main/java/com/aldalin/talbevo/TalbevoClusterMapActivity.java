/*
 * Shows a MapLibre map on a cluster display with a route line, a rotating position puck and a turn
 * guidance panel, all driven by a settings map passed to applyState. onCreate builds the views and
 * requests the map asynchronously. setupStyle installs the route and puck sources and layers on
 * each loaded style, registers the activity in MapStateHolder and applies
 * MapStateHolder.styleConfig. applyState reloads the style when its URL changes, rebuilds route
 * geometry when routeEpoch changes, and either jumps or animates toward a new position. moveCamera
 * records the last position and places the puck and camera together.
 */
package com.aldalin.talbevo;

import org.maplibre.android.style.layers.LayoutPropertyValue;
import org.maplibre.android.style.layers.PaintPropertyValue;

import app.cluster.CameraAnimationListener;
import app.cluster.MapReadyCallback;
import app.cluster.MapStateHolder;

import app.vision.Logger;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.maplibre.android.style.layers.PropertyFactory;

import org.maplibre.android.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.maplibre.android.utils.ColorUtils;

import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

public final class TalbevoClusterMapActivity extends Activity {

  public static TalbevoClusterMapActivity instance;

  public MapView mapView;
  public MapLibreMap mapLibreMap;

  /**
   * Both stay null until setupStyle runs for the current style, and applyState reads them as the
   * sign that the style is ready.
   */
  public GeoJsonSource routeSource;
  public GeoJsonSource puckSource;

  public static final CameraPosition defaultCamera =
      new CameraPosition(new LatLng(51.5074, -0.1278), 14.0, -1.0, -1.0, null);

  public String styleUrl;
  public boolean dark = true;
  public boolean jetBlack = false;
  public boolean buildings3d = true;

  // Last position applied to the puck and the camera.
  public boolean positionSet = false;
  public double lastLat;
  public double lastLng;
  public double lastBearing;
  public double lastZoom = 16.0;
  /**
   * -1 marks that no route has been drawn for the current style, so any other epoch in the next
   * update forces a rebuild.
   */
  public int routeEpoch = -1;

  // In flight puck/camera interpolation.
  public ValueAnimator animator;
  public long lastFrameTime;

  public LinearLayout guidancePanel;
  public TextView glyphView;
  public TextView distanceView;
  public TextView instructionView;
  public GradientDrawable panelBackground;

  public Typeface iconFont;
  public Typeface textFont;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    MapLibre.getInstance(this);

    Object initialState = MapStateHolder.styleConfig;
    // Uses the Boolean "dark" from styleConfig when styleConfig is a Map holding one; otherwise
    // follows the system night mode.
    dark = initialState instanceof Map && (initialState = ((Map) initialState).get("dark")) instanceof Boolean ? (Boolean)initialState : (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    initialState = MapStateHolder.styleConfig;
    // Without a Boolean "buildings3d" entry, 3D buildings start enabled.
    buildings3d = initialState instanceof Map && (initialState = ((Map) initialState).get("buildings3d")) instanceof Boolean ? (Boolean)initialState : true;

    // Either font may come back null when its asset fails to load; the text views then keep their
    // default typeface.
    iconFont = loadTypeface("flutter_assets/packages/font_awesome_flutter/lib/fonts/fa-light-300.ttf");
    textFont = loadTypeface("flutter_assets/assets/fonts/ElmsSans-Medium.ttf");

    mapView = new MapView(this);

    FrameLayout root = new FrameLayout(this);
    root.addView(mapView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.HORIZONTAL);
    panel.setGravity(Gravity.CENTER_VERTICAL);
    int hPad = dpToPx(16);
    int vPad = dpToPx(12);
    panel.setPadding(hPad, vPad, hPad, vPad);

    panelBackground = new GradientDrawable();
    panelBackground.setCornerRadius(dpToPx(16));
    panel.setBackground(panelBackground);

    glyphView = new TextView(this);
    if (iconFont != null) glyphView.setTypeface(iconFont);
    glyphView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f);
    LinearLayout.LayoutParams glyphParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    glyphParams.rightMargin = dpToPx(16);
    panel.addView(glyphView, glyphParams);

    LinearLayout textContainer = new LinearLayout(this);
    textContainer.setOrientation(LinearLayout.VERTICAL);

    distanceView = new TextView(this);
    if (textFont != null) distanceView.setTypeface(textFont, Typeface.BOLD);
    distanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
    textContainer.addView(distanceView);

    instructionView = new TextView(this);
    if (textFont != null) instructionView.setTypeface(textFont);
    instructionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    instructionView.setMaxLines(2);
    textContainer.addView(instructionView);

    panel.addView(textContainer, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

    // The width of 450 is in raw pixels, unlike the margins and padding, which go through dpToPx.
    FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(450, FrameLayout.LayoutParams.WRAP_CONTENT);
    panelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    panelParams.leftMargin = dpToPx(16);
    panel.setLayoutParams(panelParams);
    // The panel stays hidden until applyState receives a guidance map.
    panel.setVisibility(View.GONE);
    guidancePanel = panel;
    root.addView(panel);

    setContentView(root);
    // Hand a saved MapLibre state back to the map view.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(new MapReadyCallback(this));
  }

  private Typeface loadTypeface(String assetPath) {
    try {
      return Typeface.createFromAsset(getAssets(), assetPath);
    } catch (Throwable error) {
      Logger.warn("TalbevoClusterMap", "typeface load failed", error);
      return null;
    }
  }

  /**
   * Scales by display density and rounds, e.g. 16 dp at density 2.0 gives 32 px.
   */
  public final int dpToPx(float dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  /**
   * Gives null for anything that is not a Number, including null, which the callers use to skip
   * malformed coordinates.
   */
  public static Double toDouble(Object value) {
    return value instanceof Number ? ((Number)value).doubleValue() : null;
  }

  public static void setupStyle(TalbevoClusterMapActivity activity, Style style) {
    // A fresh route source is made for every style, since reloading a style drops the old sources.
    // The casing layer is added first so it draws underneath: at 12 px against the 8 px line, it
    // shows 2 px on each side.
    style.addSource(activity.routeSource = new GeoJsonSource("talbevo-cluster-route-src"));

    Layer casingLayer = new LineLayer("talbevo-cluster-route-casing-lyr", "talbevo-cluster-route-src");
    casingLayer.setProperties(
        new PaintPropertyValue<>("line-color", ColorUtils.colorToRgbaString(activity.dark ? -16111036 : -16761237)),
        new PaintPropertyValue<>("line-width", 12.0f),
        new LayoutPropertyValue<>("line-cap", "round"),
        new LayoutPropertyValue<>("line-join", "round"));
    style.addLayer(casingLayer);

    Layer routeLayer = new LineLayer("talbevo-cluster-route-lyr", "talbevo-cluster-route-src");
    routeLayer.setProperties(
        new PaintPropertyValue<>("line-color", ColorUtils.colorToRgbaString(activity.dark ? -6305025 : -16752220)),
        new PaintPropertyValue<>("line-width", 8.0f),
        new LayoutPropertyValue<>("line-cap", "round"),
        new LayoutPropertyValue<>("line-join", "round"));
    style.addLayer(routeLayer);

    // Puck: translucent halo, white ring, coloured disc and a direction arrow.
    int puckColor = activity.dark ? -6305025 : -16752220;
    int arrowColor = activity.dark ? -15393756 : Color.WHITE;
    int haloColor = activity.dark ? 866110207 : 855663012;
    // Draws into a 112 px square centred at 56. The halo fills it, the white ring of radius 36
    // shows 6 px around the 30 px disc, and the arrow tip at y 38 points to the top of the image.
    Bitmap bitmap = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(haloColor);
    canvas.drawCircle(56.0f, 56.0f, 56.0f, paint);
    paint.setColor(Color.WHITE);
    canvas.drawCircle(56.0f, 56.0f, 36.0f, paint);
    paint.setColor(puckColor);
    canvas.drawCircle(56.0f, 56.0f, 30.0f, paint);
    Path arrow = new Path();
    arrow.moveTo(56.0f, 38.0f);
    arrow.lineTo(69.0f, 68.0f);
    arrow.lineTo(56.0f, 61.0f);
    arrow.lineTo(43.0f, 68.0f);
    arrow.close();
    paint.setColor(arrowColor);
    canvas.drawPath(arrow, paint);
    style.addImage("talbevo-cluster-puck-img", bitmap, false);

    style.addSource(activity.puckSource = new GeoJsonSource("talbevo-cluster-puck-src"));
    Layer puckLayer = new SymbolLayer("talbevo-cluster-puck-lyr", "talbevo-cluster-puck-src");
    // icon-rotate reads the "bearing" property that moveCamera puts on the puck feature. Map
    // alignment turns the arrow relative to map north, and the overlap flags stop label collisions
    // from hiding the puck.
    puckLayer.setProperties(
        new LayoutPropertyValue<>("icon-image", "talbevo-cluster-puck-img"),
        new LayoutPropertyValue<>("icon-rotate", Expression.get("bearing")),
        new LayoutPropertyValue<>("icon-rotation-alignment", "map"),
        new LayoutPropertyValue<>("icon-allow-overlap", Boolean.TRUE),
        new LayoutPropertyValue<>("icon-ignore-placement", Boolean.TRUE));
    style.addLayer(puckLayer);

    activity.updateBuildings(style);
    Logger.info("TalbevoClusterMap", "style ready");
    // The activity is registered only after its layers exist, then the stored config is replayed
    // so an earlier route or position appears on the new style.
    MapStateHolder.activityRef = activity;
    activity.applyState(MapStateHolder.styleConfig);
  }

  @SuppressWarnings("unchecked")
  public final void applyState(Object argument) {
    // Does nothing before the map is ready or when the argument is not a Map.
    if (mapLibreMap == null || !(argument instanceof Map)) return;

    Map args = (Map) argument;

    Object darkArg = args.get("dark");
    if (darkArg instanceof Boolean) dark = ((Boolean) darkArg).booleanValue();

    Object jetBlackArg = args.get("jetBlack");
    if (jetBlackArg instanceof Boolean) jetBlack = ((Boolean) jetBlackArg).booleanValue();

    // Keeps the old value so the building layer is touched only on an actual change.
    boolean wasBuildings3d = buildings3d;
    Object buildings3dArg = args.get("buildings3d");
    if (buildings3dArg instanceof Boolean) buildings3d = ((Boolean) buildings3dArg).booleanValue();

    Object styleArg = args.get("style");
    // A new style URL discards all per-style state and loads the style asynchronously. The method
    // returns early because the sources are gone. setupStyle later reapplies
    // MapStateHolder.styleConfig, not necessarily this argument.
    if (styleArg instanceof String && !styleArg.equals(styleUrl)) {
      styleUrl = (String) styleArg;
      cancelAnimation();
      positionSet = false;
      routeEpoch = -1;
      routeSource = null;
      puckSource = null;
      Style.Builder styleOptions = new Style.Builder();
      styleOptions.fromUri(styleUrl);
      mapLibreMap.setStyle(styleOptions, style -> setupStyle(this, style));
      return;
    }

    // While a style is loading, the flags read above are stored but nothing else is applied.
    if (routeSource == null || puckSource == null) {
      return;
    }

    if (this.buildings3d != wasBuildings3d) {
      updateBuildings(mapLibreMap.getStyle());
    }

    // A missing or non-number routeEpoch keeps the current value, so the route is left untouched.
    int epoch = routeEpoch;
    Object epochArg = args.get("routeEpoch");
    if (epochArg instanceof Number) epoch = ((Number) epochArg).intValue();

    // Rebuild the route geometry only when it actually changed (routeEpoch bumped).
    if (epoch != routeEpoch) {
      // Input points are [lat, lng] but GeoJSON takes lng first. Malformed points are skipped, and
      // routes with fewer than two valid points are dropped. For example, [[51.5, -0.1], [51.6]]
      // yields one point and no feature. Missing routes clear the line.
      List features = new ArrayList();
      Object routesArg = args.get("routes");
      if (routesArg instanceof List) {
        for (Object routeObj : (List) routesArg) {
          if (!(routeObj instanceof List)) continue;
          ArrayList points = new ArrayList();
          for (Object pointObj : (List) routeObj) {
            if (!(pointObj instanceof List) || ((List) pointObj).size() < 2) continue;
            List point = (List) pointObj;
            Double lat = toDouble(point.get(0));
            Double lng = toDouble(point.get(1));
            if (lat != null && lng != null) points.add(Point.fromLngLat(lng.doubleValue(), lat.doubleValue()));
          }
          if (points.size() >= 2) features.add(Feature.fromGeometry(LineString.fromLngLats(points)));
        }
      }
      routeSource.setGeoJson(FeatureCollection.fromFeatures(features));
      routeEpoch = epoch;
    }

    Object positionArg = args.get("position");
    if (!(positionArg instanceof Map)) {
      // No position: stop any animation and hide the puck.
      cancelAnimation();
      positionSet = false;
      puckSource.setGeoJson(FeatureCollection.fromFeatures(new ArrayList()));
    } else {
      Map position = (Map) positionArg;
      Double lat = toDouble(position.get("lat"));
      Double lng = toDouble(position.get("lng"));
      // Without both lat and lng, the puck and camera stay where they were.
      if (lat != null && lng != null) {
        Double bearingArg = toDouble(position.get("bearing"));
        // A missing bearing defaults to 0 and a missing zoom to 16.
        double bearing = bearingArg == null ? 0.0 : bearingArg;
        Double zoomArg = toDouble(position.get("zoom"));
        double zoom = zoomArg != null ? zoomArg : 16.0;

        // The first fix after a reset or a hidden puck jumps straight to the position.
        if (!positionSet) {
          cancelAnimation();
          moveCamera(lat, lng, bearing, zoom);
          positionSet = true;
        } else {
          // Approximates the distance from the last position on a flat projection with the Earth
          // radius in metres. Moving 0.001° north is about 111 m and animates; 0.002° is about 222
          // m and exceeds 150 m, so it jumps.
          double meanLatRad = Math.toRadians((lastLat + lat) / 2.0);
          double east = Math.cos(meanLatRad) * Math.toRadians(lng - lastLng);
          double north = Math.toRadians(lat - lastLat);
          if (Math.sqrt(east * east + north * north) * 6371000.0
              > 150.0) {
            cancelAnimation();
            moveCamera(lat, lng, bearing, zoom);
            positionSet = true;
          } else {
            cancelAnimation();

            final double startLat = lastLat;
            final double startLng = lastLng;
            final double startBearing = lastBearing;
            final double endLat = lat;
            final double endLng = lng;

            double startZoom = lastZoom;
            // Zoom changes under 0.1 are ignored, e.g. 16.05 after 16 stays at 16.
            double endZoom = Math.abs(zoom - startZoom) < 0.1 ? startZoom : zoom;

            //Choose the short way around for the bearing (around 350 -> 10 is +20).
            // Maps the change into [-180, 180). For 350 to 10, (10 - 350 + 540) % 360 - 180 = 20.
            // For 10 to 350 it gives -20. With both bearings in [0, 360) the sum stays positive,
            // so Java's % never goes negative.
            double bearingDelta = ((bearing - startBearing + 540.0) % 360.0) - 180.0;

            lastFrameTime = -32L;
            // Animates linearly over one second. The listener gets the start values, end
            // positions, bearing delta and zooms; the cancelAnimation above ensures only one
            // animation runs.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new CameraAnimationListener(this, startLat, endLat, startLng, endLng, startBearing, bearingDelta, startZoom, endZoom));
            animator = valueAnimator;
            valueAnimator.start();
          }
        }
      }
    }

    Object guidanceArg = args.get("guidance");
    View panel = this.guidancePanel;
    // Guidance is skipped only if the panel views are missing. A non-map guidance value hides the
    // panel.
    if (panel == null || this.glyphView == null || this.distanceView == null || instructionView == null) {
      return;
    }
    if (!(guidanceArg instanceof Map)) {
      panel.setVisibility(View.GONE);
      return;
    }

    Map guidance = (Map) guidanceArg;
    Object glyphArg = guidance.get("glyph");
    Object distanceArg = guidance.get("distance");
    Object instructionArg = guidance.get("instruction");

    // The glyph is a Unicode code point drawn in the icon font. A non-number gives empty text, and
    // a value outside the code point range makes Character.toChars throw.
    this.glyphView.setText(glyphArg instanceof Number ? new String(Character.toChars(((Number) glyphArg).intValue())) : "");
    this.distanceView.setText(distanceArg instanceof String ? (String) distanceArg : "");
    instructionView.setText(instructionArg instanceof String ? (String) instructionArg : "");

    // Colours follow the current dark / jet-black theme.
    if (this.panelBackground != null) {
      // Panel colours are reapplied on every update, so they follow dark and jetBlack at once,
      // unlike the route layers.
      this.panelBackground.setColor(dark ? (jetBlack ? -14342875 : -14998997) : Color.WHITE);
    }
    if (this.glyphView != null) {
      this.glyphView.setTextColor(dark ? -6305025 : -16752220);
    }
    if (this.distanceView != null) {
      this.distanceView.setTextColor(dark ? -1907995 : -15066598);
    }
    if (instructionView != null) {
      instructionView.setTextColor(dark ? -6643546 : -10525848);
    }
    this.guidancePanel.setVisibility(View.VISIBLE);
  }

  public final void moveCamera(double lat, double lng, double bearing, double zoom) {
    // The last values are stored before the readiness check, so the next distance test and
    // animation start from them even if the map was not ready. lastBearing keeps the bearing
    // before normalisation.
    lastLat = lat;
    lastLng = lng;
    lastBearing = bearing;
    lastZoom = zoom;
    if (mapLibreMap == null || puckSource == null) return;
    Feature puck = Feature.fromGeometry(Point.fromLngLat(lng, lat));
    puck.addNumberProperty("bearing", bearing);
    puckSource.setGeoJson(puck);
    LatLng target = new LatLng(lat, lng);
    while (bearing >= 360.0) bearing -= 360.0;
    while (bearing < 0.0) bearing += 360.0;
    mapLibreMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, zoom, 60.0, bearing, null)), null);
  }

  public final void updateBuildings(Style style) {
    if (style == null) return;
    // Only styles that define a "building-3d" layer are affected; otherwise this does nothing.
    Layer layer = style.getLayer("building-3d");
    if (layer != null) {
      layer.setProperties(PropertyFactory.visibility(buildings3d ? "visible" : "none"));
    }
  }

  public final void cancelAnimation() {
    ValueAnimator valueAnimator = animator;
    if (valueAnimator != null) {
      valueAnimator.cancel();
      // Clearing the field makes a repeated call do nothing.
      animator = null;
    }
  }

  @Override
  public final void onStart() {
    // MapView needs each activity callback forwarded. Start and resume reach it after super; pause
    // and stop reach it before super.
    super.onStart();
    mapView.onStart();
  }

  @Override
  public final void onResume() {
    super.onResume();
    mapView.onResume();
  }

  @Override
  public final void onPause() {
    mapView.onPause();
    super.onPause();
  }

  @Override
  public final void onStop() {
    mapView.onStop();
    super.onStop();
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
  }

  @Override
  public final void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  @Override
  public final void onDestroy() {
    // The statics are cleared only if they still point here, so a newer instance is not unset.
    if (instance == this) {
      instance = null;
    }
    if (MapStateHolder.activityRef == this) {
      MapStateHolder.activityRef = null;
    }
    // The animation is stopped before the map view is destroyed so no later frame reaches it.
    cancelAnimation();
    mapView.onDestroy();
    super.onDestroy();
  }
}
