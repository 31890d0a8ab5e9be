/*
 * Builds a small network of convolution, BatchNorm, Identity, max-pool, upsample and a head
 * convolution. It checks that Trainer.trainStep lowers the loss on one fixed batch, that
 * trainEpoch returns the mean batch loss and sets the optimizer rate from lrSchedule by epoch, and
 * that Trainer.evaluate fills the same ConfusionMatrix as a manual evaluation pass.
 */
package com.jalrenor.train;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.a.loss.BceWithLogitsLoss;
import com.a.loss.CrossEntropyLoss;
import com.jalrenor.optim.Sgd;
import com.jalrenor.tensor.Tensor;
import com.nn.layers.BatchNorm2d;
import com.nn.layers.Conv2d;
import com.nn.layers.Identity;
import com.nn.layers.MaxPool2d;
import com.nn.layers.Sequential;
import com.nn.layers.Upsample;
import com.solbefen.data.Batch;
import com.solbefen.data.BatchLoader;
import com.solbefen.data.SyntheticDataset;
import java.util.Random;
import org.junit.jupiter.api.Test;

class TrainerTest {

    private static Sequential network(final int outChannels, final Random random) {
        // The per-pixel labels in both tests require the output to keep the input's height and
        // width.
        return new Sequential(
                new Conv2d("conv", 1, 4, 3, 1, 1, true, random),
                new BatchNorm2d("bn", 4),
                new Identity(),
                new MaxPool2d(),
                new Upsample(2),
                new Conv2d("head", 4, outChannels, 1, 1, 0, true, random));
    }

    @Test
    void trainStepLowersTheLossOnAFixedBatch() {
        final Random random = new Random(1);
        final Sequential net = network(1, random);
        final Tensor x = Tensor.gaussian(random, 1f, 4, 1, 8, 8);
        // The input has one channel, so x.size() is the pixel count and there is one label per
        // pixel.
        final int[] y = new int[x.size()];
        for (int i = 0; i < y.length; i++) {
            // Each label is the sign of its own input pixel, a target the network can fit on this
            // batch.
            y[i] = x.data[i] > 0 ? 1 : 0;
        }
        // SGD with rate 0.1, momentum 0.9 and no decay.
        final Trainer trainer = new Trainer(net, new BceWithLogitsLoss(), new Sgd(net.parameters(), 0.1f, 0.9f, 0f));
        final Batch batch = new Batch(x, y);
        final double first = trainer.trainStep(batch);
        double last = first;
        for (int step = 0; step < 40; step++) {
            last = trainer.trainStep(batch);
        }
        // After 41 steps the loss must be under half of the first step's loss.
        assertTrue(last < 0.5 * first, first + " -> " + last);
    }

    @Test
    void trainEpochFollowsTheScheduleAndEvaluateFillsTheMatrix() {
        final Sequential net = network(4, new Random(2));
        // Six samples in batches of 4 without shuffling give two batches of 4 and 2. The synthetic
        // labels run from 0 to 3, so there are 4 classes.
        final BatchLoader loader = new BatchLoader(new SyntheticDataset(6, 8, 8, 3L), 4, false, 0L);
        final CrossEntropyLoss loss = new CrossEntropyLoss();
        final Trainer trainer = new Trainer(net, loss, new Sgd(net.parameters(), 1f, 0f, 0f));
        // The rate is 0.25 × epoch: 0 for epoch 0 and 0.5 for epoch 2.
        trainer.lrSchedule = e -> 0.25 * e;
        // A zero rate leaves the weights alone, so each batch loss can be recomputed.
        double expected = 0;
        for (final Batch batch : loader) {
            // Training-mode forward uses batch statistics, so this loop reproduces the trainer's
            // losses. Each loss is divided by the batch count to give the epoch mean.
            expected += loss.computeLoss(net.forward(batch.x(), true), batch.y()) / loader.batchCount();
        }
        // Epoch 0 gives a rate of 0, so the weights stay as they were when expected was computed.
        assertEquals(expected, trainer.trainEpoch(loader, 0), 1e-6);
        assertEquals(0f, trainer.optimizer.learningRate);
        // Epoch 2 trains at a rate of 0.5.
        trainer.trainEpoch(loader, 2);
        assertEquals(0.5f, trainer.optimizer.learningRate);

        final ConfusionMatrix manual = new ConfusionMatrix(4);
        for (final Batch batch : loader) {
            // Evaluation-mode forward, as evaluate is expected to use.
            manual.update(net.forward(batch.x(), false), batch.y());
        }
        final ConfusionMatrix evaluated = Trainer.evaluate(net, loader, 4);
        // Matching text stands for matching counts in every cell.
        assertEquals(manual.toString(), evaluated.toString());
        assertTrue(evaluated.accuracy() > 0);
    }
}
