/*
 * Softmax cross-entropy over NCHW logits. computeLoss validates the label count, writes the
 * channel softmax into a cached probs buffer, and averages the negative log probability of each
 * pixel's label. backward reads those probs and labels, so it is only valid after computeLoss, and
 * it writes into a reused gradient tensor.
 */
package com.a.loss;

import com.nn.layers.Layer;
import com.symevia.Parallel;
import com.jalrenor.tensor.Tensor;

/**
 * Multi-class cross-entropy over {@code (N, C, H, W)} logits with integer labels:
 * {@code -(1/(N*H*W)) * sum log softmax_y(logits)}. The gradient w.r.t. the logits is
 * {@code (softmax - onehot) / (N*H*W)}.
 */
public final class CrossEntropyLoss implements Loss {
    private Tensor probs;
    private Tensor gradient;
    private int[] labels;

    @Override
    public double computeLoss(final Tensor logits, final int[] labels) {
        final int N = logits.shape[0];
        final int C = logits.shape[1];
        final int HW = logits.shape[2] * logits.shape[3];
        if (labels.length != N * HW) {
            throw new IllegalArgumentException("labels length " + labels.length + " != N*H*W " + (N * HW));
        }
        this.labels = labels;
        probs = Layer.ensureShape(probs, logits.shape);
        Softmax.forward(logits, probs);
        final float[] p = probs.data;
        double loss = 0;
        for (int e = 0; e < N * HW; e++) {
            final int n = e / HW;
            final int s = e % HW;
            // Element e maps to batch n and pixel s, and the label's channel offset is
            // labels[e]*HW; clamping to 1e-30 keeps log finite when a probability underflows to
            // zero.
            loss -= Math.log(Math.max(p[n * C * HW + labels[e] * HW + s], 1e-30f));
        }
        return loss / (N * HW);
    }

    @Override
    public Tensor backward() {
        final int N = probs.shape[0];
        final int C = probs.shape[1];
        final int HW = probs.shape[2] * probs.shape[3];
        gradient = Layer.ensureShape(gradient, probs.shape);
        final float[] p = probs.data;
        final float[] g = gradient.data;
        final int[] labels = this.labels;
        final float invNHW = 1.0f / (N * HW);
        Parallel.parallelRanges(N * HW, 1024, (lo, hi) -> {
            for (int e = lo; e < hi; e++) {
                final int n = e / HW;
                final int s = e % HW;
                final int base = n * C * HW + s;
                for (int c = 0; c < C; c++) {
                    g[base + c * HW] = p[base + c * HW] * invNHW;
                }
                // The one-hot term is subtracted once per pixel; e.g. p=0.7 for the label with
                // N*HW=2 gives 0.35-0.5 = -0.15.
                g[base + labels[e] * HW] -= invNHW;
            }
        });
        return gradient;
    }
}
