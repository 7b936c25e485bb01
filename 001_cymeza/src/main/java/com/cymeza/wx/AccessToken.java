/*
 * Holds an app's credentials together with an issued access token, its lifetime and its expiry
 * instant, all fixed at construction. Identity is the appId and appSecret pair alone, so two
 * instances for the same app compare equal even when their tokens differ.
 */
package com.cymeza.wx;

import java.util.Calendar;
import java.util.Objects;

public class AccessToken {

    private String appId;
    private String appSecret;
    private String accessToken;
    private Integer expiresIn;
    private Calendar expiresDate;

    public AccessToken(String appId, String appSecret, String accessToken, Integer expiresIn, Calendar expiresDate) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.expiresDate = expiresDate;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public Calendar getExpiresDate() {
        return expiresDate;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also returns false for null.
        if (!(obj instanceof AccessToken)) {
            return false;
        }

        AccessToken other = (AccessToken) obj;
        // Token and expiry fields are ignored. This instance's appId and appSecret must be
        // non-null, or equals throws NullPointerException.
        return this.appId.equals(other.appId)
                && this.appSecret.equals(other.appSecret);
    }

    @Override
    public int hashCode() {
        // Only appId feeds the hash, which stays consistent with equals. A null appId hashes as 0,
        // giving 79 * 7 = 553.
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.appId);
        return hash;
    }
}
