/* Stand-in for the WeChat pay SDK (a billing service); it never reports a payment by itself. */
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}
