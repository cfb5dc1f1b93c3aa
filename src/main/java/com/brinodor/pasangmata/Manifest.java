/*
 * Declares the app-specific push message permission name as a constant.
 */
package com.brinodor.pasangmata;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brinodor.pasangmata.permission.C2D_MESSAGE";
    }
}
