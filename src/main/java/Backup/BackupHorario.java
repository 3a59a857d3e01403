/*
 * Pairs one scheduled time with its FTP flag text, as stored on a single HORA line.
 */
package Backup;

public class BackupHorario {

    private String horario="";
    private String ftp="";

    public String getHorario() {
        return horario;
    }

    public void setHorario(String horario) {
        this.horario = horario;
    }

    public String getFtp() {
        return ftp;
    }

    public void setFtp(String ftp) {
        this.ftp=ftp;
    }

}
