/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): transactions.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class TX {

    public static TXHandle requiresNew() {
        Connection previous = DB.txCurrent();
        Connection conn = DB.txOpen();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDBizException("开启事务失败：" + e.getMessage());
        }
        DB.txSet(conn);
        return new TXHandle(conn, previous);
    }

    static void restore(Connection previous) {
        DB.txSet(previous);
    }
}
