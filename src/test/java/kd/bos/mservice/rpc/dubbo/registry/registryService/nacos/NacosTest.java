/*
 * Tests the Nacos registry strategy, and the registry-center strategy when its type is nacos,
 * against Example.nacos, which records every request it receives as text. Each test first notes
 * how many requests were already recorded and then checks only the later ones, so requests from
 * other tests don't count. Properties are changed through swap and cleared or restored in finally
 * blocks.
 */
package kd.bos.mservice.rpc.dubbo.registry.registryService.nacos;

import static kd.bos.mservice.rpc.dubbo.registry.strategy.RegistryStrategyTest.swap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.RegistryConfig;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.mservice.rpc.dubbo.ExtraRegistryService;
import kd.bos.mservice.rpc.dubbo.config.KDServiceBean;
import kd.bos.mservice.rpc.dubbo.example.Example;
import kd.bos.mservice.rpc.dubbo.registry.strategy.kregistrycenter.KCommonRegistryStrategy;
import kd.bos.mservice.rpc.dubbo.registry.strategy.nacos.NacosRegistryStrategy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NacosTest {
    static final String GREETER = Example.Greeter.class.getName();

    @BeforeAll
    static void platform() throws Exception {
        Example.startPlatform();
    }

    /** Whether a request that the stand-in got after the first {@code seen} ones matches. */
    static boolean requested(int seen, Predicate<String> request) {
        // subList starts at `seen`, so only requests made after the snapshot are matched. `seen`
        // must not exceed the list's size.
        List<String> requests = Example.nacos.requests;
        return requests.subList(seen, requests.size()).stream().anyMatch(request);
    }

    @Test
    void strategyLogsInWithCredentialsAndRegistryCenterKeepsItsProtocol() {
        // Credentials make the strategy log in; register=false must carry through to the
        // RegistryConfig.
        swap("nacos.registry.username", "nacos");
        swap("nacos.registry.password", "secret");
        swap("dubbo.registry.register", "false");
        try {
            int seen = Example.nacos.requests.size();
            RegistryConfig registry = new NacosRegistryStrategy().createRegistryConfig(null);
            assertEquals("nacos", registry.getProtocol());
            assertEquals(Example.nacos.getAddress(), registry.getAddress());
            assertEquals("nacos", registry.getUsername());
            assertFalse(registry.isRegister());
            assertNotNull(NacosRegistryService.getNamingService());
            // Creating the config also opens the naming service, which must POST a login carrying
            // the username.
            assertTrue(requested(seen, r -> r.startsWith("POST /nacos/v1/auth/users/login") && r.contains("username=nacos")));

            // The registry-center strategy with type nacos keeps its own protocol name but takes
            // the Nacos address.
            swap("kregistrycenter.registry.type", "nacos");
            registry = new KCommonRegistryStrategy().createRegistryConfig(null);
            assertEquals("kregistrycenter", registry.getProtocol());
            assertEquals(Example.nacos.getAddress(), registry.getAddress());
        } finally {
            for (String key : new String[] { "nacos.registry.username", "nacos.registry.password",
                    "dubbo.registry.register", "kregistrycenter.registry.type" }) {
                // All four keys are cleared rather than restored, so this test assumes they were
                // unset before it ran.
                swap(key, null);
            }
        }
    }

    @Test
    void exportedServicesAreRegisteredInTheNamespaceWithoutLogin() {
        // A namespace but no credentials: registration must go through without any login request.
        swap("nacos.registry.namespace", "ns");
        try {
            int seen = Example.nacos.requests.size();
            new NacosRegistryStrategy().createRegistryConfig(null);
            DubboBeanManager.registerConfig("nacos.xml", "<services><service interface=\"" + GREETER + "\" ref=\""
                    + Example.GreeterImpl.class.getName() + "\" group=\"nacos\"/></services>");
            assertFalse(requested(seen, r -> r.contains("/login")));
            // The service name is "DEFAULT_GROUP@@" plus the URL-encoded interface name, where
            // %40%40 encodes "@@". It is registered at Example.HOST on port 20880 in namespace ns.
            assertTrue(requested(seen, r -> r.startsWith("POST /nacos/v1/ns/instance?") && r.contains("namespaceId=ns")
                    && r.contains("serviceName=DEFAULT_GROUP%40%40" + URL.encode(GREETER))
                    && r.contains("ip=" + Example.HOST) && r.contains("port=20880")));
        } finally {
            swap("nacos.registry.namespace", null);
        }
    }

    @Test
    void noExtraRegistryWithoutAddress() {
        // Without an address, ExtraRegistryService.registry must send no POST at all. The old
        // address is put back afterwards.
        String address = swap("nacos.registry.address", null);
        try {
            int seen = Example.nacos.requests.size();
            KDServiceBean<Object> service = new KDServiceBean<>();
            service.setInterface(GREETER);
            ExtraRegistryService.registry(service, "g");
            assertFalse(requested(seen, r -> r.startsWith("POST")));
        } finally {
            swap("nacos.registry.address", address);
        }
    }
}
