package com.base.net.http;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stand-in for an outside HTTP library that can't be had: text compressed with java.util.zip.
 */
public final class CompressUtil {

    public static byte[] compress(String text) throws UnsupportedEncodingException {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes("UTF-8"));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** Throws DataFormatException when the data is not compressed text. */
    public static String decompress(byte[] data) throws UnsupportedEncodingException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                inflater.end();
                throw new DataFormatException("truncated data");
            }
            out.write(buffer, 0, n);
        }
        inflater.end();
        return out.toString("UTF-8");
    }
}
