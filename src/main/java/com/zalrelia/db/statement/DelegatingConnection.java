/*
 * Forwards the JDBC connection calls of the wrapped connection to the JdbcConnection held as its
 * adapter, looking through a QueryRequest wrapper when the adapter is one. Every forwarding method
 * first calls getAdapter, so each sees the same unwrapped adapter. When it is null, the getters
 * and statement factories return null and the void methods do nothing. A non-null adapter that is
 * not a JdbcConnection fails the cast with a ClassCastException.
 */
package com.zalrelia.db.statement;

import com.zalrelia.db.WrappedConnection;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.adapter.AdapterException;
import com.zalrelia.adapter.jdbc.JdbcConnection;
import com.zalrelia.adapter.jdbc.QueryRequest;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * <p>Title: DelegatingConnection</p>
 * <p>描述：处理WrappedConnection的代理机制</p>
 */

public class DelegatingConnection extends WrappedConnection {

  public void finalize() {
    super.finalize();
  }

  /**
   * Reads the adapter after unwrapping a QueryRequest; returns null when there is no
   * adapter.
   */
  public final String getUrl() {
    JdbcConnection jdbc = null;
    if ( (jdbc = (JdbcConnection) getAdapter()) != null) {
      return jdbc.getUrl();
    }
    return null;
  }

  public final void setUrl(String url) {
    JdbcConnection jdbc = null;
    if ( (jdbc = (JdbcConnection) getAdapter()) != null) {
      jdbc.setUrl(url);
    }
  }

  /**
   * Only the outer QueryRequest is unwrapped here, and its own getAdapter result is returned as it
   * is.
   */
  public final Adapter getAdapter() {
    Adapter adapter = null;
    if ( (adapter = super.getAdapter()) instanceof QueryRequest) {
      return ( (QueryRequest) adapter).getAdapter();
    }
    return adapter;
  }

  public final String getUser() {
    JdbcConnection jdbc = null;
    if ( (jdbc = (JdbcConnection) getAdapter()) != null) {
      return jdbc.getUser();
    }
    return null;
  }

  public final void closeResource() throws AdapterException {
    JdbcConnection jdbc = null;
    if ( (jdbc = (JdbcConnection) getAdapter()) != null) {
      jdbc.closeResource();
    }
  }

  public final Statement createStatement() throws SQLException {
    JdbcConnection jdbc = null;
    if ( (jdbc = (JdbcConnection) getAdapter()) != null) {
      return jdbc.createStatement();
    }
    return null;
  }

  /**
   * Returns null rather than throwing when there is no adapter, so the result must be checked for
   * null before use.
   */
  public final PreparedStatement prepareStatement(String query) throws
      SQLException {
    JdbcConnection jdbc = null;
    if ( (jdbc = (JdbcConnection) getAdapter()) != null) {
      return jdbc.prepareStatement(query);
    }
    return null;
  }

  public final CallableStatement prepareCall(String query) throws SQLException {
    JdbcConnection jdbc = null;
    if ( (jdbc = (JdbcConnection) getAdapter()) != null) {
      return jdbc.prepareCall(query);
    }
    return null;
  }

  /**
   * The inherited properties are filled first and the adapter's afterwards, so the adapter writes
   * last into the same Properties object.
   */
  public void fillProperties(Properties property) {
    super.fillProperties(property);
    JdbcConnection jdbc = null;
    if ( (jdbc = (JdbcConnection) getAdapter()) != null) {
      jdbc.fillProperties(property);
    }
  }

}
