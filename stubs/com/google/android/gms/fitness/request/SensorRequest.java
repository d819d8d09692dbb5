// Stands in for Google Fit's SensorRequest (com.google.android.gms.fitness.request), which no
// registry here serves: the source to listen to and how often its points come.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public class SensorRequest {

    public static class Builder {

        private DataSource mDataSource;
        private long mSamplingRateMillis;

        public Builder setDataSource(DataSource dataSource) {
            mDataSource = dataSource;
            return this;
        }

        /** The source's own data type is the one delivered, so this adds nothing to it. */
        public Builder setDataType(DataType dataType) {
            return this;
        }

        public Builder setSamplingRate(long interval, TimeUnit unit) {
            mSamplingRateMillis = unit.toMillis(interval);
            return this;
        }

        /**
         * No check here; the real builder requires a data source or data type.
         */
        public SensorRequest build() {
            return new SensorRequest(this);
        }
    }

    private final DataSource mDataSource;
    private final long mSamplingRateMillis;

    private SensorRequest(Builder builder) {
        mDataSource = builder.mDataSource;
        mSamplingRateMillis = builder.mSamplingRateMillis;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public long getSamplingRate(TimeUnit unit) {
        return unit.convert(mSamplingRateMillis, TimeUnit.MILLISECONDS);
    }
}
