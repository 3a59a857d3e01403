/*
 * Holds one backup destination folder, filled from a LOCAL line by BackupDao. localDistribuido
 * starts empty while local and empresa start null, and BackupDao sets only local.
 */
package Backup;

public class BackupLocal {

    private String local;
    private String localDistribuido = "";
    private String empresa;

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getLocalDistribuido() {
        return localDistribuido;
    }

    public void setLocalDistribuido(String localDistribuido) {
        this.localDistribuido = localDistribuido;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

}
