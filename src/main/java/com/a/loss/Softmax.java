package com.a.loss;

import com.symevia.Parallel;
import com.jalrenor.tensor.Tensor;

/** Channel softmax for {@code (N, C, H, W)} tensors, shared by the softmax-based losses. */
public final class Softmax {
    private Softmax() {
    }

    /**
     * Computes the per-pixel channel softmax, numerically stabilised by subtracting the channel maximum.
     *
     * @param logits input logits; result written to {@code probs}
     * @param probs  output buffer of the same shape as {@code logits}
     */
    public static void forward(final Tensor logits, final Tensor probs) {
        final int N = logits.shape[0];
        final int C = logits.shape[1];
        final int HW = logits.shape[2] * logits.shape[3];
        final float[] x = logits.data;
        final float[] y = probs.data;
        // Pixels are independent, and each iteration touches only the C channel entries of one
        // pixel.
        Parallel.parallelRanges(N * HW, 1024, (lo, hi) -> {
            for (int e = lo; e < hi; e++) {
                final int n = e / HW;
                final int s = e % HW;
                final int base = n * C * HW + s;
                // Subtracting the max keeps every exp at most 1. For example, logits [1000, 1001]
                // become exp(-1) and exp(0) instead of overflowing.
                float max = Float.NEGATIVE_INFINITY;
                for (int c = 0; c < C; c++) {
                    max = Math.max(max, x[base + c * HW]);
                }
                // Summed in double, and the buffer holds unnormalised exps until the scaling loop.
                // Each x is read before the y at the same index is written, so probs may be logits
                // itself.
                double sum = 0;
                for (int c = 0; c < C; c++) {
                    final float exp = (float) Math.exp(x[base + c * HW] - max);
                    y[base + c * HW] = exp;
                    sum += exp;
                }
                final float invSum = (float) (1 / sum);
                for (int c = 0; c < C; c++) {
                    y[base + c * HW] *= invSum;
                }
            }
        });
    }

    /**
     * Backpropagates through the channel softmax: {@code dz = p * (dp - <p, dp>)} per pixel.
     *
     * @param probs      the softmax output of the forward pass
     * @param gradInOut  upstream gradient on entry, gradient w.r.t. the logits on exit
     */
    public static void backward(final Tensor probs, final Tensor gradInOut) {
        final int N = probs.shape[0];
        final int C = probs.shape[1];
        final int HW = probs.shape[2] * probs.shape[3];
        final float[] p = probs.data;
        final float[] g = gradInOut.data;
        Parallel.parallelRanges(N * HW, 1024, (lo, hi) -> {
            for (int e = lo; e < hi; e++) {
                final int n = e / HW;
                final int s = e % HW;
                final int base = n * C * HW + s;
                // The dot product must be complete before any g entry is overwritten, hence the
                // two passes.
                double dot = 0;
                for (int c = 0; c < C; c++) {
                    dot += (double) p[base + c * HW] * g[base + c * HW];
                }
                for (int c = 0; c < C; c++) {
                    final int i = base + c * HW;
                    g[i] = p[i] * (float) (g[i] - dot);
                }
            }
        });
    }
}
