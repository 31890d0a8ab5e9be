/*
 * Checks the Vectors kernels against plain scalar loops over several array lengths, and checks
 * that Parallel.parallelRanges covers every index exactly once. Each length gets seeded random
 * inputs, expected results built in simple loops, then the kernel outputs compared within a small
 * tolerance.
 */
package com.symevia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;
import java.util.concurrent.atomic.AtomicIntegerArray;
import org.junit.jupiter.api.Test;

class VectorsTest {

    /** Lengths below, across and well above the vector width, the last over two parallel chunks. */
    private static final int[] LENGTHS = {1, 7, 17, 33, 2 * Vectors.CHUNK_SIZE + 5};

    @Test
    void kernelsMatchPlainLoops() {
        // The fixed seed keeps inputs, and so any failure, reproducible.
        final Random random = new Random(1);
        for (final int n : LENGTHS) {
            final float[] x = new float[n];
            final float[] y = new float[n];
            for (int i = 0; i < n; i++) {
                // Values span -1 to 1 so both branches of relu and reluGrad are exercised.
                x[i] = random.nextFloat() * 2 - 1;
                y[i] = random.nextFloat() * 2 - 1;
            }
            // A NaN at index 0 flows into the expected arrays too; assertArrayEquals treats
            // matching NaNs as equal, and reluGrad must give 0 because NaN > 0 is false.
            x[0] = Float.NaN;
            final float[] relu = new float[n];
            final float[] reluGrad = new float[n];
            final float[] add = new float[n];
            final float[] product = new float[n];
            // axpy and scale write in place, so they work on copies and leave y intact for later
            // checks.
            final float[] axpy = y.clone();
            final float[] scaled = y.clone();
            final float[] expectedRelu = new float[n];
            final float[] expectedGrad = new float[n];
            final float[] expectedAdd = new float[n];
            final float[] expectedProduct = new float[n];
            final float[] expectedAxpy = new float[n];
            final float[] expectedScaled = new float[n];
            double sum = 0;
            double dot = 0;
            for (int i = 0; i < n; i++) {
                expectedRelu[i] = Math.max(x[i], 0f);
                expectedGrad[i] = x[i] > 0 ? y[i] : 0f;
                expectedAdd[i] = x[i] + y[i];
                expectedProduct[i] = x[i] * y[i];
                expectedAxpy[i] = y[i] + 0.5f * x[i];
                expectedScaled[i] = 3f * y[i];
                // sum and dot are checked from offset 1 over n - 1 elements, which skips the NaN;
                // for n = 1 the length is 0 and both expectations stay 0.
                if (i > 0) {
                    sum += y[i];
                    dot += (double) x[i] * y[i];
                }
            }
            Vectors.relu(x, relu);
            Vectors.reluGrad(x, y, reluGrad);
            Vectors.add2(x, y, add);
            Vectors.multiply(x, y, product);
            Vectors.axpy(0.5f, x, axpy);
            Vectors.scale(3f, scaled);
            assertArrayEquals(expectedRelu, relu, 1e-6f);
            assertArrayEquals(expectedGrad, reluGrad, 1e-6f);
            assertArrayEquals(expectedAdd, add, 1e-6f);
            assertArrayEquals(expectedProduct, product, 1e-6f);
            assertArrayEquals(expectedAxpy, axpy, 1e-6f);
            assertArrayEquals(expectedScaled, scaled, 1e-6f);
            // The expected values are summed in double, and the tolerance widens with n as float
            // rounding accumulates.
            assertEquals(sum, Vectors.sum(y, 1, n - 1), 1e-5 * n);
            assertEquals(dot, Vectors.dot(x, 1, y, 1, n - 1), 1e-5 * n);

            final float[] range = y.clone();
            // Reads x from offset 1 and writes range from 0, so range[0] becomes y[0] + 2 * x[1].
            Vectors.axpyRange(2f, x, 1, range, 0, n - 1);
            for (int i = 0; i < n - 1; i++) {
                assertEquals(y[i] + 2f * x[i + 1], range[i], 1e-6f);
            }
            // The last slot lies outside the range and must be exactly unchanged.
            assertEquals(y[n - 1], range[n - 1]);
        }
    }

    @Test
    void parallelRangesVisitEveryIndexOnce() {
        // {size, minChunk}: empty, ceiling chunks that leave trailing blocks empty, many chunks.
        for (final int[] p : new int[][]{{0, 1000}, {9, 1}, {100_000, 1000}}) {
            // An atomic array counts visits safely if ranges run on different threads.
            final AtomicIntegerArray visits = new AtomicIntegerArray(p[0]);
            Parallel.parallelRanges(p[0], p[1], (start, end) -> {
                for (int i = start; i < end; i++) {
                    visits.incrementAndGet(i);
                }
            });
            // A count of exactly one per index rules out both gaps and overlaps.
            for (int i = 0; i < p[0]; i++) {
                assertEquals(1, visits.get(i));
            }
        }
    }
}
