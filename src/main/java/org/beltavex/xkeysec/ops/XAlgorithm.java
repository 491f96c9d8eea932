/*
 * A shared registry of algorithm objects: addXAlgorithm files one instance under its name, its
 * namespace URI and each compatible URI, and getXAlgorithm looks up any of these keys. A later
 * registration under the same key replaces the earlier one. An algorithm must be added before it
 * can be found.
 */
package org.beltavex.xkeysec.ops;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public abstract class XAlgorithm {
    private static Hashtable algs = new Hashtable();

    public abstract String getName();

    public abstract String getNamespaceURI();

    public abstract String[] getCompatibleNamespaceURIs();

    /**
     * Lookup returns what this gives; the base returns the registered object itself, so every
     * caller shares one instance and its engine stacks.
     */
    public XAlgorithm getInstance() {
        return this;
    }

    public static void addXAlgorithm(XAlgorithm xalg) {
        algs.put(xalg.getNamespaceURI(), xalg);
        algs.put(xalg.getName(), xalg);

        String[] as = xalg.getCompatibleNamespaceURIs();
        if (as != null) {
            for (int i = 0; i < as.length; i++)
                algs.put(as[i], xalg);
        }
    }

    /**
     * An unknown key throws NoSuchAlgorithmException with the key as its message; a null key makes
     * Hashtable throw NullPointerException.
     */
    public final static XAlgorithm getXAlgorithm(String strKey)
            throws NoSuchAlgorithmException {
        XAlgorithm xalg = (XAlgorithm) algs.get(strKey);

        if (xalg == null) {
            throw new NoSuchAlgorithmException(strKey);
        }

        return xalg.getInstance();
    }
}
