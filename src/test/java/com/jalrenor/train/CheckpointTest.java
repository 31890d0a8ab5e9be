/*
 * Round-trips parameters through Checkpoint.save and Checkpoint.load. A UNet reloaded over a
 * differently seeded one must reproduce outputs exactly. Files with a bad header, or with
 * mismatched names, shapes, counts or duplicate names, are refused, each with the exception type
 * asserted here.
 */
package com.jalrenor.train;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;
import com.nn.model.UNet;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckpointTest {

    @TempDir
    Path dir;

    @Test
    void reloadIntoAnotherSeedGivesIdenticalOutputs() throws IOException {
        final UNet trained = new UNet(1, 3, 2, 1, new Random(1));
        final Tensor x = Tensor.gaussian(new Random(3), 1f, 2, 1, 4, 4);
        // A training pass moves the BatchNorm running statistics away from their defaults.
        trained.forward(x, true);
        // The subdirectory does not exist yet, so save must create it.
        final Path path = dir.resolve("sub").resolve("net.bin");
        Checkpoint.save(trained.parameters(), path);
        // The expected output is taken in evaluation mode, so the restored running statistics must
        // match as well.
        final float[] expected = trained.forward(x, false).data.clone();
        // A different seed means any parameter that load leaves unrestored would change the
        // output.
        final UNet reloaded = new UNet(1, 3, 2, 1, new Random(2));
        Checkpoint.load(reloaded.parameters(), path);
        // Exact equality with no tolerance.
        assertArrayEquals(expected, reloaded.forward(x, false).data);
    }

    @Test
    void malformedOrMismatchedCheckpointsAreRefused() throws IOException {
        final Parameter a = new Parameter("a", new Tensor(2, 3));
        final Parameter b = new Parameter("b", new Tensor(4));
        final Path saved = dir.resolve("ab.bin");
        Checkpoint.save(List.of(a, b), saved);

        final Path garbage = dir.resolve("garbage.bin");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(garbage))) {
            // These eight bytes are not a file written by save, so load must throw IOException.
            out.writeInt(0x12345678);
            out.writeInt(0);
        }
        assertThrows(IOException.class, () -> Checkpoint.load(List.of(a, b), garbage));
        // A name mismatch with the same shape.
        assertThrows(IOException.class, () -> Checkpoint.load(List.of(a, new Parameter("c", new Tensor(4))), saved));
        // The same name with shape (3, 2) against the saved (2, 3): equal size but a different
        // shape.
        assertThrows(IllegalArgumentException.class,
                () -> Checkpoint.load(List.of(new Parameter("a", new Tensor(3, 2)), b), saved));
        // More parameters than the file holds.
        assertThrows(IOException.class,
                () -> Checkpoint.load(List.of(a, b, new Parameter("d", new Tensor(1))), saved));
        // The name "a" appears twice in the list.
        assertThrows(IllegalStateException.class,
                () -> Checkpoint.load(List.of(a, new Parameter("a", new Tensor(4))), saved));
    }
}
