/*
 * Runs two command-line programs end to end with standard output captured by output(). It checks
 * UNetTrain's epoch line, its final verdict and its checkpoint file, and checks that GemmBench
 * prints one formatted line per shape.
 */
package com.solbefen.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

public class AppsTest {

    /** Runs {@code program} with standard output captured and returns its lines. */
    public static List<String> output(final Runnable program) {
        // System.out is global, so the original stream is restored in finally even if the program
        // throws, and later tests still print normally.
        final PrintStream original = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            program.run();
        } finally {
            System.setOut(original);
        }
        // The captured text is split into lines on any line terminator.
        return buffer.toString().lines().toList();
    }

    @Test
    void unetTrainTrainsValidatesAndRoundTripsTheCheckpoint() throws Exception {
        // The path is relative to the working directory. Deleting the file first means the size
        // check proves this run wrote it.
        final Path checkpoint = Path.of("checkpoints", "unet.bin");
        Files.deleteIfExists(checkpoint);
        final List<String> lines = output(() -> {
            try {
                UNetTrain.main(new String[]{"1", "4", "1", "4", "16", "8"});
            } catch (final Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("epoch 1/1 ")), lines.toString());
        // The last line is the reload comparison verdict.
        assertTrue(lines.get(lines.size() - 1).endsWith("-> IDENTICAL"), lines.toString());
        assertTrue(Files.size(checkpoint) > 0);
    }

    @Test
    void gemmBenchPrintsOneLinePerShape() {
        final List<String> lines = output(() -> GemmBench.main(new String[0]));
        final String[] shapes = {"1024x1024x1024", "128x16384x576", "64x4096x576", "256x256x2304"};
        assertEquals(shapes.length, lines.size(), lines.toString());
        for (int i = 0; i < shapes.length; i++) {
            // The milliseconds and GFLOPS fields may be any digits and dots.
            assertTrue(Pattern.matches("GEMM " + shapes[i] + ": [\\d.]+ ms, [\\d.]+ GFLOPS", lines.get(i)), lines.get(i));
        }
    }
}
