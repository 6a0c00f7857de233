// Stand-in for the Weibo share SDK (not available here): the Weibo app is absent.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
    public String text;
}
