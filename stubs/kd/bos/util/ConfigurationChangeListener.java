// Stand-in for the platform's configuration API: told when a setting changes.
package kd.bos.util;

public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
