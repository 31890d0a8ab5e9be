/*
 * Tallies pixel predictions against true labels in a square count table, and derives pixel
 * accuracy and per-class and mean IoU from that table. update takes the argmax class per pixel
 * from NCHW logits and increments the cell for its true and predicted class. The metrics only read
 * the table, and clear resets it between evaluations.
 */
package com.jalrenor.train;

import com.jalrenor.tensor.Tensor;

import java.util.Arrays;

/** Per-pixel confusion matrix with the usual segmentation metrics. */
public final class ConfusionMatrix {
    public final int numClasses;
    /**
     * Rows are true classes and columns are predicted classes; long avoids overflow over many
     * images.
     */
    private final long[][] counts;

    public ConfusionMatrix(int numClasses) {
        this.numClasses = numClasses;
        this.counts = new long[numClasses][numClasses];
    }

    public void clear() {
        for (long[] row : counts) {
            Arrays.fill(row, 0);
        }
    }

    /** Accumulates a batch: {@code logits} is [N,C,H,W], {@code targets} holds N*H*W class IDs. */
    public void update(Tensor logits, int[] targets) {
        int batch = logits.shape[0];
        int classes = logits.shape[1];
        int height = logits.shape[2];
        int width = logits.shape[3];
        int plane = height * width;
        float[] score = logits.data;
        for (int n = 0; n < batch; n++) {
            for (int i = 0; i < plane; i++) {
                // In NCHW layout, class c of pixel i in image n sits at base + c*plane. With 3
                // classes, plane 4, n=1 and i=2, base is 14 and class 2 is read at 22.
                int base = n * classes * plane + i;
                int predicted = 0;
                float best = score[base];
                // A strict greater-than keeps the lowest class index on ties, so all-equal logits
                // predict class 0.
                for (int c = 1; c < classes; c++) {
                    float value = score[base + c * plane];
                    if (value > best) {
                        best = value;
                        predicted = c;
                    }
                }
                // Target IDs and the logits' class count must lie below numClasses, or the table
                // index throws.
                counts[targets[n * plane + i]][predicted]++;
            }
        }
    }

    /** Fraction of pixels classified correctly. */
    public double accuracy() {
        long correct = 0;
        long total = 0;
        for (int cls = 0; cls < numClasses; cls++) {
            for (long v : counts[cls]) {
                total += v;
            }
            correct += counts[cls][cls];
        }
        return total == 0 ? 0 : correct / (double) total;
    }

    /** Intersection-over-union for one class; NaN when the class was neither present nor predicted. */
    public double iou(int cls) {
        long tp = counts[cls][cls];
        long fp = 0;
        long fn = 0;
        for (int other = 0; other < numClasses; other++) {
            if (other != cls) {
                // False positives sum this class's column, and false negatives sum its row.
                fp += counts[other][cls];
                fn += counts[cls][other];
            }
        }
        long denominator = tp + fp + fn;
        return denominator == 0 ? Double.NaN : tp / (double) denominator;
    }

    /** Mean IoU over the classes whose IoU is defined. */
    public double meanIou() {
        double sum = 0;
        int counted = 0;
        for (int cls = 0; cls < numClasses; cls++) {
            double value = iou(cls);
            if (!Double.isNaN(value)) {
                sum += value;
                counted++;
            }
        }
        // Returns 0, not NaN, when no class has a defined IoU, for example on an empty table.
        return counted == 0 ? 0 : sum / counted;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("pixAcc=%.4f mIoU=%.4f [", accuracy(), meanIou()));
        for (int cls = 0; cls < numClasses; cls++) {
            // Undefined classes print as NaN here, while the mIoU shown above skips them.
            sb.append(String.format("%s%.3f", cls == 0 ? "" : " ", iou(cls)));
        }
        return sb.append("]").toString();
    }
}
