package com.a.loss;

import com.nn.layers.Layer;
import com.jalrenor.tensor.Tensor;

/**
 * Soft Dice Loss: {@code 1 - (1/K) * sum_c (2*I_c + s)/(U_c + s)} over the softmax probabilities, where
 * {@code I_c = sum p_c * y_c}, {@code U_c = sum p_c + sum y_c} and {@code s} is a smoothing constant. Background is
 * class 0; {@code skipBackground} excludes it from the mean.
 *
 * <p>The cached intermediates cover all C classes; if {@code skipBackground} is true, the background gradient is
 * zero before it is passed back through the softmax.
 */
public final class DiceLoss implements Loss {
    public final float smooth;
    public final boolean skipBackground;
    private Tensor probs;
    private Tensor gradient;
    private int[] labels;

    private double[] intersections;

    private double[] sums;

    /** A Dice Loss with {@code smooth = 1} counting every class. */
    public DiceLoss() {
        this(1.f, false);
    }

    /**
     * Creates a Dice Loss with explicit smoothing and background handling.
     *
     * @param smooth         the smoothing constant {@code s}
     * @param skipBackground whether to exclude class 0 from the mean
     */
    public DiceLoss(final float smooth, final boolean skipBackground) {
        this.smooth = smooth;
        this.skipBackground = skipBackground;
    }

    @Override
    public double computeLoss(final Tensor logits, final int[] labels) {
        final int N = logits.shape[0];
        final int C = logits.shape[1];
        final int HW = logits.shape[2] * logits.shape[3];
        if (labels.length != N * HW) {
            throw new IllegalArgumentException("labels length mismatch");
        }
        this.labels = labels;
        // backward() passes the softmax probabilities to Softmax.backward.
        this.probs = Layer.ensureShape(this.probs, logits.shape);
        Softmax.forward(logits, this.probs);
        final float[] p = this.probs.data;
        // Fresh arrays on every call, with one entry per class, including the background even when
        // it is skipped.
        intersections = new double[C];
        sums = new double[C];
        for (int c = 0; c < C; c++) {
            double inter = 0;
            double sum = 0;
            for (int e = 0; e < N * HW; e++) {
                // Element e = n*HW + s maps to n*C*HW + c*HW + s. For example, C = 3, HW = 4, e =
                // 5 and c = 2 give 12 + 8 + 1 = 21.
                final float pe = p[e / HW * C * HW + c * HW + e % HW];
                sum += pe;
                if (labels[e] == c) {
                    inter += pe;
                    // Labels act as one-hot, so a matching pixel adds its probability to I_c and 1
                    // to U_c.
                    sum += 1;
                }
            }
            intersections[c] = inter;
            sums[c] = sum;
        }
        final int start = skipBackground ? 1 : 0;
        double meanDice = 0;
        for (int c = start; c < C; c++) {
            meanDice += (2 * intersections[c] + smooth) / (sums[c] + smooth);
        }
        // Needs C > start, which means at least two classes when skipBackground is set.
        return 1 - meanDice / (C - start);
    }

    @Override
    public Tensor backward() {
        final int N = probs.shape[0];
        final int C = probs.shape[1];
        final int HW = probs.shape[2] * probs.shape[3];
        gradient = Layer.ensureShape(gradient, probs.shape);
        final float[] g = gradient.data;
        final int start = skipBackground ? 1 : 0;
        // 1/K, where K is the number of counted classes.
        final double invK = 1.0 / (C - start);
        for (int c = 0; c < C; c++) {
            if (c < start) {
                for (int e = 0; e < N * HW; e++) {
                    g[e / HW * C * HW + c * HW + e % HW] = 0;
                }
                continue;
            }
            final double denominator = sums[c] + smooth;
            final double diceScore = (2 * intersections[c] + smooth) / denominator;
            // d(dice_c)/dp = (2*y - dice_c)/(U_c + s), scaled by -1/K because the loss is 1 minus
            // the mean.
            final float notClass = (float) (-invK * (0 - diceScore) / denominator);
            final float isClass = (float) (-invK * (2 - diceScore) / denominator);
            for (int e = 0; e < N * HW; e++) {
                g[e / HW * C * HW + c * HW + e % HW] = labels[e] == c ? isClass : notClass;
            }
        }
        Softmax.backward(probs, gradient);
        return gradient;
    }
}
