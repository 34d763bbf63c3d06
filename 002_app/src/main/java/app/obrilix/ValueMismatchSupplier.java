package app.obrilix;

import java.util.function.BooleanSupplier;

/**
 * True while the holder's probe generation differs from the expected value.
 */
    public final class ValueMismatchSupplier implements BooleanSupplier {
      public final VisionPipelineHolder owner;
      public final int expectedValue;

      public ValueMismatchSupplier(VisionPipelineHolder owner, int expectedValue) {
        this.owner = owner;
        this.expectedValue = expectedValue;
      }

      @Override
      public final boolean getAsBoolean() {
        // The generation is read on every call, so the result turns true as soon as the holder's
        // generation moves away from the captured value.
        return owner.probeGeneration.get() != expectedValue;
      }
    }
