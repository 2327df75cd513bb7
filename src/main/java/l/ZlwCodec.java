/*
 * Compresses a file into one zlib stream at the best compression level, and expands such a file
 * back. Both directions copy through one shared 8 KiB buffer and check the optional cancellation
 * signal after each read. Because the buffer is an instance field, calls on the same instance must
 * not overlap.
 */
package l;

import android.support.v4.os.CancellationSignal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The .zlw format of the exchange files: the file's bytes as one zlib (RFC 1950) stream.
 */
public final class ZlwCodec {

    private final byte[] buffer = new byte[8192];

    public void compress(String src, String dst, CancellationSignal signal) throws IOException {
        InputStream in = null;
        DeflaterOutputStream out = null;
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            in = new FileInputStream(src);
            out = new DeflaterOutputStream(new FileOutputStream(dst), deflater);
            copy(in, out, signal);
            // finish writes the remaining compressed data and the zlib trailer before the stream
            // is closed.
            out.finish();
        } finally {
            close(in);
            close(out);
            // The stream does not end a Deflater it was handed, so its native memory is freed
            // here.
            deflater.end();
        }
    }

    public void decompress(String src, String dst, CancellationSignal signal) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new InflaterInputStream(new FileInputStream(src));
            out = new FileOutputStream(dst);
            copy(in, out, signal);
        } finally {
            close(in);
            close(out);
        }
    }

    private void copy(InputStream in, OutputStream out, CancellationSignal signal) throws IOException {
        int count;
        while ((count = in.read(buffer)) != -1) {
            if (signal != null)
                signal.throwIfCanceled();
            out.write(buffer, 0, count);
        }
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                // Close errors are swallowed so they never replace an exception already thrown by
                // the copy.
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
