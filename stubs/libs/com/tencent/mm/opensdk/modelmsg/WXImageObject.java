// Stand-in for the WeChat OpenSDK (not available here): the WeChat app is absent.
package com.tencent.mm.opensdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;
}
