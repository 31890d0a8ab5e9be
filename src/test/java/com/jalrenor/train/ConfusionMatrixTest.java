package com.jalrenor.train;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.tensor.Tensor;
import org.junit.jupiter.api.Test;

class ConfusionMatrixTest {

    @Test
    void metricsOnAHandMadeBatch() {
        // Three classes over a 2x2 image. Pixel 0 is class 1 but ties classes 0 and 1, so it is
        // predicted as 0; class 2 is neither present nor predicted.
        final Tensor logits = new Tensor(new float[]{
                1, 5, 0, 0,
                1, 0, 4, 3,
                0, 0, 0, 0}, 1, 3, 2, 2);
        final ConfusionMatrix matrix = new ConfusionMatrix(3);
        assertEquals(0, matrix.accuracy());
        assertEquals(0, matrix.meanIou());
        matrix.update(logits, new int[]{1, 0, 1, 1});
        assertEquals(0.75, matrix.accuracy(), 1e-12);
        assertEquals(0.5, matrix.iou(0), 1e-12);
        assertEquals(2.0 / 3, matrix.iou(1), 1e-12);
        assertTrue(Double.isNaN(matrix.iou(2)));
        assertEquals((0.5 + 2.0 / 3) / 2, matrix.meanIou(), 1e-12);
        matrix.clear();
        assertEquals(0, matrix.accuracy());
    }
}
