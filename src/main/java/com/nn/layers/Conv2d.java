/*
 * Convolves a [N,C,H,W] batch with square kernels by unrolling each sample into a column matrix
 * and multiplying it by the weight matrix, one GEMM per sample, then adding a per-channel bias if
 * present. Forward keeps a reference to the input and fills a reusable column buffer. Backward
 * reads both for the weight gradient, then reuses the same buffer for the input-gradient columns,
 * which col2im folds back into image shape. Output and gradient tensors persist across calls and
 * are reallocated only on a shape change.
 */
package com.nn.layers;

import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;
import com.symevia.Gemm;
import com.symevia.Im2Col;
import com.symevia.Parallel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 2D convolution via im2col + GEMM. Per-sample the conv is one gemm: out[oc, oHxoW] =
 * W[oc, iC*kh*kw] @ col[iC*kh*kw, oHxoW]. A {@code 1x1} stride-1 unpadded conv skips im2col
 * entirely since its column matrix would just be the input itself.
 */
public final class Conv2d implements Layer {

    public final int inChannels;
    public final int outChannels;
    public final int kernelSize;
    public final int stride;
    public final int padding;
    public final Parameter weight;
    public final Parameter bias;

    private Tensor input;
    private float[] colBuffer;
    private Tensor output;
    private Tensor gradInput;
    private int batch;
    private int inHeight;
    private int inWidth;
    private int outHeight;
    private int outWidth;

    public Conv2d(String name, int inChannels, int outChannels, int kernelSize, int stride, int padding,
                  boolean hasBias, Random random) {
        this.inChannels = inChannels;
        this.outChannels = outChannels;
        this.kernelSize = kernelSize;
        this.stride = stride;
        this.padding = padding;
        this.weight = new Parameter(name + ".weight", new Tensor(outChannels, inChannels, kernelSize, kernelSize));
        // The fan-in is inChannels*k*k; for a 3x3 kernel over 16 channels that is 144.
        WeightInit.initKaimingNormal(weight.value, inChannels * kernelSize * kernelSize, random);
        if (hasBias) {
            this.bias = new Parameter(name + ".bias", new Tensor(outChannels));
            WeightInit.initUniform(bias.value, inChannels * kernelSize * kernelSize, random);
        } else {
            this.bias = null;
        }
    }

    /** A {@code 3x3} stride-{@code 1} pad-{@code 1} conv without bias. */
    public static Conv2d create(String name, int inChannels, int outChannels, Random random) {
        return new Conv2d(name, inChannels, outChannels, 3, 1, 1, false, random);
    }

    /** {@code true} for a {@code 1x1} stride-{@code 1} unpadded conv: no im2col needed. */
    private boolean isPointwise() {
        // In this case a sample's column matrix is [C, H*W], exactly that sample's slice of the
        // input, so the input array is used directly.
        return kernelSize == 1 && stride == 1 && padding == 0;
    }

    @Override
    public Tensor forward(Tensor input, boolean training) {
        if (input.rank() != 4 || input.shape[1] != inChannels) {
            throw new IllegalArgumentException(
                    "Conv2d " + weight.name + " expected [N," + inChannels + ",H,W], got " + input);
        }
        this.input = input;
        this.batch = input.shape[0];
        this.inHeight = input.shape[2];
        this.inWidth = input.shape[3];
        this.outHeight = Im2Col.outputSize(inHeight, kernelSize, stride, padding);
        this.outWidth = Im2Col.outputSize(inWidth, kernelSize, stride, padding);
        int columnRows = inChannels * kernelSize * kernelSize;
        int columnCols = outHeight * outWidth;
        this.output = Layer.ensureShape(output, batch, outChannels, outHeight, outWidth);

        final float[] cols;
        if (isPointwise()) {
            cols = input.data;
        } else {
            // The buffer holds all samples' columns back to back; a batch of 2 with 3 input
            // channels, a 3x3 kernel and a 32x32 output needs 2*27*1024 = 55296 floats.
            int colSize = batch * columnRows * columnCols;
            if (colBuffer == null || colBuffer.length != colSize) {
                colBuffer = new float[colSize];
            }
            Im2Col.im2col(input.data, batch, inChannels, inHeight, inWidth,
                    kernelSize, kernelSize, stride, padding, colBuffer);
            cols = colBuffer;
        }
        // Each sample's weight [outC, C*k*k] times its columns [C*k*k, oH*oW] fills that sample's
        // [outC, oH*oW] output block; the 0.0f coefficient overwrites the reused output instead of
        // adding to it.
        for (int sampleIndex = 0; sampleIndex < batch; sampleIndex++) {
            Gemm.gemm(false, false, outChannels, columnCols, columnRows,
                    1.0f,
                    weight.value.data, 0,
                    cols, sampleIndex * columnRows * columnCols,
                    0.0f,
                    output.data, sampleIndex * outChannels * columnCols);
        }
        if (bias != null) {
            float[] biasData = bias.value.data;
            float[] outData = output.data;
            // Tasks run over (sample, channel) planes; with 16 output channels, plane 35 is sample
            // 2, channel 3.
            Parallel.parallelFor(batch * outChannels, rowIndex -> {
                int channelIndex = rowIndex % outChannels;
                int offset = rowIndex * columnCols;
                float biasValue = biasData[channelIndex];
                for (int spatialIndex = 0; spatialIndex < columnCols; spatialIndex++) {
                    outData[offset + spatialIndex] += biasValue;
                }
            });
        }
        return output;
    }

    @Override
    public Tensor backward(Tensor gradOutput) {
        int columnRows = inChannels * kernelSize * kernelSize;
        int columnCols = outHeight * outWidth;
        gradOutput.assertShape(batch, outChannels, outHeight, outWidth);
        // Both sources must still hold what forward saw: the caller's input array in the pointwise
        // case, the forward columns otherwise.
        final float[] cols = isPointwise() ? input.data : colBuffer;
        for (int sampleIndex = 0; sampleIndex < batch; sampleIndex++) {
            // The weight gradient is dY times the transposed columns, summed over samples through
            // the 1.0f coefficient on weight.grad.
            Gemm.gemm(false, true, outChannels, columnRows, columnCols,
                    1.0f,
                    gradOutput.data, sampleIndex * outChannels * columnCols,
                    cols, sampleIndex * columnRows * columnCols,
                    1.0f,
                    weight.grad.data, 0);
        }
        if (bias != null) {
            float[] biasGradData = bias.grad.data;
            float[] gradOutData = gradOutput.data;
            // Bias gradients are summed serially over samples because every sample adds into the
            // same per-channel entries.
            for (int sampleIndex = 0; sampleIndex < batch; sampleIndex++) {
                for (int channelIndex = 0; channelIndex < outChannels; channelIndex++) {
                    int offset = (sampleIndex * outChannels + channelIndex) * columnCols;
                    double sum = 0;
                    for (int spatialIndex = 0; spatialIndex < columnCols; spatialIndex++) {
                        sum += gradOutData[offset + spatialIndex];
                    }
                    biasGradData[channelIndex] += (float) sum;
                }
            }
        }
        gradInput = Layer.ensureShape(gradInput, batch, inChannels, inHeight, inWidth);
        if (isPointwise()) {
            for (int sampleIndex = 0; sampleIndex < batch; sampleIndex++) {
                // In the pointwise case W^T dY already has the input layout, so it is written
                // straight into gradInput.
                Gemm.gemm(true, false, columnRows, columnCols, outChannels,
                        1.0f,
                        weight.value.data, 0,
                        gradOutput.data, sampleIndex * outChannels * columnCols,
                        0.0f,
                        gradInput.data, sampleIndex * columnRows * columnCols);
            }
        } else {
            for (int sampleIndex = 0; sampleIndex < batch; sampleIndex++) {
                // This overwrites the forward columns, so the weight gradient above must be
                // computed first.
                Gemm.gemm(true, false, columnRows, columnCols, outChannels,
                        1.0f,
                        weight.value.data, 0,
                        gradOutput.data, sampleIndex * outChannels * columnCols,
                        0.0f,
                        colBuffer, sampleIndex * columnRows * columnCols);
            }
            // The reused gradient tensor still holds the previous call's values, so it is cleared
            // before col2im writes into it.
            gradInput.zero();
            Im2Col.col2im(colBuffer, batch, inChannels, inHeight, inWidth,
                    kernelSize, kernelSize, stride, padding, gradInput.data);
        }
        return gradInput;
    }

    @Override
    public List<Parameter> parameters() {
        List<Parameter> parameters = new ArrayList<>();
        parameters.add(weight);
        if (bias != null) {
            parameters.add(bias);
        }
        return parameters;
    }
}
