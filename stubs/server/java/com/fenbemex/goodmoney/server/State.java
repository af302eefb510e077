/*
 * Replacement (stubs/server): the back end's state, read from the seed file and changed by requests.
 */
package com.fenbemex.goodmoney.server;

import java.util.ArrayList;
import java.util.List;

public class State {

    /** The installable app packages, one per type ("1" = Android). */
    public List<Package> packages = new ArrayList<Package>();

    public static class Package {
        public String type;
        public String version;
        public String packagePath;
    }
}
