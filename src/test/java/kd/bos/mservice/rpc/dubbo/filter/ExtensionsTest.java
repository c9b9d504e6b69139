/*
 * Tests the platform's Dubbo extensions: tenant-hash load balancing, the circuit breaker, the
 * provider-side timeout check and consumer span logging. The setup registers two providers of
 * DispatchService in group "lb". One comes from a.xml under the current host, port and instance
 * properties; the other comes from b.xml under 127.2, port 20881 and instance i2, so calls can
 * tell the two apart by address. Every request that reaches a provider bumps the shared static
 * counter calls. Because the tests share that counter, each one reads it before and after and
 * checks only the difference. The call helper installs a fresh RequestContext on the calling
 * thread before each request.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import static kd.bos.mservice.rpc.dubbo.registry.strategy.RegistryStrategyTest.swap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Protocol;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.exception.KDException;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.mservice.rpc.dubbo.example.Example;
import kd.bos.mservice.rpc.dubbo.rpc.InvokeContext;
import kd.bos.mservice.rpc.dubbo.rpc.ResultWrapper;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.response.ResponseHeader;
import kd.bos.service.DispatchService;
import kd.bos.service.InvokeService;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.NetAddressUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExtensionsTest {
    /**
     * Bumped by Dispatcher and by the exported invoker. Tests compare snapshots of it, so a call
     * refused by a filter shows up as no change.
     */
    static final AtomicInteger calls = new AtomicInteger();
    /**
     * Holds the attachments of the most recent provider call; each call overwrites it. It is
     * volatile so the test thread sees the copy written by whichever thread ran the provider.
     */
    static volatile Map<String, String> attachments;

    /** Answers with the provider's address and keeps the call's attachments. */
    public static class Dispatcher implements DispatchService {
        @Override
        public Object invoke(String appId, String serviceName, String methodName, Object... args) {
            calls.incrementAndGet();
            // Copied into a new map so the snapshot no longer follows the context's own map once
            // the call ends.
            attachments = new HashMap<>(RpcContext.getContext().getAttachments());
            // The provider's own address is the answer, which is how hosts() learns which of the
            // two providers served a call.
            return RpcContext.getContext().getLocalAddressString();
        }
    }

    /**
     * Builds a service element that exports Dispatcher under the given interface and group.
     */
    static String service(Class<?> iface, String group) {
        return "<service interface=\"" + iface.getName() + "\" ref=\"" + Dispatcher.class.getName() + "\" group=\"" + group + "\"/>";
    }

    @BeforeAll
    static void providers() throws Exception {
        Example.startPlatform();
        // Three exceptions open a breaker; the breaker test loops exactly three times to reach
        // this count.
        System.setProperty("circuitbreaker.exception.count", "3");
        // The lb fragment holds both a provider and a remote-scoped reference with tenanthash load
        // balancing, so each file that includes it adds one more provider to group "lb".
        String lb = service(DispatchService.class, "lb") + "<reference id=\"lb\" interface=\"" + DispatchService.class.getName()
                + "\" group=\"lb\" scope=\"remote\" loadbalance=\"tenanthash\"/>";
        // Only a.xml adds the "local" reference. It has no scope="remote", so Dubbo may serve it
        // in the same JVM; the timeout test uses it.
        DubboBeanManager.registerConfig("a.xml", "<services>" + lb
                + "<reference id=\"local\" interface=\"" + DispatchService.class.getName() + "\" group=\"lb\"/></services>");
        // swap returns the old values so they can be put back once b.xml is registered. Without
        // the restore, later configs would also be exported as 127.2:20881, instance i2.
        String host = swap("dubbo.protocol.host", "127.2");
        String port = swap("dubbo.protocol.port", "20881");
        String instance = swap("instanceId", "i2");
        DubboBeanManager.registerConfig("b.xml", "<services>" + lb + "</services>");
        swap("dubbo.protocol.host", host);
        swap("dubbo.protocol.port", port);
        swap("instanceId", instance);
    }

    /**
     * A null timeout becomes a deadline of Long.MAX_VALUE, which never passes, so the timeout
     * check in TimeoutHandleFactory never refuses such a call.
     */
    static Object call(String ref, String tenant, String method, RequestTimeoutContext timeout) {
        RequestContext context = new RequestContext();
        context.setTenantId(tenant);
        context.setRequestTimeoutContext(timeout == null ? new RequestTimeoutContext(Long.MAX_VALUE) : timeout);
        RequestContext.set(context);
        return ((DispatchService) DubboBeanManager.getReferenceConfigById(ref).get()).invoke("fi", "svc", method);
    }

    /**
     * Returns the distinct provider addresses that answered `times` calls for one tenant. A size
     * of 1 means the tenant stuck to a single host.
     */
    static Set<Object> hosts(String tenant, int times) {
        Set<Object> hosts = new HashSet<>();
        for (int i = 0; i < times; i++) {
            hosts.add(call("lb", tenant, "m", null));
        }
        return hosts;
    }

    @Test
    void tenantHashKeepsTenantsOnHealthyHostsUntilDegraded() {
        // Each of 20 tenants must land on one host for all three calls, while across tenants both
        // providers get used.
        Set<Object> all = new HashSet<>();
        for (int t = 0; t < 20; t++) {
            Set<Object> hosts = hosts("tenant" + t, 3);
            assertEquals(1, hosts.size());
            all.addAll(hosts);
        }
        assertEquals(2, all.size());
        // With no RequestContext at all, the call still has to reach one of the two providers.
        RequestContext.set(null);
        assertTrue(all.contains(((DispatchService) DubboBeanManager.getReferenceConfigById("lb").get()).invoke("fi", "svc", "m")));
        // Once i2 is ERROR, the tenants that hashed to it move, and every tenant lands on the one
        // remaining host.
        ClusterHealth.setHealth("i2", HealthLevel.ERROR);
        Set<Object> healthy = new HashSet<>();
        for (int t = 0; t < 20; t++) {
            healthy.addAll(hosts("tenant" + t, 1));
        }
        assertEquals(1, healthy.size());
        // With both instances ERROR, tenants spread over both hosts again, exactly as they did
        // when all were healthy.
        ClusterHealth.setHealth("i1", HealthLevel.ERROR);
        Set<Object> allError = new HashSet<>();
        for (int t = 0; t < 20; t++) {
            allError.addAll(hosts("tenant" + t, 1));
        }
        assertEquals(all, allError);
        ClusterHealth.setHealth("i1", HealthLevel.OK);
        ClusterHealth.setHealth("i2", HealthLevel.OK);

        // After this key is cleared, 40 calls from one tenant reach both hosts, yet an ERROR host
        // is still avoided.
        ConfigurationUtil.set("dubbo.consumers.loadbalance", null);
        assertEquals(all, hosts("tenant0", 40));
        ClusterHealth.setHealth("i2", HealthLevel.ERROR);
        assertEquals(healthy, hosts("tenant0", 10));
        ClusterHealth.setHealth("i2", HealthLevel.OK);
    }

    /**
     * Exports, through Dubbo's injvm protocol and so inside its provider filters, an invoker that
     * answers as the platform's does: a ResultWrapper whose Cosmic-Status is 0 for method "boom",
     * an RpcException for "fail", a good ResultWrapper else.
     */
    static Invoker<?> export(Class<?> iface, String group) {
        // The group goes into the URL so each export is a distinct service: "breaker" for the
        // dispatch invoker and "app-endpoint" for InvokeService.
        URL url = URL.valueOf("injvm://local/" + iface.getName() + "?group=" + group);
        Protocol injvm = ExtensionLoader.getExtensionLoader(Protocol.class).getExtension("injvm");
        injvm.export(new Invoker<Object>() {
            @Override
            public Class<Object> getInterface() {
                return (Class<Object>) iface;
            }

            @Override
            public URL getUrl() {
                return url;
            }

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public void destroy() {
            }

            @Override
            public Result invoke(Invocation invocation) {
                calls.incrementAndGet();
                // Index 2 is the methodName argument of DispatchService.invoke(appId, serviceName,
                // methodName, args).
                Object method = invocation.getArguments()[2];
                if ("fail".equals(method)) {
                    throw new RpcException("failed");
                }
                ResponseHeader header = new ResponseHeader();
                header.getHeaders().put("Cosmic-Status", "boom".equals(method) ? "0" : "1");
                header.getHeaders().put("Cosmic-ErrorCode", "bad%20thing");
                // The method name is returned as the value, so callers can check which call was
                // answered.
                return new ResultWrapper(method, new InvokeContext(header));
            }
        });
        return injvm.refer(iface, url);
    }

    static Result invoke(Invoker<?> invoker, String method) {
        // The parameter types mirror invoke(String, String, String, Object...). The varargs are
        // passed as an empty Object[].
        return invoker.invoke(new RpcInvocation("invoke", new Class<?>[] { String.class, String.class, String.class,
                Object[].class }, new Object[] { "fi", "svc", method, new Object[0] }));
    }

    @Test
    void breakerOpensAfterExceptionsAndIsNamedByDispatchArguments() {
        Invoker<?> dispatch = export(DispatchService.class, "breaker");
        // "boom" fails through a Cosmic-Status of 0 and "fail" through an RpcException. Both must
        // open the breaker after three calls.
        for (String method : new String[] { "boom", "fail" }) {
            for (int i = 0; i < 3; i++) {
                try {
                    invoke(dispatch, method);
                } catch (RpcException expected) {
                }
            }
            int before = calls.get();
            // The breaker is named "serviceName:methodName" from the second and third arguments,
            // here svc:boom and svc:fail.
            String open = "circuit breaker svc:" + method + " is open";
            // An open breaker answers with a result that carries the exception instead of throwing
            // it.
            assertTrue(invoke(dispatch, method).getException().getMessage().contains(open));
            // When the method is batchInvokeAction, the attachment names the real method, so the
            // call hits the same open breaker.
            RpcContext.getContext().setAttachment("batchInvokeAction", method);
            assertTrue(invoke(dispatch, "batchInvokeAction").getException().getMessage().contains(open));
            // An unchanged counter proves the open breaker stopped both calls before they reached
            // the invoker.
            assertEquals(before, calls.get());
        }
        Invoker<?> endpoint = export(InvokeService.class, "app-endpoint");
        int before = calls.get();
        // Five calls each exceed the threshold of three. "boom" through the app-endpoint group
        // must still reach the invoker every time, and the healthy "fine" must pass, giving
        // exactly 10 more calls.
        for (int i = 0; i < 5; i++) {
            assertEquals("fine", invoke(dispatch, "fine").getValue());
            assertEquals("boom", invoke(endpoint, "boom").getValue());
        }
        assertEquals(before + 10, calls.get());
    }

    @Test
    void providerTimeoutRefusesLateRequestsAndClearsNextServer() {
        int before = calls.get();
        RequestTimeoutContext timeout = new RequestTimeoutContext(System.currentTimeMillis() + 60000);
        // This successful call must clear nextServerIp, which was set beforehand.
        timeout.setNextServerIp("10.0.0.9");
        call("local", "t", "timely", timeout);
        assertNull(timeout.getNextServerIp());
        assertEquals(before + 1, calls.get());
        // A deadline of 0 has already passed. The stub's KDException builds "bos: " plus the "{0}"
        // pattern filled with "request timed out", and the unchanged counter shows the call was
        // refused before Dispatcher ran.
        KDException late = assertThrows(KDException.class, () -> call("local", "t", "late", new RequestTimeoutContext(0)));
        assertEquals("bos: request timed out", late.getMessage());
        assertEquals(before + 1, calls.get());
    }

    /**
     * Switches on one property, captures everything printed to System.err during a single call,
     * and returns it. The finally block puts back stderr and clears the property even if the call
     * throws.
     */
    static String spanLog(String switchOn, String method) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setProperty(switchOn, "true");
        System.setErr(new PrintStream(log, true));
        try {
            call("lb", "t", method, null);
        } finally {
            System.setErr(err);
            System.clearProperty(switchOn);
        }
        return log.toString();
    }

    @Test
    void consumerSpanForEachSwitch() {
        String log = spanLog("trace.enable", "m");
        String name = "consumer(" + NetAddressUtils.getLocalIpAddress() + ") m[svc.m]/lb";
        // The traceId and spanId in the log must equal the attachments the provider received, so
        // the consumer sends the same ids it logs.
        assertTrue(log.contains("[RpcRequest " + name + "] trace=" + attachments.get("traceId") + " span=" + attachments.get("spanId")), log);
        assertTrue(log.contains("RpcServiceName=DispatchService, apicall.source="), log);
        assertTrue(log.contains("apicall.method=m, apicall.appId=lb, apicall.instance="), log);
        assertTrue(log.contains("topology.protocol=dubbo, topology.instance="), log);
        assertTrue(log.contains("events=[cs, cr]"), log);

        // With only topology on, the span still logs but with the cr event alone, and no traceId
        // attachment is sent.
        log = spanLog("govern.topology.enable", "m");
        assertTrue(log.contains("[RpcRequest " + name + "]") && log.contains("events=[cr]"), log);
        assertFalse(attachments.containsKey("traceId"));
        // The breaker switch by itself logs no span.
        assertFalse(spanLog("govern.breaker.enable", "m").contains("RpcRequest"));

        // A batchInvokeAction value on the thread renames the span to the real method and is
        // forwarded as an attachment.
        InnerThreadTruck.put("batchInvokeAction", "real");
        assertTrue(spanLog("trace.enable", "batchInvokeAction").contains(") real[svc.real]/lb"));
        assertEquals("real", attachments.get("batchInvokeAction"));
    }
}
