/*
 * Holds permission name strings as constants under Manifest.permission, so code can refer to them
 * without repeating the literals.
 */
package com.elvoria.gruvr.v11;

public final class Manifest {
    public static final class permission {


        public static final String RECEIVE_ADM_MESSAGE = "com.alphamedia.wmbdam.permission.RECEIVE_ADM_MESSAGE";

        public static final String C2D_MESSAGE = "com.alphamedia.wmbdam.permission.C2D_MESSAGE";

        public static final String UA_DATA = "com.alphamedia.wmbdam.permission.UA_DATA";
    }
}
