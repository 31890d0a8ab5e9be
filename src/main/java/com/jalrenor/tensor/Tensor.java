package com.jalrenor.tensor;

import java.util.Arrays;
import java.util.Random;

/**
 * A dense row-major float tensor.
 *
 * <p>The tensor is a flat {@code float[]} plus a shape.
 */
public final class Tensor {
    public final float[] data;
    public final int[] shape;

    public Tensor(int... shape) {
        // The shape is cloned, so later changes to the caller's array do not alter this tensor.
        this.shape = shape.clone();
        this.data = new float[Shapes.numel(shape)];
    }

    public Tensor(float[] data, int... shape) {
        if (data.length != Shapes.numel(shape)) {
            throw new IllegalArgumentException(
                    "data length " + data.length + " != numel " + Arrays.toString(shape));
        }
        // The data array is kept as given, not copied. reshape depends on this to share storage.
        this.data = data;
        this.shape = shape.clone();
    }

    public static Tensor zeros(int... shape) {
        return new Tensor(shape);
    }

    public static Tensor full(float value, int... shape) {
        Tensor t = new Tensor(shape);
        Arrays.fill(t.data, value);
        return t;
    }

    /** Gaussian fill with the given standard deviation (zero mean). */
    public static Tensor gaussian(Random rng, float std, int... shape) {
        Tensor t = new Tensor(shape);
        for (int i = 0; i < t.data.length; i++) {
            t.data[i] = (float) (rng.nextGaussian() * std);
        }
        return t;
    }

    /** Uniform fill over {@code [from, to)}. */
    public static Tensor uniform(Random rng, float from, float to, int... shape) {
        Tensor t = new Tensor(shape);
        for (int i = 0; i < t.data.length; i++) {
            // nextFloat returns values in [0, 1), so every element lies in [from, to).
            t.data[i] = from + rng.nextFloat() * (to - from);
        }
        return t;
    }

    public int size() {
        return data.length;
    }

    public int rank() {
        return shape.length;
    }

    /** Size of a single dimension; a negative {@code d} counts from the end. */
    public int dim(int d) {
        // dim(-1) is the last dimension. An index outside [-rank, rank) throws
        // ArrayIndexOutOfBoundsException.
        return shape[d < 0 ? shape.length + d : d];
    }

    /** Returns a view with a new shape over the same data. The sizes must match. */
    public Tensor reshape(int... shape) {
        // Both tensors share one array, so writes through either are visible in both. A size
        // mismatch throws from the constructor.
        return new Tensor(data, shape);
    }

    public Tensor copy() {
        // Unlike reshape, this clones the data, so the copy is independent.
        return new Tensor(data.clone(), shape);
    }

    /**
     * The result is zero-filled despite the name. Parameter relies on this for fresh gradient
     * buffers.
     */
    public Tensor emptyLike() {
        return new Tensor(shape);
    }

    public void fill(float value) {
        Arrays.fill(data, value);
    }

    public void zero() {
        Arrays.fill(data, 0f);
    }

    /** Overwrites this tensor's data with another tensor's, element for element. */
    public void copyFrom(Tensor other) {
        if (other.data.length != data.length) {
            throw new IllegalArgumentException("size mismatch");
        }
        System.arraycopy(other.data, 0, data, 0, data.length);
    }

    public boolean sameShape(Tensor other) {
        return Arrays.equals(shape, other.shape);
    }

    public void assertShape(int... expected) {
        if (!Arrays.equals(shape, expected)) {
            throw new IllegalArgumentException(
                    "expected shape " + Arrays.toString(expected)
                            + " but got " + Arrays.toString(shape));
        }
    }

    /** Sum of all elements, accumulated in double precision in storage order. */
    public double sum() {
        double total = 0;
        for (float v : data) {
            total += v;
        }
        return total;
    }

    /** Largest absolute element value (0 for an empty tensor). */
    public float maxAbs() {
        // Starting at 0 gives 0 for an empty tensor. A NaN element makes the result NaN, because
        // Math.max propagates it.
        float max = 0f;
        for (float v : data) {
            max = Math.max(max, Math.abs(v));
        }
        return max;
    }

    public double mean() {
        return data.length == 0 ? 0 : sum() / data.length;
    }

    public double std() {
        if (data.length == 0) {
            return 0;
        }
        double m = mean();
        double variance = 0;
        for (float v : data) {
            double d = v - m;
            variance += d * d;
        }
        // Population standard deviation: divides by n, not n - 1.
        return Math.sqrt(variance / data.length);
    }

    public void print() {
        print("Tensor");
    }

    public void print(String name) {
        System.out.printf("%s shape=%s elements=%,d mean=%.6g std=%.6g%n",
                name, Arrays.toString(shape), data.length, mean(), std());
    }

    @Override
    public String toString() {
        // Element values are printed only for tensors of at most 16 elements.
        return "Tensor" + Arrays.toString(shape)
                + (data.length <= 16 ? Arrays.toString(data) : "");
    }
}
