package com.solbefen.app;

import com.solbefen.data.BatchLoader;
import com.solbefen.data.SyntheticDataset;
import com.nn.model.UNet;
import com.jalrenor.optim.Adam;
import com.jalrenor.train.Checkpoint;
import com.jalrenor.train.ConfusionMatrix;
import com.jalrenor.train.Trainer;
import com.a.loss.CombinedLoss;
import com.symevia.Parallel;

import java.nio.file.Path;
import java.util.Random;

/**
 * End-to-end UNet training on synthetic shapes. Builds a {@link UNet}, wires
 * {@link CombinedLoss}, {@link Adam}, {@link BatchLoader}, {@link Trainer},
 * {@link ConfusionMatrix} and {@link Checkpoint} together, trains with a validation pass after
 * every epoch, then saves a checkpoint, reloads it into a freshly initialised model and reports
 * whether the eval metrics are identical.
 *
 * <p>Args: {@code [epochs] [baseCh] [depth] [batchSize] [imageSize] [count]} (defaults
 * {@code 10 16 3 8 128 512}).
 */
public final class UNetTrain {

    public static void main(String[] args) throws Exception {
        int epochs = intArg(args, 0, 10);
        int baseCh = intArg(args, 1, 16);
        int depth = intArg(args, 2, 3);
        int batchSize = intArg(args, 3, 8);
        int imageSize = intArg(args, 4, 128);
        int trainCount = intArg(args, 5, 512);
        // Validation uses seed 2L and training uses 1L, so the validation images are not training
        // samples.
        int valCount = 64;
        // Background plus the three shape classes of SyntheticDataset.
        int numClasses = 4;

        // ---- model ----
        Random init = new Random(0);
        UNet net = new UNet(1, numClasses, baseCh, depth, init);
        System.out.printf("UNet(baseCh=%d, depth=%d): %,d trainable parameters, %d threads%n",
                baseCh, depth, net.countTrainableParameters(), Parallel.THREADS);

        // ---- data ----
        BatchLoader train = new BatchLoader(new SyntheticDataset(trainCount, imageSize, imageSize, 1L),
                batchSize, true, 123L);
        BatchLoader val = new BatchLoader(new SyntheticDataset(valCount, imageSize, imageSize, 2L),
                batchSize, false, 0L);

        // ---- training: combined loss, Adam, LR halved every 3 epochs ----
        Adam opt = new Adam(net.parameters(), 1e-3f);
        CombinedLoss loss = CombinedLoss.createCrossEntropyDice(1f);
        Trainer trainer = new Trainer(net, loss, opt);
        trainer.logEvery = 16;
        // e / 3 is integer division, so lr is 1e-3 for epochs 0-2, 5e-4 for 3-5, and 2.5e-4 for
        // 6-8. The Adam starting rate matches epoch 0.
        trainer.lrSchedule = e -> 1e-3 * Math.pow(0.5, e / 3);

        for (int e = 0; e < epochs; e++) {
            long t0 = System.nanoTime();
            double epochLoss = trainer.trainEpoch(train, e);
            double epochDt = (System.nanoTime() - t0) / 1e9;

            ConfusionMatrix cm = Trainer.evaluate(net, val, numClasses);
            System.out.printf("epoch %d/%d  lr=%.2e  train loss=%.4f  val %s  (%.1f s, %.2f s/step)%n",
                    e + 1, epochs, opt.learningRate, epochLoss, cm, epochDt,
                    epochDt / train.batchCount());
        }

        // ---- checkpoint: save trained weights, verify identical-eval round-trip ----
        Path ckpt = Path.of("checkpoints", "unet.bin");
        Checkpoint.save(net.parameters(), ckpt);
        ConfusionMatrix before = Trainer.evaluate(net, val, numClasses);
        // A different init seed, so matching metrics can only come from the loaded weights, not
        // from identical initialisation.
        UNet reloaded = new UNet(1, numClasses, baseCh, depth, new Random(99L));
        Checkpoint.load(reloaded.parameters(), ckpt);
        ConfusionMatrix after = Trainer.evaluate(reloaded, val, numClasses);
        // Compared through toString, so "identical" means equal at printed precision.
        System.out.printf("checkpoint %s: eval before save %s, after reload %s -> %s%n",
                ckpt, before, after, before.toString().equals(after.toString()) ? "IDENTICAL" : "MISMATCH");
    }

    private static int intArg(String[] args, int i, int def) {
        // A non-integer argument throws NumberFormatException.
        return args.length > i ? Integer.parseInt(args[i]) : def;
    }
}
