// Stand-in for the platform's configuration client.
package kd.bos.config.client;

public class ConfigurationFactory {
    private static final Configuration GLOBAL = new Configuration();

    public static Configuration getGlobalConfiguration() {
        return GLOBAL;
    }
}
