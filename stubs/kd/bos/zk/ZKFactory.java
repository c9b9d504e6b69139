// Stand-in for the platform's ZooKeeper module: parses "[zookeeper://][user:password@]host:port[,host:port][/root]" and keeps started Curator clients.
package kd.bos.zk;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZKFactory {
    public static Map<String, CuratorFramework> poolMap = new ConcurrentHashMap<>();
    private static final Pattern ADDRESS = Pattern.compile("(?:zookeeper://)?(?:([^@/]+)@)?([^/]+)(/.*)?");

    private static Matcher parse(String url) {
        Matcher matcher = ADDRESS.matcher(url.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Bad ZooKeeper address " + url);
        }
        return matcher;
    }

    public static String getZkAddress(String url) {
        return parse(url).group(2);
    }

    public static String getZkRootPath(String url) {
        String root = parse(url).group(3);
        return root == null ? "/" : root.endsWith("/") ? root : root + "/";
    }

    public static String getAuthority(String url) {
        return parse(url).group(1);
    }

    public static CuratorFramework getZKClient(String url) {
        return poolMap.computeIfAbsent(url, key -> {
            CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                    .connectString(getZkAddress(url)).retryPolicy(new ExponentialBackoffRetry(1000, 3));
            String authority = getAuthority(url);
            if (authority != null) {
                builder.authorization("digest", authority.getBytes(StandardCharsets.UTF_8));
            }
            CuratorFramework client = builder.build();
            client.start();
            return client;
        });
    }
}
