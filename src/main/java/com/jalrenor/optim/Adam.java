/*
 * Updates each trainable parameter in place from running averages of its gradient and squared
 * gradient, with both averages bias-corrected by the step count t. The constructor allocates two
 * moment arrays per parameter, indexed like the optimizer's filtered list of trainable parameters.
 * Each step call advances t once and then updates every element independently.
 */
package com.jalrenor.optim;

import com.symevia.Parallel;
import com.jalrenor.tensor.Parameter;

import java.util.List;

/** Adam optimizer with bias correction, plus optional L2 weight decay added to the gradient. */
public final class Adam extends Optimizer {
    public final float beta1;
    public final float beta2;
    public final float epsilon;
    public final float weightDecay;

    /**
     * One array per parameter, sized from numel at construction; step indexes it with the same j
     * as the value array.
     */
    private final float[][] firstMoment;
    private final float[][] secondMoment;
    private int t = 0;

    public Adam(List<Parameter> params, float learningRate) {
        this(params, learningRate, 0.9f, 0.999f, 1e-8f, 0f);
    }

    public Adam(List<Parameter> params, float learningRate,
                float beta1, float beta2, float epsilon, float weightDecay) {
        super(params, learningRate);
        this.beta1 = beta1;
        this.beta2 = beta2;
        this.epsilon = epsilon;
        this.weightDecay = weightDecay;
        firstMoment = new float[this.params.size()][];
        secondMoment = new float[this.params.size()][];
        for (int i = 0; i < this.params.size(); i++) {
            firstMoment[i] = new float[this.params.get(i).numel()];
            secondMoment[i] = new float[this.params.get(i).numel()];
        }
    }

    @Override
    public void step() {
        // t is incremented before the corrections, so the first step uses t=1. With beta1=0.9 and
        // beta2=0.999, bias1=0.1 and bias2=0.001, and a gradient g gives m=0.1g and v=0.001g². The
        // corrected ratio m/bias1 divided by sqrt(v/bias2) is then g/|g|, so the first move is
        // about learningRate in the direction opposite to g's sign.
        t++;
        final float bias1 = 1f - (float) Math.pow(beta1, t);
        final float bias2 = 1f - (float) Math.pow(beta2, t);
        final float stepSize = learningRate / bias1;
        for (int i = 0; i < params.size(); i++) {
            final Parameter p = params.get(i);
            final float[] value = p.value.data;
            final float[] grad = p.grad.data;
            final float[] m = firstMoment[i];
            final float[] v = secondMoment[i];
            Parallel.parallelRanges(value.length, 16384, (start, end) -> {
                for (int j = start; j < end; j++) {
                    // The decay term joins the gradient before it enters either moment.
                    float g = grad[j] + weightDecay * value[j];
                    m[j] = beta1 * m[j] + (1f - beta1) * g;
                    v[j] = beta2 * v[j] + (1f - beta2) * g * g;
                    value[j] -= stepSize * m[j] / ((float) Math.sqrt(v[j] / bias2) + epsilon);
                }
            });
        }
    }
}
