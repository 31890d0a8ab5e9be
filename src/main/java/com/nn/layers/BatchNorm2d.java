/*
 * Normalizes each channel of a four-dimensional batch to zero mean and unit variance, then scales
 * it by gamma and shifts it by beta. In training mode forward computes per-channel statistics from
 * the batch; otherwise it reads the running statistics. Either way it caches the normalized values
 * and the inverse standard deviations that backward reuses. The mode, batch dimensions and caches
 * all come from the most recent forward call, so backward must follow a forward on a tensor of the
 * same shape. Work is split across channels, and each task only touches entries of its own
 * channel.
 */
package com.nn.layers;

import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;
import com.symevia.Parallel;
import java.util.List;

/** Batch normalization over {@code [N,C,H,W]}, normalizing per channel across {@code N,H,W}. */
public final class BatchNorm2d implements Layer {

    public final int numFeatures;
    public final float eps;
    public final float momentum;
    public final Parameter gamma;
    public final Parameter beta;
    /**
     * Updated in place by training-mode forward calls and used as the fixed statistics outside
     * training.
     */
    public final Parameter runningMean;
    public final Parameter runningVar;

    private Tensor output;
    private Tensor gradInput;
    /**
     * Holds the normalized input from the last forward for the gamma gradient and the
     * training-mode input gradient; it is reallocated only when the input's element count changes.
     */
    private float[] normalized;
    /**
     * One inverse standard deviation per channel, written by forward and read by backward to scale
     * the input gradient.
     */
    private final float[] invStd;

    private int batchSize;
    private int height;
    private int width;
    private boolean training;

    public BatchNorm2d(String name, int numFeatures) {
        // Defaults are eps 1e-5 and momentum 0.1, so each training step moves the running
        // statistics one tenth of the way toward the batch statistics.
        this(name, numFeatures, 1.0e-5f, 0.1f);
    }

    public BatchNorm2d(String name, int numFeatures, float eps, float momentum) {
        this.numFeatures = numFeatures;
        this.eps = eps;
        this.momentum = momentum;
        this.gamma = new Parameter(name + ".gamma", Tensor.full(1.0f, numFeatures));
        this.beta = new Parameter(name + ".beta", new Tensor(numFeatures));
        this.runningMean = new Parameter(name + ".running_mean", new Tensor(numFeatures), false);
        this.runningVar = new Parameter(name + ".running_var", Tensor.full(1.0f, numFeatures), false);
        this.invStd = new float[numFeatures];
    }

    @Override
    public Tensor forward(Tensor input, boolean training) {
        if (input.rank() != 4 || input.shape[1] != numFeatures) {
            throw new IllegalArgumentException(
                    "BatchNorm2d " + gamma.name + " expected [N," + numFeatures + ",H,W], got " + input);
        }
        this.batchSize = input.shape[0];
        this.height = input.shape[2];
        this.width = input.shape[3];
        int spatialSize = height * width;
        // The element count per channel is N*H*W, kept as a long for the divisions below; for
        // example N=4 with 8x8 maps gives 256.
        long countLong = (long) batchSize * spatialSize;
        this.output = Layer.ensureShape(output, input.shape);
        if (normalized == null || normalized.length != input.size()) {
            normalized = new float[input.size()];
        }
        this.training = training;
        float[] x = input.data;
        float[] out = output.data;
        float[] normalizedData = normalized;
        float[] gammaData = gamma.value.data;
        float[] betaData = beta.value.data;
        float[] runningMeanData = runningMean.value.data;
        float[] runningVarData = runningVar.value.data;

        // Element (n, c, p) lives at (n*C + c)*H*W + p, so each channel is a strided run of H*W
        // blocks, one per sample.
        Parallel.parallelFor(numFeatures, featureIndex -> {
            float mean;
            float variance;
            if (training) {
                double sumDouble = 0;
                for (int sampleIndex = 0; sampleIndex < batchSize; sampleIndex++) {
                    int offset = (sampleIndex * numFeatures + featureIndex) * spatialSize;
                    for (int spatialIndex = 0; spatialIndex < spatialSize; spatialIndex++) {
                        sumDouble += x[offset + spatialIndex];
                    }
                }
                mean = (float) (sumDouble / countLong);
                // Variance is taken in a second pass around the finished mean, summing in double
                // to limit rounding over large counts.
                double sumSq = 0;
                for (int sampleIndex = 0; sampleIndex < batchSize; sampleIndex++) {
                    int offset = (sampleIndex * numFeatures + featureIndex) * spatialSize;
                    for (int spatialIndex = 0; spatialIndex < spatialSize; spatialIndex++) {
                        double diff = x[offset + spatialIndex] - mean;
                        sumSq += diff * diff;
                    }
                }
                variance = (float) (sumSq / countLong);
                // The running variance uses the unbiased divisor count-1: with count 8 and a
                // squared sum of 14 the batch variance is 1.75 while the stored estimate gets 2.0.
                // A count of 1 keeps the biased value so nothing divides by zero.
                float unbiasedVar = countLong > 1 ? (float) (sumSq / (countLong - 1)) : variance;
                // With momentum 0.1, an old running mean of 0 and a batch mean of 2 become 0.2.
                runningMeanData[featureIndex] = (1 - momentum) * runningMeanData[featureIndex] + momentum * mean;
                runningVarData[featureIndex] = (1 - momentum) * runningVarData[featureIndex] + momentum * unbiasedVar;
            } else {
                mean = runningMeanData[featureIndex];
                variance = runningVarData[featureIndex];
            }
            // eps keeps the root away from zero; a variance of 4 gives an inverse of about 0.5.
            float inv = (float) (1.0 / Math.sqrt(variance + eps));
            invStd[featureIndex] = inv;
            float gammaValue = gammaData[featureIndex];
            float betaValue = betaData[featureIndex];
            for (int sampleIndex = 0; sampleIndex < batchSize; sampleIndex++) {
                int offset = (sampleIndex * numFeatures + featureIndex) * spatialSize;
                for (int spatialIndex = 0; spatialIndex < spatialSize; spatialIndex++) {
                    float nrm = (x[offset + spatialIndex] - mean) * inv;
                    normalizedData[offset + spatialIndex] = nrm;
                    out[offset + spatialIndex] = gammaValue * nrm + betaValue;
                }
            }
        });
        return output;
    }

    @Override
    public Tensor backward(Tensor gradOutput) {
        // Ties the gradient to the dimensions recorded by the last forward.
        gradOutput.assertShape(batchSize, numFeatures, height, width);
        int spatialSize = height * width;
        long countLong = (long) batchSize * spatialSize;
        this.gradInput = Layer.ensureShape(gradInput, gradOutput.shape);
        float[] grad = gradOutput.data;
        float[] grads = gradInput.data;
        float[] normalizedData = normalized;
        float[] gammaData = gamma.value.data;
        float[] gammaGradientData = gamma.grad.data;
        float[] betaGradientData = beta.grad.data;

        Parallel.parallelFor(numFeatures, featureIndex -> {
            double gradientBetaSum = 0;
            double gradientGammaSum = 0;
            for (int sampleIndex = 0; sampleIndex < batchSize; sampleIndex++) {
                int offset = (sampleIndex * numFeatures + featureIndex) * spatialSize;
                for (int spatialIndex = 0; spatialIndex < spatialSize; spatialIndex++) {
                    float gradientValue = grad[offset + spatialIndex];
                    gradientBetaSum += gradientValue;
                    gradientGammaSum += gradientValue * normalizedData[offset + spatialIndex];
                }
            }
            // Parameter gradients are added into rather than overwritten, matching the
            // accumulate-then-zeroGrad rule of Layer. The beta gradient is the sum of upstream
            // gradients, and the gamma gradient is that sum weighted by the normalized input.
            gammaGradientData[featureIndex] += (float) gradientGammaSum;
            betaGradientData[featureIndex] += (float) gradientBetaSum;
            float gammaValue = gammaData[featureIndex];
            float invStdValue = invStd[featureIndex];
            float scale = gammaValue * invStdValue;
            // In training the mean and variance depend on every element of the channel, so the
            // gradient is gamma*invStd*(dy - mean(dy) - xhat*mean(dy*xhat)). With fixed running
            // statistics it reduces to the plain scale in the else branch. The branch follows the
            // mode of the last forward call.
            if (training) {
                float meanGrad = (float) (gradientBetaSum / countLong);
                float meanGradNorm = (float) (gradientGammaSum / countLong);
                for (int sampleIndex = 0; sampleIndex < batchSize; sampleIndex++) {
                    int offset = (sampleIndex * numFeatures + featureIndex) * spatialSize;
                    for (int spatialIndex = 0; spatialIndex < spatialSize; spatialIndex++) {
                        grads[offset + spatialIndex] = scale * (grad[offset + spatialIndex] - meanGrad
                                - normalizedData[offset + spatialIndex] * meanGradNorm);
                    }
                }
            } else {
                for (int sampleIndex = 0; sampleIndex < batchSize; sampleIndex++) {
                    int offset = (sampleIndex * numFeatures + featureIndex) * spatialSize;
                    for (int spatialIndex = 0; spatialIndex < spatialSize; spatialIndex++) {
                        grads[offset + spatialIndex] = scale * grad[offset + spatialIndex];
                    }
                }
            }
        });
        return gradInput;
    }

    @Override
    public List<Parameter> parameters() {
        // The running statistics are returned alongside gamma and beta, so any caller walking
        // parameters() also sees them.
        return List.of(gamma, beta, runningMean, runningVar);
    }
}
