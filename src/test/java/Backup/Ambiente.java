/*
 * Provides shared setup for the tests in this package: a single lazily built window with the
 * database session loaded, helpers that open a connection per SQL call, a lookup for uploaded
 * files and a local FTP server started once. tela and iniciaFtp are synchronized and guarded so
 * their setup runs only once per test run.
 */
package Backup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Conecxao.GenericDao;

import Util.Funcoes;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Test support: the session read from the project's rede.txt, one open window, SQL for the tests'
 * own rows, and an FTP server (user backup, password segredo) whose files lie in raizFtp.
 */
class Ambiente {

    static final File raizFtp = new File("ftp-raiz").getAbsoluteFile();
    static int portaFtp;
    private static BackupTela tela;

    /**
     * Copies rede.txt from the basedir property into the working folder and loads it, resets the
     * empresa table to one row, and writes a default BackupConfig to the ini, then builds the
     * window on the event thread without showing it and exposes it through BackupTela.tela for the
     * code that logs to its areas.
     */
    static synchronized BackupTela tela() throws Exception {
        if (tela == null) {
            Files.copy(Paths.get(System.getProperty("basedir"), "rede.txt"), Paths.get("rede.txt"), StandardCopyOption.REPLACE_EXISTING);
            assertTrue(Funcoes.getRedeTxt());
            sql("DELETE FROM empresa", "INSERT INTO empresa (fantasia, cnpj) VALUES ('Empresa Teste', '12.345.678/0001-90')");
            new BackupDao().inserirConfiguracao(new BackupConfig());
            SwingUtilities.invokeAndWait(() -> tela = new BackupTela());
            BackupTela.tela = tela;
        }
        return tela;
    }

    /**
     * Runs every command on one statement, then closes the connection.
     */
    static void sql(String... comandos) throws Exception {
        GenericDao dao = new GenericDao();
        try (Statement stmt = dao.getConnection().createStatement()) {
            for (String comando : comandos) {
                stmt.execute(comando);
            }
        }
        dao.fechaConexao();
    }

    /**
     * Returns the first column of the first row, or null for no rows; the connection is closed in
     * finally, even when the query fails.
     */
    static String consulta(String sql) throws Exception {
        GenericDao dao = new GenericDao();
        try (Statement stmt = dao.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        } finally {
            dao.fechaConexao();
        }
    }

    /** The file of that name on the FTP server, in whatever folder the program sent it to. */
    static File remoto(String nome) throws Exception {
        // get throws NoSuchElementException when no file of that name exists, which fails the
        // calling test.
        try (Stream<Path> arquivos = Files.walk(raizFtp.toPath())) {
            return arquivos.filter(p -> p.getFileName().toString().equals(nome)).findFirst().get().toFile();
        }
    }

    /**
     * portaFtp stays 0 until the server is set up, so later calls return at once.
     */
    static synchronized void iniciaFtp() throws Exception {
        if (portaFtp != 0) {
            return;
        }
        raizFtp.mkdirs();
        // Binding port 0 lets the system pick a free port; the socket is closed so the FTP
        // listener can bind it.
        try (ServerSocket livre = new ServerSocket(0)) {
            portaFtp = livre.getLocalPort();
        }
        FtpServerFactory fabrica = new FtpServerFactory();
        ListenerFactory ouvinte = new ListenerFactory();
        ouvinte.setServerAddress("127.0.0.1");
        ouvinte.setPort(portaFtp);
        fabrica.addListener("default", ouvinte.createListener());
        BaseUser usuario = new BaseUser();
        usuario.setName("backup");
        usuario.setPassword("segredo");
        usuario.setHomeDirectory(raizFtp.getPath());
        // Write permission lets the client upload and make folders under raizFtp.
        usuario.setAuthorities(Collections.singletonList(new WritePermission()));
        fabrica.getUserManager().save(usuario);
        fabrica.createServer().start();
    }
}
