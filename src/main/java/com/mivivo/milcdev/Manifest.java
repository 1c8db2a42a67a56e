package com.mivivo.milcdev;

public final class Manifest {
    public static final class permission {
        /**
         * This is a plain string, and its package part differs from com.mivivo.milcdev.
         */
        public static final String C2D_MESSAGE="com.mivivo.milc4kakao.permission.C2D_MESSAGE";
    }
}
