package com.ge.dspmicro.machinegateway.types;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the gateway's machine data types (not served by any registry): the binary form of a
 * list of samples. This stand-in's own form is Java serialization of the list.
 */
public class PDataUtil {

    public static class PDataDeserializationResult {
        private final List<PDataValue> values;
        private final String payLoadData;

        PDataDeserializationResult(List<PDataValue> values, String payLoadData) {
            this.values = values;
            this.payLoadData = payLoadData;
        }

        /** @return The samples, or null when the input is not the binary form */
        public List<PDataValue> getValues() {
            return values;
        }

        /** @return The input read as UTF-8 text */
        public String getPayLoadData() {
            return payLoadData;
        }
    }

    /** Reads the whole stream, as samples when it holds the binary form. */
    @SuppressWarnings("unchecked")
    public static PDataDeserializationResult deserializeDataValueReturnString(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        byte[] data = bytes.toByteArray();
        List<PDataValue> values = null;
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(data))) {
            Object read = objects.readObject();
            if (read instanceof List) {
                values = new ArrayList<PDataValue>((List<PDataValue>) read);
            }
        } catch (IOException | ClassNotFoundException e) {
            // not the binary form
        }
        return new PDataDeserializationResult(values, new String(data, StandardCharsets.UTF_8));
    }

    /** Writes samples in the binary form. */
    public static byte[] serializeDataValues(List<PDataValue> values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
            objects.writeObject(new ArrayList<PDataValue>(values));
        }
        return bytes.toByteArray();
    }
}
