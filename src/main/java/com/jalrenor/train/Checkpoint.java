/*
 * Writes every given parameter's name, shape and values to a binary file, and reads such a file
 * back into existing parameter tensors by name. save writes entries in list order. load indexes
 * the model parameters by name first, then streams the entries and copies each one into the
 * matching parameter's value array. load never replaces a tensor object; it only overwrites the
 * tensor's contents.
 */
package com.jalrenor.train;

import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves and loads model weights.
 *
 * <p>Binary format (ints big-endian, float values little-endian):
 * <pre>
 *   int magic; int parameterCount;
 *   repeated parameterCount times:
 *     string name (modified UTF-8); int rank; int[rank] shape; float[numel] values
 * </pre>
 * Loading is strict: every checkpoint parameter must match a model parameter by name and shape,
 * and every model parameter must be provided.
 */
public final class Checkpoint {
    private static final int MAGIC = 0x4A444C31; // "JDL1"

    private Checkpoint() {
    }

    public static void save(List<Parameter> parameters, Path path) throws IOException {
        // toAbsolutePath gives a bare file name a parent directory, so getParent is not null here.
        Files.createDirectories(path.toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(Files.newOutputStream(path), 1 << 16))) {
            out.writeInt(MAGIC);
            out.writeInt(parameters.size());
            for (Parameter p : parameters) {
                out.writeUTF(p.name);
                out.writeInt(p.value.shape.length);
                for (int d : p.value.shape) {
                    out.writeInt(d);
                }
                // The buffer holds numel times four bytes in little-endian order, and the float
                // view writes straight into its backing array. A [2,3] tensor, for example, takes
                // 24 bytes after its header.
                ByteBuffer buffer = ByteBuffer.allocate(p.value.size() * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
                buffer.asFloatBuffer().put(p.value.data);
                out.write(buffer.array());
            }
        }
    }

    public static void load(List<Parameter> parameters, Path path) throws IOException {
        Map<String, Parameter> byName = new HashMap<>();
        for (Parameter p : parameters) {
            // Names must be unique, because a second parameter with the same name would be
            // shadowed in the map.
            if (byName.put(p.name, p) != null) {
                throw new IllegalStateException("duplicate parameter name " + p.name);
            }
        }
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(path), 1 << 16))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("not a JDL checkpoint: " + path);
            }
            int count = in.readInt();
            int loaded = 0;
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                int rank = in.readInt();
                int[] shape = new int[rank];
                for (int d = 0; d < rank; d++) {
                    shape[d] = in.readInt();
                }
                // Constructing the Tensor checks the shape as it is read: a negative dimension, or
                // a product above Integer.MAX_VALUE, throws IllegalArgumentException before any
                // bytes are allocated.
                Tensor tensor = new Tensor(shape);
                byte[] bytes = new byte[tensor.size() * Float.BYTES];
                // A truncated file makes readFully throw EOFException.
                in.readFully(bytes);
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(tensor.data);
                // The values are already read when the name is checked, so an unknown name still
                // fails with the stream positioned past its data.
                Parameter target = byName.get(name);
                if (target == null) {
                    throw new IOException("checkpoint has unknown parameter " + name);
                }
                // A shape mismatch throws IllegalArgumentException rather than IOException, and no
                // values are copied for that entry.
                target.value.assertShape(shape);
                target.value.copyFrom(tensor);
                loaded++;
            }
            // Compares the number of entries read with the model's parameter count, so a
            // checkpoint with fewer entries than the model is rejected after the earlier entries
            // have already been copied.
            if (loaded != parameters.size()) {
                throw new IOException("checkpoint has " + loaded
                        + " parameters but model has " + parameters.size());
            }
        }
    }
}
