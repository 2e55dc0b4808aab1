// Stand-in for YSDK's wake-up result: 3301 no local login, 3302 the same account, 3303 another.
package com.tencent.ysdk.module.user;

public class WakeupRet {
    public int flag;
}
