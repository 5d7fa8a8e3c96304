/*
 * Despite its name, it uses Java serialization, not JSON: the object graph is written to bytes and
 * kept as single-line Base64, and deserialize reverses both steps.
 */
package com.telvolio.webapp.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a Serializable object into text that a preference can keep, and back.
 */
public class JsonUtils {
    public static String serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered bytes, so the try block must end before
        // toByteArray is read.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Every object reached must be Serializable, or NotSerializableException, an
            // IOException, is thrown.
            out.writeObject(object);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object deserialize(String text) throws IOException, ClassNotFoundException {
        // The NO_WRAP flag matches serialize's; readObject throws ClassNotFoundException when the
        // stored class is not in the app.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        }
    }
}
