/*
 * Turns one XML document into Dubbo config objects by walking the root's direct children in order;
 * any other child, text included, is skipped. Attributes are applied by reflection. Any failure,
 * from parsing to an unknown attribute or a setter that throws, comes back as
 * IllegalArgumentException naming the document key. A single shared instance is used, and it keeps
 * no state between calls.
 */
package kd.bos.mservice.rpc.dubbo.configparser;

import com.alibaba.dubbo.config.AbstractConfig;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.mservice.rpc.dubbo.config.KDReferenceConfig;
import kd.bos.mservice.rpc.dubbo.config.KDServiceBean;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a service-config document: under its root, each {@code <service>} gives a KDServiceBean
 * and each {@code <reference>} a KDReferenceConfig, their attributes set through the configs'
 * setters ({@code ref} names the implementation class, {@code appIds} is a comma list).
 */
public class ConfigParser {
    private static final ConfigParser INSTANCE = new ConfigParser();

    public static ConfigParser getInstance() {
        return INSTANCE;
    }

    public AbstractConfig[] parse(String key, String text) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text))).getDocumentElement();
            List<AbstractConfig> configs = new ArrayList<>();
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if ("service".equals(node.getNodeName())) {
                    configs.add(apply(new KDServiceBean<>(), node.getAttributes()));
                } else if ("reference".equals(node.getNodeName())) {
                    configs.add(apply(new KDReferenceConfig<>(), node.getAttributes()));
                }
            }
            return configs.toArray(new AbstractConfig[0]);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad service config " + key + ": " + e, e);
        }
    }

    /**
     * For each attribute, finds a public one-argument setter named set plus the attribute name,
     * ignoring case, and prefers a String overload when several match; for example, group="fi"
     * calls setGroup("fi").
     */
    private static AbstractConfig apply(AbstractConfig config, NamedNodeMap attributes) throws Exception {
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            String value = attributes.item(i).getNodeValue();
            Method setter = null;
            for (Method method : config.getClass().getMethods()) {
                if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterTypes().length == 1
                        && (setter == null || method.getParameterTypes()[0] == String.class)) {
                    setter = method;
                }
            }
            if (setter == null) {
                throw new IllegalArgumentException("unknown attribute " + name);
            }
            Class<?> type = setter.getParameterTypes()[0];
            // Converts by the setter's parameter type: Integer is parsed, String[] is split on
            // commas with the spaces around them dropped ("fi, hr" gives fi and hr), Object loads
            // the named class and calls its no-argument constructor, and anything else gets the
            // raw string.
            setter.invoke(config, type == Integer.class ? Integer.valueOf(value)
                    : type == String[].class ? value.split("\\s*,\\s*")
                    : type == Object.class ? Class.forName(value).getConstructor().newInstance() : value);
        }
        return config;
    }
}
