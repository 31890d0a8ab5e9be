package com.symevia;

import java.util.Arrays;

/**
 * {@code im2col} / {@code col2im} transforms (a.k.a. the "columns" of a lowered convolution).
 *
 * <p>{@link #im2col} rewrites image patches into the columns of a 2D matrix so that a
 * convolution becomes a single matrix multiplication.
 * {@link #col2im} is the adjoint operation used by the convolution backward pass: it scatters
 * and accumulates column values back into the image gradient.
 *
 * <h3>Data layout</h3>
 * Input is {@code N x C x H x W} (row-major). The produced matrix is
 * {@code K x P} where {@code K = (C*kh*kw)} and {@code P = (outH*outW)}; row index
 * {@code c*kh*kw + i*kw + j} corresponds to kernel element {@code (i,j)} of channel {@code c}.
 * One matrix is produced per batch element:
 * {@code output[n*K*P + row*P + col]}.
 *
 * <p>The stride-1 inner rows are filled with bulk {@link System#arraycopy}, and the
 * (channel x batch) planes are processed in parallel.
 */
public final class Im2Col {

    private Im2Col() {
    }

    /** Computes the output spatial extent for one dimension. */
    public static int outputSize(int in, int kernel, int stride, int pad) {
        // Integer division floors. For example, in 5, kernel 3, stride 2, pad 1 gives 4 / 2 + 1 =
        // 3.
        return (in + 2 * pad - kernel) / stride + 1;
    }

    /**
     * Lowers {@code input} (shape {@code N,C,H,W}) into {@code cols}
     * (shape {@code N, C*kh*kw, outH*outW}).
     */
    public static void im2col(float[] input, int batch, int channels, int height, int width,
                              int kernelH, int kernelW, int stride, int pad, float[] cols) {
        int outH = outputSize(height, kernelH, stride, pad);
        int outW = outputSize(width, kernelW, stride, pad);
        int outPixels = outH * outW;
        int colRows = channels * kernelH * kernelW;

        // Each (n, c) plane in column lowering: for every kernel tap (i, j) and output row oh, a
        // row of outW elements gathered from input row ih = oh*stride - pad + i.
        Parallel.parallelFor(batch * channels, task -> {
            // Each task writes only its own kernelH * kernelW row band of the n-th matrix, so
            // tasks never overlap. Every element is written, with zeros for padding, so cols need
            // not be cleared first.
            int n = task / channels;
            int c = task % channels;
            int inBase = (n * channels + c) * height * width;
            int colChanBase = n * colRows * outPixels + c * kernelH * kernelW * outPixels;

            for (int i = 0; i < kernelH; i++) {
                for (int j = 0; j < kernelW; j++) {
                    int row = i * kernelW + j;
                    int colRowBase = colChanBase + row * outPixels;
                    for (int oh = 0; oh < outH; oh++) {
                        int ih = oh * stride - pad + i;
                        int dstBase = colRowBase + oh * outW;
                        // Every tap in this output row falls in vertical padding.
                        if (ih < 0 || ih >= height) {
                            Arrays.fill(cols, dstBase, dstBase + outW, 0f);
                            continue;
                        }
                        int srcRowBase = inBase + ih * width;
                        if (stride == 1) {
                            // ow -> iw = ow + (j - pad): contiguous run where iw is in bounds.
                            int owLo = Math.max(0, pad - j);
                            // owLo is the first ow with iw >= 0, and owHi is the first ow with iw
                            // >= width. For example, pad 1, j 0, width 5, outW 5 gives 1 and 5,
                            // copying input columns 0 to 3 into ow 1 to 4.
                            int owHi = Math.min(outW, width + pad - j);
                            for (int ow = 0; ow < owLo; ow++) {
                                cols[dstBase + ow] = 0f;
                            }
                            if (owHi > owLo) {
                                // The source index is ow + j - pad evaluated at owLo. The copy is
                                // skipped when no in-bounds column remains.
                                System.arraycopy(input, srcRowBase + owLo - pad + j,
                                        cols, dstBase + owLo, owHi - owLo);
                            }
                            // Starting at max(owLo, owHi) avoids rewriting entries that were
                            // copied or already zeroed.
                            for (int ow = Math.max(owLo, owHi); ow < outW; ow++) {
                                cols[dstBase + ow] = 0f;
                            }
                        } else {
                            for (int ow = 0; ow < outW; ow++) {
                                int iw = ow * stride - pad + j;
                                cols[dstBase + ow] = (iw >= 0 && iw < width)
                                        ? input[srcRowBase + iw] : 0f;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Accumulates {@code cols} (shape {@code N, C*kh*kw, outH*outW}) back into {@code image}
     * (shape {@code N,C,H,W}), summing overlapping contributions. {@code image} is accumulated
     * into (not cleared).
     */
    public static void col2im(float[] cols, int batch, int channels, int height, int width,
                              int kernelH, int kernelW, int stride, int pad, float[] image) {
        int outH = outputSize(height, kernelH, stride, pad);
        int outW = outputSize(width, kernelW, stride, pad);
        int outPixels = outH * outW;
        int colRows = channels * kernelH * kernelW;

        // Parallelise over (n, c): each task owns a disjoint region of image[n][c], so the
        // scatter-adds are race-free without atomics.
        Parallel.parallelFor(batch * channels, task -> {
            // image is only added to, so the caller must clear it for a fresh gradient. Tasks own
            // disjoint (n, c) planes, and overlapping taps within one plane are summed
            // sequentially by the same task.
            int n = task / channels;
            int c = task % channels;
            int inBase = (n * channels + c) * height * width;
            int colChanBase = n * colRows * outPixels + c * kernelH * kernelW * outPixels;

            for (int i = 0; i < kernelH; i++) {
                for (int j = 0; j < kernelW; j++) {
                    int row = i * kernelW + j;
                    int colRowBase = colChanBase + row * outPixels;
                    for (int oh = 0; oh < outH; oh++) {
                        int ih = oh * stride - pad + i;
                        if (ih < 0 || ih >= height) {
                            continue;
                        }
                        int srcBase = colRowBase + oh * outW;
                        int imgRowBase = inBase + ih * width;
                        if (stride == 1) {
                            // These are the same in-bounds limits as im2col, so each col entry
                            // adds to exactly the pixel it was gathered from.
                            int owLo = Math.max(0, pad - j);
                            int owHi = Math.min(outW, width + pad - j);
                            int shift = j - pad; // iw = ow + shift
                            for (int ow = owLo; ow < owHi; ow++) {
                                image[imgRowBase + ow + shift] += cols[srcBase + ow];
                            }
                        } else {
                            for (int ow = 0; ow < outW; ow++) {
                                int iw = ow * stride - pad + j;
                                if (iw >= 0 && iw < width) {
                                    image[imgRowBase + iw] += cols[srcBase + ow];
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
