/*
 * Times Gemm.gemm on four fixed M×N×K shapes with seeded random inputs, running five untimed
 * warm-up calls then twenty timed ones and printing the average milliseconds and GFLOPS for each
 * shape.
 */
package com.solbefen.app;

import com.symevia.Gemm;

import java.util.Random;

/**
 * Benchmarks {@link Gemm#gemm} time and GFLOPS at a few fixed shapes.
 */
public final class GemmBench {

    /** GFLOPS at several shapes; prints one line per shape. */
    public static void runGemmBenchmark() {
        Random rng = new Random(0);
        int[][] shapes = {
            // {M, N, K}
            {1024, 1024, 1024},   // square reference
            {128, 16384, 576},
            {64, 4096, 576},
            {256, 256, 2304},
        };
        for (int[] s : shapes) {
            int m = s[0], n = s[1], k = s[2];
            float[] A = new float[m * k];
            float[] B = new float[k * n];
            float[] C = new float[m * n];
            for (int i = 0; i < A.length; i++) A[i] = rng.nextFloat();
            for (int i = 0; i < B.length; i++) B[i] = rng.nextFloat();

            // Warm-up calls stay outside the timed loop, so startup costs such as JIT compilation
            // do not count.
            for (int w = 0; w < 5; w++) Gemm.gemm(false, false, m, n, k, 1f, A, 0, B, 0, 0f, C, 0);
            int iters = 20;
            long t0 = System.nanoTime();
            for (int it = 0; it < iters; it++) {
                Gemm.gemm(false, false, m, n, k, 1f, A, 0, B, 0, 0f, C, 0);
            }
            // Average seconds per call over the timed iterations.
            double dt = (System.nanoTime() - t0) / 1e9 / iters;
            // Each output element takes K multiply-adds, counted as two flops: 1024³ gives about
            // 2.15e9 flops, so 0.1 s per call reports about 21.5 GFLOPS.
            double gflops = (2.0 * m * n * k) / dt / 1e9;
            System.out.printf("GEMM %dx%dx%d: %.1f ms, %.1f GFLOPS%n",
                    m, n, k, dt * 1e3, gflops);
        }
    }

    public static void main(String[] args) {
        runGemmBenchmark();
    }
}
