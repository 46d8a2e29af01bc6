package cn.raltalix.alioss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

/**
 * Callback of an OSS request, fired on the request's failure or success.
 *
 * @param <Request> OSS request type.
 * @param <Result>  OSS result type.
 */
public interface Callback<Request, Result> {
    /**
     * Fire when OSS request failure occurred
     * @param request request instance
     * @param clientException client side exception
     * @param serviceException service side exception
     */
    public void onFailure(Request request, ClientException clientException, ServiceException serviceException);

    /**
     * Fire when OSS request success
     * @param request request instance
     * @param result result instance
     */
    public void onSuccess(Request request, Result result);
}
