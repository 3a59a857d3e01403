package SessaoAberta;

import Conecxao.ConexaoConfig;

/**
 * The open session: the connection read from rede.txt, used by the DAOs and the backups.
 */
public class SessaoAberta {

    /**
     * Null until Funcoes.getRedeTxt succeeds. A failed read leaves the previous object in place.
     */
    private static ConexaoConfig conexaoConfig;

    public static ConexaoConfig getConexaoConfig() {
        return conexaoConfig;
    }

    public static void setConexaoConfig(ConexaoConfig conexaoConfig) {
        SessaoAberta.conexaoConfig = conexaoConfig;
    }
}
