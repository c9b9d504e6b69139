/*
 * Holds static, process-wide Dubbo health state: a set of registered root paths and one ZooKeeper
 * client supplied from outside; start and endStart do nothing.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.remoting.zookeeper.ZookeeperClient;

import java.util.HashSet;
import java.util.Set;

public class DubboHealthManager {
    
    private static final Set<String> rootPaths = new HashSet<>();
    
    /**
     * 全局的ZookeeperClient
     */
   private static ZookeeperClient _zkClient = null;

    public static void registRootPath(String rootPath) {
        rootPaths.add(rootPath);
    }
    
    
    /*
     * 获取zookeeper客户端
     * @return
     */
    public static ZookeeperClient getZkClient(){
        return _zkClient;
    }
    /**
     * 设置zookeeper客户端
     * @param zkClient
     */
    public static void setZkClient(ZookeeperClient zkClient){
        DubboHealthManager._zkClient = zkClient;
    }
    
    protected static Set<String> getRootPaths(){
        return DubboHealthManager.rootPaths;
    }
    
    
    public static void start() {
    }

    public static void endStart() {
    }
    
}
