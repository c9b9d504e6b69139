// Stand-in for the platform's codec definitions: reads a service-config document's protocol.
package kd.bos.mservice.common.codec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeDefines {
    public static class TransProtocolTypes {
        private static final Pattern ROOT = Pattern.compile("^\\s*(<\\?.*?\\?>)?\\s*<[\\w.-]+([^>]*)>", Pattern.DOTALL);
        private static final Pattern PROTOCOL = Pattern.compile("\\sprotocol\\s*=\\s*[\"']([^\"']*)[\"']");

        public static String getTransProtocolType(String text) {
            Matcher root = ROOT.matcher(text);
            Matcher protocol = PROTOCOL.matcher(root.find() ? root.group(2) : "");
            return protocol.find() ? protocol.group(1) : "rpc";
        }
    }
}
