/*
 * Keeps the process-wide registry of Dubbo consumer (reference) and provider (service) configs.
 * _start reads each file in the configured folder, and registerConfig parses it and fills in the
 * shared registry settings. initServiceConfig then exports the providers, one per app id and cloud
 * tag when apps are split, and initReferenceConfig files the consumer configs under interface
 * keys. The getReferenceConfig* lookups derive per-app, per-protocol or per-endpoint copies from
 * those base configs, cache them, and rebuild any whose proxy can't be obtained. Exported services
 * are tracked so that unExport and reExport can withdraw them. Under ZooKeeper discovery, start
 * also schedules a timer that may re-export everything when this process's living node is gone.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.utils.ConcurrentHashSet;
import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.common.codec.TypeDefines;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.rpc.dubbo.config.KDReferenceConfig;
import kd.bos.mservice.rpc.dubbo.config.KDServiceBean;
import kd.bos.mservice.rpc.dubbo.configparser.ConfigParser;
import kd.bos.util.AppUtils;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;

public class DubboBeanManager {

    /**
     * System property naming the folder whose regular files _start reads as service config text.
     */
    public static final String OLD_CONFIGURATION_PATH_KEY = "mservice.config.path";
    private static final Log log = LogFactory.getLog(DubboBeanManager.class);
    /**
     * System property whose value, empty when unset, prefixes every group built by
     * createGroupByAppId.
     */
    private static final String CLUSTERINSTANCEID = "clusterInstanceId";
    private static final  String DUBBO_PROTOCOL_THREADS = "dubbo.protocol.threads";
    private static  final String DUBBO_REGISTRY_ADDRESS = "dubbo.registry.address";
    private static final String HEALTH_ACTIVE = "healthactive";

    /**
     * ReferenceConfig
     */
    private static ConcurrentHashMap<String, ReferenceConfig> id2referenceConfigMap = new ConcurrentHashMap();

    /**
     * One map holds several key shapes: interface+protocol and the bare interface for base
     * configs; "interface:appId:appGroup", with the protocol appended by the protocol variant, for
     * derived copies.
     */
    private static ConcurrentHashMap<String, ReferenceConfig> referenceConfigMap = new ConcurrentHashMap<>();
    /**
     * Endpoint-pinned copies, keyed "interface#ip:port" with "#instanceId" appended when the
     * service list knows the instance at that address.
     */
    private static Map<String, ReferenceConfig> referenceConfigEndpointMap = new ConcurrentHashMap<>();
    /**
     * Local provider beans, keyed by the bare interface or by "interface-appId-appgroup" when apps
     * are split.
     */
    private static ConcurrentHashMap<String, Object> localServiceInstanceMap = new ConcurrentHashMap();

    /**
     * Services exported by this class, kept so that unExport and reExport can undo every export.
     */
    private static Set<ServiceConfig> serviceSet = new ConcurrentHashSet();
    /**
     * Unique per process: the appName property (the text "null" when unset) plus a random UUID;
     * the monitor looks for dubboIdentifyPath followed by this.
     */
    private static String identifyPath = "/" + System.getProperty("appName") + "_" + UUID.randomUUID().toString();

    /**
     * Set on each _start; until then it is null and the monitor skips its check.
     */
    private static String dubboIdentifyPath;

    /**
     * Assigned only under ZooKeeper discovery, so getDubboClient returns null otherwise.
     */
    private static CuratorFramework client;

    /**
     * Counts reExport calls; used only in its log line.
     */
    private static AtomicInteger reExportCount = new AtomicInteger(0);

    private static volatile String rpcToken;

    /**
     * True from start until endStart; isStarting reports it.
     */
    private static boolean isStarted;

    static {
        // Runs once at class load. Under ZooKeeper discovery, getZkUrl throws an Error when no
        // address is configured, which fails the class initialization.
        initRpcToken();
        if("zookeeper".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
            String url = getZkUrl();
            client = ZKFactory.getZKClient(url);
        }
        // The gauge reads the property on each sample, so it reports 200 when
        // dubbo.protocol.threads is unset or not an integer.
        MetricSystem.registerGauge("kd.metrics.dubbo.maxThreads", () -> Integer.getInteger(DUBBO_PROTOCOL_THREADS,200));
        MetricSystem.registerGauge("kd.metrics.zookeeper.connections", () -> ZKFactory.poolMap.size());
        isStarted = false;
    }

    private static void initRpcToken() {
        // Takes the token of the first listed service whose instance id is this instance's;
        // rpcToken stays null when none match.
        List<String> rpcTokenList = ServiceInfoFactory.get().getServiceList()
                .stream()
                .filter(serviceInfo -> Instance.getInstanceId().equals(serviceInfo.getInstanceId()))
                .map(ServiceInfo::getRpcToken)
                .collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(rpcTokenList)) {
            rpcToken = rpcTokenList.get(0);
        }
    }

    public static String getIdentifyPath() {
        return identifyPath;
    }

    public static CuratorFramework getDubboClient() {
        return client;
    }

    /**
     * KDServiceBean is tested first; any other config type is ignored.
     */
    public static void initConfig(AbstractConfig config) {
        if (config instanceof KDServiceBean) {
            initServiceConfig((KDServiceBean) config);
        } else if (config instanceof ReferenceConfig) {
            initReferenceConfig((ReferenceConfig) config);
        }
    }

    /**
     * Always stored under interface+protocol, for example "a.B"+"dubbo" gives "a.Bdubbo". It is
     * also stored under the bare interface only for "dubbo", since getProtocol(null) returns
     * "dubbo". A later config with the same key or id replaces the earlier one.
     */
    public static void initReferenceConfig(ReferenceConfig config) {
        String protocol = config.getProtocol();
        referenceConfigMap.put(config.getInterface() + protocol, config);
        if (getProtocol(null).equals(protocol)) {
            referenceConfigMap.put(config.getInterface(), config);
        }
        String id = config.getId();
        // Configs without an id are reachable only through the interface keys.
        if (id != null) {
            id2referenceConfigMap.put(id, config);
        }
    }

    public static ReferenceConfig getReferenceConfigById(String id) {

        return id2referenceConfigMap.get(id);
    }

    /**
     * Accepts a bare interface (dubbo base) or interface+protocol. Calling get() builds or returns
     * the proxy; when that throws or yields null, the config is replaced by a fresh copy under the
     * same keys and the copy is returned without calling get() on it.
     */
    public static ReferenceConfig getReferenceConfig(String interfaze) {
        ReferenceConfig config = referenceConfigMap.get(interfaze);
        if (config == null) {
            return null;
        }

        Object bean = null;
        try {
            bean = config.get();
        } catch (Exception | Error t) {
            log.warn("get referProxy error", t);
        }
        if (bean == null) {
            ReferenceConfig old = config;
            config = copyReferenceConfig(config);
            // copyReferenceConfig leaves the protocol unset, so it is restored here; otherwise
            // initReferenceConfig would key the copy as "a.Bnull" instead of, say, "a.Bhttp".
            config.setProtocol(old.getProtocol());
            initReferenceConfig(config);
            // The old config is destroyed only after the copy is in the map, so later lookups
            // already find the replacement.
            old.destroy();
        }

        return config;
    }

    /**
     * Per-app variant: the key is, for example, "a.B:app1:g1", where g1 comes from GrayStrategy
     * for app1. A cached copy is reused while its proxy can be built. Otherwise it is dropped and
     * a new copy is made from the base config under the bare interface, so a dubbo base must
     * exist.
     */
    public static ReferenceConfig getReferenceConfig(String interfaze, String appId) {
        String appGroup = GrayStrategy.getAppGroup(appId);
        String key = interfaze + ":" + appId + ":" + appGroup;
        ReferenceConfig config = referenceConfigMap.get(key);
        if (config != null) {
            Object bean = null;
            try {
                bean = config.get();
            } catch (Exception | Error t) {
                log.warn("get referProxy error", t);
            }
            if (bean != null) {
                return config;
            }
            // The two-argument remove drops the entry only while it still maps to this config, so
            // a replacement put by another thread survives.
            referenceConfigMap.remove(key, config);
        }

        config = referenceConfigMap.get(interfaze);
        if (config == null) {
            return null;
        }

        // copyReferenceConfig always builds a KDReferenceConfig, so this cast holds.
        KDReferenceConfig copy = (KDReferenceConfig) copyReferenceConfig(config);
        // For example, clusterInstanceId "c1" and appId "app1" give the group "c1app1".
        String group = createGroupByAppId(appId);

        copy.setGroup(group);
        copy.setAppgroup(appGroup);

        // When two threads race on one key, the one that loses discards its copy and returns the
        // winner's, so every caller shares one config per key.
        ReferenceConfig old = referenceConfigMap.putIfAbsent(key, copy);

        return old != null ? old : copy;
    }

    /**
     * The protocol is normalised first: "http" stays "http" and anything else, null included,
     * becomes "dubbo". The key is then, for example, "a.B:app1:g1http", and the base is looked up
     * as "a.Bhttp".
     */
    public static ReferenceConfig getReferenceConfigWithPrototol(String interfaze, String appId, String protocol) {
        protocol = getProtocol(protocol);
        String appGroup = GrayStrategy.getAppGroup(appId);
        String key = interfaze + ":" + appId + ":" + appGroup + protocol;
        ReferenceConfig config = referenceConfigMap.get(key);
        if (config != null) {
            Object bean = null;
            try {
                bean = config.get();
            } catch (Exception | Error t) {
                log.warn("get referProxy error", t);
            }
            if (bean != null) {
                return config;
            }
            referenceConfigMap.remove(key, config);
        }

        config = referenceConfigMap.get(interfaze + protocol);
        if (config == null) {
            return null;
        }

        KDReferenceConfig copy = (KDReferenceConfig) copyReferenceConfig(config);

        // The protocol is set explicitly because the copy carries none.
        copy.setProtocol(protocol);
        String group = createGroupByAppId(appId);
        copy.setGroup(group);
        copy.setAppgroup(appGroup);

        ReferenceConfig old = referenceConfigMap.putIfAbsent(key, copy);

        return old != null ? old : copy;
    }

    /**
     * Builds a consumer pinned to one host. The base must sit under the bare interface, so only
     * dubbo bases qualify. With service instance i1 at host:20880 the key is "a.B#host:20880#i1";
     * with no match it is "a.B#host:20880".
     */
    public static ReferenceConfig getReferenceConfigEndpoint(String interfaze, String ip, String port) {
        ReferenceConfig originConfig = referenceConfigMap.get(interfaze);
        if (originConfig == null) {
            return null;
        }

        List<String> instanceIds = ServiceInfoFactory.get().getServiceList()
                .stream()
                .filter(serviceInfo -> ip.equals(serviceInfo.getIp()) && port.equals(serviceInfo.getRpcPort()))
                .map(ServiceInfo::getInstanceId)
                .collect(Collectors.toList());

        String key = interfaze + "#" + ip + ":" + port + (instanceIds.isEmpty() ? "" : "#" + instanceIds.get(0));
        ReferenceConfig oldHostConfig = referenceConfigEndpointMap.get(key);
        if (oldHostConfig != null) {
            Object bean = null;
            try {
                bean = oldHostConfig.get();
            } catch (Exception | Error t) {
                log.warn("get endpoint host [{}] referProxy error", key, t);
            }
            if (bean != null) {
                return oldHostConfig;
            }
            referenceConfigEndpointMap.remove(key).destroy();
        }
        // The first matching service's token is passed as rpccode and stays null when no service
        // is listed at that ip and port.
        List<String> rpcTokenList = ServiceInfoFactory.get().getServiceList()
                .stream()
                .filter(serviceInfo -> ip.equals(serviceInfo.getIp()) && port.equals(serviceInfo.getRpcPort()))
                .map(ServiceInfo::getRpcToken).collect(Collectors.toList());
        String targetRpcToken = null;
        if(CollectionUtils.isNotEmpty(rpcTokenList)) {
            targetRpcToken = rpcTokenList.get(0);
        }
        String finalTargetRpcToken = targetRpcToken;
        // computeIfAbsent builds at most one copy per key. The direct url sends calls straight to
        // that ip and port, and the remote scope keeps them off any in-process provider.
        return referenceConfigEndpointMap.computeIfAbsent(key, (k) -> {
            KDReferenceConfig copy = new KDReferenceConfig();
            copy.setApplication(originConfig.getApplication());
            copy.setConsumer(originConfig.getConsumer());
            copy.setRegistry(originConfig.getRegistry());
            copy.setInterface(originConfig.getInterface());
            copy.setTimeout(originConfig.getTimeout());
            // Every endpoint copy shares the group clusterInstanceId + "app-endpoint".
            copy.setGroup(createGroupByAppId("app-endpoint"));
            copy.setUrl("dubbo://" + ip + ":" + port);
            copy.setScope("remote");
            copy.setRpccode(finalTargetRpcToken);
            return copy;
        });
    }

    /**
     * 移除参考的endPoint的referenceConfig
     *
     * @param ip
     * @param port
     * @param instanceId
     */
    public static void removeReferenceEndpointMap(String ip,int port,String instanceId) {
        // Removing entries while iterating is allowed here because the map is a ConcurrentHashMap,
        // whose key-set iterator is weakly consistent.
        for (String key : referenceConfigEndpointMap.keySet()) {
            // Matches whole '#'-separated fields of the endpoint key: "ip:port" alone, or
            // "ip:port#instanceId" when an instance id is given.
            String removeKey = ip + ":" + port + (StringUtils.isEmpty(instanceId)?"":"#"+instanceId);
            // For example, key "a.B#h:1#i1" becomes "a.B#h:1#i1#" and contains "#h:1#", so it
            // matches; key "a.B#h:10#i1" does not, because after "h:1" comes "0", not "#".
            if ((key + "#").contains("#" + removeKey + "#")) {
                referenceConfigEndpointMap.remove(key).destroy();
            }
        }
    }

    /**
     * Copies application, consumer, registries, interface, timeout, url, scope and, when set,
     * retries and methods. Protocol, group, id and appgroup are left for each caller to set.
     */
    private static ReferenceConfig copyReferenceConfig(ReferenceConfig config) {
        ReferenceConfig copy = new KDReferenceConfig();
        copy.setApplication(config.getApplication());
        copy.setConsumer(config.getConsumer());
        copy.setRegistries(config.getRegistries());
        copy.setInterface(config.getInterface());
        copy.setTimeout(config.getTimeout());

        copy.setUrl(config.getUrl());
        copy.setScope(config.getScope());
        Integer retries = config.getRetries();
        if (retries != null) {
            copy.setRetries(retries);
        }
        List<MethodConfig> methodConfigList = config.getMethods();
        if (methodConfigList != null) {
            copy.setMethods(methodConfigList);
        }
        return copy;
    }

    /**
     * This and the string overload find only beans stored under the bare interface, which
     * initServiceConfig does only outside split deployment.
     */
    public static <T> T getLocalServiceInstance(Class<T> clazz) {
        return (T) localServiceInstanceMap.get(clazz.getName());
    }

    public static <T> T getLocalServiceInstance(Class<T> clazz, String appId) {
        return getLocalServiceInstance(clazz.getName(), appId);
    }

    public static <T> T getLocalServiceInstance(String interfaze) {
        return (T) localServiceInstanceMap.get(interfaze);
    }

    /**
     * The key uses GrayStrategy.getAppGroup, while putLocalServiceInstance stores under
     * AppGroup.getRegistyAppGroup; a lookup hits only when both give the same group for the app
     * id.
     */
    public static <T> T getLocalServiceInstance(String interfaze, String appId) {
        String appgroup = GrayStrategy.getAppGroup(appId);
        return (T) localServiceInstanceMap.get(interfaze + "-" + appId + "-" + appgroup);
    }

    private static void putLocalServiceInstance(String interfaze, String appId, Object bean) {
        String appgroup = AppGroup.getRegistyAppGroup(appId);
        localServiceInstanceMap.put(interfaze + "-" + appId + "-" + appgroup, bean);
    }

    private static void putLocalServiceInstance(String interfaze, Object bean) {
        localServiceInstanceMap.put(interfaze, bean);
    }

    /**
     * Clearing the set lets a later _start track fresh exports without keeping the withdrawn ones.
     */
    public static void unExport() {
        log.info(" unexport all service.");
        serviceSet.forEach(service -> {
            service.unexport();
        });
        serviceSet.clear();
    }

    /**
     * Withdraws every tracked export, waits for Dubbo's unexport work, then reruns _start. That
     * re-reads every config file, so services are exported again and base reference configs are
     * replaced in the maps.
     */
    public static void reExport() {
        log.warn(" lost provider,dubbo reexport " + reExportCount.addAndGet(1));
        serviceSet.forEach(service -> {
            service.unexport();
        });
        serviceSet.clear();
        try {
            // Dubbo drops an unexported service's exporter by its service key only after the
            // shutdown wait, one service after another on one thread: exports of the same keys
            // made before that thread is through would be dropped with them.
            Field unexporter = Class.forName("com.alibaba.dubbo.registry.integration.RegistryProtocol$DestroyableExporter")
                    .getField("executor");
            // An empty task is submitted and waited on; with tasks run in turn, the wait ends only
            // after the earlier queued unexports. Any failure is only logged, and re-export goes
            // ahead without waiting.
            unexporter.setAccessible(true);
            ((ExecutorService) unexporter.get(null)).submit(() -> { }).get();
        } catch (Exception e) {
            log.warn(e);
        }
        _start();
    }

    /**
     * SERVICE_PORT mirrors dubbo.protocol.port, defaulting to 20880.
     */
    public static void initServiceConfig(KDServiceBean config) {
        String value = System.getProperty("dubbo.protocol.port", "20880");
        if (value != null) {
            System.setProperty("SERVICE_PORT", value);
        }

        String[] appIds = config.getAppIds();
        boolean isCurrentDeployAlone = AppUtils.isDeployAloneApps(appIds);

        boolean local = "local".equals(config.getScope());
        // Split path: one export per app id not deployed on a cloud, then one per deployed cloud
        // tagged "cloud--<cloud>". The shared bean is then registered locally under every
        // collected id, inner app ids included, though these are never exported here.
        if ((Instance.isAppSplit() && appIds != null) || isCurrentDeployAlone) {
            HashSet<String> set = new HashSet<String>();
            for (String appId : appIds) {
                if (Instance.getDeployedCloudByApp(appId) == null) {
                    //未部署本云的应用依然需要根据appid导出
                    createAndInitService(appId, config, set, local);
                }
            }

            Set<String> clouds = Instance.getDeployedClouds();
            clouds.forEach(cloud -> {
                // For example, cloud "c1" gives the app id "cloud--c1" and, with clusterInstanceId
                // "x", the group "xcloud--c1".
                String cloudtag = "cloud--" + cloud;
                createAndInitService(cloudtag, config, set, local);
            });
            String[] innerAppIds = Instance.getInnerAppIds();
            if (innerAppIds != null) {
                for (String appId : innerAppIds) {
                    set.add(appId);
                }
            }

            for (String appId : set) {
                putLocalServiceInstance(config.getInterface(), appId, config.getRef());
            }
        }
        else {
            //不是云化也不是分环境部署
            if (!local) {
                // Plain path: the config is exported as given, with no group set here.
                config.export();
                serviceSet.add(config);
            }

            // The bean is stored locally even when the scope is local and nothing is exported, so
            // in-process lookups still find it.
            putLocalServiceInstance(config.getInterface(), config.getRef());
        }
        // Runs on both paths, with the group equal to the clusterInstanceId property alone.
        registryExtra(config);
    }

    private static void registryExtra(KDServiceBean config) {
        ExtraRegistryService.registry(config, createGroupByAppId(""));
    }

    /**
     * Builds a per-app copy of the service with group clusterInstanceId+appId. It exports the copy
     * unless the scope is local, but adds the app id to the set either way, so the local bean is
     * still mapped.
     */
    private static void createAndInitService(String appId, KDServiceBean config, HashSet<String> set, boolean local) {
        KDServiceBean service = new KDServiceBean();
        service.setApplication(config.getApplication());
        service.setProvider(config.getProvider());
        service.setRegistries(config.getRegistries());
        service.setProtocol(config.getProtocol());
        service.setInterface(config.getInterface());
        service.setRef(config.getRef());
        service.setTimeout(config.getTimeout());
        if (config.getRetries() != null) {
            service.setRetries(config.getRetries());
        }
        String group = createGroupByAppId(appId);
        service.setGroup(group);
        service.setAppgroup(AppGroup.getRegistyAppGroup(appId));
        if (!local) {
            service.export();
            serviceSet.add(service);
        }
        set.add(appId);
    }

    /**
     * For example, clusterInstanceId "c1" and appId "app1" give "c1app1"; when the property is
     * unset the result is just "app1".
     */
    private static String createGroupByAppId(String appId) {
        return System.getProperty(CLUSTERINSTANCEID, "") + appId;
    }

    /**
     * Marks the manager started, registers every config, then starts the registry monitor.
     */
    public static void start(long start) {
        isStarted = true;
        _start();
        _startDubboMonitor();
    }

    /**
     * With clusterSplit "true" or unset and a known cluster name, the path becomes
     * "<root>kdubbo/<cluster>/livingNodes"; otherwise it is "<root>dubbo/livingNodes", where root
     * comes from the ZooKeeper url.
     */
    private static void initDubboIdentifyPath(Configuration global) {
        String address = getZkUrl();
        String dubboRPath = ZKFactory.getZkRootPath(address);
        String root;
        String split = System.getProperty("dubbo.registry.clusterSplit");
        if("true".equals(split) || split == null) {
            if(Instance.getClusterName() != null) {
                root = dubboRPath + "kdubbo/" + Instance.getClusterName();
            } else {
                root = dubboRPath + "dubbo";
            }
        } else {
            root = dubboRPath + "dubbo";
        }
        dubboIdentifyPath = root + "/livingNodes";
    }

    /**
     * Only under ZooKeeper discovery: a Timer thread runs first after 10 s and then every 3 s.
     * Each run does nothing unless dubbo.provider.reexport.enable is "true" and the living-node
     * path is known. When this process's node is missing, it calls reExport.
     */
    private static void _startDubboMonitor() {

        if(!"zookeeper".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
            return;
        }

        try {
            Timer timer = new Timer("DubboRegisterMonitor");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (!"true".equals(System.getProperty("dubbo.provider.reexport.enable"))) {
                            return;
                        }
                        if (dubboIdentifyPath == null) {
                            return;
                        }

                        Stat exists = client.checkExists().forPath(dubboIdentifyPath + identifyPath);
                        if (exists == null) {
                            log.info(dubboIdentifyPath + identifyPath + " dubbo registry zookeeper has lost EPHEMERAL Node,will re export providers");
                            reExport();
                        }

                    }
                    catch (Exception e) {
                        log.error("dubbo.registry.address:" + System.getProperty(DUBBO_REGISTRY_ADDRESS), e);
                    }
                }
            }, 10000, 3000);
        }
        catch (Exception e) {
            log.warn(e);
        }
    }

    /**
     * Registers, and so exports, each service-config document of the folder that
     * mservice.config.path names, keyed by its file name.
     */
    public static void _start() {
        Configuration global = ConfigurationFactory.getGlobalConfiguration();
        initDubboIdentifyPath(global);
        // Nothing is registered when the property is unset or the path isn't a listable directory.
        // Only regular files directly in the folder are read, in the order listFiles returns them.
        String path = System.getProperty(OLD_CONFIGURATION_PATH_KEY);
        File[] files = path == null ? null : new File(path).listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                try {
                    // A file that can't be read is logged and skipped, and the remaining files are
                    // still registered.
                    registerConfig(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    log.error("read service config " + file + " failed", e);
                }
            }
        }
    }

    /**
     * The text decides the protocol ("http", otherwise "dubbo"), and the DubboRegistryConfigs for
     * that protocol supply application, registry and provider or consumer settings before each
     * config is initialised. A null parse result registers nothing.
     */
    public static void registerConfig(String key, String text) {
        String registryType = TypeDefines
                .TransProtocolTypes.getTransProtocolType(text);
        AbstractConfig[] configs = ConfigParser.getInstance().parse(key, text);
        if (configs != null) {
            for (AbstractConfig config : configs) {
                String protocol = getProtocol(registryType);
                DubboRegistryConfigs regConfigs = DubboRegistryConfigs.getDubboRegistryConfigs(protocol);
                if (config instanceof KDServiceBean) {
                    KDServiceBean serviceConfig = (KDServiceBean) config;
                    serviceConfig.setApplication(regConfigs.getApplicationConfig());
                    serviceConfig.setProvider(regConfigs.getProviderConfig());
                    serviceConfig.setRegistries(regConfigs.getRegistryConfigs());
                    serviceConfig.setProtocol(regConfigs.getProtocolConfig());
                    initServiceConfig(serviceConfig);
                }
                else if (config instanceof ReferenceConfig) {
                    ReferenceConfig referenceConfig = (ReferenceConfig) config;
                    referenceConfig.setApplication(regConfigs.getApplicationConfig());
                    referenceConfig.setConsumer(regConfigs.getConsumerConfig());
                    referenceConfig.setRegistries(regConfigs.getRegistryConfigs());
                    referenceConfig.setProtocol(protocol);

                    // With local lookup disabled, the remote scope stops the proxy from binding to
                    // a provider exported in this same process.
                    if (!DubboServiceLookup.getCanlooluplocal()) {
                        referenceConfig.setScope("remote");
                    }
                    initReferenceConfig(referenceConfig);
                }
            }
        }
    }

    /**
     * For example, "http" gives "http", while "rpc", null or any other value gives "dubbo".
     */
    private static String getProtocol(String registryType) {
        if ("rpc".equals(registryType)) {
            return "dubbo";
        }
        else if ("http".equals(registryType)) {
            return "http";
        }
        else {
            return "dubbo";
        }
    }

    /**
     * Under ZooKeeper discovery, dubbo.registry.address is preferred and configUrl is the
     * fallback; otherwise only configUrl is read. A missing or blank address throws an Error
     * naming dubbo.registry.address in both cases.
     */
    private static String getZkUrl() {
        String address;
        if("zookeeper".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
            address = System.getProperty(DUBBO_REGISTRY_ADDRESS);
            if(address == null) {
                address = System.getProperty("configUrl");
            }
        } else {
            address = System.getProperty("configUrl");
        }
        if(address == null || address.trim().length() == 0) {
            throw new Error(String.format("Dubbo starting failed, %s is not configured.",DUBBO_REGISTRY_ADDRESS));
        }
        return address;
    }

    public static void endStart() {
        isStarted = false;
    }

    public static boolean isStarting() {
        return isStarted;
    }

    /**
     * @return 返回rpcToken
     */
    public static String getRpcToken() {
        return rpcToken;
    }
}
