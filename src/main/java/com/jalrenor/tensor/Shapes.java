package com.jalrenor.tensor;

import java.util.Arrays;

/** Shape helpers: every tensor is a flat float[] plus an int[] shape, outermost dimension first. */
public final class Shapes {
    private Shapes() {
    }

    /** Number of elements a shape describes. */
    public static int numel(int[] shape) {
        // The product is kept in a long so overflow is caught before the cast. For example,
        // [65536, 65536] gives 2^32 and is rejected. An empty shape yields 1, and any zero
        // dimension yields 0.
        long product = 1;
        for (int d : shape) {
            if (d < 0) {
                throw new IllegalArgumentException("negative dim in " + Arrays.toString(shape));
            }
            product *= d;
        }
        if (product > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("tensor too large: " + Arrays.toString(shape));
        }
        return (int) product;
    }

    public static String shapeString(int[] shape) {
        return Arrays.toString(shape);
    }
}
