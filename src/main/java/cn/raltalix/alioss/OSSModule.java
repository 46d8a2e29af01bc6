/*
 * Bridges React Native JavaScript to Alibaba Cloud OSS uploads and downloads. JavaScript calls
 * initOSSConfig first. That call overwrites the default settings in mOssConfig and builds an
 * OssService with its client, bucket and callback address. uploadFile and downloadFile then
 * delegate to that service. Success comes back through a Result that wraps this module, and its
 * uploadSuccess emits a JS event named after the module, carrying the object key. mService and
 * mOssConfig are shared state, and every later call depends on initOSSConfig having run.
 */
package cn.raltalix.alioss;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.raltalix.alioss.service.OssService;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

public class OSSModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private OssService mService; //oss上传服务
    ReactApplicationContext reactContext;
    private OSSConfig mOssConfig; //oss上传配置
    /**
     * Stores the context before anything else, because initOSS later passes reactContext to the
     * OSSClient; the config built here only supplies defaults that initOSSConfig replaces.
     */
    OSSModule(ReactApplicationContext context) {
        super(context);
        this.onCreate(context);
        mOssConfig = new OSSConfig(
                "http://oss-cn-hangzhou.aliyuncs.com",
                "http://203.0.113.10:8003/logserver/ali/verifyOSS",
                "http://203.0.113.10:8003/logserver/ali/getStsConfig",
                "sample-public"
        );
    }

    /**
     * Builds a client whose credentials come from the STS server URL, which the SDK's auth
     * provider queries for temporary tokens, and wraps it in an OssService bound to one bucket.
     */
    public OssService initOSS(String endpoint, String bucket, final String stsServer) {
        OSSAuthCredentialsProvider credentialProvider =
                new OSSAuthCredentialsProvider(stsServer);

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次
        OSSClient oss = new OSSClient(reactContext, endpoint, credentialProvider, conf);
        // Turns on the SDK's own logging, and it does so again on every initialization.
        OSSLog.enableLog();

        // The Result holds this module so that the service can report upload success back here.
        return new OssService(oss, bucket, new Result(this));
    }

    @Override
    public String getName() {
        return "OSSModule";
    }

    public void onCreate(ReactApplicationContext context) {
        reactContext = context;
    }

    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(reactContext.getCurrentActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(reactContext.getCurrentActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                ActivityCompat.requestPermissions(reactContext.getCurrentActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    @ReactMethod
    public void initOSSConfig(ReadableMap config) {
        // All four keys are read first, and the setters must run before initOSS because it reads
        // the fields just written.
        String stsurl = config.getString("stsurl");
        String bucket = config.getString("bucket");
        String callbackurl = config.getString("callbackurl");
        String endpointurl = config.getString("endpointurl");
        mOssConfig.setBucketName(bucket);
        mOssConfig.setCallBackUrl(callbackurl);
        mOssConfig.setEndpointUrl(endpointurl);
        mOssConfig.setSTSUrl(stsurl);
        // Each call replaces mService with a new client, so the latest config wins.
        mService = initOSS(mOssConfig.mEndpointUrl, mOssConfig.mBucketName, mOssConfig.mSTSUrl);
        mService.setCallbackAddress(mOssConfig.mCallbackUrl);
    }

    @ReactMethod
    public void uploadFile(ReadableMap param) {
        String filename = param.getString("filename");
        String path = param.getString("path");
        // mService is only assigned in initOSSConfig, so calling this before it dereferences null.
        mService.asyncPutImage(filename, path);
    }

    @ReactMethod
    public void downloadFile(ReadableMap param) {
        String filename = param.getString("filename");
        // Like uploadFile, this needs initOSSConfig to have run.
        mService.asyncGetImage(filename);
    }

    public void uploadSuccess(String objectKey) {
        WritableMap copyData = Arguments.createMap();

        copyData.putInt("code", 200);
        copyData.putString("filekey", objectKey);

        // Emits on RCTNativeAppEventEmitter under the name "OSSModule", so JS listeners subscribe
        // to the module name and receive code 200 with the uploaded key in filekey.
        sendEvent(reactContext, this.getName(), copyData);
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Mutable holder for the endpoint, callback, STS and bucket strings; its fields are public and
     * read directly by initOSSConfig.
     */
    class OSSConfig{
        public OSSConfig(String endpoint, String callBackUrl, String stsUrl, String bucketName) {
            mEndpointUrl = endpoint;
            mCallbackUrl = callBackUrl;
            mSTSUrl = stsUrl;
            mBucketName = bucketName;
        }
        public void setEndpointUrl(String endpoint) {
            mEndpointUrl = endpoint;
        }
        public void setCallBackUrl(String callBackUrl) {
            mCallbackUrl = callBackUrl;
        }
        public void setSTSUrl(String stsUrl) {
            mSTSUrl = stsUrl;
        }
        public void setBucketName(String bucketName) {
            mBucketName = bucketName;
        }

        public String mEndpointUrl;
        public String mCallbackUrl;
        public String mSTSUrl;
        public String mBucketName;
    }
}
