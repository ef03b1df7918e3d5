package com.assaabloy.shared.dsr.database.migration.common.api;

/**
 * 
 * The interface <BaseQueryManager>. 
 */
public interface BaseQueryManager {

    /**
     * <get query to fetch table data>.
     *
     * @param tableName the table name
     * @return the string
     */
    String getQueryToFetchTableData(String tableName);

}
