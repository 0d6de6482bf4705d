package com.jalnotor.rt.ace.app;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This is the main class for querying a 
 * SQL database and retrieving a dataset.
 */

public class QueryArchive extends ACEBase {
	
	Statement stmt = null;

	ResultSet rest = null;
	
	public QueryArchive (Connection con, String sql) throws SQLException {
		if (con == null) throw new SQLException("No Connection Found");
		stmt = con.createStatement();
		try {
			rest = stmt.executeQuery(sql);
		} catch (SQLException e) {
			stmt.close();
			throw e;
		}
	}
	
	public ResultSet getResultSet() throws SQLException {
		if (rest == null) throw new SQLException("ResultSet is null");
		return rest;
	}
}
