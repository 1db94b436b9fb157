// Stand-in for the Tencent Weibo SDK: the body of a successful API call.
package com.tencent.weibo.sdk.android.model;

public class ModelResult {
    private final Object obj;

    public ModelResult(Object obj) {
        this.obj = obj;
    }

    public Object getObj() {
        return obj;
    }
}
