/*
 * Applies plain or momentum gradient descent in place to each trainable parameter, with the
 * weight-decay term added to the gradient. A velocity buffer exists only when momentum is
 * positive, and it persists across step calls.
 */
package com.jalrenor.optim;

import com.symevia.Parallel;
import com.jalrenor.tensor.Parameter;

import java.util.List;

/** SGD with optional momentum and L2 weight decay added to the gradient. */
public final class Sgd extends Optimizer {
    public final float momentum;
    public final float weightDecay;

    private final float[][] velocity;

    public Sgd(List<Parameter> params, float learningRate, float momentum, float weightDecay) {
        super(params, learningRate);
        this.momentum = momentum;
        this.weightDecay = weightDecay;
        velocity = new float[this.params.size()][];
        for (int i = 0; i < this.params.size(); i++) {
            // When momentum is zero or negative, no buffer is made, and step uses the raw
            // gradient.
            velocity[i] = momentum > 0 ? new float[this.params.get(i).numel()] : null;
        }
    }

    @Override
    public void step() {
        for (int i = 0; i < params.size(); i++) {
            final Parameter p = params.get(i);
            final float[] value = p.value.data;
            final float[] grad = p.grad.data;
            final float[] v = velocity[i];
            Parallel.parallelRanges(value.length, 16384, (start, end) -> {
                for (int j = start; j < end; j++) {
                    float g = grad[j] + weightDecay * value[j];
                    if (v != null) {
                        // With momentum 0.9 and a constant gradient of 1, the velocity runs 1,
                        // 1.9, 2.71 over successive steps, so the effective step grows toward ten
                        // times the gradient.
                        v[j] = momentum * v[j] + g;
                        g = v[j];
                    }
                    value[j] -= learningRate * g;
                }
            });
        }
    }
}
