/*
 * Elementwise operations (scale, axpy, ReLU and its gradient, add, multiply) hand their index
 * range to Parallel.parallelRanges, and each chunk runs a full-width vector loop followed by a
 * scalar tail. The reductions sum and dot run on the calling thread: they accumulate in a float
 * vector, reduce it once, then add the tail in double. sumSquares is dot with the same range
 * passed for both operands.
 */
package com.symevia;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.VectorMask;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

/**
 * SIMD primitives over single-precision arrays using {@code jdk.incubator.vector}.
 *
 * <p>Every operation is vectorised with a scalar tail; the elementwise operations are
 * partitioned across cores for large inputs.
 */
public final class Vectors {

    private Vectors() {
    }

    /**
     * LANES follows the hardware's preferred shape, so the split between vector body and scalar
     * tail, and the summation order in sum and dot, can differ between machines.
     */
    static final VectorSpecies<Float> SPECIES = FloatVector.SPECIES_PREFERRED;
    static final int LANES = SPECIES.length();

    /** Minimum number of elements per parallel chunk. */
    static final int CHUNK_SIZE = 1 << 15;

    /** {@code x = alpha * x}. */
    public static void scale(float alpha, float[] x) {
        // With CHUNK_SIZE = 32768, arrays shorter than 65536 give size / CHUNK_SIZE <= 1 and run
        // serially. For example, length 100000 yields min(THREADS*4, 3) = 3 chunks of 33334.
        Parallel.parallelRanges(x.length, CHUNK_SIZE, (start, end) -> {
            int i = start;
            // Testing i <= end - LANES keeps every vector load inside the chunk. For example, with
            // start 0, end 10 and LANES 8, one vector covers 0..7 and the tail handles 8 and 9. A
            // chunk shorter than LANES skips the vector loop entirely.
            int limit = end - LANES;
            for (; i <= limit; i += LANES) {
                FloatVector.fromArray(SPECIES, x, i).mul(alpha).intoArray(x, i);
            }
            for (; i < end; i++) {
                x[i] *= alpha;
            }
        });
    }

    /** {@code y = alpha * x + y}. */
    public static void axpy(float alpha, float[] x, float[] y) {
        axpyRange(alpha, x, 0, y, 0, x.length);
    }

    /** {@code y[yOff..] += alpha * x[xOff..]} over {@code n} contiguous elements. */
    public static void axpyRange(float alpha, float[] x, int xOff, float[] y, int yOff, int n) {
        // Chunk bounds are relative to 0..n; xOff and yOff are added on each access, so both
        // arrays need n elements past their offsets.
        Parallel.parallelRanges(n, CHUNK_SIZE, (start, end) -> {
            int i = start;
            int limit = end - LANES;
            // The alpha broadcast is built once per chunk, not once per iteration.
            FloatVector a = FloatVector.broadcast(SPECIES, alpha);
            for (; i <= limit; i += LANES) {
                FloatVector xv = FloatVector.fromArray(SPECIES, x, xOff + i);
                FloatVector yv = FloatVector.fromArray(SPECIES, y, yOff + i);
                // fma rounds alpha*x+y once, while the scalar tail rounds the product and the sum
                // separately, so tail elements can differ in the last bit.
                a.fma(xv, yv).intoArray(y, yOff + i);
            }
            for (; i < end; i++) {
                y[yOff + i] += alpha * x[xOff + i];
            }
        });
    }

    /** Elementwise {@code out[i] = max(x[i], 0)}. */
    public static void relu(float[] x, float[] out) {
        Parallel.parallelRanges(x.length, CHUNK_SIZE, (start, end) -> {
            int i = start;
            int limit = end - LANES;
            FloatVector zero = FloatVector.zero(SPECIES);
            for (; i <= limit; i += LANES) {
                FloatVector.fromArray(SPECIES, x, i).max(zero).intoArray(out, i);
            }
            for (; i < end; i++) {
                out[i] = Math.max(x[i], 0f);
            }
        });
    }

    /** Elementwise ReLU backward: {@code gradIn[i] = x[i] > 0 ? gradOut[i] : 0}. */
    public static void reluGrad(float[] x, float[] gradOut, float[] gradIn) {
        Parallel.parallelRanges(x.length, CHUNK_SIZE, (start, end) -> {
            int i = start;
            int limit = end - LANES;
            FloatVector zero = FloatVector.zero(SPECIES);
            for (; i <= limit; i += LANES) {
                FloatVector xv = FloatVector.fromArray(SPECIES, x, i);
                // GT is false for zero, negative zero and NaN, so all three take a zero gradient,
                // matching the scalar test in the tail.
                VectorMask<Float> positive = xv.compare(VectorOperators.GT, zero);
                FloatVector gv = FloatVector.fromArray(SPECIES, gradOut, i);
                // blend takes zero in the lanes where the inverted mask is set, that is, where x
                // is not positive.
                gv.blend(zero, positive.not()).intoArray(gradIn, i);
            }
            for (; i < end; i++) {
                gradIn[i] = x[i] > 0f ? gradOut[i] : 0f;
            }
        });
    }

    /** Elementwise {@code out[i] = a[i] + b[i]}. */
    public static void add2(float[] a, float[] b, float[] out) {
        // The range is sized from a alone, so b and out must be at least a.length long.
        Parallel.parallelRanges(a.length, CHUNK_SIZE, (start, end) -> {
            int i = start;
            int limit = end - LANES;
            for (; i <= limit; i += LANES) {
                FloatVector.fromArray(SPECIES, a, i)
                        .add(FloatVector.fromArray(SPECIES, b, i))
                        .intoArray(out, i);
            }
            for (; i < end; i++) {
                out[i] = a[i] + b[i];
            }
        });
    }

    /** Elementwise (Hadamard) product {@code out[i] = a[i] * b[i]}. */
    public static void multiply(float[] a, float[] b, float[] out) {
        Parallel.parallelRanges(a.length, CHUNK_SIZE, (start, end) -> {
            int i = start;
            int limit = end - LANES;
            for (; i <= limit; i += LANES) {
                FloatVector.fromArray(SPECIES, a, i)
                        .mul(FloatVector.fromArray(SPECIES, b, i))
                        .intoArray(out, i);
            }
            for (; i < end; i++) {
                out[i] = a[i] * b[i];
            }
        });
    }

    /** Sum of all elements in {@code x[off..off+n)}. */
    public static double sum(float[] x, int off, int n) {
        double total;
        int i = 0;
        // Vector partial sums stay in float until reduceLanes. Only the reduced value and the tail
        // elements are added in double.
        FloatVector acc = FloatVector.zero(SPECIES);
        int limit = n - LANES;
        for (; i <= limit; i += LANES) {
            acc = acc.add(FloatVector.fromArray(SPECIES, x, off + i));
        }
        total = acc.reduceLanes(VectorOperators.ADD);
        for (; i < n; i++) {
            total += x[off + i];
        }
        return total;
    }

    /** Dot product of {@code x[off1..off1+n)} and {@code y[off2..off2+n)}. */
    public static double dot(float[] x, int off1, float[] y, int off2, int n) {
        int i = 0;
        FloatVector acc = FloatVector.zero(SPECIES);
        int limit = n - LANES;
        for (; i <= limit; i += LANES) {
            FloatVector xv = FloatVector.fromArray(SPECIES, x, off1 + i);
            FloatVector yv = FloatVector.fromArray(SPECIES, y, off2 + i);
            // Each lane keeps its own running sum of products across iterations; the lanes are
            // combined only after the loop.
            acc = xv.fma(yv, acc);
        }
        double total = acc.reduceLanes(VectorOperators.ADD);
        for (; i < n; i++) {
            total += (double) x[off1 + i] * y[off2 + i];
        }
        return total;
    }

    /** Sum of squares {@code sum x[i]^2} over a contiguous range. */
    public static double sumSquares(float[] x, int off, int n) {
        // The same range is passed as both operands, so each product is x[i] squared.
        return dot(x, off, x, off, n);
    }
}
