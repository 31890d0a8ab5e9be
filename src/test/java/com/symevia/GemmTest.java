/*
 * Compares the blocked Gemm.gemm with gemmNaive over every combination of transposes and beta 0 or
 * 1, on shapes with ragged edges. It checks that an empty inner dimension still applies beta and
 * that a beta of 0.5 is refused. It also checks that Im2Col.col2im is the adjoint of im2col
 * through the inner-product identity.
 */
package com.symevia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;

class GemmTest {

    private static float[] random(final Random random, final int length) {
        final float[] values = new float[length];
        for (int i = 0; i < values.length; i++) {
            // Uniform in [−1, 1).
            values[i] = random.nextFloat() * 2 - 1;
        }
        return values;
    }

    @Test
    void matchesNaiveForEveryTransposeAndBeta() {
        final Random random = new Random(1);
        // Ragged edges against the micro-tile, a k spanning two panels, and a grid of several
        // parallel tiles.
        final int[][] shapes = {{5, 3, 7}, {101, 75, 300}, {230, 170, 20}};
        for (final int[] s : shapes) {
            final int m = s[0];
            final int n = s[1];
            final int k = s[2];
            // The extra 3, 5 and 2 leading elements match the offsets passed to both calls, so an
            // offset that is ignored shows up as a mismatch.
            final float[] a = random(random, 3 + m * k);
            final float[] b = random(random, 5 + k * n);
            final float[] c = random(random, 2 + m * n);
            for (final boolean transA : new boolean[]{false, true}) {
                for (final boolean transB : new boolean[]{false, true}) {
                    for (final float beta : new float[]{0f, 1f}) {
                        final float[] actual = c.clone();
                        final float[] expected = c.clone();
                        // Alpha is 0.5 in both calls, so the scaling is tested too.
                        Gemm.gemm(transA, transB, m, n, k, 0.5f, a, 3, b, 5, beta, actual, 2);
                        Gemm.gemmNaive(transA, transB, m, n, k, 0.5f, a, 3, b, 5, beta, expected, 2);
                        // The 1e-4 tolerance allows for a different float summation order.
                        assertArrayEquals(expected, actual, 1e-4f,
                                Arrays.toString(s) + " " + transA + " " + transB + " " + beta);
                    }
                }
            }
        }
    }

    @Test
    void emptyInnerDimensionAppliesBetaAndOtherBetasAreRefused() {
        final float[] c = {1f, 2f, 3f, 4f};
        // With k = 0 and beta 1, C keeps its values.
        Gemm.gemm(false, false, 2, 2, 0, 1f, new float[0], 0, new float[0], 0, 1f, c, 0);
        assertArrayEquals(new float[]{1f, 2f, 3f, 4f}, c);
        // With beta 0, C is zeroed even though there is nothing to multiply.
        Gemm.gemm(false, false, 2, 2, 0, 1f, new float[0], 0, new float[0], 0, 0f, c, 0);
        assertArrayEquals(new float[4], c);
        assertThrows(IllegalArgumentException.class,
                () -> Gemm.gemm(false, false, 2, 2, 1, 1f, new float[2], 0, new float[2], 0, 0.5f, c, 0));
    }

    @Test
    void col2imIsTheAdjointOfIm2col() {
        final Random random = new Random(2);
        // {kernel, stride, pad}: the stride-1 copy branch with padding and the strided branch.
        for (final int[] p : new int[][]{{3, 1, 1}, {3, 2, 1}}) {
            final int outH = Im2Col.outputSize(7, p[0], p[1], p[2]);
            final int outW = Im2Col.outputSize(6, p[0], p[1], p[2]);
            // 2 images × 3 channels × 7 × 6 pixels.
            final float[] image = random(random, 2 * 3 * 7 * 6);
            // Channels × kernel² rows by outH × outW columns for each image.
            final float[] cols = random(random, 2 * 3 * p[0] * p[0] * outH * outW);
            final float[] lowered = new float[cols.length];
            Im2Col.im2col(image, 2, 3, 7, 6, p[0], p[0], p[1], p[2], lowered);
            final float[] raised = new float[image.length];
            Im2Col.col2im(cols, 2, 3, 7, 6, p[0], p[0], p[1], p[2], raised);
            // For random x and y, the dot product of im2col(x) with y must equal the dot product
            // of x with col2im(y).
            assertEquals(Vectors.dot(lowered, 0, cols, 0, cols.length),
                    Vectors.dot(image, 0, raised, 0, image.length), 1e-3);
        }
    }
}
