/*
 * Finite-difference checks of ResidualBlock with equal and with different in and out channel
 * counts, and of a small UNet. The step is 3e-5 instead of the 1e-3 used for single layers, so the
 * shift is less likely to cross a ReLU or max-pool kink in these deeper stacks.
 */
package com.nn.model;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.tensor.Tensor;
import com.nn.layers.GradientCheck;
import java.util.Random;
import org.junit.jupiter.api.Test;

class ModelGradientTest {

    @Test
    void residualBlockGradientsMatchFiniteDifferences() {
        final Random random = new Random(4);
        final Tensor x = Tensor.gaussian(random, 1f, 2, 3, 4, 4);
        GradientCheck.check(new ResidualBlock("same", 3, 3, random), x, true, 31, 3e-5f);
        GradientCheck.check(new ResidualBlock("proj", 3, 5, random), x, true, 33, 3e-5f);
    }

    @Test
    void unetGradientsMatchFiniteDifferences() {
        final Random random = new Random(5);
        final UNet net = new UNet(1, 2, 2, 2, random);
        GradientCheck.check(net, Tensor.gaussian(random, 1f, 2, 1, 8, 8), true, 33, 3e-5f);
        // An 8 × 6 input is refused while the 8 × 8 input above is accepted.
        assertThrows(IllegalArgumentException.class, () -> net.forward(new Tensor(1, 1, 8, 6), false));
    }
}
