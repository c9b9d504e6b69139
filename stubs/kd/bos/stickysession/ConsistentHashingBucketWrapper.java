// Stand-in for the platform's sticky-session module: a consistent-hash ring with virtual nodes.
package kd.bos.stickysession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ConsistentHashingBucketWrapper<T> {
    private static final int VIRTUAL_NODES = 160;
    private final Set<T> buckets;
    private final TreeMap<Long, T> ring = new TreeMap<>();

    ConsistentHashingBucketWrapper(Collection<T> buckets) {
        this.buckets = new HashSet<>(buckets);
        for (T bucket : this.buckets) {
            for (int i = 0; i < VIRTUAL_NODES; i++) {
                ring.put(hash(bucket + "#" + i), bucket);
            }
        }
    }

    boolean holds(Collection<T> others) {
        return buckets.equals(new HashSet<>(others));
    }

    public T getNextBucket(String key) {
        Map.Entry<Long, T> entry = ring.ceilingEntry(hash(String.valueOf(key)));
        return (entry == null ? ring.firstEntry() : entry).getValue();
    }

    private static long hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            long h = 0;
            for (int i = 0; i < 8; i++) {
                h = (h << 8) | (digest[i] & 0xff);
            }
            return h;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
