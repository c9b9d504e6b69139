/*
 * Serves as the shared platform for the tests and as a runnable walk-through. startPlatform sets
 * the properties the manager reads and a one-entry service list for i1. main declares a Greeter
 * service and a remote reference in group app-endpoint with tenanthash load balance, calls through
 * the reference and through an endpoint reference, unexports, then fires the loss hook and reports
 * whether the endpoint reference survived.
 */
package kd.bos.mservice.rpc.dubbo.example;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;
import com.alibaba.dubbo.remoting.transport.ConnectSurelyLossCallBackImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.util.NetAddressUtils;
import nacosserver.NacosServer;

import org.apache.curator.test.TestingServer;

/**
 * Does the platform's part: starts ZooKeeper and the Nacos stand-in, sets the platform's settings,
 * starts DubboBeanManager on a folder with one service-config document, calls the service for two
 * tenants, then stands in for the transport's connection-loss hook.
 */
public class Example {
    /**
     * Non-null once startPlatform has run, which also makes it the started-once flag.
     */
    public static TestingServer zookeeper;
    public static NacosServer nacos;
    /** The address that Dubbo registers providers under. */
    public static final String HOST = NetAddressUtils.getLocalIpAddress();

    public interface Greeter {
        String greet(String name);
    }

    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name) {
            return "hello " + name;
        }
    }

    /** The platform's settings, ZooKeeper and the Nacos stand-in; once per process. */
    public static synchronized void startPlatform() throws Exception {
        // Together with synchronized, this makes repeated calls reuse the first servers and
        // settings.
        if (zookeeper != null) {
            return;
        }
        // true starts the server at once on a free port, and its connect string then becomes the
        // registry address.
        zookeeper = new TestingServer(true);
        nacos = new NacosServer();
        System.setProperty("appName", "demo");
        System.setProperty("dubbo.registry.address", "zookeeper://" + zookeeper.getConnectString());
        System.setProperty("clusterName", "c1");
        System.setProperty("instanceId", "i1");
        System.setProperty("dubbo.protocol.port", "20880");
        System.setProperty("nacos.registry.address", nacos.getAddress());
        // Instance i1 at this host on 20880 carries token-i1, the token that endpoint references
        // pick up.
        ServiceInfoFactory.get().setServiceList(Collections.singletonList(
                new ServiceInfo("i1", "demo", HOST, "20880", "token-i1")));
    }

    public static void main(String[] args) throws Exception {
        startPlatform();
        Path folder = Files.createTempDirectory("mservice-config");
        Files.write(folder.resolve("greeter.xml"), ("<services protocol=\"rpc\">"
                + "<service interface=\"" + Greeter.class.getName() + "\" ref=\"" + GreeterImpl.class.getName() + "\" group=\"app-endpoint\"/>"
                + "<reference interface=\"" + Greeter.class.getName() + "\" group=\"app-endpoint\" scope=\"remote\" loadbalance=\"tenanthash\"/>"
                + "</services>").getBytes(StandardCharsets.UTF_8));
        System.setProperty(DubboBeanManager.OLD_CONFIGURATION_PATH_KEY, folder.toString());
        DubboBeanManager.start(System.currentTimeMillis());
        DubboBeanManager.endStart();

        Greeter greeter = (Greeter) DubboBeanManager.getReferenceConfig(Greeter.class.getName()).get();
        // Each iteration puts a fresh request context with its tenant on this thread before the
        // call.
        for (String tenant : new String[] { "tenant-a", "tenant-b" }) {
            RequestContext context = new RequestContext();
            context.setTenantId(tenant);
            RequestContext.set(context);
            System.out.println(tenant + ": " + greeter.greet(tenant));
        }

        ReferenceConfig endpoint = DubboBeanManager.getReferenceConfigEndpoint(Greeter.class.getName(), HOST, "20880");
        System.out.println("endpoint: " + ((Greeter) endpoint.get()).greet("endpoint"));
        // Unlike the test, the hook here is given the first registry Dubbo created.
        DubboBeanManager.unExport();
        URL provider = URL.valueOf("dubbo://" + HOST + ":20880?default.instance.id=i1");
        new ConnectSurelyLossCallBackImpl(provider, AbstractRegistryFactory.getRegistries().iterator().next()).call();
        try {
            endpoint.get();
            System.out.println("endpoint reference still there");
        } catch (IllegalStateException e) {
            System.out.println("endpoint reference gone after the connection loss: " + e.getMessage());
        }
        // exit ends the process even though the servers and Dubbo's threads are still running.
        System.exit(0);
    }
}
