/*
 * Fills tensors in place with random values drawn from the given Random, scaled by a factor
 * derived from the fan-in.
 */
package com.nn.layers;

import com.jalrenor.tensor.Tensor;
import java.util.Random;

/** Conv weight and bias initializers. */
public final class WeightInit {

    private WeightInit() {
    }

    /** Kaiming normal (relu fan-in): N(0, 2/fanIn). */
    public static void initKaimingNormal(Tensor tensor, int fanIn, Random random) {
        // A fan-in of 144 gives a standard deviation of sqrt(2/144), about 0.118.
        float std = (float) Math.sqrt(2.0 / fanIn);
        for (int index = 0; index < tensor.data.length; index++) {
            tensor.data[index] = (float) (random.nextGaussian() * std);
        }
    }

    /** Uniform(-1/sqrt(fanIn), 1/sqrt(fanIn)). */
    public static void initUniform(Tensor tensor, int fanIn, Random random) {
        float bound = (float) (1.0 / Math.sqrt(fanIn));
        for (int index = 0; index < tensor.data.length; index++) {
            // nextFloat lies in [0,1), so values fall in [-bound, bound); a fan-in of 144 gives a
            // bound of about 0.083.
            tensor.data[index] = (random.nextFloat() * 2.0f - 1.0f) * bound;
        }
    }
}
