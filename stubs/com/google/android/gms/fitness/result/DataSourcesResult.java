// Stands in for Google Fit's DataSourcesResult (com.google.android.gms.fitness.result), which no
// registry here serves: the sources a search found.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class DataSourcesResult {

    private final List<DataSource> mDataSources;

    public DataSourcesResult(List<DataSource> dataSources) {
        mDataSources = dataSources;
    }

    public List<DataSource> getDataSources(DataType dataType) {
        List<DataSource> sources = new ArrayList<>();
        for (DataSource source : mDataSources) {
            if (source.getDataType() == dataType) {
                sources.add(source);
            }
        }
        return sources;
    }
}
