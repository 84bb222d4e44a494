package com.zalrelia.db.statement;

import com.zalrelia.net.ConnectionException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class CloseableStatement extends DelegatingConnection {

  protected PreparedStatement statement;

  public void finalize() {
    super.finalize();
    this.statement = null;
  }

  public abstract void prepare(String query) throws SQLException;

  /**
   * The statement is closed first; if that fails, only its message is kept in the
   * ConnectionException after super.close has run.
   */
  public final void close() throws ConnectionException {
    try {
      if (this.statement != null) {
        this.statement.close();
      }
    }
    catch (Exception exception) {
      throw new ConnectionException(exception.getMessage());
    }
    finally {
      super.close();
    }
  }

}
