package cn.raltalix.alioss;

/**
 * ProgressCallback represents the progress callback of an OSS asynchronous request,
 * firing when the request's progress changes.
 *
 * @param <Request>  OSS request type.
 * @param <Result>   OSS result type.
 */
public interface ProgressCallback<Request, Result> extends Callback<Request, Result>{
    /**
     * Fires when OSS request progress changed.
     *
     * @param request     request instance.
     * @param currentSize uploaded file size(in bytes).
     * @param totalSize   total file size(in bytes).
     */
    public void onProgress(Request request, long currentSize, long totalSize);
}
