package com.symevia;

import java.util.function.IntConsumer;
import java.util.stream.IntStream;

/**
 * Minimal work-partitioning helpers built on {@link IntStream} so parallel work is distributed
 * across available cores (using the common ForkJoin pool).
 */
public final class Parallel {

    private Parallel() {
    }

    /** Number of worker lanes the parallel loops target (the number of available processors). */
    public static final int THREADS = Math.max(1, Runtime.getRuntime().availableProcessors());

    /**
     * Runs {@code body} for every index in {@code [0, n)}, distributing iterations across the
     * common fork-join pool. A range of at most one index runs serially.
     */
    public static void parallelFor(int n, IntConsumer body) {
        // Zero or one index runs on the calling thread, and n <= 0 does nothing.
        if (n <= 1) {
            for (int i = 0; i < n; i++) {
                body.accept(i);
            }
            return;
        }
        IntStream.range(0, n).parallel().forEach(body);
    }

    /** A block task for {@link #parallelRanges}: processes the half-open range {@code [start, end)}. */
    @FunctionalInterface
    public interface RangeTask {
        void run(int start, int end);
    }

    /**
     * Splits {@code [0, size)} into roughly equal contiguous chunks and runs {@code task} over each
     * chunk in parallel. Chunks never shrink below {@code minChunk} elements so tiny inputs stay
     * serial.
     */
    public static void parallelRanges(int size, int minChunk, RangeTask task) {
        // For example, size 100000 with minChunk 32768 gives 3 blocks of 33334. Any size below 2 *
        // minChunk runs serially, including size 0 as task.run(0, 0).
        int blocks = Math.max(1, Math.min(THREADS * 4, size / Math.max(1, minChunk)));
        if (blocks == 1) {
            task.run(0, size);
            return;
        }
        int chunk = (size + blocks - 1) / blocks;
        IntStream.range(0, blocks).parallel().forEach(b -> {
            int start = b * chunk;
            int end = Math.min(size, start + chunk);
            // Ceiling-sized chunks can leave trailing blocks empty. For example, size 9, minChunk
            // 1 and 8 blocks give chunk 2, so blocks 5 to 7 start past 9.
            if (start < end) {
                task.run(start, end);
            }
        });
    }
}
