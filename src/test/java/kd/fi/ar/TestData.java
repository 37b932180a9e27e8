/*
 * Test helpers: load reads a classpath resource as UTF-8 JSON and passes it to DataStore.loadJson,
 * and errors keeps one record's messages by comparing DataStore.key(pk) with each error's pk
 * value.
 */
package kd.fi.ar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;

/**
 * Loads a test data file into the store through the runner's loader.
 */
public final class TestData {
    private TestData() {
    }

    public static void load(String resource) {
        try (InputStream in = TestData.class.getResourceAsStream("/" + resource)) {
            // The buffer is sized by available(). The loop keeps reading until that many bytes are
            // in, because one read call may return fewer.
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            DataStore.loadJson(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The resource name becomes the message, wrapping the I/O cause.
            throw new IllegalStateException(resource, e);
        }
    }

    /** The messages of one record's errors in an operation result. */
    public static List<String> errors(OperationResult result, Object pk) {
        return result.getAllErrorInfo().stream().filter(e -> DataStore.key(pk).equals(e.getPkValue()))
                .map(e -> e.getMessage()).collect(Collectors.toList());
    }
}
