/*
 * Holds the backup settings that BackupDao writes to and reads back from DB_AUTOBACKUP.ini: the
 * schedule entries, the destination folders, retention values and FTP connection details, all kept
 * as strings. Every field starts as an empty string or an empty list, so a new object can be
 * written out without producing null text. The list setters store the given list itself, and the
 * getters return that same list. getConfiguracoes relies on this when it appends entries through
 * getListaHorario().add and getListaLocal().add.
 */
package Backup;

import java.util.ArrayList;

public class BackupConfig {

    private ArrayList<BackupLocal> listaLocal = new ArrayList<BackupLocal>();
    private ArrayList<BackupHorario> listaHorario = new ArrayList<BackupHorario>();
    /**
     * Kept as raw text from the file. The default file stores NUNCA here and 3 in
     * backupSegurancaParaManter, and neither value is parsed as a number in this class.
     */
    private String apagarBackupDias = "";
    private String backupSegurancaParaManter = "";
    private String ftpHost = "";
    private String ftpPorta = "";
    private String ftpUsuario = "";
    private String ftpSenha = "";

    public ArrayList<BackupLocal> getListaLocal() {
        return listaLocal;
    }

    public void setListaLocal(ArrayList<BackupLocal> listaLocal) {
        this.listaLocal = listaLocal;
    }

    public ArrayList<BackupHorario> getListaHorario() {
        return listaHorario;
    }

    public void setListaHorario(ArrayList<BackupHorario> listaHorario) {
        this.listaHorario = listaHorario;
    }

    public String getApagarBackupDias() {
        return apagarBackupDias;
    }

    public void setApagarBackupDias(String apagarBackupDias) {
        this.apagarBackupDias = apagarBackupDias;
    }

    public String getBackupSegurancaParaManter() {
        return backupSegurancaParaManter;
    }

    public void setBackupSegurancaParaManter(String backupsSegurancaParaManter) {
        this.backupSegurancaParaManter = backupsSegurancaParaManter;
    }

    public String getFtpHost() {
        return ftpHost;
    }

    public void setFtpHost(String ftpHost) {
        this.ftpHost = ftpHost;
    }

    public String getFtpPorta() {
        return ftpPorta;
    }

    public void setFtpPorta(String ftpPorta) {
        this.ftpPorta = ftpPorta;
    }

    public String getFtpUsuario() {
        return ftpUsuario;
    }

    public void setFtpUsuario(String ftpUsuario) {
        this.ftpUsuario = ftpUsuario;
    }

    public String getFtpSenha() {
        return ftpSenha;
    }

    public void setFtpSenha(String ftpSenha) {
        this.ftpSenha = ftpSenha;
    }

}
