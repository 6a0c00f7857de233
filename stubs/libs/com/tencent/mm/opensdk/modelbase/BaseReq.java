// Stand-in for the WeChat OpenSDK (not available here): the WeChat app is absent.
package com.tencent.mm.opensdk.modelbase;

/** Common base of the requests handed to IWXAPI.sendReq. */
public abstract class BaseReq {
    public String transaction;
}
