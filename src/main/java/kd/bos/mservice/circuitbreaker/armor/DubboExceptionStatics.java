/*
 * Feeds failed remote results into the armor Tracer. When a ResultWrapper's response header has
 * Cosmic-Status exactly "0", the Cosmic-ErrorCode header is URL-decoded as UTF-8 and traced
 * wrapped in a KDException. Any other object, or a missing header, is ignored.
 */
package kd.bos.mservice.circuitbreaker.armor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import kd.bos.armor.core.Tracer;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.rpc.dubbo.rpc.ResultWrapper;
import kd.bos.response.ResponseHeader;

public class DubboExceptionStatics  implements ExceptionStatics{

	@Override
	public void execution(Object object) {
		if (object instanceof ResultWrapper) {
			ResultWrapper resultWrapper = (ResultWrapper) object;
			ResponseHeader responseHeader= resultWrapper.getInvokeContext().getResHeader();
			if (responseHeader != null && "0".equals(responseHeader.getHeaders().get("Cosmic-Status"))) {
				String errorMsg = responseHeader.getHeaders().get("Cosmic-ErrorCode");
				// URLDecoder.decode 声明了 UnsupportedEncodingException
				 try {
					errorMsg = URLDecoder.decode(errorMsg, StandardCharsets.UTF_8.toString());
				} catch (UnsupportedEncodingException e) {}
				
				Tracer.trace(new KDException(BosErrorCode.bOS, new Object[]{errorMsg}));
			}
		}
	}
}
