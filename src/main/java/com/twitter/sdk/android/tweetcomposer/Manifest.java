/*
 * Holds one permission-name string constant, C2D_MESSAGE, inside a nested permission class.
 */
package com.twitter.sdk.android.tweetcomposer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.stylefree.otogami.permission.C2D_MESSAGE";
    }
}
