/*
 * Stand-in for android-market-api (a store sign-in, not served by any registry). No store account
 * can sign in here: login always refuses, and a session that is not signed in sends nothing.
 */
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;

public class MarketSession {

    public interface Callback<T> {
        void onResult(Market.ResponseContext context, T response);
    }

    public static class RequestContext {
        String mAndroidId;

        public void setAndroidId(String androidId) {
            mAndroidId = androidId;
        }
    }

    private final RequestContext mContext = new RequestContext();

    public void login(String email, String password) {
        throw new IllegalStateException("store sign-in refused: no store account can sign in here");
    }

    public RequestContext getContext() {
        return mContext;
    }

    public void append(Market.AppsRequest request, Callback<Market.AppsResponse> callback) {
        throw new IllegalStateException("not signed in to the store");
    }

    public void flush() {
        throw new IllegalStateException("not signed in to the store");
    }
}
