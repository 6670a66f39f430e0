/*
 * Holds the name of the C2D_MESSAGE permission as a constant string.
 */
package com.ralnotor.troposphere.fpnb;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralnotor.troposphere.fpnb.permission.C2D_MESSAGE";
    }
}
