/*
 * Replacement (stubs/): okhttputils' cache modes. DEFAULT follows plain HTTP; no response cache is kept.
 */
package com.lzy.okhttputils.cache;

public enum CacheMode {
    DEFAULT
}
