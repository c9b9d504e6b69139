// Stand-in for the platform's sticky-session module: one hash ring per appId, rebuilt when its hosts change.
package kd.bos.stickysession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StickySessionConsistentHashingManager {
    private static final Map<String, ConsistentHashingBucketWrapper<String>> RINGS = new ConcurrentHashMap<>();

    public static ConsistentHashingBucketWrapper<String> getOrCreateRpcHashingBucket(String appId, List<String> hosts) {
        return RINGS.compute(String.valueOf(appId),
                (k, ring) -> ring != null && ring.holds(hosts) ? ring : new ConsistentHashingBucketWrapper<>(hosts));
    }
}
