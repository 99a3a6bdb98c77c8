/*
 * MyBatis calls setNonNullParameter only for non-null values, and the getNullableResult overloads
 * for reads by column name, column index or stored-procedure output; all three reads share one
 * null-safe conversion.
 */
package com.calmevo.gpd;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.joda.time.LocalDateTime;

// Maps joda LocalDateTime to SQL TIMESTAMP for MyBatis (see db/mybatis-config.xml)
public class LocalDateTimeTypeHandler extends BaseTypeHandler<LocalDateTime> {
    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, LocalDateTime parameter, JdbcType jdbcType) throws SQLException {
        // toDate reads the local fields in the JVM default time zone, and fromDateFields reads
        // them back the same way, so a value round-trips unchanged while that zone stays the same.
        ps.setTimestamp(i, new Timestamp(parameter.toDate().getTime()));
    }

    @Override
    public LocalDateTime getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toLocalDateTime(rs.getTimestamp(columnName));
    }

    @Override
    public LocalDateTime getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toLocalDateTime(rs.getTimestamp(columnIndex));
    }

    @Override
    public LocalDateTime getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return toLocalDateTime(cs.getTimestamp(columnIndex));
    }

    private static LocalDateTime toLocalDateTime(Timestamp ts) {
        return ts == null ? null : LocalDateTime.fromDateFields(ts);
    }
}
