package imaging;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A Glide signature from a file's modification time: a replaced photo under the same name gets a
 * new cache entry.
 */
public final class LastModifiedKey implements Key {

    private final long lastModified;

    public LastModifiedKey(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ByteBuffer.allocate(8).putLong(lastModified).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LastModifiedKey && ((LastModifiedKey) o).lastModified == lastModified;
    }

    @Override
    public int hashCode() {
        return (int) (lastModified ^ (lastModified >>> 32));
    }
}
