/*
 * Constants holding the names of two custom permissions declared under the app's package.
 */
package org.welnotec.org.messenger;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.welnotec.org.messenger.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "org.welnotec.org.messenger.permission.MAPS_RECEIVE";
    }
}
