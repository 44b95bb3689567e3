package com.lantevel.lagutiktok;

/** What a screen holds of its connection to the cache service; it needs no members. */
public interface CacheServiceHandle {
}
