package app.vision;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Applies the material name lists, the per-material tint overrides and the GL tier to the
 * renderer, then loads the glTF model at {@code assetPath} from the assets and uploads it,
 * reporting success or failure to the renderer's frame sink.
 */
public final class ModelLoadTask implements Runnable {
    public final VehicleRenderer vehicle;
    public final List carPaintNames;
    public final List bodyPaintNames;
    public final List excludedNames;
    public final List includedNames;
    public final Map diffuseScales;
    public final int glTier;
    public final String assetPath;

    public ModelLoadTask(VehicleRenderer vehicle,
                             List carPaintedMaterialNames,
                             List bodyPaintedMaterialNames,
                             List excludedMaterialNames,
                             List includedMaterialNames,
                             Map carPaintDiffuseScales,
                             int glTier, String assetPath) {
        this.vehicle = vehicle;
        // The four material name lists are stored by reference, not copied.
        carPaintNames = carPaintedMaterialNames;
        bodyPaintNames = bodyPaintedMaterialNames;
        this.excludedNames = excludedMaterialNames;
        this.includedNames = includedMaterialNames;
        diffuseScales = carPaintDiffuseScales;
        this.glTier = glTier;
        this.assetPath = assetPath;
    }   // ModelLoadTask.<init>()

    @Override
    public void run() {
        // Once the renderer is released nothing is applied, not even the name lists.
        if (!vehicle.released) {
            // Normalised as the model's material names are, so that they compare as the same names.
            vehicle.carPaintNames = normalized(carPaintNames);
            vehicle.bodyPaintNames = normalized(bodyPaintNames);
            vehicle.excludedMaterialNames = normalized(excludedNames);
            vehicle.includedMaterialNames = normalized(includedNames);
            Map overrides;
            if (diffuseScales.isEmpty()) {
                // An empty input map becomes the shared immutable empty map.
                overrides = Collections.EMPTY_MAP;
            } else {
                // Keep only entries with a non-empty normalized name and at least three values
                HashMap normalized = new HashMap<>(diffuseScales.size());
                for (Map.Entry entry : (Set<Map.Entry>) diffuseScales.entrySet()) {
                    String name = VehicleRenderer.normalizeMaterialName((String) entry.getKey());
                    if (!name.isEmpty() && entry.getValue() != null
                            && ((float[]) entry.getValue()).length >= 3) {
                        // Names that normalize to the same key keep whichever entry the iteration
                        // reaches last.
                        normalized.put(name, (float[]) entry.getValue());
                    }
                }
                overrides = normalized;
            }
            vehicle.tintOverrides = overrides;
            // Clamped to 0..2 before loading, because the loader receives glTier. For example, 3
            // gives 2.
            int tier = glTier;
            if (tier < 0) {
                tier = 0;
            } else if (tier > 2) {
                tier = 2;
            }
            vehicle.glTier = tier;
            try {
                AppRuntime.GltfModel model = GltfLoader.loadGltfModel(
                        vehicle.context.getAssets(), assetPath, vehicle.glTier);
                VehicleRenderer.uploadModel(vehicle, model);
                // onLoaded and the frame request follow only a completed upload. Each caught
                // failure type reports its own message prefix instead, and Errors are not caught.
                vehicle.frameSink.onLoaded();
                vehicle.scheduleFrame();
            } catch (IOException err) {
                vehicle.frameSink.onError("glTF I/O failed: " + err.getMessage());
            } catch (JSONException err) {
                vehicle.frameSink.onError("glTF parse failed: " + err.getMessage());
            } catch (RuntimeException err) {
                vehicle.frameSink.onError("Model upload failed: " + err.getMessage());
            }
        }
    }   // ModelLoadTask.run()

    static List<String> normalized(List<String> names) {
        List<String> out = new ArrayList<>(names.size());
        for (String name : names) out.add(VehicleRenderer.normalizeMaterialName(name));
        return out;
    }
}
