/*
 * Keeps the backup settings in a line-based tag file and reads a few facts from the database
 * through GenericDao. The constructor writes a default file when none exists. inserirConfiguracao
 * rewrites the whole file from a BackupConfig, and getConfiguracoes parses it back line by line
 * into a new BackupConfig. Each HORA line carries both a time and its FTP flag, and the FTP
 * password is stored through CryptoUtil.encrypt64 and restored with decrypt64. Each database
 * method opens its own GenericDao, runs one query and closes the connection before returning.
 */
package Backup;

import Conecxao.GenericDao;

import Util.CryptoUtil;
import Util.Funcoes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class BackupDao {

    /**
     * This is a relative path, so java.io.File resolves it against the process working directory;
     * every method here uses this same file.
     */
    private File localArquivoDB = new File("DB_AUTOBACKUP.ini");
    /**
     * Reassigned on each write by criaBancoPadrao and inserirConfiguracao rather than kept open
     * between calls.
     */
    private PrintWriter printWriter;

    /**
     * A failure while creating the default file is logged and shown in an error dialog instead of
     * thrown, so construction returns an object even when the file could not be written.
     */
    public BackupDao() {
        try {
            criaBancoPadrao();
        } catch (Exception ex) {
            Logger.getLogger(BackupDao.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Nao Foi Possivel Carregar Informações do DB_AUTOBACKUP.ini\n" + ex.getMessage(), "ACME BACKUP AUTOMATICO", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void criaBancoPadrao() throws Exception {
        // An existing file is left alone, so saved settings survive restarts. Only a missing file
        // gets the defaults: three times with FTP set to NAO, one folder, NUNCA for deletion days
        // and 3 backups to keep.
        if (!localArquivoDB.exists()) {
            StringBuilder xml = new StringBuilder();
            xml.append("<HORA>").append("09:00:00").append("</HORA>").append("<FTP>").append("NAO").append("</FTP>").append("\n");
            xml.append("<HORA>").append("15:00:00").append("</HORA>").append("<FTP>").append("NAO").append("</FTP>").append("\n");
            xml.append("<HORA>").append("17:30:00").append("</HORA>").append("<FTP>").append("NAO").append("</FTP>").append("\n");
            xml.append("<LOCAL>").append("C:\\Acme Softworks\\backup").append("</LOCAL>").append("\n");
            xml.append("<APAGAR_BACKUP_DIAS>").append("NUNCA").append("</APAGAR_BACKUP_DIAS>").append("\n");
            xml.append("<BACKUP_SEGURANCA_PARA_MANTER>").append("3").append("</BACKUP_SEGURANCA_PARA_MANTER>").append("\n");
            xml.append("<FTP_HOST>").append("").append("</FTP_HOST>").append("\n");
            xml.append("<FTP_PORTA>").append("").append("</FTP_PORTA>").append("\n");
            xml.append("<FTP_USUARIO>").append("").append("</FTP_USUARIO>").append("\n");
            xml.append("<FTP_SENHA>").append("").append("</FTP_SENHA>").append("\n");

            // PrintWriter(File) creates or truncates the file. println adds a separator after the
            // text's own final newline, leaving a blank last line that getConfiguracoes matches to
            // no tag.
            printWriter = new PrintWriter(localArquivoDB);
            printWriter.println(xml.toString());
            printWriter.close();
        }
    }

    /**
     * Replaces the file's content entirely; empty lists just produce no HORA or LOCAL lines.
     */
    public void inserirConfiguracao(BackupConfig backupConfig) throws Exception {
        FileWriter fileWriter = new FileWriter(localArquivoDB, false);
        printWriter = new PrintWriter(fileWriter);

        StringBuilder xml = new StringBuilder();
        for (BackupHorario h : backupConfig.getListaHorario()) {
            xml.append("<HORA>").append(h.getHorario()).append("</HORA>");
            xml.append("<FTP>").append(h.getFtp()).append("</FTP>");
            xml.append("\n");
        }

        for (BackupLocal l : backupConfig.getListaLocal()) {
            xml.append("<LOCAL>").append(l.getLocal()).append("</LOCAL>").append("\n");
        }

        xml.append("<APAGAR_BACKUP_DIAS>").append(backupConfig.getApagarBackupDias()).append("</APAGAR_BACKUP_DIAS>").append("\n");
        xml.append("<BACKUP_SEGURANCA_PARA_MANTER>").append(backupConfig.getBackupSegurancaParaManter()).append("</BACKUP_SEGURANCA_PARA_MANTER>").append("\n");

        xml.append("<FTP_HOST>").append(backupConfig.getFtpHost()).append("</FTP_HOST>").append("\n");
        xml.append("<FTP_PORTA>").append(backupConfig.getFtpPorta()).append("</FTP_PORTA>").append("\n");
        xml.append("<FTP_USUARIO>").append(backupConfig.getFtpUsuario()).append("</FTP_USUARIO>").append("\n");
        xml.append("<FTP_SENHA>").append(CryptoUtil.encrypt64(backupConfig.getFtpSenha())).append("</FTP_SENHA>").append("\n");

        // The writer opened above is closed before a second one opens the same file and
        // truncates it again.
        printWriter.close();
        printWriter = new PrintWriter(localArquivoDB);
        printWriter.println(xml.toString());
        printWriter.close();
    }

    /**
     * Each line is classified by the first tag name it contains, tested in this order, and blank
     * or unknown lines are skipped.
     */
    public BackupConfig getConfiguracoes() throws Exception {
        BackupConfig backup = new BackupConfig();

        // Create a buffered reader that facilitates reading input from the file
        BufferedReader br = new BufferedReader(new FileReader(localArquivoDB.getPath()));

        BackupHorario horario = null;
        while (br.ready()) {
            String linha = br.readLine();
            // HORA must be tested before the FTP_ tags, because a schedule line also contains FTP.
            // Its time and flag are cut out with Funcoes.entre between the given markers.
            if (linha.contains("HORA")) {
                horario = new BackupHorario();
                horario.setHorario(Funcoes.entre(linha, "<HORA>", "</HORA>"));
                horario.setFtp(Funcoes.entre(linha, "<FTP>", "</FTP>"));
                backup.getListaHorario().add(horario);
            } else if (linha.contains("LOCAL")) {
                BackupLocal local = new BackupLocal();
                // Single-tag values are taken by deleting the opening and closing tag text, so
                // "<LOCAL>D:\dados</LOCAL>" yields "D:\dados".
                String replace = linha.replace("<LOCAL>", "").replace("</LOCAL>", "");
                local.setLocal(replace);
                backup.getListaLocal().add(local);
            } else if (linha.contains("APAGAR_BACKUP_DIAS")) {
                String replace = linha.replace("<APAGAR_BACKUP_DIAS>", "").replace("</APAGAR_BACKUP_DIAS>", "");
                backup.setApagarBackupDias(replace);
            } else if (linha.contains("BACKUP_SEGURANCA_PARA_MANTER")) {
                String replace = linha.replace("<BACKUP_SEGURANCA_PARA_MANTER>", "").replace("</BACKUP_SEGURANCA_PARA_MANTER>", "");
                backup.setBackupSegurancaParaManter(replace);
            } else if (linha.contains("FTP_HOST")) {
                String replace = linha.replace("<FTP_HOST>", "").replace("</FTP_HOST>", "");
                backup.setFtpHost(replace);
            } else if (linha.contains("FTP_PORTA")) {
                String replace = linha.replace("<FTP_PORTA>", "").replace("</FTP_PORTA>", "");
                backup.setFtpPorta(replace);
            } else if (linha.contains("FTP_USUARIO")) {
                String replace = linha.replace("<FTP_USUARIO>", "").replace("</FTP_USUARIO>", "");
                backup.setFtpUsuario(replace);
            } else if (linha.contains("FTP_SENHA")) {
                String replace = linha.replace("<FTP_SENHA>", "").replace("</FTP_SENHA>", "");

                // A blank password, as in the default file, is kept as it is instead of being
                // passed to decrypt64.
                if (replace.trim().length() != 0) {
                    replace = CryptoUtil.decrypt64(replace);
                }

                backup.setFtpSenha(replace);
            }
        }

        br.close();

        return backup;
    }

    /**
     * Collects the first column of every row returned by SHOW TABLES, which is each table name.
     */
    public List<String> getListaTabela() throws Exception {
        List<String> lista = new ArrayList<String>();
        GenericDao genericDao = new GenericDao();
        PreparedStatement stmt = genericDao.getConnection().prepareStatement("show tables");
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
            lista.add(rs.getString(1));
        }
        rs.close();
        stmt.close();
        genericDao.fechaConexao();
        return lista;
    }

    public String getNomeEmpresa() throws Exception {
        String empresa = "";
        GenericDao genericDao = new GenericDao();
        // Only the first row of empresa is read; when the table has no rows, the method returns an
        // empty string.
        PreparedStatement stmt = genericDao.getConnection().prepareStatement("select fantasia from empresa limit 0,1;");
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            empresa = rs.getString("fantasia");
        }
        rs.close();
        stmt.close();
        genericDao.fechaConexao();
        return empresa;
    }

    public String getCnpjEmpresa() throws Exception {
        String empresa = "";
        GenericDao genericDao = new GenericDao();
        // The query strips dots, dashes and slashes, so a stored "12.345.678/0001-90" comes back
        // as "12345678000190".
        PreparedStatement stmt = genericDao.getConnection().prepareStatement("SELECT REPLACE(REPLACE(REPLACE(cnpj, '.', ''), '-', ''), '/', '') AS cnpj FROM empresa LIMIT 0,1;");
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            empresa = rs.getString("cnpj");
        }
        rs.close();
        stmt.close();
        genericDao.fechaConexao();
        return empresa;
    }

}
