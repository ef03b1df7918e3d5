package com.assaabloy.shared.dsr.database.migration.common.api;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The interface <ResultSetExtractor>.
 *
 * @param <T> the generic type
 */
public interface ResultSetExtractor<T> {

    /**
     * <extract data>.
     *
     * @param rs the rs
     * @return object
     * @throws SQLException sql exception
     */
    T extractData(ResultSet rs) throws SQLException;
}
