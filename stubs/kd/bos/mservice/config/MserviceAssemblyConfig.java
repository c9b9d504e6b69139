// Stand-in for the platform's micro-service settings: the discovery type, zookeeper when unset.
package kd.bos.mservice.config;

public class MserviceAssemblyConfig {
    public static final String MSERVICE_DISCOVERY_TYPE = System.getProperty("mservice.discovery.type", "zookeeper");
}
