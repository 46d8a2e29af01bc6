/*
 * Holds an OSSModule and forwards upload-success object keys to it.
 */
package cn.raltalix.alioss;

public class Result {
    public Result(OSSModule module) {
        mModule = module;
    }

    public void uploadSuccess(String objectKey) {
        mModule.uploadSuccess(objectKey);
    }

    private OSSModule mModule;
}
