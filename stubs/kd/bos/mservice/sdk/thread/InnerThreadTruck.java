// Stand-in for the platform's thread SDK: values carried by the current thread.
package kd.bos.mservice.sdk.thread;

import java.util.HashMap;
import java.util.Map;

public class InnerThreadTruck {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }
}
