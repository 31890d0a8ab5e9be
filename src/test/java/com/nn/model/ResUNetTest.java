/*
 * Builds the full ResUNet and pins its trainable parameter count. It checks the memory report
 * before and after a forward pass, the output shape, and the skip-activation byte count.
 */
package com.nn.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.tensor.Tensor;
import com.solbefen.app.AppsTest;
import java.util.Random;
import org.junit.jupiter.api.Test;

class ResUNetTest {

    private static String memoryReport(final ResUNet net) {
        // Captures what printMemoryReport prints to standard output.
        return String.join("\n", AppsTest.output(net::printMemoryReport));
    }

    @Test
    void fullNetworkRunsAForwardPassAndReportsItsMemory() {
        final Random random = new Random(1);
        final ResUNet net = new ResUNet(ResUNet.OUT_CHANNELS, random);
        // An exact count, so any change to the architecture fails here.
        assertEquals(48_145_025L, net.countTrainableParameters());
        assertTrue(memoryReport(net).contains("(no forward pass yet)"));

        final Tensor output = net.forward(Tensor.gaussian(random, 1f, 1, 1, 16, 16), false);
        assertArrayEquals(new int[]{1, 1, 16, 16}, output.shape);
        // Skips of 64x16x16, 128x8x8, 256x4x4 and 512x2x2 floats.
        assertEquals(4L * (64 * 256 + 128 * 64 + 256 * 16 + 512 * 4), net.skipMemoryBytes());
        final String report = memoryReport(net);
        // 30720 × 4 = 122,880, which the report prints with grouping separators.
        assertTrue(report.contains("skip activations held  : 122,880 bytes"), report);
        // A 16 × 24 input is refused.
        assertThrows(IllegalArgumentException.class, () -> net.forward(new Tensor(1, 1, 16, 24), false));
    }
}
