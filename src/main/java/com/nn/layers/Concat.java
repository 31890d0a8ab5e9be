/*
 * Joins two [N,C,H,W] tensors along the channel axis and splits a gradient of the joined shape
 * back into one part per input. concat records the batch, channel counts and plane size that split
 * reads, so split is valid only after a concat whose shapes match the gradient. Both methods reuse
 * their output tensors across calls while shapes stay the same.
 */
package com.nn.layers;

import com.jalrenor.tensor.Tensor;
import com.symevia.Parallel;

/** Channel concatenation (and its split-back for backward). */
public final class Concat {

    private Tensor joined;
    private Tensor first;
    private Tensor second;
    private int batch;
    private int c1;
    private int c2;
    private int spatialSize;

    /** Concatenates along channels: [N,C1+C2,H,W]. */
    public Tensor concat(Tensor a, Tensor b) {
        // Only batch, height and width must agree; the channel counts may differ.
        if (a.shape[0] != b.shape[0] || a.shape[2] != b.shape[2] || a.shape[3] != b.shape[3]) {
            throw new IllegalArgumentException("Concat shape mismatch " + a + " vs " + b);
        }
        this.batch = a.shape[0];
        this.c1 = a.shape[1];
        this.c2 = b.shape[1];
        this.spatialSize = a.shape[2] * a.shape[3];
        this.joined = Layer.ensureShape(joined, batch, c1 + c2, a.shape[2], a.shape[3]);
        float[] jo = joined.data;
        Parallel.parallelFor(batch, sampleIndex -> {
            // Each sample's joined block holds a's c1 planes, then b's c2 planes. With c1=2, c2=3
            // and 4-pixel planes, sample 1 of a (offset 8, length 8) lands at 20 and sample 1 of b
            // (offset 12, length 12) lands at 28.
            System.arraycopy(a.data, sampleIndex * c1 * spatialSize, jo,
                    sampleIndex * (c1 + c2) * spatialSize, c1 * spatialSize);
            System.arraycopy(b.data, sampleIndex * c2 * spatialSize, jo,
                    sampleIndex * (c1 + c2) * spatialSize + c1 * spatialSize, c2 * spatialSize);
        });
        return joined;
    }

    /** Splits a gradient of the joined shape back into the two input gradients. */
    public Tensor[] split(Tensor gradJoined) {
        int height = joined.shape[2];
        int width = joined.shape[3];
        gradJoined.assertShape(batch, c1 + c2, height, width);
        this.first = Layer.ensureShape(first, batch, c1, height, width);
        this.second = Layer.ensureShape(second, batch, c2, height, width);
        float[] gf = first.data;
        float[] gs = second.data;
        Parallel.parallelFor(batch, sampleIndex -> {
            System.arraycopy(gradJoined.data, sampleIndex * (c1 + c2) * spatialSize, gf,
                    sampleIndex * c1 * spatialSize, c1 * spatialSize);
            System.arraycopy(gradJoined.data, sampleIndex * (c1 + c2) * spatialSize + c1 * spatialSize, gs,
                    sampleIndex * c2 * spatialSize, c2 * spatialSize);
        });
        // The returned tensors are this object's reused buffers and are overwritten by the next
        // split.
        return new Tensor[]{first, second};
    }
}
