/*
 * Exercises the backup workflow against the database and FTP server that Ambiente prepares. It
 * covers a scheduled run that writes zips to several folders and uploads one, followed by a
 * restore from an extracted copy. It also covers pruning of old zips, a manual backup, table
 * checks, a full-database dump, zip failures, calendar-day counting and the startup checks. One
 * BackupTela from Ambiente.tela() and the two tables built in tabelas() are shared by every test.
 * Logs live in static text areas that keep earlier output, so assertions use contains or regex
 * matches rather than whole-text equality.
 */
package Backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import SessaoAberta.SessaoAberta;

import Util.Funcoes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupProcessosTest {

    /**
     * Static, so a single folder serves the whole class; each test writes under its own subfolder
     * name to avoid clashes.
     */
    @TempDir
    static Path pasta;

    static BackupTela tela;

    @BeforeAll
    static void tabelas() throws Exception {
        tela = Ambiente.tela();
        // Dropping first lets reruns start from the same rows: three names in t_teste_a and two
        // values in t_teste_b summing to 30.75, the figures the restore checks.
        Ambiente.sql("DROP TABLE IF EXISTS t_teste_a", "DROP TABLE IF EXISTS t_teste_b",
                "CREATE TABLE t_teste_a (id INT PRIMARY KEY, nome VARCHAR(20))",
                "CREATE TABLE t_teste_b (id INT PRIMARY KEY, valor DECIMAL(8,2))",
                "INSERT INTO t_teste_a VALUES (1, 'um'), (2, 'dois'), (3, 'três')",
                "INSERT INTO t_teste_b VALUES (1, 10.50), (2, 20.25)");
    }

    /**
     * Sorted set of entry names, used with contains and containsAll, so entry order in the zip
     * does not matter.
     */
    private static TreeSet<String> entradas(File zip) throws Exception {
        TreeSet<String> nomes = new TreeSet<String>();
        try (ZipFile arquivo = new ZipFile(zip)) {
            arquivo.stream().forEach(e -> nomes.add(e.getName()));
        }
        return nomes;
    }

    /**
     * Wraps one folder path into the list shape that excluir and distribui accept.
     */
    private static ArrayList<BackupLocal> umLocal(File dir) {
        BackupLocal local = new BackupLocal();
        local.setLocal(dir.getPath());
        ArrayList<BackupLocal> locais = new ArrayList<BackupLocal>();
        locais.add(local);
        return locais;
    }

    /**
     * Fails unless the folder holds exactly one entry, so the tests also confirm no extra copy was
     * written there.
     */
    private static File unico(File dir) {
        File[] arquivos = dir.listFiles();
        assertEquals(1, arquivos.length, dir + " deve ter um backup");
        return arquivos[0];
    }

    @Test
    void backupAgendadoNasPastasENaNuvemERestauracao() throws Exception {
        Ambiente.iniciaFtp();
        File pastaA = pasta.resolve("a").toFile();
        File pastaB = pasta.resolve("b").toFile();
        // A regular file, so the location bloqueio/sub cannot be created; the run must log that
        // failure and still continue to pastaB.
        File bloqueio = pasta.resolve("arquivo").toFile();
        bloqueio.createNewFile();
        // Scheduled three seconds ahead at seconds precision, so it fires during the polling loop;
        // the same string forms the expected name, e.g. 14:05:07 gives _14_05_07.
        String hora = LocalTime.now().plusSeconds(3).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        // The table and list models are Swing state, so they are edited on the event thread;
        // invokeAndWait makes the save finish before polling starts.
        SwingUtilities.invokeAndWait(() -> {
            tela.modeloHorarios.setRowCount(0);
            tela.modeloHorarios.addRow(new Object[]{hora, "SIM"});
            tela.modeloLocais.clear();
            tela.modeloLocais.addElement(pastaA.getPath());
            tela.modeloLocais.addElement(bloqueio.getPath() + "/sub");
            tela.modeloLocais.addElement(pastaB.getPath());
            tela.campoApagarDias.setText("NUNCA");
            tela.campoManter.setText("3");
            tela.campoFtpHost.setText("127.0.0.1");
            tela.campoFtpPorta.setText(String.valueOf(Ambiente.portaFtp));
            tela.campoFtpUsuario.setText("backup");
            tela.campoFtpSenha.setText("segredo");
            assertTrue(tela.salvarConfiguracao());
        });
        // Waits up to three minutes for the completion message, sampling backupAutomatico.bat
        // every 20 ms; a read that fails because the file is absent is ignored, and each distinct
        // content is kept.
        long limite = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        TreeSet<String> bats = new TreeSet<String>();
        while (!BackupTela.jta_backupAutomaticoLog.getText().contains("Backup automático concluído") && System.currentTimeMillis() < limite) {
            try {
                bats.add(new String(Files.readAllBytes(Paths.get("backupAutomatico.bat")), StandardCharsets.UTF_8));
            } catch (IOException semArquivo) {
            }
            Thread.sleep(20);
        }
        String senha = SessaoAberta.getConexaoConfig().getSenha();
        String vistos = bats.toString();
        assertTrue(vistos.contains("-ac t_teste_a"), vistos);
        // No sampled batch content may carry the connection password as a -p flag or use
        // --password.
        assertFalse(vistos.contains("-p" + senha) || vistos.contains("--password"), vistos);
        String log = BackupTela.jta_backupAutomaticoLog.getText();
        assertTrue(log.contains("Falha ao acessar local: " + bloqueio.getPath() + "/sub"), log);
        assertTrue(log.contains("Backup (t_teste_a) concluído"), log);

        // Expected name: company name, Funcoes.getDataPc(), then the scheduled time with colons
        // turned into underscores.
        String nome = "Empresa Teste " + Funcoes.getDataPc() + "_" + hora.replace(":", "_") + ".zip";
        File zipA = unico(pastaA);
        assertEquals(nome, zipA.getName());
        assertTrue(entradas(zipA).containsAll(Arrays.asList("t_teste_a.sql", "t_teste_b.sql", "empresa.sql", "auditoria.sql")));
        // Both reachable folders must hold byte-identical copies.
        assertArrayEquals(Files.readAllBytes(zipA.toPath()), Files.readAllBytes(unico(pastaB).toPath()));
        File remoto = Ambiente.remoto(nome);
        assertEquals("Empresa Teste_12345678000190", remoto.getParentFile().getName());
        assertArrayEquals(Files.readAllBytes(zipA.toPath()), Files.readAllBytes(remoto.toPath()));
        // split drops trailing empty strings, so one line follows the success message; the line
        // before it must show the final 100% progress with the zip size on both sides.
        String[] nuvem = BackupTela.jta_nuvemLog.getText().split("\n");
        assertTrue(nuvem[nuvem.length - 3].contains("Enviando: 100% (" + zipA.length() + " / " + zipA.length() + " bytes)"));
        assertTrue(nuvem[nuvem.length - 2].endsWith("Backup enviado para nuvem com sucesso"));

        File restaurar = pasta.resolve("restaurar").toFile();
        restaurar.mkdirs();
        try (ZipFile arquivo = new ZipFile(zipA)) {
            for (ZipEntry entrada : Collections.list(arquivo.entries())) {
                try (InputStream in = arquivo.getInputStream(entrada)) {
                    Files.copy(in, new File(restaurar, entrada.getName()).toPath());
                }
            }
        }
        // A file that no backup produced, so the restore must report it as unexpected while still
        // restoring the .sql files.
        Files.write(new File(restaurar, "leia.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // Data is altered so the restore is visible: afterwards the names read um,dois,três and
        // the sum is 10.50 + 20.25 = 30.75.
        Ambiente.sql("DELETE FROM t_teste_a", "UPDATE t_teste_b SET valor = 0");
        tela.restaurar(restaurar.getPath());
        assertEquals("um,dois,três", Ambiente.consulta("SELECT GROUP_CONCAT(nome ORDER BY id) FROM t_teste_a"));
        assertEquals("30.75", Ambiente.consulta("SELECT SUM(valor) FROM t_teste_b"));
        String logRestauracao = BackupTela.jta_restauraBackupLog.getText();
        assertTrue(logRestauracao.contains("Arquivo encontrado não esperado: (leia.txt)"), logRestauracao);
        assertTrue(logRestauracao.contains("Restaurando (t_teste_a.sql) concluído"), logRestauracao);
    }

    @Test
    void excluirApagaOsVelhosAlemDosQueDevemFicar() throws Exception {
        File dir = pasta.resolve("excluir").toFile();
        ArrayList<BackupLocal> locais = umLocal(dir);
        BackupProcessos processos = new BackupProcessos();
        // Each case is days-to-delete, count-to-keep and expected remaining files, starting from
        // three files aged 10–12 days plus novo.zip: NUNCA/NUNCA leaves 4, 5/3 leaves 3, 5/NUNCA
        // leaves only novo.zip.
        String[][] casos = {{"NUNCA", "NUNCA", "4"}, {"5", "3", "3"}, {"5", "NUNCA", "1"}};
        for (String[] caso : casos) {
            dir.mkdirs();
            for (int dias = 10; dias <= 12; dias++) {
                File velho = new File(dir, "velho" + dias + ".zip");
                velho.createNewFile();
                velho.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(dias));
            }
            new File(dir, "novo.zip").createNewFile();
            assertTrue(processos.excluir(locais, caso[0], caso[1]));
            assertEquals(Integer.parseInt(caso[2]), dir.listFiles().length, caso[0] + "/" + caso[1]);
            assertTrue(new File(dir, "novo.zip").exists());
            // Removes the folder so the next case starts again from the same four files, recreated
            // by mkdirs.
            Funcoes.apagarPasta(dir.getPath());
        }
    }

    @Test
    void criarBackupNaPastaDeDestino() throws Exception {
        File destino = pasta.resolve("destino").toFile();
        tela.criarBackup(destino.getPath());
        File zip = unico(destino);
        assertTrue(zip.getName().startsWith("Empresa Teste " + Funcoes.getDataPc() + "_"));
        assertTrue(entradas(zip).contains("t_teste_b.sql"));
        assertTrue(BackupTela.jta_criaBackupLog.getText().contains("Backup (t_teste_b) concluído"));
        // The manual backup must leave no autobackup.zip in the working directory.
        assertFalse(new File(System.getProperty("user.dir"), "autobackup.zip").exists());
    }

    @Test
    void manutencaoChecaCadaTabela() throws Exception {
        tela.manutencao("CHECAR TABELAS");
        String log = BackupTela.jta_manutencaoLog.getText();
        // (?s) lets .* span the multi-line log; any whitespace may separate the table name from
        // OK.
        assertTrue(log.matches("(?s).*autobackup\\.t_teste_a\\s+OK.*"), log);
        assertTrue(log.matches("(?s).*autobackup\\.t_teste_b\\s+OK.*"), log);
    }

    @Test
    void backupDoBancoInteiroEmUmArquivo() throws Exception {
        File dir = pasta.resolve("inteiro").toFile();
        ArrayList<BackupLocal> locais = umLocal(dir);
        BackupProcessos processos = new BackupProcessos();
        // Dump, compress and distribute are called in this order; the time passed to distribui
        // becomes the name suffix _04_44_44.
        assertTrue(processos.efetua());
        assertTrue(processos.compacta());
        assertTrue(processos.distribui(locais, "04:44:44"));
        File zip = unico(dir);
        assertEquals("Empresa Teste " + Funcoes.getDataPc() + "_04_44_44.zip", zip.getName());
        Path dump = pasta.resolve("autobackup.sql");
        try (ZipFile arquivo = new ZipFile(zip)) {
            // The whole-database dump is stored under the entry name autobackup, with no
            // extension, and is copied out to be read as text.
            Files.copy(arquivo.getInputStream(arquivo.getEntry("autobackup")), dump);
        }
        String texto = new String(Files.readAllBytes(dump), StandardCharsets.UTF_8);
        assertTrue(texto.contains("CREATE TABLE `t_teste_a`") && texto.contains("CREATE TABLE `empresa`"));
    }

    @Test
    void compactarComFalhaLancaErroAQuemChama() throws Exception {
        File dir = pasta.resolve("com-subpasta").toFile();
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "a.sql").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // A subfolder inside the source folder, and a missing source file, must each reach the
        // caller as IOException.
        assertThrows(IOException.class, () -> Funcoes.compactaPastaZip(dir.getPath(), pasta.resolve("com-subpasta.zip").toString()));
        assertThrows(IOException.class, () -> Funcoes.compactaArquivoZip(pasta.resolve("sem.zip").toString(), pasta.resolve("nao-existe.sql").toString()));
    }

    @Test
    void diasEntreDatasContaDiasDeCalendario() throws Exception {
        TimeZone original = TimeZone.getDefault();
        // In Lisbon the night from the 29th to the 30th crosses the daylight-saving change, so the
        // span is 23 hours; counting calendar days must still give 1. The finally restores the
        // default zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
        try {
            assertEquals(1, Funcoes.getDiasEntreDatas("2026-03-29", "2026-03-30"));
        } finally {
            TimeZone.setDefault(original);
        }
    }

    @Test
    void verificacoesDaPartida() {
        assertTrue(Funcoes.validaMysqlClassPath());
        // validaStatusHd reports success as the literal string ok.
        assertEquals("ok", Funcoes.validaStatusHd());
    }
}
