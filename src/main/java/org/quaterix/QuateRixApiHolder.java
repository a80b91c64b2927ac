/*
 * Static holder for the process-wide QuateRixApi and executor pool. Both are null until set, each
 * setter replaces the previous value, and CommonResources.getQuateRixApi reads the api from here.
 */
package org.quaterix;

import org.quaterix.tcp.InternalExecutorApi;

public class QuateRixApiHolder {

    private static QuateRixApi api;

    private static InternalExecutorApi pool;

    public static QuateRixApi getApi() {
        return api;
    }

    public static void setApi(QuateRixApi api) {
        QuateRixApiHolder.api = api;
    }

    public static InternalExecutorApi getPool() {
        return pool;
    }

    public static void setPool(InternalExecutorApi pool) {
        QuateRixApiHolder.pool = pool;
    }
}
