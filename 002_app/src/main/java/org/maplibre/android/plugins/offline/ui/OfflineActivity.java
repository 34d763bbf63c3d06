/*
 * Activity that hosts the offline region picker. The constructor registers a saved-state provider
 * under the androidx:appcompat key and adds a context-ready listener, both before any lifecycle
 * callback. onCreate requests window feature 8 and applies the compat delegate's setup at most
 * once. It then inflates the layout and tints the toolbar with the theme's primary color. On a
 * fresh start only, it adds a MapViewHolder fragment to the container under a fixed tag.
 */
package org.maplibre.android.plugins.offline.ui;

import mapui.MapViewHolder;

import fragment.AppLog;
import fragment.FragmentOps;
import fragment.StateToggler;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import state.AmbientLightingBridge;

import com.aldalin.talbevo.R;

import compat.ContextReadyListener;
import compat.DaemonLauncher;
import compat.DelegateStateProvider;
import compat.OrientationCallback;

public class OfflineActivity extends OrientationCallback {
    public OfflineActivity() {
        ((AmbientLightingBridge) savedStateController.registry).registerProvider("androidx:appcompat", new DelegateStateProvider(this));
        addContextListener(new ContextReadyListener(this));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView, which is why this comes before
        // the layout is inflated.
        getWindow().requestFeature(8);
        DaemonLauncher delegate = getCompatDelegate();
        // The configured flag makes update(false) run at most once for this delegate.
        if (!delegate.configured) {
            delegate.configured = true;
            delegate.update(false);
        }
        setContentView(R.layout.maplibre_offline_activity);
        View toolbar = (ConstraintLayout) findViewById(R.id.place_picker_toolbar);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, theme references are followed, so typedValue.data holds the final
        // color value.
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        toolbar.setBackgroundColor(typedValue.data);
        // The fragment is added only without a saved bundle. After recreation the fragment manager
        // restores the existing fragment, and adding another would stack a duplicate.
        if (bundle == null) {
            if (getIntent().getParcelableExtra("com.mapbox.mapboxsdk.plugins.offline:region_selection_options") != null) {
                throw new ClassCastException();
            }
            MapViewHolder mapViewHolder = new MapViewHolder();
            AppLog appLog = (AppLog) fragmentController.host;
            StateToggler fragmentManager = appLog.manager;
            fragmentManager.getClass();
            FragmentOps transaction = new FragmentOps(fragmentManager);
            transaction.add(R.id.fragment_container, mapViewHolder, "OfflineRegionSelectionFragment");
            transaction.commit();
            mapViewHolder.host = this;
        }
    }
}
