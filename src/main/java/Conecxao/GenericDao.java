/*
 * Keeps one JDBC connection per instance, opened when first needed, built from the session's
 * ConexaoConfig.
 */
package Conecxao;

import SessaoAberta.SessaoAberta;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * A JDBC connection to the MySQL/MariaDB database that the open session's ConexaoConfig names.
 */
public class GenericDao {

    private Connection connection;

    public Connection getConnection() throws Exception {
        if (connection == null || connection.isClosed()) {
            ConexaoConfig config = SessaoAberta.getConexaoConfig();
            connection = DriverManager.getConnection("jdbc:mysql://" + config.getIp() + ":" + config.getPorta() + "/" + config.getDatabase(),
                    config.getUsuario(), config.getSenha());
        }
        return connection;
    }

    /**
     * Safe to call before any connection exists; getConnection can reopen afterwards.
     */
    public void fechaConexao() throws Exception {
        if (connection != null) {
            connection.close();
        }
    }
}
