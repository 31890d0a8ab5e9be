/*
 * Downsamples each channel plane by taking the maximum of every kernel x kernel window at the
 * given stride, with no padding. For each output element, forward records the flat index of the
 * winning input element. Backward routes each output gradient to that index and leaves all other
 * input gradients at zero. Dimensions and argmax come from the last forward, so backward must
 * follow it.
 */
package com.nn.layers;

import com.jalrenor.tensor.Tensor;
import com.symevia.Parallel;

/** Max pooling over {@code [N,C,H,W]} with a max over each window; the argmax drives backward. */
public final class MaxPool2d implements Layer {

    public final int kernel;
    public final int stride;
    /**
     * Absolute indices into the input data array, including the sample and channel offset.
     */
    private int[] argmax;

    private Tensor output;
    private Tensor gradInput;
    private int batch;
    private int channels;
    private int inHeight;
    private int inWidth;
    private int outHeight;
    private int outWidth;

    public MaxPool2d(int kernel, int stride) {
        this.kernel = kernel;
        this.stride = stride;
    }

    /** Default: 2x2 window, stride 2. */
    public MaxPool2d() {
        this(2, 2);
    }

    @Override
    public Tensor forward(Tensor input, boolean training) {
        this.batch = input.shape[0];
        this.channels = input.shape[1];
        this.inHeight = input.shape[2];
        this.inWidth = input.shape[3];
        // Floor division drops incomplete windows: H=7 with a 2x2 window at stride 2 gives 3 rows
        // and ignores the last input row.
        this.outHeight = (inHeight - kernel) / stride + 1;
        this.outWidth = (inWidth - kernel) / stride + 1;
        this.output = Layer.ensureShape(output, batch, channels, outHeight, outWidth);
        if (argmax == null || argmax.length != output.size()) {
            argmax = new int[output.size()];
        }
        float[] x = input.data;
        float[] out = output.data;
        int[] argmaxData = argmax;
        Parallel.parallelFor(batch * channels, planeIndex -> {
            int inOffset = planeIndex * inHeight * inWidth;
            int outOffset = planeIndex * outHeight * outWidth;
            for (int outY = 0; outY < outHeight; outY++) {
                for (int outX = 0; outX < outWidth; outX++) {
                    float maxValue = Float.NEGATIVE_INFINITY;
                    int maxIndex = -1;
                    for (int windowY = 0; windowY < kernel; windowY++) {
                        int rowOffset = inOffset + (outY * stride + windowY) * inWidth + outX * stride;
                        for (int windowX = 0; windowX < kernel; windowX++) {
                            int index = rowOffset + windowX;
                            float value = x[index];
                            // The strict comparison keeps the first maximum in row-major window
                            // order when values tie.
                            if (value > maxValue) {
                                maxValue = value;
                                maxIndex = index;
                            }
                        }
                    }
                    int outIndex = outOffset + outY * outWidth + outX;
                    out[outIndex] = maxValue;
                    argmaxData[outIndex] = maxIndex;
                }
            }
        });
        return output;
    }

    @Override
    public Tensor backward(Tensor gradOutput) {
        gradOutput.assertShape(batch, channels, outHeight, outWidth);
        this.gradInput = Layer.ensureShape(gradInput, batch, channels, inHeight, inWidth);
        // The reused tensor keeps old values and the loop below adds rather than writes, so it
        // must be cleared. With stride smaller than kernel, one input can win several windows and
        // receives the sum of their gradients.
        gradInput.zero();
        float[] grad = gradInput.data;
        float[] go = gradOutput.data;
        int[] argmaxData = argmax;
        int outPlane = outHeight * outWidth;
        // A plane's argmax indices stay inside that plane, so parallel tasks never write the same
        // element.
        Parallel.parallelFor(batch * channels, planeIndex -> {
            int outOffset = planeIndex * outPlane;
            for (int index = 0; index < outPlane; index++) {
                grad[argmaxData[outOffset + index]] += go[outOffset + index];
            }
        });
        return gradInput;
    }
}
