// Stand-in for the platform's configuration client: the global configuration.
package kd.bos.config.client;

public class Configuration {
}
