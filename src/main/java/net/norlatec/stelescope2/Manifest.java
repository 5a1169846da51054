/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package net.norlatec.stelescope2;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "net.norlatec.stelescope2.permission.C2D_MESSAGE";
    }
}
