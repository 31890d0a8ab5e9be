/*
 * Enlarges each channel plane by an integer factor, copying every input pixel into a scale x scale
 * block. Backward sums each block of the output gradient back into its source pixel. Dimensions
 * come from the last forward, so backward must follow it, and tensors are reused across calls
 * while shapes hold.
 */
package com.nn.layers;

import com.jalrenor.tensor.Tensor;
import com.symevia.Parallel;

/**
 * Nearest-neighbor integer upsampling over {@code [N,C,H,W]}: each input pixel is replicated
 * {@code scale x scale} times. Parameter-free and deterministic.
 */
public final class Upsample implements Layer {

    public final int scale;

    private Tensor output;
    private Tensor gradInput;
    private int batch;
    private int channels;
    private int inHeight;
    private int inWidth;

    public Upsample(int scale) {
        this.scale = scale;
    }

    @Override
    public Tensor forward(Tensor input, boolean training) {
        this.batch = input.shape[0];
        this.channels = input.shape[1];
        this.inHeight = input.shape[2];
        this.inWidth = input.shape[3];
        int outHeight = inHeight * scale;
        int outWidth = inWidth * scale;
        this.output = Layer.ensureShape(output, batch, channels, outHeight, outWidth);
        float[] x = input.data;
        float[] out = output.data;
        Parallel.parallelFor(batch * channels, planeIndex -> {
            int inOffset = planeIndex * inHeight * inWidth;
            int outOffset = planeIndex * outHeight * outWidth;
            for (int outY = 0; outY < outHeight; outY++) {
                // Integer division picks the source: with scale 2, output row 5 reads input row 2,
                // and output columns 4 and 5 both read input column 2.
                int inRowOffset = inOffset + (outY / scale) * inWidth;
                int outRowOffset = outOffset + outY * outWidth;
                for (int outX = 0; outX < outWidth; outX++) {
                    out[outRowOffset + outX] = x[inRowOffset + outX / scale];
                }
            }
        });
        return output;
    }

    @Override
    public Tensor backward(Tensor gradOutput) {
        int outHeight = inHeight * scale;
        int outWidth = inWidth * scale;
        gradOutput.assertShape(batch, channels, outHeight, outWidth);
        this.gradInput = Layer.ensureShape(gradInput, batch, channels, inHeight, inWidth);
        float[] grad = gradInput.data;
        float[] go = gradOutput.data;
        Parallel.parallelFor(batch * channels, planeIndex -> {
            int inOffset = planeIndex * inHeight * inWidth;
            int outOffset = planeIndex * outHeight * outWidth;
            for (int inY = 0; inY < inHeight; inY++) {
                for (int inX = 0; inX < inWidth; inX++) {
                    // Every input element is written exactly once with its block sum rather than
                    // added to, so the reused gradient needs no clearing; with scale 2 each value
                    // is the sum of four output gradients.
                    float sum = 0.0f;
                    for (int windowY = 0; windowY < scale; windowY++) {
                        int rowOffset = outOffset + (inY * scale + windowY) * outWidth + inX * scale;
                        for (int windowX = 0; windowX < scale; windowX++) {
                            sum += go[rowOffset + windowX];
                        }
                    }
                    grad[inOffset + inY * inWidth + inX] = sum;
                }
            }
        });
        return gradInput;
    }
}
