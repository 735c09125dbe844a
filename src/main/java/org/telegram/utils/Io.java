package org.telegram.utils;

import java.io.IOException;
import java.io.Reader;

/**
 * Stream helpers.
 */
public class Io {

    /**
     * Copies the reader to the end into the builder; more than limit characters is an error.
     */
    public static long copy(Reader reader, StringBuilder builder, long limit) throws IOException {
        char[] buffer = new char[4096];
        long count = 0;
        int n;
        while ((n = reader.read(buffer)) != -1) {
            count += n;
            if (count > limit) {
                throw new IOException("read limit exceeded: " + limit);
            }
            builder.append(buffer, 0, n);
        }
        return count;
    }
}
