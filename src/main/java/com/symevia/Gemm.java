package com.symevia;

import java.util.Arrays;
import java.util.stream.IntStream;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.VectorMask;
import jdk.incubator.vector.VectorSpecies;

/**
 * Single-precision general matrix multiply: {@code C = alpha * op(A) * op(B) + beta * C}.
 *
 * <p>Implementation: a cache-blocked GEBP. Both operands are packed into contiguous panels so
 * the inner micro-kernel touches unit-stride memory. The micro-kernel computes an
 * {@code MR x NR} output tile held entirely in vector registers ({@code jdk.incubator.vector}
 * FMA), launched in parallel across the output tiles of C.
 *
 * <p>Row-major storage is assumed for A, B and C.
 */
public final class Gemm {

    private Gemm() {
    }

    /**
     * The preferred species depends on the platform, so LANES and every size derived from it vary
     * between machines.
     */
    static final VectorSpecies<Float> SPECIES = FloatVector.SPECIES_PREFERRED;
    static final int LANES = SPECIES.length();

    // Register-block shape of the micro-kernel: MR rows of C are kept in vector registers and
    // NR columns span LANES * NV accumulators, with MR = 4 and NV = 2.
    static final int ROWS_PER_BLOCK = 4;
    /**
     * With 8 lanes this gives 16 columns, two vectors per row. microKernel hardcodes 4 rows by 2
     * vectors, so changing ROWS_PER_BLOCK or the factor 2 means rewriting the kernel.
     */
    static final int KERNEL_COLS = LANES * 2;

    // Cache-blocking parameters (one thread works on an MC x NC tile, streaming KC deep).
    static final int K_BLOCK = 256;
    /**
     * With 8 lanes the default output tile is 96 x 128. Both defaults are multiples of the
     * micro-tile, so a task boundary never cuts a micro-tile.
     */
    static final int MC_DEFAULT = ROWS_PER_BLOCK * 24;
    static final int NC_DEFAULT = KERNEL_COLS * 8;

    // Per-thread packed panels, reused across calls to avoid reallocation.
    private static final ThreadLocal<float[]> PACK_A_BUFFER = ThreadLocal.withInitial(() -> new float[0]);
    /**
     * Each thread's panels grow to the largest tile it has seen and never shrink. Their contents
     * are overwritten for every k panel.
     */
    private static final ThreadLocal<float[]> PACK_B_BUFFER = ThreadLocal.withInitial(() -> new float[0]);

    /**
     * Computes {@code C = alpha * op(A) * op(B) + beta * C}.
     *
     * @param transA {@code true} if A is {@code k x m} and used as {@code A^T}
     * @param transB {@code true} if B is {@code n x k} and used as {@code B^T}
     * @param m      rows of C
     * @param n      columns of C
     * @param k      inner dimension
     * @param alpha  scalar applied to the product
     * @param a      left operand
     * @param aOff   offset of A in {@code a}
     * @param b      right operand
     * @param bOff   offset of B in {@code b}
     * @param beta   scalar applied to C (currently only 0 or 1)
     * @param c      output, overwritten/accumulated in row-major {@code m x n}
     * @param cOff   offset of C in {@code c}
     */
    public static void gemm(boolean transA, boolean transB, int m, int n, int k,
                            float alpha, float[] a, int aOff, float[] b, int bOff,
                            float beta, float[] c, int cOff) {
        // This check runs before the shape checks, so an unsupported beta is rejected even for an
        // empty product.
        if (beta != 0f && beta != 1f) {
            throw new IllegalArgumentException("beta must be 0 or 1");
        }
        if (m <= 0 || n <= 0) {
            return;
        }
        // With an empty inner dimension C = beta * C: beta 0 zeroes C, and beta 1 leaves it
        // untouched.
        if (k <= 0) {
            if (beta == 0f) {
                Arrays.fill(c, cOff, cOff + m * n, 0f);
            }
            return;
        }

        // Choose parallel tile sizes that make the output grid large enough to saturate the
        // cores. Blocks are halved (down to two micro-kernels each way) until the grid is
        // >= THREADS.
        int mc = MC_DEFAULT;
        int nc = NC_DEFAULT;
        int blocksM = ceilDiv(m, mc);
        int blocksN = ceilDiv(n, nc);
        // For example, with m = n = 256, 8 lanes and 16 threads the grid goes 3x2 to 3x4 (nc 64)
        // to 6x4 (mc 48), and 24 >= 16 stops the loop.
        while (blocksM * blocksN < Parallel.THREADS && (nc > 2 * KERNEL_COLS || mc > 8)) {
            // Split along the longer output dimension.
            if (nc > 2 * KERNEL_COLS && (nc >= mc || mc <= 8)) {
                // Rounding down to a multiple of KERNEL_COLS keeps nc micro-tile aligned, with a
                // floor of two micro-kernels.
                nc = Math.max(2 * KERNEL_COLS, (nc / 2) / KERNEL_COLS * KERNEL_COLS);
            } else {
                // Rounding down to a multiple of ROWS_PER_BLOCK keeps mc aligned, with a floor of
                // 8 rows.
                mc = Math.max(ROWS_PER_BLOCK * 2, (mc / 2) / ROWS_PER_BLOCK * ROWS_PER_BLOCK);
            }
            blocksM = ceilDiv(m, mc);
            blocksN = ceilDiv(n, nc);
        }
        final int mcBlock = mc;
        final int ncBlock = nc;
        final int blocksNFinal = blocksN;
        final int totalBlocks = blocksM * blocksN;

        // A single tile runs on the calling thread without a parallel stream.
        if (totalBlocks == 1) {
            gemmTile(transA, transB, m, n, k, alpha, a, aOff, b, bOff, beta, c, cOff,
                    0, m, 0, n);
            return;
        }

        // Parallelise over output tiles; each task owns a disjoint region of C.
        IntStream.range(0, totalBlocks).parallel().forEach(idx -> {
            // Tiles are numbered row-major over the grid. The last row and column of tiles are
            // clipped by the min, so no task writes outside C or into another task's tile.
            int bi = idx / blocksNFinal;
            int bj = idx % blocksNFinal;
            int i0 = bi * mcBlock;
            int i1 = Math.min(m, i0 + mcBlock);
            int j0 = bj * ncBlock;
            int j1 = Math.min(n, j0 + ncBlock);
            gemmTile(transA, transB, m, n, k, alpha, a, aOff, b, bOff, beta, c, cOff,
                    i0, i1, j0, j1);
        });
    }

    /**
     * Only meant for positive operands. For example, ceilDiv(10, 4) = 3.
     */
    private static int ceilDiv(int x, int d) {
        return (x + d - 1) / d;
    }

    /** Computes one {@code (mStart..mEnd) x (nStart..nEnd)} tile of C. */
    private static void gemmTile(boolean transA, boolean transB, int m, int n, int k,
                                 float alpha, float[] a, int aOff, float[] b, int bOff,
                                 float beta, float[] c, int cOff,
                                 int mStart, int mEnd, int nStart, int nEnd) {
        int tileM = mEnd - mStart;
        int tileN = nEnd - nStart;
        int mTiles = ceilDiv(tileM, ROWS_PER_BLOCK);
        int nTiles = ceilDiv(tileN, KERNEL_COLS);

        float[] packedA = PACK_A_BUFFER.get();
        // The panel is sized for full K_BLOCK depth even when the last panel is shorter. For
        // example, 96 rows need 24 * 4 * 256 = 24576 floats.
        if (packedA.length < mTiles * ROWS_PER_BLOCK * K_BLOCK) {
            packedA = new float[mTiles * ROWS_PER_BLOCK * K_BLOCK];
            PACK_A_BUFFER.set(packedA);
        }
        float[] packedB = PACK_B_BUFFER.get();
        if (packedB.length < nTiles * KERNEL_COLS * K_BLOCK) {
            packedB = new float[nTiles * KERNEL_COLS * K_BLOCK];
            PACK_B_BUFFER.set(packedB);
        }

        // Apply beta to the C tile once, before accumulating the k panels.
        if (beta == 0f) {
            // C is zeroed before the panel loop because microKernel only adds into C. Using fill
            // also discards any NaN already in C.
            for (int i = mStart; i < mEnd; i++) {
                Arrays.fill(c, cOff + i * n + nStart, cOff + i * n + nEnd, 0f);
            }
        }

        // For example, k = 600 runs panels of 256, 256 and 88, and each adds its partial product
        // into the tile.
        for (int pc = 0; pc < k; pc += K_BLOCK) {
            int kb = Math.min(K_BLOCK, k - pc);

            // alpha is folded into packed A, so neither B nor the kernel scales anything.
            packA(transA, a, aOff, m, k, mStart, tileM, pc, kb, packedA, alpha);
            packB(transB, b, bOff, k, n, nStart, tileN, pc, kb, packedB);

            // March the micro-kernel over the tile, column tiles innermost.
            for (int it = 0; it < mTiles; it++) {
                int rows = Math.min(ROWS_PER_BLOCK, tileM - it * ROWS_PER_BLOCK);
                // The block stride is K_BLOCK, not kb, to match the fixed layout written by packA.
                int aBase = it * ROWS_PER_BLOCK * K_BLOCK;
                int cRowBase = cOff + (mStart + it * ROWS_PER_BLOCK) * n + nStart;
                for (int jt = 0; jt < nTiles; jt++) {
                    int cols = Math.min(KERNEL_COLS, tileN - jt * KERNEL_COLS);
                    int bBase = jt * KERNEL_COLS * K_BLOCK;
                    // rows and cols tell the kernel how much of an edge micro-tile actually lies
                    // in C.
                    microKernel(packedA, aBase, packedB, bBase, kb, c, cRowBase + jt * KERNEL_COLS,
                            n, rows, cols);
                }
            }
        }
    }

    /**
     * Packs a {@code tileM x kb} panel of (alpha-scaled) A into {@code dst}. Within each
     * {@code ROWS_PER_BLOCK}-row block, the panel is stored k-major with the rows contiguous:
     * {@code dst[base + p * ROWS_PER_BLOCK + r]}. Rows beyond the matrix are zero-padded.
     */
    private static void packA(boolean transA, float[] a, int aOff, int m, int k,
                              int mStart, int tileM, int kStart, int kb, float[] dst, float alpha) {
        int mTiles = ceilDiv(tileM, ROWS_PER_BLOCK);
        for (int it = 0; it < mTiles; it++) {
            // Blocks sit at a fixed K_BLOCK stride, so the layout does not depend on the panel
            // depth.
            int base = it * ROWS_PER_BLOCK * K_BLOCK;
            int rows = Math.min(ROWS_PER_BLOCK, tileM - it * ROWS_PER_BLOCK);
            if (!transA) {
                // A is row-major m x k: A[i][p] lives at a[aOff + i*k + p].
                for (int r = 0; r < ROWS_PER_BLOCK; r++) {
                    // Zero rows let the kernel always read ROWS_PER_BLOCK values of A per step.
                    // Their products are zero and are never stored.
                    if (r < rows) {
                        int srcRow = aOff + (mStart + it * ROWS_PER_BLOCK + r) * k + kStart;
                        for (int p = 0; p < kb; p++) {
                            dst[base + p * ROWS_PER_BLOCK + r] = alpha * a[srcRow + p];
                        }
                    } else {
                        for (int p = 0; p < kb; p++) {
                            dst[base + p * ROWS_PER_BLOCK + r] = 0f;
                        }
                    }
                }
            } else {
                // A is stored k x m (row-major): element opA[i][p] = A[p][i], row stride m.
                for (int p = 0; p < kb; p++) {
                    // In the transposed case the rows of one block are adjacent in the source row,
                    // so they are read together for each p.
                    int srcRow = aOff + (kStart + p) * m + mStart + it * ROWS_PER_BLOCK;
                    int dstIdx = base + p * ROWS_PER_BLOCK;
                    for (int r = 0; r < ROWS_PER_BLOCK; r++) {
                        // The r < rows guard stops the read at the bottom edge of the tile instead
                        // of running into the next source row.
                        dst[dstIdx + r] = (r < rows) ? alpha * a[srcRow + r] : 0f;
                    }
                }
            }
        }
    }

    /**
     * Packs a {@code kb x tileN} panel of B into {@code dst}. Within each {@code KERNEL_COLS}
     * column block, B is stored k-major with columns contiguous:
     * {@code dst[base + p * KERNEL_COLS + q]}. Columns beyond the matrix are zero-padded.
     */
    private static void packB(boolean transB, float[] b, int bOff, int k, int n,
                              int nStart, int tileN, int kStart, int kb, float[] dst) {
        int nTiles = ceilDiv(tileN, KERNEL_COLS);
        for (int jt = 0; jt < nTiles; jt++) {
            int base = jt * KERNEL_COLS * K_BLOCK;
            int cols = Math.min(KERNEL_COLS, tileN - jt * KERNEL_COLS);
            if (!transB) {
                // B is row-major k x n: B[p][j] at b[bOff + p*n + j].
                for (int p = 0; p < kb; p++) {
                    int srcRow = bOff + (kStart + p) * n + nStart + jt * KERNEL_COLS;
                    int dstIdx = base + p * KERNEL_COLS;
                    // A full block is copied in bulk. A partial block is zero-padded to
                    // KERNEL_COLS, because the kernel always loads full-width B vectors.
                    if (cols == KERNEL_COLS) {
                        System.arraycopy(b, srcRow, dst, dstIdx, KERNEL_COLS);
                    } else {
                        for (int q = 0; q < KERNEL_COLS; q++) {
                            dst[dstIdx + q] = (q < cols) ? b[srcRow + q] : 0f;
                        }
                    }
                }
            } else {
                // B is stored n x k (row-major): element opB[p][j] = B[j][p], row stride k.
                for (int q = 0; q < KERNEL_COLS; q++) {
                    if (q < cols) {
                        // Column q of op(B) is a contiguous row of the stored B, so it is read
                        // with unit stride.
                        int srcRow = bOff + (nStart + jt * KERNEL_COLS + q) * k + kStart;
                        for (int p = 0; p < kb; p++) {
                            dst[base + p * KERNEL_COLS + q] = b[srcRow + p];
                        }
                    } else {
                        for (int p = 0; p < kb; p++) {
                            dst[base + p * KERNEL_COLS + q] = 0f;
                        }
                    }
                }
            }
        }
    }

    /**
     * Register-blocked micro-kernel: accumulates an {@code MR x NR} tile from packed A and B
     * panels and adds it into {@code c} (with leading dimension {@code ldc}).
     *
     * <p>Accumulators {@code acc[i][v]} hold {@code C[i][v * LANES ...]}. For each {@code p}
     * (reduction index) one contiguous {@code KERNEL_COLS} vector of packed B is loaded and
     * fused multiply-add against a broadcast packed-A value for each output row.
     */
    private static void microKernel(float[] pa, int aBase, float[] pb, int bBase, int kb,
                                    float[] c, int cOff, int ldc, int rows, int cols) {
        // Eight accumulators hold 4 rows by 2 vectors, kept in registers for the whole p loop.
        FloatVector acc00 = FloatVector.zero(SPECIES);
        FloatVector acc01 = FloatVector.zero(SPECIES);
        FloatVector acc10 = FloatVector.zero(SPECIES);
        FloatVector acc11 = FloatVector.zero(SPECIES);
        FloatVector acc20 = FloatVector.zero(SPECIES);
        FloatVector acc21 = FloatVector.zero(SPECIES);
        FloatVector acc30 = FloatVector.zero(SPECIES);
        FloatVector acc31 = FloatVector.zero(SPECIES);

        int aIdx = aBase;
        int bIdx = bBase;
        // Each step consumes ROWS_PER_BLOCK values of packed A and KERNEL_COLS values of packed B.
        // Both are contiguous, so the indices just advance.
        for (int p = 0; p < kb; p++) {
            FloatVector b0 = FloatVector.fromArray(SPECIES, pb, bIdx);
            FloatVector b1 = FloatVector.fromArray(SPECIES, pb, bIdx + LANES);

            FloatVector a0 = FloatVector.broadcast(SPECIES, pa[aIdx]);
            FloatVector a1 = FloatVector.broadcast(SPECIES, pa[aIdx + 1]);
            FloatVector a2 = FloatVector.broadcast(SPECIES, pa[aIdx + 2]);
            FloatVector a3 = FloatVector.broadcast(SPECIES, pa[aIdx + 3]);

            acc00 = a0.fma(b0, acc00);
            acc01 = a0.fma(b1, acc01);
            acc10 = a1.fma(b0, acc10);
            acc11 = a1.fma(b1, acc11);
            acc20 = a2.fma(b0, acc20);
            acc21 = a2.fma(b1, acc21);
            acc30 = a3.fma(b0, acc30);
            acc31 = a3.fma(b1, acc31);

            aIdx += ROWS_PER_BLOCK;
            bIdx += KERNEL_COLS;
        }

        // Fast path: the whole tile fits inside C, accumulate with unmasked vector stores.
        if (cols == KERNEL_COLS) {
            // Both unmasked vectors stay inside the row only because cols == KERNEL_COLS. The rows
            // checks drop accumulators that belong to padded rows.
            if (rows > 0) {
                int r = cOff;
                FloatVector.fromArray(SPECIES, c, r).add(acc00).intoArray(c, r);
                FloatVector.fromArray(SPECIES, c, r + LANES).add(acc01).intoArray(c, r + LANES);
            }
            if (rows > 1) {
                int r = cOff + ldc;
                FloatVector.fromArray(SPECIES, c, r).add(acc10).intoArray(c, r);
                FloatVector.fromArray(SPECIES, c, r + LANES).add(acc11).intoArray(c, r + LANES);
            }
            if (rows > 2) {
                int r = cOff + 2 * ldc;
                FloatVector.fromArray(SPECIES, c, r).add(acc20).intoArray(c, r);
                FloatVector.fromArray(SPECIES, c, r + LANES).add(acc21).intoArray(c, r + LANES);
            }
            if (rows > 3) {
                int r = cOff + 3 * ldc;
                FloatVector.fromArray(SPECIES, c, r).add(acc30).intoArray(c, r);
                FloatVector.fromArray(SPECIES, c, r + LANES).add(acc31).intoArray(c, r + LANES);
            }
        } else {
            // Edge path: the tile overhangs the right edge of C, use column-masked accesses.
            VectorMask<Float> mask0 = SPECIES.indexInRange(0, cols);
            // For example, with 8 lanes and cols = 11, mask0 covers all lanes and mask1 covers
            // lanes 0 to 2. With cols <= 8, mask1 is empty and the second-half accesses touch
            // nothing.
            VectorMask<Float> mask1 = SPECIES.indexInRange(LANES, cols);
            if (rows > 0) {
                int r = cOff;
                FloatVector.fromArray(SPECIES, c, r, mask0).add(acc00).intoArray(c, r, mask0);
                FloatVector.fromArray(SPECIES, c, r + LANES, mask1).add(acc01).intoArray(c, r + LANES, mask1);
            }
            if (rows > 1) {
                int r = cOff + ldc;
                FloatVector.fromArray(SPECIES, c, r, mask0).add(acc10).intoArray(c, r, mask0);
                FloatVector.fromArray(SPECIES, c, r + LANES, mask1).add(acc11).intoArray(c, r + LANES, mask1);
            }
            if (rows > 2) {
                int r = cOff + 2 * ldc;
                FloatVector.fromArray(SPECIES, c, r, mask0).add(acc20).intoArray(c, r, mask0);
                FloatVector.fromArray(SPECIES, c, r + LANES, mask1).add(acc21).intoArray(c, r + LANES, mask1);
            }
            if (rows > 3) {
                int r = cOff + 3 * ldc;
                FloatVector.fromArray(SPECIES, c, r, mask0).add(acc30).intoArray(c, r, mask0);
                FloatVector.fromArray(SPECIES, c, r + LANES, mask1).add(acc31).intoArray(c, r + LANES, mask1);
            }
        }
    }

    /**
     * Scalar reference implementation of {@code C = alpha * op(A) * op(B) + beta * C}.
     */
    public static void gemmNaive(boolean transA, boolean transB, int m, int n, int k,
                                 float alpha, float[] a, int aOff, float[] b, int bOff,
                                 float beta, float[] c, int cOff) {
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
                // The reference accumulates in double.
                double sum = 0.0;
                for (int p = 0; p < k; p++) {
                    float av = transA ? a[aOff + p * m + i] : a[aOff + i * k + p];
                    float bv = transB ? b[bOff + j * k + p] : b[bOff + p * n + j];
                    sum += (double) av * bv;
                }
                int idx = cOff + i * n + j;
                // With beta 0 the previous C value is never read.
                c[idx] = (float) (alpha * sum + (beta == 0f ? 0f : c[idx]));
            }
        }
    }
}
