/*
 * Binary cross-entropy on raw logits. computeLoss checks for a single-channel shape, caches the
 * logits and labels, and returns the mean stable loss. backward must follow computeLoss because it
 * reuses that cache to fill a reused gradient buffer with (sigmoid - label) / count.
 */
package com.a.loss;

import com.nn.layers.Layer;
import com.symevia.Parallel;
import com.jalrenor.tensor.Tensor;

/**
 * Numerically stable sigmoid + binary cross-entropy on a single-channel logits map:
 * {@code mean over elements of -(y*log p + (1-y)*log(1-p)) = mean of max(x,0) - x*y + log(1 + exp(-|x|))}.
 * Labels are expected to be 0 or 1.
 */
public final class BceWithLogitsLoss implements Loss {
    private Tensor logits;
    private Tensor gradient;
    private int[] labels;

    @Override
    public double computeLoss(final Tensor logits, final int[] labels) {
        if (logits.shape[1] != 1) {
            throw new IllegalArgumentException("BCEWithLogits expects C=1");
        }
        if (labels.length != logits.size()) {
            throw new IllegalArgumentException("labels length mismatch");
        }
        this.logits = logits;
        this.labels = labels;
        final float[] x = logits.data;
        double loss = 0;
        for (int i = 0; i < x.length; i++) {
            final double xi = x[i];
            // max(x,0) + log1p(exp(-|x|)) equals log(1+exp(x)) without overflow; e.g. x=1000 gives
            // 1000 + log1p(0) = 1000 instead of exp overflowing.
            loss += Math.max(xi, 0) + Math.log1p(Math.exp(-Math.abs(xi))) - labels[i] * xi;
        }
        return loss / x.length;
    }

    @Override
    public Tensor backward() {
        gradient = Layer.ensureShape(gradient, logits.shape);
        final float[] x = logits.data;
        final float[] g = gradient.data;
        final int[] labels = this.labels;
        final float invN = 1.0f / x.length;
        Parallel.parallelRanges(x.length, 4096, (lo, hi) -> {
            for (int i = lo; i < hi; i++) {
                final double p = 1.0 / (1.0 + Math.exp(-x[i]));
                // This is the derivative of the mean loss; e.g. x=0 with label 1 over 4 elements
                // gives (0.5-1)/4 = -0.125.
                g[i] = (float) ((p - labels[i]) * invN);
            }
        });
        return gradient;
    }
}
