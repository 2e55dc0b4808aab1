// Stand-in for YSDK's login record: flag 0 for a login, the account and its tokens.
package com.tencent.ysdk.module.user;

public class UserLoginRet {
    public int flag;
    public int platform;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public String access_token = "";
    public String pay_token = "";
    public String refresh_token = "";

    public String getRegChannel() {
        return "00000000";
    }

    public int getUserType() {
        return 0;
    }

    public int getLoginType() {
        return 0;
    }

    public String getAccessToken() {
        return access_token;
    }

    public String getPayToken() {
        return pay_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    @Override
    public String toString() {
        return "UserLoginRet flag=" + flag + " platform=" + platform + " open_id=" + open_id;
    }
}
