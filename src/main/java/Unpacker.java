/*
 * Inflates one headerless bzip2 stream, as the archive stores it, into the caller's buffer after
 * putting the standard header back in front.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * The archive stores bzip2 streams without their 4-byte "BZh" header. A broken stream throws an
 * unchecked exception.
 */
public class Unpacker {

    /**
     * BZip2CompressorOutputStream writes this header by default, so writers strip exactly these
     * four bytes.
     */
    public static final byte header[] = { 'B', 'Z', 'h', '9' };

    public static final void unpack(byte dest[], int destLength, byte src[], int srcLength, int srcOffset) {
        try (InputStream in = new BZip2CompressorInputStream(new SequenceInputStream(
                new ByteArrayInputStream(header), new ByteArrayInputStream(src, srcOffset, srcLength)))) {
            // Bytes beyond destLength are left unread.
            int done = in.readNBytes(dest, 0, destLength);
            // A stream that ends before destLength bytes is an error, not a partial result.
            if (done < destLength) {
                throw new IOException("stream ends after " + done + " bytes");
            }
        } catch (IOException e) {
            // Wrapped so that callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }
}
