/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.tellalio.www.tellalio;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.tellalio.www.tellalio.permission.C2D_MESSAGE";
    }
}
