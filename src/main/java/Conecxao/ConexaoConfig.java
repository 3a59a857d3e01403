/*
 * Holds the rede.txt connection values as plain strings, including the port, which GenericDao
 * joins into the JDBC URL text. terminal_tipo and id_empresa_padrao are stored through their
 * setters but have no getters.
 */
package Conecxao;

/**
 * The database connection read from rede.txt by Funcoes.getRedeTxt.
 */
public class ConexaoConfig {

    private String ip;
    private String porta;
    private String database;
    private String usuario;
    private String senha;
    private String terminal_tipo;
    private String id_empresa_padrao;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPorta() {
        return porta;
    }

    public void setPorta(String porta) {
        this.porta = porta;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public void setTerminal_tipo(String terminal_tipo) {
        this.terminal_tipo = terminal_tipo;
    }

    public void setId_empresa_padrao(String id_empresa_padrao) {
        this.id_empresa_padrao = id_empresa_padrao;
    }

}
