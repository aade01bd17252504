package com.ixmevex.kiker.page.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * The app's own copy of a Facebook login result: the token and permission sets of the SDK result
 * plus the profile values read after login.
 */
public class LoginResult {
    private final AccessToken accessToken;
    public final Set<String> recentlyGrantedPermissions;
    public final Set<String> recentlyDeniedPermissions;

    public String userName;
    public String birthday;
    public String email;
    public String headUrl;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
        this.recentlyDeniedPermissions = recentlyDeniedPermissions;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
