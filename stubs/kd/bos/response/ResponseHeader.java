// Stand-in for the platform's response module: a response's headers.
package kd.bos.response;

import java.util.HashMap;
import java.util.Map;

public class ResponseHeader {
    private final Map<String, String> headers = new HashMap<>();

    public Map<String, String> getHeaders() {
        return headers;
    }
}
