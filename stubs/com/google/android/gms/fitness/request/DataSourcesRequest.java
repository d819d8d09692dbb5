// Stands in for Google Fit's DataSourcesRequest (com.google.android.gms.fitness.request), which no
// registry here serves: which data types and kinds of source a search for sources asks for.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSourcesRequest {

    public static class Builder {

        private final List<DataType> mDataTypes = new ArrayList<>();
        private final List<Integer> mDataSourceTypes = new ArrayList<>();

        public Builder setDataTypes(DataType... dataTypes) {
            mDataTypes.addAll(Arrays.asList(dataTypes));
            return this;
        }

        public Builder setDataSourceTypes(int... dataSourceTypes) {
            for (int type : dataSourceTypes) {
                mDataSourceTypes.add(type);
            }
            return this;
        }

        /**
         * Building with no data types set gives a request that finds no sources in this stub,
         * unlike Google Fit, whose builder throws IllegalStateException.
         */
        public DataSourcesRequest build() {
            return new DataSourcesRequest(this);
        }
    }

    private final List<DataType> mDataTypes;
    private final List<Integer> mDataSourceTypes;

    private DataSourcesRequest(Builder builder) {
        mDataTypes = builder.mDataTypes;
        mDataSourceTypes = builder.mDataSourceTypes;
    }

    public List<DataType> getDataTypes() {
        return mDataTypes;
    }

    public List<Integer> getDataSourceTypes() {
        return mDataSourceTypes;
    }
}
