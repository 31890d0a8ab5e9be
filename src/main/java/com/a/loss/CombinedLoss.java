package com.a.loss;

import com.nn.layers.Layer;
import com.symevia.Vectors;
import com.jalrenor.tensor.Tensor;

/** Weighted sum of sub-losses, all seeing the same logits and labels. */
public final class CombinedLoss implements Loss {
    private final Loss[] losses;
    private final float[] weights;
    private Tensor gradient;

    /**
     * Creates a weighted combination.
     *
     * @param losses  sub-losses
     * @param weights one weight per sub-loss
     */
    public CombinedLoss(final Loss[] losses, final float[] weights) {
        if (losses.length != weights.length) {
            throw new IllegalArgumentException();
        }
        // Both arrays are kept by reference, not copied.
        this.losses = losses;
        this.weights = weights;
    }

    /** Cross-entropy plus {@code diceWeight} times Dice Loss. */
    public static CombinedLoss createCrossEntropyDice(final float diceWeight) {
        return new CombinedLoss(new Loss[]{new CrossEntropyLoss(), new DiceLoss()}, new float[]{1.f, diceWeight});
    }

    @Override
    public double computeLoss(final Tensor logits, final int[] labels) {
        double loss = 0;
        for (int l = 0; l < losses.length; l++) {
            // Every sub-loss must run computeLoss here so that its cached state matches the later
            // backward().
            loss += weights[l] * losses[l].computeLoss(logits, labels);
        }
        // The gradient buffer is sized only here, so backward() requires a prior computeLoss.
        gradient = Layer.ensureShape(gradient, logits.shape);
        return loss;
    }

    @Override
    public Tensor backward() {
        // Cleared first because axpy accumulates, giving gradient = sum of weights[l] *
        // sub-gradient.
        gradient.zero();
        for (int l = 0; l < losses.length; l++) {
            Vectors.axpy(weights[l], losses[l].backward().data, gradient.data);
        }
        return gradient;
    }
}
