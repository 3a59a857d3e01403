package Auditoria;

import Conecxao.GenericDao;

import Util.Funcoes;

import java.sql.PreparedStatement;

public class AuditoriaDao extends GenericDao{

    /**
     * Records an exception as an "ERRO" row in auditoria, with the message followed by every stack
     * frame on its own line. User and company ids are always 1. Any failure while logging is
     * swallowed, so this never throws back to the caller; the connection is closed either way.
     */
    public static void erro(Class qualClasse,String qualMetodo,Exception ex){
        GenericDao genericDao = new GenericDao();
        try {
            String descricao=ex.getMessage();
            for(StackTraceElement elemento: ex.getStackTrace()){
                descricao+=elemento.toString() + "\n";
            }

            PreparedStatement stmt = genericDao.getConnection().prepareStatement("insert into auditoria (id_usuario,id_empresa,data_hora,operacao,local,descricao,metodo) values ( ?, ?, ?, ?, ?, ?,?) ;");
            stmt.setInt(1, 1);
            stmt.setInt(2, 1);
            stmt.setString(3, Funcoes.getDataHoraSrv());
            stmt.setString(4, "ERRO");
            stmt.setString(5, qualClasse.getName());
            stmt.setString(6, descricao);
            stmt.setString(7, qualMetodo);
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
        } finally {
            try {
                genericDao.fechaConexao();
            } catch (Exception e) {}
        }
    }
}
