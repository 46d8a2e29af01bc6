/*
 * Uploads local files to one OSS bucket and downloads objects from it, using an OSS client the
 * caller passes in. An upload builds a put request for the bucket and key. When a callback address
 * has been set, it also adds OSS callback parameters, and on success it reports the object key to
 * the shared Result. A download writes the object's bytes into the public Downloads directory, at
 * a path equal to its key. Both go through Completed, so a failure is only logged and never
 * reaches Result.
 */
package cn.raltalix.alioss.service;

import android.os.Environment;

import cn.raltalix.alioss.Result;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OssService {
    private final OSS mOss;
    private final String mBucket;
    private final Result mResult;
    /**
     * Null until setCallbackAddress is called. It is read as each upload request is built, so a
     * change affects only later uploads.
     */
    private String mCallbackAddress;

    public OssService(OSS oss, String bucket, Result result) {
        mOss = oss;
        mBucket = bucket;
        mResult = result;
    }

    public void setCallbackAddress(String callbackAddress) {
        mCallbackAddress = callbackAddress;
    }

    public void asyncPutImage(String object, String localFile) {
        PutObjectRequest put = new PutObjectRequest(mBucket, object, localFile);
        if (mCallbackAddress != null) {
            Map<String, String> callbackParam = new HashMap<>();
            callbackParam.put("callbackUrl", mCallbackAddress);
            // ${object} is an OSS callback variable, not Java interpolation; OSS replaces it with
            // the key, so key a.txt posts filename=a.txt.
            callbackParam.put("callbackBody", "filename=${object}");
            put.setCallbackParam(callbackParam);
        }
        mOss.asyncPutObject(put, new Completed<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // Only a successful upload reaches Result, with the key it was stored under.
                mResult.uploadSuccess(request.getObjectKey());
            }
        });
    }

    public void asyncGetImage(String object) {
        mOss.asyncGetObject(new GetObjectRequest(mBucket, object), new Completed<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        request.getObjectKey());
                // Keys may hold slashes, so parent directories are made first; if that fails,
                // opening the stream throws and the catch below logs it.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(IOUtils.readStreamAsBytesArray(result.getObjectContent()));
                    OSSLog.logDebug("downloaded to " + file.getPath());
                } catch (IOException e) {
                    OSSLog.logError(e.toString());
                }
            }
        });
    }

    /** Logs a failed request. */
    private abstract static class Completed<R extends OSSRequest, T extends OSSResult> implements OSSCompletedCallback<R, T> {
        @Override
        public void onFailure(R request, ClientException clientException, ServiceException serviceException) {
            // Prefers the client exception (local or network error) over the service one;
            // String.valueOf still prints "null" if both are null.
            OSSLog.logError(String.valueOf(clientException != null ? clientException : serviceException));
        }
    }
}
