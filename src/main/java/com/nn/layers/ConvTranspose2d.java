/*
 * Upsamples a [N,Cin,H,W] batch with a learned transposed convolution. Each sample's input is
 * multiplied by the transposed weight matrix into a column buffer, and col2im scatters that buffer
 * onto an output of (H-1)*stride+k per side; an optional bias is then added per channel. Backward
 * reverses the roles: it unrolls the output gradient with im2col into the same buffer, then
 * multiplies it by the weights for the input gradient and by the cached input for the weight
 * gradient. It reads the input reference, dimensions and buffer left by the last forward, so
 * forward must run first on matching shapes.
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
 * Transposed convolution over {@code [N,Cin,H,W]}; output {@code (H-1)*stride + kernel}.
 * Forward is col2im(W^T x) and the input gradient is a plain im2col/GEMM convolution.
 *
 * <p>Weight layout: {@code [Cin, Cout, K, K]}.
 */
public final class ConvTranspose2d implements Layer {

    public final int inChannels;
    public final int outChannels;
    public final int kernelSize;
    public final int stride;
    public final Parameter weight;
    public final Parameter bias;

    private float[] colBuffer;
    private Tensor input;
    private Tensor output;
    private Tensor gradInput;
    private int batch;
    private int inHeight;
    private int inWidth;
    private int outHeight;
    private int outWidth;

    public ConvTranspose2d(String name, int inChannels, int outChannels, int kernelSize, int stride,
                           boolean hasBias, Random random) {
        this.inChannels = inChannels;
        this.outChannels = outChannels;
        this.kernelSize = kernelSize;
        this.stride = stride;
        this.weight = new Parameter(name + ".weight", new Tensor(inChannels, outChannels, kernelSize, kernelSize));
        // The fan-in approximates how many input values reach one output pixel,
        // inChannels*(k/stride)^2: 64 channels with k=4 and stride 2 give 256. Integer division
        // yields 0 when k < stride, so the value is clamped to at least 1.
        int fanIn = Math.max(1, inChannels * (kernelSize / stride) * (kernelSize / stride));
        WeightInit.initKaimingNormal(weight.value, fanIn, random);
        if (hasBias) {
            this.bias = new Parameter(name + ".bias", new Tensor(outChannels));
            WeightInit.initUniform(bias.value, fanIn, random);
        } else {
            this.bias = null;
        }
    }

    @Override
    public Tensor forward(Tensor input, boolean training) {
        if (input.rank() != 4 || input.shape[1] != inChannels) {
            throw new IllegalArgumentException(
                    "ConvTranspose2d " + weight.name + " expected [N," + inChannels + ",H,W], got " + input);
        }
        this.input = input;
        this.batch = input.shape[0];
        this.inHeight = input.shape[2];
        this.inWidth = input.shape[3];
        // There is no padding: with H=8, stride 2 and k=2 the output height is 16.
        this.outHeight = (inHeight - 1) * stride + kernelSize;
        this.outWidth = (inWidth - 1) * stride + kernelSize;
        int columnRows = outChannels * kernelSize * kernelSize;
        int columnCols = inHeight * inWidth;
        int colSize = batch * columnRows * columnCols;
        if (colBuffer == null || colBuffer.length != colSize) {
            colBuffer = new float[colSize];
        }
        // cols = W^T x
        for (int sampleIndex = 0; sampleIndex < batch; sampleIndex++) {
            // The weight, viewed as [Cin, Cout*k*k], is transposed and multiplied by the sample's
            // [Cin, H*W] input, giving [Cout*k*k, H*W] columns; the 0.0f coefficient overwrites
            // the buffer.
            Gemm.gemm(true, false, columnRows, columnCols, inChannels,
                    1.0f,
                    weight.value.data, 0,
                    input.data, sampleIndex * inChannels * columnCols,
                    0.0f,
                    colBuffer, sampleIndex * columnRows * columnCols);
        }
        this.output = Layer.ensureShape(output, batch, outChannels, outHeight, outWidth);
        // The reused output still holds the previous call's values, so it is cleared before col2im
        // writes into it.
        output.zero();
        Im2Col.col2im(colBuffer, batch, outChannels, outHeight, outWidth,
                kernelSize, kernelSize, stride, 0, output.data);
        if (bias != null) {
            float[] biasData = bias.value.data;
            float[] outData = output.data;
            int planeSize = outHeight * outWidth;
            Parallel.parallelFor(batch * outChannels, planeIndex -> {
                int channelIndex = planeIndex % outChannels;
                int offset = planeIndex * planeSize;
                float biasValue = biasData[channelIndex];
                for (int spatialIndex = 0; spatialIndex < planeSize; spatialIndex++) {
                    outData[offset + spatialIndex] += biasValue;
                }
            });
        }
        return output;
    }

    @Override
    public Tensor backward(Tensor gradOutput) {
        gradOutput.assertShape(batch, outChannels, outHeight, outWidth);
        int columnRows = outChannels * kernelSize * kernelSize;
        int columnCols = inHeight * inWidth;
        int outPlane = outHeight * outWidth;
        // dL/dpatches = im2col(dL/dout)
        Im2Col.im2col(gradOutput.data, batch, outChannels, outHeight, outWidth,
                kernelSize, kernelSize, stride, 0, colBuffer);
        // The im2col above overwrote the forward columns, which backward no longer needs, inside
        // forward's allocation; that buffer fits only if the gradient shape matches the last
        // forward.
        gradInput = Layer.ensureShape(gradInput, batch, inChannels, inHeight, inWidth);
        for (int sampleIndex = 0; sampleIndex < batch; sampleIndex++) {
            // The input gradient per sample is W [Cin, Cout*k*k] times the gradient columns,
            // overwriting gradInput.
            Gemm.gemm(false, false, inChannels, columnCols, columnRows,
                    1.0f,
                    weight.value.data, 0,
                    colBuffer, sampleIndex * columnRows * columnCols,
                    0.0f,
                    gradInput.data, sampleIndex * inChannels * columnCols);
        }
        for (int sampleIndex = 0; sampleIndex < batch; sampleIndex++) {
            // The weight gradient per sample is the input [Cin, H*W] times the transposed gradient
            // columns, added into weight.grad through the 1.0f coefficient.
            Gemm.gemm(false, true, inChannels, columnRows, columnCols,
                    1.0f,
                    input.data, sampleIndex * inChannels * columnCols,
                    colBuffer, sampleIndex * columnRows * columnCols,
                    1.0f,
                    weight.grad.data, 0);
        }
        if (bias != null) {
            float[] biasGradData = bias.grad.data;
            float[] gradOutData = gradOutput.data;
            // The bias gradient sums each output plane serially, because every sample adds into
            // the same per-channel entries.
            for (int sampleIndex = 0; sampleIndex < batch; sampleIndex++) {
                for (int channelIndex = 0; channelIndex < outChannels; channelIndex++) {
                    int offset = (sampleIndex * outChannels + channelIndex) * outPlane;
                    double sum = 0;
                    for (int spatialIndex = 0; spatialIndex < outPlane; spatialIndex++) {
                        sum += gradOutData[offset + spatialIndex];
                    }
                    biasGradData[channelIndex] += (float) sum;
                }
            }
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
