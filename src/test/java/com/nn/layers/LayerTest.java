/*
 * Runs every layer through GradientCheck's finite-difference comparison, then checks values
 * directly. Identity must zero negatives, BatchNorm2d must update and use its running statistics,
 * Concat must join channels and split them back, and the layers must refuse the wrong channel
 * count.
 */
package com.nn.layers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.tensor.Tensor;
import java.util.Random;
import org.junit.jupiter.api.Test;

class LayerTest {

    private static Tensor input(final int... shape) {
        // Seed 7 is fixed, so equal shapes give equal inputs.
        return Tensor.gaussian(new Random(7), 1f, shape);
    }

    @Test
    void convolutionGradientsMatchFiniteDifferences() {
        final Random random = new Random(1);
        // Each check gets its own seed, so the directions differ between checks.
        GradientCheck.check(Conv2d.create("c3", 3, 4, random), input(2, 3, 7, 6), true, 11, 1e-3f);
        GradientCheck.check(new Conv2d("s2", 3, 5, 3, 2, 1, true, random), input(2, 3, 7, 8), true, 12, 1e-3f);
        GradientCheck.check(new Conv2d("pw", 4, 3, 1, 1, 0, true, random), input(2, 4, 5, 5), true, 13, 1e-3f);
        GradientCheck.check(new ConvTranspose2d("up", 4, 3, 2, 2, true, random), input(2, 4, 3, 4), true, 14, 1e-3f);
        GradientCheck.check(new ConvTranspose2d("up3", 2, 3, 3, 2, false, random), input(1, 2, 3, 3), true, 15, 1e-3f);
    }

    @Test
    void normalisationPoolingAndActivationGradientsMatchFiniteDifferences() {
        final BatchNorm2d bn = new BatchNorm2d("bn", 3);
        // The same bn instance runs in training mode first, then in evaluation mode, which uses
        // the running statistics.
        GradientCheck.check(bn, input(4, 3, 3, 3), true, 21, 1e-3f);
        GradientCheck.check(bn, input(4, 3, 3, 3), false, 22, 1e-3f);
        GradientCheck.check(new MaxPool2d(), input(2, 3, 6, 6), true, 23, 1e-3f);
        GradientCheck.check(new MaxPool2d(3, 2), input(2, 2, 7, 7), true, 24, 1e-3f);
        GradientCheck.check(new Upsample(2), input(2, 3, 3, 4), true, 25, 1e-3f);
        GradientCheck.check(new Identity(), input(2, 3, 4, 4), true, 26, 1e-3f);
    }

    @Test
    void identityIsTheResidualActivationAndClampsNegatives() {
        final Identity relu = new Identity();
        // Forward clamps −1 to 0.
        assertArrayEquals(new float[]{0f, 2f}, relu.forward(new Tensor(new float[]{-1f, 2f}, 1, 1, 1, 2), true).data);
        // Backward blocks the gradient where the last forward input was negative, so 5 becomes 0
        // and 3 passes.
        assertArrayEquals(new float[]{0f, 3f}, relu.backward(new Tensor(new float[]{5f, 3f}, 1, 1, 1, 2)).data);
    }

    @Test
    void batchNormTracksRunningStatisticsAndEvaluatesWithThem() {
        final BatchNorm2d bn = new BatchNorm2d("bn", 1);
        // The deviations −2, −1, 0 and 3 square to 14, and dividing by n − 1 = 3 gives 14/3. The
        // mean becomes 0.9 × 0 + 0.1 × 3 = 0.3.
        bn.forward(new Tensor(new float[]{1, 2, 3, 6}, 2, 1, 1, 2), true);
        // Batch mean 3 and unbiased variance 14/3, blended with momentum 0.1 into 0 and 1.
        assertEquals(0.3f, bn.runningMean.value.data[0], 1e-6f);
        assertEquals(0.9f + 0.1f * 14f / 3f, bn.runningVar.value.data[0], 1e-6f);
        final Tensor out = bn.forward(new Tensor(new float[]{1.3f}, 1, 1, 1, 1), false);
        // In evaluation mode, (1.3 − 0.3) / sqrt(var + 1e-5) with the default gamma 1 and beta 0.
        assertEquals(1f / Math.sqrt(bn.runningVar.value.data[0] + 1e-5f), out.data[0], 1e-5f);
    }

    @Test
    void concatJoinsChannelsAndSplitsThemBack() {
        final Tensor a = input(2, 1, 2, 2);
        // Seed 8 makes b differ from a, and b has two channels.
        final Tensor b = Tensor.gaussian(new Random(8), 1f, 2, 2, 2, 2);
        final Concat concat = new Concat();
        final Tensor joined = concat.concat(a, b);
        assertArrayEquals(new int[]{2, 3, 2, 2}, joined.shape);
        // Sample 1 starts at 12: one plane of a, then two planes of b.
        assertEquals(a.data[4], joined.data[12]);
        // b's sample 1 begins at its index 8 (two planes) and lands at 12 + 4 = 16 in the joined
        // tensor.
        assertEquals(b.data[8], joined.data[16]);
        // split is given only the joined tensor, yet returns one channel and two channels, so it
        // relies on the preceding concat call.
        final Tensor[] parts = concat.split(joined.copy());
        assertArrayEquals(a.data, parts[0].data);
        assertArrayEquals(b.data, parts[1].data);
        // A spatial mismatch of 2 × 2 against 2 × 3.
        assertThrows(IllegalArgumentException.class, () -> concat.concat(a, input(2, 1, 2, 3)));
    }

    @Test
    void wrongChannelCountIsRefused() {
        final Random random = new Random(3);
        final Tensor x = input(1, 2, 4, 4);
        // A two-channel input into layers built for three channels.
        assertThrows(IllegalArgumentException.class, () -> Conv2d.create("c", 3, 4, random).forward(x, true));
        assertThrows(IllegalArgumentException.class,
                () -> new ConvTranspose2d("t", 3, 4, 2, 2, true, random).forward(x, true));
        assertThrows(IllegalArgumentException.class, () -> new BatchNorm2d("b", 3).forward(x, true));
    }
}
