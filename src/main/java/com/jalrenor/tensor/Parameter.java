package com.jalrenor.tensor;

/** A trainable parameter: a value tensor plus its matching gradient buffer. */
public final class Parameter {
    public final String name;
    public final Tensor value;
    public final Tensor grad;
    public final boolean trainable;

    public Parameter(String name, Tensor value) {
        this(name, value, true);
    }

    public Parameter(String name, Tensor value, boolean trainable) {
        this.name = name;
        this.value = value;
        // The gradient buffer is zero-filled and has the value's shape. Non-trainable parameters
        // get no buffer, which is why zeroGrad checks for null.
        this.grad = trainable ? value.emptyLike() : null;
        this.trainable = trainable;
    }

    /** Sets the accumulated gradient to zero. */
    public void zeroGrad() {
        if (grad != null) {
            grad.zero();
        }
    }

    public int numel() {
        return value.size();
    }

    @Override
    public String toString() {
        return name + Shapes.shapeString(value.shape);
    }
}
