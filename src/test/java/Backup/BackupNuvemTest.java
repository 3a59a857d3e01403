/*
 * Tests the cloud copy against the local FTP server from Ambiente: resumed and restarted uploads
 * through FtpUtil, and the upload, remote cleanup and login check of BackupProcessos. Results are
 * checked both as files under raizFtp and as text in the Nuvem log area, which needs the window
 * set up in @BeforeAll.
 */
package Backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Util.FtpUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackupNuvemTest {

    @BeforeAll
    static void servidor() throws Exception {
        Ambiente.tela();
        Ambiente.iniciaFtp();
    }

    /**
     * Local file 20 bytes, remote 10 bytes of x: the upload resumes at 10, giving ten x followed
     * by the last ten local bytes, and the last progress value is 20. The doubled and trailing
     * slashes check normalizeDir.
     */
    @Test
    void envioRetomaArquivoRemotoIncompleto() throws Exception {
        File local = new File("retomar.zip");
        Files.write(local.toPath(), "0123456789ABCDEFGHIJ".getBytes(StandardCharsets.UTF_8));
        File destino = new File(Ambiente.raizFtp, "retomada/nivel/retomar.zip");
        destino.getParentFile().mkdirs();
        Files.write(destino.toPath(), "xxxxxxxxxx".getBytes(StandardCharsets.UTF_8));
        List<Long> progresso = new ArrayList<Long>();

        FtpUtil ftp = new FtpUtil("127.0.0.1", Ambiente.portaFtp, "backup", "segredo");
        ftp.uploadWithResume(local, "retomada//nivel/", "retomar.zip", (enviados, total) -> progresso.add(enviados));
        assertEquals("xxxxxxxxxxABCDEFGHIJ", new String(Files.readAllBytes(destino.toPath()), StandardCharsets.UTF_8));
        assertEquals(20L, (long) progresso.get(progresso.size() - 1));

        // A 35-byte remote file is larger than the local one, so it is sent again whole; the
        // second call also makes a new two-level folder.
        Files.write(destino.toPath(), "um arquivo remoto maior que o local".getBytes(StandardCharsets.UTF_8));
        ftp.uploadWithResume(local, "/retomada/nivel", "retomar.zip", (enviados, total) -> { });
        ftp.uploadWithResume(local, "/nova/pasta", "retomar.zip", (enviados, total) -> { });
        ftp.safeClose();
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(destino.toPath()));
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(Ambiente.raizFtp, "nova/pasta/retomar.zip").toPath()));
    }

    /**
     * Sends backup0.zip, leaves it alone in its remote folder, adds copies aged 10, 11 and 12
     * days. With 5 days and 2 to keep, the two newest survive (backup0 and backup10) and the older
     * two are deleted and logged.
     */
    @Test
    void limpezaRemotaApagaOsVelhosAlemDosMaisNovos() throws Exception {
        File enviado = new File("backup0.zip");
        Files.write(enviado.toPath(), new byte[]{1});
        BackupLocal local = new BackupLocal();
        local.setLocalDistribuido(enviado.getAbsolutePath());
        ArrayList<BackupLocal> locais = new ArrayList<BackupLocal>();
        locais.add(local);
        BackupProcessos processos = new BackupProcessos();
        assertTrue(processos.enviarFTP(locais, "127.0.0.1", String.valueOf(Ambiente.portaFtp), "backup", "segredo"));
        File remota = Ambiente.remoto("backup0.zip").getParentFile();
        for (File outro : remota.listFiles((dir, nome) -> !nome.equals("backup0.zip"))) {
            outro.delete();
        }
        for (int dias : new int[]{10, 11, 12}) {
            File backup = new File(remota, "backup" + dias + ".zip");
            Files.write(backup.toPath(), new byte[]{1});
            backup.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(dias));
        }
        assertTrue(processos.excluirFTP("5", "2", "127.0.0.1", String.valueOf(Ambiente.portaFtp), "backup", "segredo"));
        assertTrue(new File(remota, "backup0.zip").exists());
        assertTrue(new File(remota, "backup10.zip").exists());
        assertFalse(new File(remota, "backup11.zip").exists());
        assertFalse(new File(remota, "backup12.zip").exists());
        assertTrue(BackupTela.jta_nuvemLog.getText().contains("Backup excluído backup12.zip"));
    }

    /**
     * A refused login gives false and logs the connection message; a blank port gives false
     * without connecting; the right login gives true.
     */
    @Test
    void loginRecusadoNaoConecta() throws Exception {
        BackupProcessos processos = new BackupProcessos();
        String porta = String.valueOf(Ambiente.portaFtp);
        assertFalse(processos.validaConexaoFTP("127.0.0.1", porta, "backup", "errada"));
        assertTrue(BackupTela.jta_nuvemLog.getText().endsWith("Não foi possível conectar com a nuvem\n"));
        assertFalse(processos.validaConexaoFTP("127.0.0.1", "", "backup", "segredo"));
        assertTrue(processos.validaConexaoFTP("127.0.0.1", porta, "backup", "segredo"));
    }
}
