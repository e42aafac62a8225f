/*
 * Stand-in for android-market-api (a store sign-in, not served by any registry): the request and
 * response types that the app names.
 */
package com.gc.android.market.api.model;

public final class Market {

    public static final class ResponseContext {
    }

    public static final class AppsResponse {
        public int getAppCount() {
            return 0;
        }
    }

    public static final class AppsRequest {
        final Builder mBuilder;

        AppsRequest(Builder builder) {
            mBuilder = builder;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            String mQuery;
            long mStartIndex;
            int mEntriesCount;
            boolean mWithExtendedInfo;

            public Builder setQuery(String query) {
                mQuery = query;
                return this;
            }

            public Builder setStartIndex(long startIndex) {
                mStartIndex = startIndex;
                return this;
            }

            public Builder setEntriesCount(int count) {
                mEntriesCount = count;
                return this;
            }

            public Builder setWithExtendedInfo(boolean withExtendedInfo) {
                mWithExtendedInfo = withExtendedInfo;
                return this;
            }

            public AppsRequest build() {
                return new AppsRequest(this);
            }
        }
    }
}
