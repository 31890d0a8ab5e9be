package com.solbefen.data;

import com.jalrenor.tensor.Tensor;

import java.util.Random;

/**
 * Deterministic, oracle-labelled shape-segmentation dataset. Each sample is a single-channel
 * {@code [1,H,W]} image of background gradient + Gaussian noise with a few random shapes
 * (filled circle = 1, rectangle = 2, triangle = 3) drawn at random intensities; the mask is the
 * exact per-pixel label of those shapes (0 background / 1 circle / 2 rect / 3 triangle).
 *
 * <p>Samples are generated <b>on demand</b> from {@code (seed, index)} with a per-index RNG, so
 * {@link #sample(int)} is independent per index (parallel-safe for {@link BatchLoader}) and the
 * labels are exact.
 */
public final class SyntheticDataset implements Dataset {

    /** Max shapes stamped per image. */
    public static final int MAX_SHAPES = 4;

    private final int count, height, width;
    private final long seed;

    public SyntheticDataset(int count, int height, int width, long seed) {
        this.count = count;
        this.height = height;
        this.width = width;
        this.seed = seed;
    }

    @Override public int size() { return count; }

    /**
     * Generate sample {@code index}. Deterministic: a fresh {@code Random} seeded from
     * {@code (seed, index)} drives the gradient, shape draws, and noise, so the same index always
     * returns the same sample.
     */
    @Override
    public Sample sample(int index) {
        // 7919L makes the product long, so index * 7919 cannot overflow int. Example: seed 1,
        // index 2 gives 1_000_003 + 15_838 = 1_015_841.
        Random rng = new Random(seed * 1_000_003L + index * 7919L);
        float[] img = new float[height * width];
        int[] mask = new int[height * width];

        // Low-amplitude linear gradient background: column/row slopes in [-0.3, 0.3], offset in [-0.2, 0.2].
        float gx = (rng.nextFloat() - 0.5f) * 0.6f;
        float gy = (rng.nextFloat() - 0.5f) * 0.6f;
        float gBase = (rng.nextFloat() - 0.5f) * 0.4f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // (x / width - 0.5) lies in [-0.5, 0.5), so each slope adds at most ±0.15. The
                // whole background stays within about ±0.5.
                img[y * width + x] = gBase + gx * ((float) x / width - 0.5f)
                                           + gy * ((float) y / height - 0.5f);
            }
        }

        // Always draws at least one shape and at most MAX_SHAPES.
        int numShapes = 1 + rng.nextInt(MAX_SHAPES);
        int minDim = Math.min(height, width);
        // Later shapes overwrite earlier ones in both img and mask, so the two arrays agree where
        // shapes overlap.
        for (int s = 0; s < numShapes; s++) {
            int cls = 1 + rng.nextInt(3);                                      // 1 circle, 2 rect, 3 triangle
            // Magnitude is in [0.4, 1.0) and the sign is random, so a shape can be brighter or
            // darker than the background.
            float intensity = (rng.nextBoolean() ? 1f : -1f) * (0.4f + 0.6f * rng.nextFloat());
            // Example: at minDim 128, r falls in [15.4, 41) pixels.
            float r = minDim * (0.12f + 0.20f * rng.nextFloat());              // shape size in pixels
            // Keep the shape's center far enough in that it stays largely on-canvas.
            float cx = r + rng.nextFloat() * (width - 2 * r);
            float cy = r + rng.nextFloat() * (height - 2 * r);

            // Each class consumes a different number of rng draws. Reordering or adding draws
            // changes every later shape and the noise for the same (seed, index).
            switch (cls) {
                case 1 -> drawCircle(img, mask, cx, cy, r / 2, intensity, cls);
                case 2 -> {
                    float w = r * (0.6f + 0.8f * rng.nextFloat());
                    float h = r * (0.6f + 0.8f * rng.nextFloat());
                    drawRect(img, mask, cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, intensity, cls);
                }
                default -> {
                    // Random triangle: 3 vertices on a jittered ring of radius 0.35r..0.6r around the center.
                    float[] vx = new float[3], vy = new float[3];
                    for (int k = 0; k < 3; k++) {
                        // Jitter of up to 1.2 rad is less than the 2π/3 spacing, so the vertices
                        // stay in angular order around the center.
                        double ang = 2 * Math.PI * k / 3 + rng.nextFloat() * 1.2;
                        float rr = r * (0.35f + 0.25f * rng.nextFloat());
                        vx[k] = cx + (float) (rr * Math.cos(ang));
                        vy[k] = cy + (float) (rr * Math.sin(ang));
                    }
                    fillTriangle(img, mask, vx, vy, intensity, cls);
                }
            }
        }

        // Additive Gaussian noise (scale randomized per sample).
        float noise = 0.05f + 0.10f * rng.nextFloat();
        // Noise is added after the shapes, so shape pixels are noisy too, while the mask stays
        // exact. Sigma is in [0.05, 0.15).
        for (int i = 0; i < img.length; i++) img[i] += (float) (rng.nextGaussian() * noise);

        return new Sample(new Tensor(img, new int[]{1, height, width}), mask);
    }

    private void drawCircle(float[] img, int[] mask, float cx, float cy, float rad,
                            float intensity, int cls) {
        // Casting truncates toward zero, so the box is widened by one pixel on each side to cover
        // the whole disc before clamping.
        int x0 = Math.max(0, (int) (cx - rad) - 1), x1 = Math.min(width - 1, (int) (cx + rad) + 1);
        int y0 = Math.max(0, (int) (cy - rad) - 1), y1 = Math.min(height - 1, (int) (cy + rad) + 1);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                // Pixel centers sit at +0.5, so a pixel is filled only if its center lies inside
                // the disc.
                float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
                if (dx * dx + dy * dy <= rad * rad) {
                    img[y * width + x] = intensity;
                    mask[y * width + x] = cls;
                }
            }
        }
    }

    private void drawRect(float[] img, int[] mask, float lx, float ty, float rx, float by,
                          float intensity, int cls) {
        // Both rounded ends are inclusive. Example: lx 10.2 and rx 20.6 fill columns 10 through
        // 21.
        int x0 = Math.max(0, Math.round(lx)), x1 = Math.min(width - 1, Math.round(rx));
        int y0 = Math.max(0, Math.round(ty)), y1 = Math.min(height - 1, Math.round(by));
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                img[y * width + x] = intensity;
                mask[y * width + x] = cls;
            }
        }
    }

    private void fillTriangle(float[] img, int[] mask, float[] vx, float[] vy,
                              float intensity, int cls) {
        int x0 = Math.max(0, (int) Math.floor(Math.min(vx[0], Math.min(vx[1], vx[2]))));
        int x1 = Math.min(width - 1, (int) Math.ceil(Math.max(vx[0], Math.max(vx[1], vx[2]))));
        int y0 = Math.max(0, (int) Math.floor(Math.min(vy[0], Math.min(vy[1], vy[2]))));
        int y1 = Math.min(height - 1, (int) Math.ceil(Math.max(vy[0], Math.max(vy[1], vy[2]))));
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                float px = x + 0.5f, py = y + 0.5f;
                float d0 = edgeFunction(px, py, vx[0], vy[0], vx[1], vy[1]);
                float d1 = edgeFunction(px, py, vx[1], vy[1], vx[2], vy[2]);
                float d2 = edgeFunction(px, py, vx[2], vy[2], vx[0], vy[0]);
                // Requiring all signs to agree accepts either winding order. A zero (center
                // exactly on an edge) counts as inside.
                boolean hasNeg = d0 < 0 || d1 < 0 || d2 < 0;
                boolean hasPos = d0 > 0 || d1 > 0 || d2 > 0;
                if (!(hasNeg && hasPos)) {            // inside (or on the boundary) -> fill
                    img[y * width + x] = intensity;
                    mask[y * width + x] = cls;
                }
            }
        }
    }

    private static float edgeFunction(float px, float py, float ax, float ay, float bx, float by) {
        // 2D cross product: its sign tells which side of line A→B the point lies on.
        return (px - bx) * (ay - by) - (ax - bx) * (py - by);
    }
}
