/*
 * Round-trips a Categories map holding one named Category through Java serialization and checks
 * that the nested info entry survives in the copy. Both classes and their maps must therefore stay
 * serializable.
 */
package com.eldenex.java.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CategoriesTest {

    @Test
    public void aSerializedCopyKeepsItsCategories() throws Exception {
        Category stream = new Category();
        stream.setName("Stream 1");
        stream.getInfo().put("Type", "Audio");
        Categories categories = new Categories();
        categories.getCategories().put(stream.getName(), stream);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(categories);
        }
        // Reads the object back from the written bytes and looks it up first by category name,
        // then by info key.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            Categories copy = (Categories) in.readObject();
            assertEquals("Audio", copy.getCategories().get("Stream 1").getInfo().get("Type"));
        }
    }
}
