/*
 * Checks Tensor's validation of shapes and data lengths, that reshape shares storage while copy
 * does not, that copyFrom and assertShape refuse mismatches, and that mean and std are computed as
 * expected.
 */
package com.jalrenor.tensor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TensorTest {

    @Test
    void shapesRefuseNegativeAndOversizedDimensions() {
        assertThrows(IllegalArgumentException.class, () -> new Tensor(2, -1));
        // 65536 × 65536 is 2³² elements, which is past the int range.
        assertThrows(IllegalArgumentException.class, () -> new Tensor(65536, 65536));
        // Five values for 2 × 3 = 6 slots.
        assertThrows(IllegalArgumentException.class, () -> new Tensor(new float[5], 2, 3));
    }

    @Test
    void reshapeSharesStorageWhileCopyDoesNot() {
        final Tensor t = new Tensor(new float[]{1, 2, 3, 4, 5, 6}, 2, 3);
        final Tensor view = t.reshape(3, 2);
        final Tensor copy = t.copy();
        t.data[0] = 9;
        assertEquals(9, view.data[0]);
        assertEquals(1, copy.data[0]);
        // dim(-1) counts from the end, so it is the last dimension of each shape.
        assertEquals(2, view.dim(-1));
        assertEquals(3, t.dim(-1));
        // Eight elements cannot view six.
        assertThrows(IllegalArgumentException.class, () -> t.reshape(4, 2));
    }

    @Test
    void copyFromAndAssertShapeRefuseMismatches() {
        final Tensor t = new Tensor(2, 3);
        assertThrows(IllegalArgumentException.class, () -> t.copyFrom(new Tensor(5)));
        assertThrows(IllegalArgumentException.class, () -> t.assertShape(3, 2));
        // Shape (6) is accepted into (2, 3) because the element counts match. Six fours sum to 24.
        t.copyFrom(Tensor.full(4f, 6));
        assertEquals(24.0, t.sum());
    }

    @Test
    void stdIsThePopulationDeviation() {
        final Tensor t = new Tensor(new float[]{1, 2, 3, 4}, 4);
        assertEquals(2.5, t.mean(), 1e-12);
        // Squared deviations 2.25, 0.25, 0.25 and 2.25 sum to 5, divided by n = 4 gives 1.25.
        assertEquals(Math.sqrt(1.25), t.std(), 1e-12);
        // An empty tensor gives 0.
        assertEquals(0, new Tensor(0).std());
    }
}
