package com.jalrenor.train;

import com.solbefen.data.Batch;
import com.solbefen.data.BatchLoader;
import com.a.loss.Loss;
import com.nn.layers.Layer;
import com.jalrenor.optim.Optimizer;
import com.jalrenor.tensor.Tensor;

import java.util.function.IntToDoubleFunction;

/** Runs training epochs: forward, loss, backward, optimizer step. */
public final class Trainer {
    public final Layer network;
    public final Loss loss;
    public final Optimizer optimizer;
    /** Progress is printed every this many steps; zero disables it. */
    public int logEvery = 0;
    /** Learning-rate schedule: called with the epoch index before it starts. */
    public IntToDoubleFunction lrSchedule;

    public Trainer(Layer network, Loss loss, Optimizer optimizer) {
        this.network = network;
        this.loss = loss;
        this.optimizer = optimizer;
    }

    /** One forward/backward/update step; returns the batch loss. */
    public double trainStep(Batch batch) {
        // Gradients are cleared first, so the step sees only this batch's gradients.
        optimizer.zeroGrad();
        Tensor prediction = network.forward(batch.x(), true);
        double batchLoss = loss.computeLoss(prediction, batch.y());
        // loss.backward() takes no prediction, so it must come after computeLoss for the same
        // batch.
        network.backward(loss.backward());
        optimizer.step();
        return batchLoss;
    }

    /** Trains one epoch over the loader; returns the mean batch loss. */
    public double trainEpoch(BatchLoader batches, int epochIndex) {
        if (lrSchedule != null) {
            // The schedule overwrites learningRate at the start of each epoch. Its double result
            // is narrowed to float.
            optimizer.learningRate = (float) lrSchedule.applyAsDouble(epochIndex);
        }
        double epochLoss = 0;
        int steps = 0;
        long start = System.nanoTime();
        for (Batch batch : batches) {
            double batchLoss = trainStep(batch);
            epochLoss += batchLoss;
            steps++;
            // The step count and elapsed time both restart with each epoch.
            if (logEvery > 0 && steps % logEvery == 0) {
                System.out.printf("  step %d/%d loss=%.4f (%.1f s)%n",
                        steps, batches.batchCount(), batchLoss,
                        (System.nanoTime() - start) / 1e9);
            }
        }
        // An empty loader gives a mean loss of 0.
        return steps == 0 ? 0 : epochLoss / steps;
    }

    /** Accumulates a confusion matrix over an evaluation loader. */
    public static ConfusionMatrix evaluate(Layer network, BatchLoader batches, int numClasses) {
        ConfusionMatrix matrix = new ConfusionMatrix(numClasses);
        for (Batch batch : batches) {
            // false selects the non-training forward pass. Targets go straight to update, so they
            // must be N*H*W class IDs.
            matrix.update(network.forward(batch.x(), false), batch.y());
        }
        return matrix;
    }
}
