/*
 * Tests the file and database side of the tool against the database named in rede.txt: loading the
 * session, the DB_AUTOBACKUP.ini round trip, the company queries and the audit record. @BeforeAll
 * builds the shared environment first, so the session and the empresa row exist.
 */
package Backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Auditoria.AuditoriaDao;

import Conecxao.ConexaoConfig;

import SessaoAberta.SessaoAberta;

import Util.Funcoes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackupDaoTest {

    @BeforeAll
    static void sessao() throws Exception {
        Ambiente.tela();
    }

    /**
     * Saves the real rede.txt, confirms it loads and that the listed tables include empresa and
     * auditoria, then writes an unreadable one. A failed load must leave the same session object
     * in place, and finally restores the file for the other tests.
     */
    @Test
    void redeTxtDefineASessaoDoBanco() throws Exception {
        byte[] rede = Files.readAllBytes(Paths.get("rede.txt"));
        assertTrue(Funcoes.getRedeTxt());
        ConexaoConfig lida = SessaoAberta.getConexaoConfig();
        assertTrue(new BackupDao().getListaTabela().containsAll(Arrays.asList("empresa", "auditoria")));

        Files.write(Paths.get("rede.txt"), "IP:127.0.0.1\nKEY\n".getBytes(StandardCharsets.UTF_8));
        try {
            assertFalse(Funcoes.getRedeTxt());
            assertSame(lida, SessaoAberta.getConexaoConfig());
        } finally {
            Files.write(Paths.get("rede.txt"), rede);
        }
    }

    @Test
    void arquivoDeConfiguracoes() throws Exception {
        // With no ini file, getConfiguracoes gives defaults: three schedules ending at 17:30:00,
        // one folder, NUNCA and 3.
        new File("DB_AUTOBACKUP.ini").delete();
        BackupDao dao = new BackupDao();
        BackupConfig inicial = dao.getConfiguracoes();
        assertEquals(3, inicial.getListaHorario().size());
        assertEquals("17:30:00", inicial.getListaHorario().get(2).getHorario());
        assertEquals(1, inicial.getListaLocal().size());
        assertEquals("NUNCA", inicial.getApagarBackupDias());
        assertEquals("3", inicial.getBackupSegurancaParaManter());

        BackupConfig config = new BackupConfig();
        for (String[] h : new String[][]{{"08:00:00", "SIM"}, {"20:15:00", "NAO"}}) {
            BackupHorario horario = new BackupHorario();
            horario.setHorario(h[0]);
            horario.setFtp(h[1]);
            config.getListaHorario().add(horario);
        }
        for (String pasta : new String[]{"/tmp/um", "/tmp/dois"}) {
            BackupLocal local = new BackupLocal();
            local.setLocal(pasta);
            config.getListaLocal().add(local);
        }
        config.setApagarBackupDias("7");
        config.setBackupSegurancaParaManter("2");
        config.setFtpHost("ftp.exemplo");
        config.setFtpPorta("2121");
        config.setFtpUsuario("backup");
        config.setFtpSenha("senha secreta");
        // Saves two schedules and two folders and reads them back in order; the password must come
        // back as written but appear in the file only as Base64.
        dao.inserirConfiguracao(config);

        BackupConfig lida = new BackupDao().getConfiguracoes();
        assertEquals("20:15:00", lida.getListaHorario().get(1).getHorario());
        assertEquals("SIM", lida.getListaHorario().get(0).getFtp());
        assertEquals("NAO", lida.getListaHorario().get(1).getFtp());
        assertEquals("/tmp/dois", lida.getListaLocal().get(1).getLocal());
        assertEquals(2, lida.getListaLocal().size());
        assertEquals("7", lida.getApagarBackupDias());
        assertEquals("2", lida.getBackupSegurancaParaManter());
        assertEquals("ftp.exemplo:2121:backup:senha secreta",
                lida.getFtpHost() + ":" + lida.getFtpPorta() + ":" + lida.getFtpUsuario() + ":" + lida.getFtpSenha());
        String arquivo = new String(Files.readAllBytes(Paths.get("DB_AUTOBACKUP.ini")), StandardCharsets.UTF_8);
        assertFalse(arquivo.contains("senha secreta"));
        assertTrue(arquivo.contains(Base64.getEncoder().encodeToString("senha secreta".getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * An empty empresa table gives empty strings for both queries. With two rows the first
     * inserted row is used, and the CNPJ comes back as digits only, 12345678000190; the extra row
     * is removed at the end.
     */
    @Test
    void consultasDaEmpresa() throws Exception {
        BackupDao dao = new BackupDao();
        try {
            Ambiente.sql("DELETE FROM empresa");
            assertEquals("", dao.getNomeEmpresa());
            assertEquals("", dao.getCnpjEmpresa());
        } finally {
            Ambiente.sql("INSERT INTO empresa (fantasia, cnpj) VALUES ('Empresa Teste', '12.345.678/0001-90'), ('Outra', '98.765.432/0001-10')");
        }
        assertEquals("Empresa Teste", dao.getNomeEmpresa());
        assertEquals("12345678000190", dao.getCnpjEmpresa());
        Ambiente.sql("DELETE FROM empresa WHERE fantasia = 'Outra'");
    }

    /**
     * Empties the audit table, records one error and checks the row: operation ERRO, the class
     * name, the method, and a description that starts with the message followed by stack frames
     * each ending in a newline.
     */
    @Test
    void auditoriaRegistraOErro() throws Exception {
        Ambiente.sql("DELETE FROM auditoria");
        Exception falha = new IllegalStateException("falha de teste");
        AuditoriaDao.erro(BackupDaoTest.class, "auditoriaRegistraOErro", falha);
        assertEquals("1", Ambiente.consulta("SELECT COUNT(*) FROM auditoria"));
        assertEquals("ERRO|" + BackupDaoTest.class.getName() + "|auditoriaRegistraOErro",
                Ambiente.consulta("SELECT CONCAT_WS('|', operacao, local, metodo) FROM auditoria"));
        String descricao = Ambiente.consulta("SELECT descricao FROM auditoria");
        assertTrue(descricao.startsWith("falha de teste"));
        assertTrue(descricao.contains(falha.getStackTrace()[0].toString() + "\n"));
    }
}
