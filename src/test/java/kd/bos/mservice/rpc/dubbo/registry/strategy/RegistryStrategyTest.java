/*
 * Tests how the ZooKeeper and registry-center strategies build a Dubbo RegistryConfig from system
 * properties, using the ZooKeeper server that Example starts. It also holds swap, the property
 * helper the other test classes import. Each test changes properties through swap and puts them
 * back in finally blocks.
 */
package kd.bos.mservice.rpc.dubbo.registry.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.dubbo.config.RegistryConfig;

import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.mservice.rpc.dubbo.example.Example;
import kd.bos.mservice.rpc.dubbo.registry.strategy.kregistrycenter.KCommonRegistryStrategy;
import kd.bos.mservice.rpc.dubbo.registry.strategy.zk.ZookeeperRegistryStrategy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class RegistryStrategyTest {
    /**
     * Set once in setup and compared with the addresses the strategies produce.
     */
    static String zk;

    @BeforeAll
    static void platform() throws Exception {
        Example.startPlatform();
        zk = Example.zookeeper.getConnectString();
    }

    /**
     * Sets the property, or clears it when value is null, and returns the previous value (null if
     * it was unset). Swapping that value back restores the old state.
     */
    public static String swap(String key, String value) {
        String old = System.getProperty(key);
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        return old;
    }

    @Test
    void zookeeperConfigFromAddressWithClusterSplitAndLivingNode() throws Exception {
        String address = swap("dubbo.registry.address", "zookeeper://u:p@" + zk + "/root");
        try {
            RegistryConfig registry = new ZookeeperRegistryStrategy().createRegistryConfig(null);
            assertEquals(zk, registry.getAddress());
            assertEquals("zookeeper", registry.getProtocol());
            // The group is the address path plus "/kdubbo/" and the cluster name.
            assertEquals("/root/kdubbo/c1", registry.getGroup());
            assertEquals("u", registry.getUsername());
            assertEquals("p", registry.getPassword());
            // Building the config must also leave a living node for this instance under the group.
            assertNotNull(DubboBeanManager.getDubboClient().checkExists()
                    .forPath("/root/kdubbo/c1/livingNodes" + DubboBeanManager.getIdentifyPath()));

            swap("dubbo.registry.clusterSplit", "false");
            // With clusterSplit off, the group drops the kdubbo/cluster part and becomes the path
            // plus "/dubbo".
            assertEquals("/root/dubbo", new ZookeeperRegistryStrategy().createRegistryConfig(null).getGroup());
        } finally {
            swap("dubbo.registry.clusterSplit", null);
            swap("dubbo.registry.address", address);
        }
    }

    @Test
    void zookeeperWithoutAddressIsAnError() {
        String address = swap("dubbo.registry.address", null);
        try {
            // A missing address throws an Error, not an exception.
            Error error = assertThrows(Error.class, () -> new ZookeeperRegistryStrategy().createRegistryConfig(null));
            assertEquals("Dubbo starting failed, dubbo.registry.address is not configured.", error.getMessage());
        } finally {
            swap("dubbo.registry.address", address);
        }
    }

    @Test
    void registryCenterDelegatesOrFallsBack() {
        // With type zookeeper, the strategy takes ZooKeeper's address and a group without any root
        // path, but reports its own protocol.
        swap("kregistrycenter.registry.type", "zookeeper");
        try {
            RegistryConfig registry = new KCommonRegistryStrategy().createRegistryConfig(null);
            assertEquals("kregistrycenter", registry.getProtocol());
            assertEquals(zk, registry.getAddress());
            assertEquals("/kdubbo/c1", registry.getGroup());
        } finally {
            swap("kregistrycenter.registry.type", null);
        }
        // With no type, the address stays null and register stays unset (null). Only
        // mservice.registry.register turns it off.
        RegistryConfig bare = new KCommonRegistryStrategy().createRegistryConfig(null);
        assertEquals("kregistrycenter", bare.getProtocol());
        assertNull(bare.getAddress());
        assertNull(bare.isRegister());
        swap("mservice.registry.register", "false");
        try {
            assertFalse(new KCommonRegistryStrategy().createRegistryConfig(null).isRegister());
        } finally {
            swap("mservice.registry.register", null);
        }
    }
}
