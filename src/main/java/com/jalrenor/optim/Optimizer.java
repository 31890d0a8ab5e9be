package com.jalrenor.optim;

import com.jalrenor.tensor.Parameter;

import java.util.ArrayList;
import java.util.List;

/** Base optimizer: owns the trainable subset of the network's parameters and updates them in place. */
public abstract class Optimizer {
    protected final List<Parameter> params;
    public float learningRate;

    protected Optimizer(List<Parameter> params, float learningRate) {
        // Only trainable parameters are kept. Non-trainable ones have a null grad, so step would
        // fail on them.
        this.params = new ArrayList<>();
        for (Parameter p : params) {
            if (p.trainable) {
                this.params.add(p);
            }
        }
        this.learningRate = learningRate;
    }

    /** Sets all gradients to zero. */
    public void zeroGrad() {
        for (Parameter p : params) {
            p.zeroGrad();
        }
    }

    /** Applies one update using the current gradients. */
    public abstract void step();

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Parameter> getParams() {
        return params;
    }
}
