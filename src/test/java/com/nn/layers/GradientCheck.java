package com.nn.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;
import com.symevia.Vectors;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Finite-difference check of a layer's input and parameter gradients along a random direction. */
public final class GradientCheck {

    private GradientCheck() {
    }

    /**
     * Compares {@code <backward(g), d>} with the central difference of {@code <g, forward(x)>}
     * when the input and every trainable parameter move together along a random direction by
     * {@code eps}. A step small enough to cross no ReLU or max-pool kink keeps the check sharp.
     */
    public static void check(final Layer layer, final Tensor x, final boolean training, final long seed,
                             final float eps) {
        final Random random = new Random(seed);
        final Tensor g = Tensor.gaussian(random, 1f, layer.forward(x, training).shape);
        layer.zeroGrad();
        final Tensor gradInput = layer.backward(g);
        final Tensor dx = Tensor.gaussian(random, 1f, x.shape);
        double analytic = dot(gradInput, dx);
        final List<Parameter> params = new ArrayList<>();
        final List<Tensor> directions = new ArrayList<>();
        for (final Parameter p : layer.parameters()) {
            if (p.trainable) {
                final Tensor dp = Tensor.gaussian(random, 1f, p.value.shape);
                analytic += dot(p.grad, dp);
                params.add(p);
                directions.add(dp);
            }
        }
        final double plus = shiftedLoss(layer, x, dx, params, directions, eps, g, training);
        final double minus = shiftedLoss(layer, x, dx, params, directions, -eps, g, training);
        final double numeric = (plus - minus) / (2 * eps);
        assertEquals(numeric, analytic, 2e-2 * Math.max(1, Math.abs(numeric)));
    }

    private static double shiftedLoss(final Layer layer, final Tensor x, final Tensor dx,
                                      final List<Parameter> params, final List<Tensor> directions,
                                      final float t, final Tensor g, final boolean training) {
        final Tensor shifted = x.copy();
        Vectors.axpy(t, dx.data, shifted.data);
        final List<Tensor> saved = new ArrayList<>();
        for (int i = 0; i < params.size(); i++) {
            saved.add(params.get(i).value.copy());
            Vectors.axpy(t, directions.get(i).data, params.get(i).value.data);
        }
        final double loss = dot(g, layer.forward(shifted, training));
        for (int i = 0; i < params.size(); i++) {
            params.get(i).value.copyFrom(saved.get(i));
        }
        return loss;
    }

    private static double dot(final Tensor a, final Tensor b) {
        double sum = 0;
        for (int i = 0; i < a.data.length; i++) {
            sum += (double) a.data[i] * b.data[i];
        }
        return sum;
    }
}
