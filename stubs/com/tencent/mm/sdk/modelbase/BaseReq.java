package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK (which can't be had): a request that the app sends to WeChat.
 * Only the members that the app uses.
 */
public abstract class BaseReq {
}
