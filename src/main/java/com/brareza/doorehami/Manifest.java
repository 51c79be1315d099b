/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.brareza.doorehami;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brareza.doorehami.permission.C2D_MESSAGE";
    }
}
