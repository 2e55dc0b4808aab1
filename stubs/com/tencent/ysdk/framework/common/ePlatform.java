// Stand-in for YSDK's platforms; a login record carries the ordinal, which matches the
// game's codes 1, 2 and 3.
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    None, Guest, QQ, WX
}
