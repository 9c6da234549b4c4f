/*
 * Holds the custom permission name that the app declares, under the package's own prefix.
 */
package br.com.solnonia.aacpadroeira;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.solnonia.aacpadroeira.permission.C2D_MESSAGE";
    }
}
