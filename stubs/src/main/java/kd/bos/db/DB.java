/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the database, here H2 (system property cvp.stub.db,
 * default an in-memory database). On first use it creates the tables of every entity in the schemas
 * (/schema/cvp.schema of the product, /schema/bos.schema of the platform) and runs /schema/bos-data.sql.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

public class DB {

    private static Connection shared;
    private static final ThreadLocal<Connection> TX_CONNECTION = new ThreadLocal<>();

    public static synchronized Connection connection() {
        Connection tx = TX_CONNECTION.get();
        if (tx != null) {
            return tx;
        }
        if (shared == null) {
            shared = open();
            init(shared);
        }
        return shared;
    }

    /** Opens a connection of its own for a transaction (see kd.bos.db.tx.TX). */
    public static Connection txOpen() {
        connection();
        return open();
    }

    public static Connection txCurrent() {
        return TX_CONNECTION.get();
    }

    public static void txSet(Connection conn) {
        if (conn == null) {
            TX_CONNECTION.remove();
        } else {
            TX_CONNECTION.set(conn);
        }
    }

    private static Connection open() {
        try {
            return DriverManager.getConnection(System.getProperty("cvp.stub.db", "jdbc:h2:mem:cvp;DB_CLOSE_DELAY=-1"), "sa", "");
        } catch (SQLException e) {
            throw new KDBizException("数据库连接失败：" + e.getMessage());
        }
    }

    private static void init(Connection conn) {
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS t_stub_id START WITH 100001");
            for (MainEntityType type : EntityMetadataCache.allTypes()) {
                st.execute(String.format("CREATE TABLE IF NOT EXISTS %s (%s %s PRIMARY KEY)", type.getTable(),
                        type.getPkColumn(), type.isStringPk() ? "VARCHAR(100)" : "BIGINT"));
                for (FieldProp f : type.getFields()) {
                    st.execute(String.format("ALTER TABLE %s ADD COLUMN IF NOT EXISTS %s %s", type.getTable(), f.getColumn(), f.sqlType()));
                }
            }
            try (InputStream in = DB.class.getResourceAsStream("/schema/bos-data.sql")) {
                if (in != null) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\\n")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        } catch (SQLException | IOException e) {
            throw new KDBizException("数据库初始化失败：" + e.getMessage());
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDBizException("SQL执行失败：" + e.getMessage());
        }
    }

    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
        return ps;
    }

    public static long genLongId(String tableOrEntity) {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR t_stub_id")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new KDBizException("生成主键失败：" + e.getMessage());
        }
    }

    public static long[] genLongIds(String tableOrEntity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(tableOrEntity);
        }
        return ids;
    }
}
