/*
 * Drives DubboBeanManager against the servers that Example starts once per process. Each case
 * registers a document built from small XML helpers, then checks the providers ZooKeeper lists,
 * the local instances, and the references the manager returns, calling through them. Since every
 * case shares the platform, property changes go through swap and are undone in finally.
 */
package kd.bos.mservice.rpc.dubbo;

import static kd.bos.mservice.rpc.dubbo.registry.strategy.RegistryStrategyTest.swap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.remoting.exchange.ExchangeServer;
import com.alibaba.dubbo.remoting.transport.ConnectSurelyLossCallBackImpl;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;
import com.codahale.metrics.SharedMetricRegistries;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.rpc.dubbo.config.KDReferenceConfig;
import kd.bos.mservice.rpc.dubbo.example.Example;
import kd.bos.mservice.rpc.dubbo.example.Example.Greeter;
import kd.bos.mservice.rpc.dubbo.example.Example.GreeterImpl;
import kd.bos.service.InvokeService;
import kd.bos.zk.ZKFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DubboBeanManagerTest {
    static final String GREETER = Greeter.class.getName();

    /**
     * Echoes its arguments as appId:service.method, so a reply shows what reached the provider;
     * invoke("x", "s", "m") gives x:s.m.
     */
    public static class Invoker implements InvokeService {
        @Override
        public Object invoke(String appId, String serviceName, String methodName, Object... args) {
            return appId + ":" + serviceName + "." + methodName;
        }
    }

    @BeforeAll
    static void platform() throws Exception {
        Example.startPlatform();
    }

    /**
     * Attributes are pasted in as raw XML, so callers pass quoted pairs such as group=\"plain\",
     * or an empty string.
     */
    static String service(String iface, String ref, String attributes) {
        return "<service interface=\"" + iface + "\" ref=\"" + ref + "\" " + attributes + "/>";
    }

    static String reference(String iface, String attributes) {
        return "<reference interface=\"" + iface + "\" " + attributes + "/>";
    }

    /**
     * Wraps the elements in a services root and registers them under the key test.xml; a call with
     * no arguments gives an empty root.
     */
    static void register(String... configs) {
        DubboBeanManager.registerConfig("test.xml", "<services>" + String.join("", configs) + "</services>");
    }

    /** The provider URLs of an interface in ZooKeeper. */
    static List<String> providers(String iface) throws Exception {
        // Providers sit under the registry root, then the URL-encoded interface name. A missing
        // path returns an empty list, since Curator's getChildren throws on a node that does not
        // exist.
        String path = "/kdubbo/c1/" + URL.encode(iface) + "/providers";
        return DubboBeanManager.getDubboClient().checkExists().forPath(path) == null ? Collections.emptyList()
                : DubboBeanManager.getDubboClient().getChildren().forPath(path).stream().map(URL::decode)
                        .collect(Collectors.toList());
    }

    static boolean exported(String iface, String group) throws Exception {
        // A provider counts only if its URL's group parameter equals the given group exactly; a
        // URL with no group never matches.
        return providers(iface).stream().anyMatch(url -> group.equals(URL.valueOf(url).getParameter("group")));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 seconds, then asserts once more so a condition
        // that never holds fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void plainServiceIsExportedAndKeptLocal() throws Exception {
        register(service(GREETER, GreeterImpl.class.getName(), "group=\"plain\""));
        assertTrue(exported(GREETER, "plain"));
        assertInstanceOf(GreeterImpl.class, DubboBeanManager.getLocalServiceInstance(Greeter.class));
        assertInstanceOf(GreeterImpl.class, DubboBeanManager.getLocalServiceInstance(GREETER));
    }

    @Test
    void splitAppsExportPerAppAndCloud() throws Exception {
        // Turns app splitting on, places hr in cloud cloudA, marks inner as an inner app and gives
        // fi app group g1. The checks below show fi exported under group fi, hr only through
        // cloud--cloudA, and the local-scope app lo not exported at all.
        swap("appSplit", "true");
        swap("deployedClouds", "cloudA=hr");
        swap("innerAppIds", "inner");
        swap("appGroup.fi", "g1");
        try {
            register(service(InvokeService.class.getName(), Invoker.class.getName(), "appIds=\"fi,hr\""),
                    service(InvokeService.class.getName(), Invoker.class.getName(), "appIds=\"lo\" scope=\"local\""));
            assertTrue(exported(InvokeService.class.getName(), "fi"));
            assertTrue(exported(InvokeService.class.getName(), "cloud--cloudA"));
            assertFalse(exported(InvokeService.class.getName(), "hr"));
            assertFalse(exported(InvokeService.class.getName(), "lo"));
            // Local lookup finds the instance by app id, by cloud group, for the inner app and for
            // the local-scope app, while hr on its own finds none.
            for (String appId : new String[] { "fi", "cloud--cloudA", "inner", "lo" }) {
                assertInstanceOf(Invoker.class, DubboBeanManager.getLocalServiceInstance(InvokeService.class, appId));
            }
            assertNull(DubboBeanManager.getLocalServiceInstance(InvokeService.class.getName(), "hr"));
        } finally {
            Arrays.asList("appSplit", "deployedClouds", "innerAppIds", "appGroup.fi").forEach(key -> swap(key, null));
        }
    }

    @Test
    void referencesCallTheExportedService() throws Exception {
        // Both exports differ only in group, so the plain reference and a lookup for app fi reach
        // different providers.
        register(service(GREETER, GreeterImpl.class.getName(), "group=\"plain\""),
                service(GREETER, GreeterImpl.class.getName(), "group=\"fi\""),
                reference(GREETER, "id=\"greeter\" group=\"plain\" scope=\"remote\""));
        ReferenceConfig config = DubboBeanManager.getReferenceConfig(GREETER);
        assertSame(config, DubboBeanManager.getReferenceConfigById("greeter"));
        assertEquals("hello a", ((Greeter) config.get()).greet("a"));
        // A lookup by app id yields a reference whose group is the app id, and a second request
        // returns the same object.
        ReferenceConfig byApp = DubboBeanManager.getReferenceConfig(GREETER, "fi");
        assertEquals("fi", byApp.getGroup());
        assertEquals("hello b", ((Greeter) byApp.get()).greet("b"));
        assertSame(byApp, DubboBeanManager.getReferenceConfig(GREETER, "fi"));
        ReferenceConfig byProtocol = DubboBeanManager.getReferenceConfigWithPrototol(GREETER, "fi", "rpc");
        assertEquals("dubbo", byProtocol.getProtocol());
        assertEquals("hello c", ((Greeter) byProtocol.get()).greet("c"));
        // After both are destroyed, lookups by app and by protocol still return working
        // references, the latter even with a null protocol.
        byApp.destroy();
        byProtocol.destroy();
        assertEquals("hello d", ((Greeter) DubboBeanManager.getReferenceConfig(GREETER, "fi").get()).greet("d"));
        assertEquals("hello e", ((Greeter) DubboBeanManager.getReferenceConfigWithPrototol(GREETER, "fi", null).get()).greet("e"));
    }

    @Test
    void brokenReferenceIsReplacedAndLocalLookupOffForcesRemote() {
        // The property is read while the document is registered, which gives the reference remote
        // scope; it is restored straight after.
        swap("dubbo.lookup.local", "false");
        try {
            register(reference(InvokeService.class.getName(), "id=\"nowhere\" group=\"nowhere\""));
        } finally {
            swap("dubbo.lookup.local", null);
        }
        ReferenceConfig registered = DubboBeanManager.getReferenceConfigById("nowhere");
        assertEquals("remote", registered.getScope());
        // No provider exists in group nowhere, so the lookup by interface returns a different
        // reference, while get on the registered one fails.
        ReferenceConfig replaced = DubboBeanManager.getReferenceConfig(InvokeService.class.getName());
        assertNotSame(registered, replaced);
        assertThrows(IllegalStateException.class, registered::get);

        register(service(InvokeService.class.getName(), Invoker.class.getName(), ""),
                reference(InvokeService.class.getName(), "scope=\"remote\""));
        // After get and destroy, the next lookup still returns a reference that calls the
        // provider, and the lookup after that returns the same object.
        ReferenceConfig destroyed = DubboBeanManager.getReferenceConfig(InvokeService.class.getName());
        destroyed.get();
        destroyed.destroy();
        ReferenceConfig renewed = DubboBeanManager.getReferenceConfig(InvokeService.class.getName());
        assertEquals("x:s.m", ((InvokeService) renewed.get()).invoke("x", "s", "m"));
        assertSame(renewed, DubboBeanManager.getReferenceConfig(InvokeService.class.getName()));
    }

    @Test
    void emptyDocumentAndUnknownInterface() {
        // An empty document is accepted, and each lookup for an undeclared interface returns null
        // rather than throwing.
        register();
        assertNull(DubboBeanManager.getReferenceConfig("no.such.Service"));
        assertNull(DubboBeanManager.getReferenceConfig("no.such.Service", "fi"));
        assertNull(DubboBeanManager.getReferenceConfigEndpoint("no.such.Service", Example.HOST, "20880"));
    }

    @Test
    void endpointReferencesAndTheirRemoval() throws Exception {
        register(service(GREETER, GreeterImpl.class.getName(), "group=\"app-endpoint\""),
                reference(GREETER, "group=\"app-endpoint\""));
        // The endpoint reference carries the rpc token listed for the instance at that host and
        // port: token-i1 from Example's service list.
        KDReferenceConfig endpoint = (KDReferenceConfig) DubboBeanManager.getReferenceConfigEndpoint(GREETER, Example.HOST, "20880");
        assertEquals("token-i1", endpoint.getRpccode());
        assertEquals("hello e", ((Greeter) endpoint.get()).greet("e"));
        // An unlisted port still yields a reference, only without a token.
        KDReferenceConfig unknown = (KDReferenceConfig) DubboBeanManager.getReferenceConfigEndpoint(GREETER, Example.HOST, "2088");
        assertNull(unknown.getRpccode());
        // Removing port 2088 drops only that cached reference: 20880 keeps its object and 2088 is
        // rebuilt.
        DubboBeanManager.removeReferenceEndpointMap(Example.HOST, 2088, null);
        assertSame(endpoint, DubboBeanManager.getReferenceConfigEndpoint(GREETER, Example.HOST, "20880"));
        assertNotSame(unknown, DubboBeanManager.getReferenceConfigEndpoint(GREETER, Example.HOST, "2088"));
    }

    @Test
    void connectionLossDropsEndpointAndDeadInvokers() throws Exception {
        List<ServiceInfo> services = ServiceInfoFactory.get().getServiceList();
        // Lists a second instance, i9, at port 20890, and points the protocol port and instance id
        // at it, so the endpoint lookup below finds it.
        ServiceInfoFactory.get().setServiceList(Arrays.asList(new ServiceInfo("i9", "demo", Example.HOST, "20890", "token-i9")));
        String port = swap("dubbo.protocol.port", "20890");
        String instance = swap("instanceId", "i9");
        String invokeService = InvokeService.class.getName();
        try {
            // The two exports differ only by version, and the reference asks for version 9.
            register(service(invokeService, Invoker.class.getName(), "group=\"app-endpoint\" version=\"9\""),
                    service(invokeService, Invoker.class.getName(), "group=\"app-endpoint\""),
                    reference(invokeService, "group=\"app-endpoint\" version=\"9\" scope=\"remote\""));
            assertEquals("x:s.m", ((InvokeService) DubboBeanManager.getReferenceConfig(invokeService).get()).invoke("x", "s", "m"));
            ReferenceConfig endpoint = DubboBeanManager.getReferenceConfigEndpoint(invokeService, Example.HOST, "20890");
            assertEquals("y:s.m", ((InvokeService) endpoint.get()).invoke("y", "s", "m"));
            String address = Example.HOST + ":20890";
            for (ExchangeServer server : new ArrayList<>(DubboProtocol.getDubboProtocol().getServers())) {
                if (server.getUrl().getPort() == 20890) {
                    server.close();
                }
            }
            // Waits until no invoker for that address is still available before firing the loss
            // hook.
            await(() -> DubboProtocol.getDubboProtocol().getInvokers().stream()
                    .noneMatch(invoker -> invoker.getUrl().getAddress().equals(address) && invoker.isAvailable()));
            // Fires the hook with a URL naming instance i9 and no registry. Afterwards the
            // protocol holds no invoker for the address at all, and get on the endpoint reference
            // fails.
            new ConnectSurelyLossCallBackImpl(URL.valueOf("dubbo://" + address + "?default.instance.id=i9"), null).call();
            assertTrue(DubboProtocol.getDubboProtocol().getInvokers().stream()
                    .noneMatch(invoker -> invoker.getUrl().getAddress().equals(address)));
            assertThrows(IllegalStateException.class, endpoint::get);
        } finally {
            // Puts back the port, instance id and service list so that later cases see instance i1
            // on 20880 again.
            swap("dubbo.protocol.port", port);
            swap("instanceId", instance);
            ServiceInfoFactory.get().setServiceList(services);
        }
    }

    @Test
    void startUnexportReexportAndTheMonitor() throws Exception {
        // The manager reads its documents from the folder named by OLD_CONFIGURATION_PATH_KEY when
        // it starts.
        Path folder = Files.createTempDirectory("mservice-config");
        Files.write(folder.resolve("life.xml"), ("<services>" + service(GREETER, GreeterImpl.class.getName(),
                "group=\"life\"") + "</services>").getBytes("UTF-8"));
        swap(DubboBeanManager.OLD_CONFIGURATION_PATH_KEY, folder.toString());
        // start leaves the manager starting until endStart, after which the service is exported
        // and this instance's living node exists in ZooKeeper.
        DubboBeanManager.start(System.currentTimeMillis());
        assertTrue(DubboBeanManager.isStarting());
        DubboBeanManager.endStart();
        assertFalse(DubboBeanManager.isStarting());
        assertTrue(exported(GREETER, "life"));
        String livingNode = "/kdubbo/c1/livingNodes" + DubboBeanManager.getIdentifyPath();
        assertNotNull(DubboBeanManager.getDubboClient().checkExists().forPath(livingNode));

        String wait = swap("dubbo.service.shutdown.wait", "100");
        register(reference(GREETER, "id=\"life\" group=\"life\" scope=\"remote\""));
        Greeter life = (Greeter) DubboBeanManager.getReferenceConfigById("life").get();
        // A proxy taken before reExport still works after it, once the sleep has let the provider
        // come back.
        DubboBeanManager.reExport();
        assertTrue(exported(GREETER, "life"));
        Thread.sleep(500);
        assertEquals("hello l", life.greet("l"));
        DubboBeanManager.unExport();
        assertFalse(exported(GREETER, "life"));

        // With re-export on, deleting the living node leads to the node being created again and
        // the unexported service reappearing; await allows about 30 seconds.
        swap("dubbo.provider.reexport.enable", "true");
        try {
            DubboBeanManager.getDubboClient().delete().forPath(livingNode);
            await(() -> {
                try {
                    return DubboBeanManager.getDubboClient().checkExists().forPath(livingNode) != null
                            && exported(GREETER, "life");
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            swap("dubbo.provider.reexport.enable", null);
            swap(DubboBeanManager.OLD_CONFIGURATION_PATH_KEY, null);
            swap("dubbo.service.shutdown.wait", wait);
        }
    }

    @Test
    void rpcTokenAndGauges() {
        assertEquals("token-i1", DubboBeanManager.getRpcToken());
        // The gauge follows dubbo.protocol.threads at read time, so changing the property shows at
        // once.
        swap("dubbo.protocol.threads", "50");
        try {
            assertEquals(50, SharedMetricRegistries.getOrCreate("kd").getGauges().get("kd.metrics.dubbo.maxThreads").getValue());
        } finally {
            swap("dubbo.protocol.threads", null);
        }
        assertEquals(ZKFactory.poolMap.size(),
                SharedMetricRegistries.getOrCreate("kd").getGauges().get("kd.metrics.zookeeper.connections").getValue());
    }
}
