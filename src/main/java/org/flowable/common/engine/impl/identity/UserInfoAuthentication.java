/*
 * Keeps one map of the current user's info per thread. The getter returns null on a thread that
 * never set one.
 */
package org.flowable.common.engine.impl.identity;

import java.util.Map;

/**
 * The current user's info, bound to the thread.
 */
public class UserInfoAuthentication {

    private static final ThreadLocal<Map> AUTHENTICATED_USER_INFO = new ThreadLocal<>();

    public static void setAuthenticatedUserId(Map userInfo) {
        AUTHENTICATED_USER_INFO.set(userInfo);
    }

    public static Map getAuthenticatedUserId() {
        return AUTHENTICATED_USER_INFO.get();
    }
}
