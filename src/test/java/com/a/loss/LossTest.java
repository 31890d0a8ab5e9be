/*
 * Tests three losses and their weighted sum. Each test checks one hand-worked value on a tiny
 * tensor, checks backward() against a central finite difference through assertGradient, and checks
 * that a label array of the wrong length is refused. Logits are laid out as (batch, classes,
 * height, width), with one label per pixel.
 */
package com.a.loss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.tensor.Tensor;
import com.symevia.Vectors;
import java.util.Random;
import org.junit.jupiter.api.Test;

class LossTest {

    /**
     * Chosen so that the probabilities come out exact: softmax of (0, ln 3) is (1, 3) / 4, and
     * sigmoid(ln 3) is 3 / (1 + 3) = 3/4.
     */
    private static final float LN3 = (float) Math.log(3);

    /** Checks the loss gradient against a central difference along a random direction. */
    private static void assertGradient(final Loss loss, final Tensor logits, final int[] labels) {
        // computeLoss runs first so that backward() reflects these logits and labels.
        loss.computeLoss(logits, labels);
        // The gradient is copied so the two computeLoss calls below cannot change the values read
        // in the dot product, even if the loss reuses its buffer.
        final Tensor gradient = loss.backward().copy();
        // Seed 3 fixes the direction, and it has the same shape as the logits.
        final Tensor direction = Tensor.gaussian(new Random(3), 1f, logits.shape);
        final float eps = 1e-3f;
        final Tensor plus = logits.copy();
        final Tensor minus = logits.copy();
        // plus = logits + eps·d and minus = logits − eps·d, where d is the random direction.
        Vectors.axpy(eps, direction.data, plus.data);
        Vectors.axpy(-eps, direction.data, minus.data);
        double analytic = 0;
        // The analytic directional derivative is the dot product of the gradient with d.
        for (int i = 0; i < logits.size(); i++) {
            analytic += gradient.data[i] * direction.data[i];
        }
        // The central difference (L(x + eps·d) − L(x − eps·d)) / (2·eps) has an error of order
        // eps².
        final double numeric = (loss.computeLoss(plus, labels) - loss.computeLoss(minus, labels)) / (2 * eps);
        // The tolerance is 1e-3 absolute while |numeric| ≤ 1, and 1e-3 relative above that.
        assertEquals(numeric, analytic, 1e-3 * Math.max(1, Math.abs(numeric)));
    }

    private static Tensor randomLogits(final int... shape) {
        // Seed 2 is fixed, so every call with the same shape returns the same logits.
        return Tensor.gaussian(new Random(2), 2f, shape);
    }

    /**
     * There are 12 labels, one per pixel of shape (2, 3, 2, 3): 2 samples × 2 × 3 pixels, with
     * classes 0 to 2.
     */
    private static final int[] LABELS = {0, 2, 1, 2, 0, 1, 1, 2, 0, 0, 2, 1};

    @Test
    void crossEntropyMatchesHandValueAndFiniteDifferences() {
        // Softmax of (0, ln 3) is (1/4, 3/4); pixel 0 is labelled 1, pixel 1 is labelled 0.
        final Tensor logits = new Tensor(new float[]{0, 0, LN3, LN3}, 1, 2, 1, 2);
        final CrossEntropyLoss loss = new CrossEntropyLoss();
        // Pixel 0 sees logits (0, ln 3) with label 1, giving −ln 0.75. Pixel 1 has label 0, giving
        // −ln 0.25. The loss is the mean of the two.
        assertEquals(-(Math.log(0.75) + Math.log(0.25)) / 2, loss.computeLoss(logits, new int[]{1, 0}), 1e-6);
        assertGradient(loss, randomLogits(2, 3, 2, 3), LABELS);
        // Three labels for two pixels.
        assertThrows(IllegalArgumentException.class, () -> loss.computeLoss(logits, new int[3]));
    }

    @Test
    void diceMatchesHandValueWithAndWithoutBackgroundAndFiniteDifferences() {
        // Zero logits give p = 1/2. With both pixels in class 1, class 0 scores (0+1)/(1+1) and
        // class 1 scores (2+1)/(3+1).
        final Tensor logits = new Tensor(1, 2, 1, 2);
        final int[] labels = {1, 1};
        // The default DiceLoss averages both class scores: 1 − (0.5 + 0.75) / 2 = 0.375.
        assertEquals(1 - (0.5 + 0.75) / 2, new DiceLoss().computeLoss(logits, labels), 1e-6);
        // With (1f, true) only class 1 enters, giving 1 − 0.75 = 0.25. The 1 matches the +1 used
        // in the hand scores.
        assertEquals(0.25, new DiceLoss(1f, true).computeLoss(logits, labels), 1e-6);
        assertGradient(new DiceLoss(), randomLogits(2, 3, 2, 3), LABELS);
        // A second check covers the flag and a smoothing value other than 1.
        assertGradient(new DiceLoss(0.5f, true), randomLogits(2, 3, 2, 3), LABELS);
        assertThrows(IllegalArgumentException.class, () -> new DiceLoss().computeLoss(logits, new int[3]));
    }

    @Test
    void bceWithLogitsMatchesHandValueAndFiniteDifferences() {
        // sigmoid(0) = 1/2 against label 0, sigmoid(ln 3) = 3/4 against label 1.
        final Tensor logits = new Tensor(new float[]{0, LN3}, 1, 1, 1, 2);
        final BceWithLogitsLoss loss = new BceWithLogitsLoss();
        // Pixel 0 has label 0 and gives −ln(1 − 1/2) = ln 2. Pixel 1 has label 1 and gives −ln
        // 0.75. The loss is their mean.
        assertEquals((Math.log(2) - Math.log(0.75)) / 2, loss.computeLoss(logits, new int[]{0, 1}), 1e-6);
        // Shape (2, 1, 2, 3) gives 12 pixels, with binary labels.
        assertGradient(loss, randomLogits(2, 1, 2, 3), new int[]{0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1});
        assertThrows(IllegalArgumentException.class, () -> loss.computeLoss(logits, new int[3]));
        // Two channels are refused, because this loss takes a single logit channel.
        assertThrows(IllegalArgumentException.class, () -> loss.computeLoss(new Tensor(1, 2, 1, 1), new int[2]));
    }

    @Test
    void combinedLossWeighsItsPartsAndMatchesFiniteDifferences() {
        final Tensor logits = new Tensor(new float[]{0, 0, LN3, LN3}, 1, 2, 1, 2);
        final int[] labels = {1, 0};
        // createCrossEntropyDice(w) should equal cross-entropy plus w times Dice.
        final double expected = new CrossEntropyLoss().computeLoss(logits, labels)
                + 0.5 * new DiceLoss().computeLoss(logits, labels);
        assertEquals(expected, CombinedLoss.createCrossEntropyDice(0.5f).computeLoss(logits, labels), 1e-6);
        assertGradient(CombinedLoss.createCrossEntropyDice(0.5f), randomLogits(2, 3, 2, 3), LABELS);
        // Two weights for one loss.
        assertThrows(IllegalArgumentException.class,
                () -> new CombinedLoss(new Loss[]{new DiceLoss()}, new float[]{1f, 2f}));
        // A label-length mismatch is still detected through the combined loss.
        assertThrows(IllegalArgumentException.class,
                () -> CombinedLoss.createCrossEntropyDice(1f).computeLoss(logits, new int[3]));
    }
}
