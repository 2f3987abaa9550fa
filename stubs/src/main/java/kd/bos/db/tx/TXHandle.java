/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction on its own connection; committed on
 * close unless marked for rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDBizException;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private final Connection previous;
    private boolean rollback;

    TXHandle(Connection connection, Connection previous) {
        this.connection = connection;
        this.previous = previous;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDBizException("事务结束失败：" + e.getMessage());
        } finally {
            TX.restore(previous);
        }
    }
}
