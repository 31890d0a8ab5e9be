/*
 * Steps Sgd and Adam on a two-element weight (1, −2) with gradient (0.5, −0.25), comparing the
 * result with hand-worked updates. It also checks that an optimizer built from BatchNorm2d
 * parameters keeps only gamma and beta, and that zeroGrad clears the shared gradients.
 */
package com.jalrenor.optim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;
import com.nn.layers.BatchNorm2d;
import java.util.List;
import org.junit.jupiter.api.Test;

class OptimizerTest {

    private static Parameter weight() {
        final Parameter p = new Parameter("w", new Tensor(new float[]{1f, -2f}, 2));
        // The gradients are set by hand so no forward or backward pass is needed.
        p.grad.data[0] = 0.5f;
        p.grad.data[1] = -0.25f;
        return p;
    }

    @Test
    void sgdStepsWithoutAndWithMomentumAndDecay() {
        final Parameter plain = weight();
        new Sgd(List.of(plain), 0.1f, 0f, 0f).step();
        // With no momentum or decay the update is w − 0.1·g: 1 − 0.05 and −2 + 0.025.
        assertArrayEquals(new float[]{0.95f, -1.975f}, plain.value.data, 1e-6f);

        final Parameter p = weight();
        // Momentum is 0.9 and weight decay is 0.1, with the decay added to the gradient, as the
        // next comment traces.
        final Sgd sgd = new Sgd(List.of(p), 0.1f, 0.9f, 0.1f);
        sgd.step();
        // g = 0.5 + 0.1 * 1 = 0.6, so w = 1 - 0.06.
        assertEquals(0.94f, p.value.data[0], 1e-6f);
        sgd.step();
        // g = 0.5 + 0.094 = 0.594 and v = 0.9 * 0.6 + 0.594 = 1.134.
        assertEquals(0.94f - 0.1134f, p.value.data[0], 1e-6f);
    }

    @Test
    void adamFirstStepMovesEachWeightByTheRateAgainstTheGradient() {
        final Parameter p = weight();
        new Adam(List.of(p), 0.01f).step();
        // On Adam's first step the bias-corrected ratio m / sqrt(v) is g / |g| = ±1, so each
        // weight moves by exactly the rate: 1 − 0.01 and −2 + 0.01.
        assertArrayEquals(new float[]{0.99f, -1.99f}, p.value.data, 1e-5f);
    }

    @Test
    void nonTrainableParametersAreLeftOutAndUntouched() {
        final BatchNorm2d bn = new BatchNorm2d("bn", 2);
        bn.gamma.grad.fill(1f);
        final Sgd sgd = new Sgd(bn.parameters(), 0.5f, 0f, 0f);
        // The running statistics are left out, and the order is gamma, then beta.
        assertEquals(List.of(bn.gamma, bn.beta), sgd.getParams());
        sgd.step();
        // gamma goes from 1 to 1 − 0.5 × 1.
        assertArrayEquals(new float[]{0.5f, 0.5f}, bn.gamma.value.data);
        // runningVar keeps its value of 1 even though step ran.
        assertArrayEquals(new float[]{1f, 1f}, bn.runningVar.value.data);
        // A different optimizer over the same parameters clears the same gradient tensors.
        new Adam(bn.parameters(), 0.5f).zeroGrad();
        assertArrayEquals(new float[2], bn.gamma.grad.data);
    }
}
