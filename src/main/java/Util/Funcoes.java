/*
 * Static helpers for a backup tool. They read the time from the local clock, the database server
 * (`select now()`) and an NTP server, and load connection settings from rede.txt into
 * SessaoAberta. They zip and copy files, run the mysql client and a disk status query through
 * Windows cmd, delete folder trees, and append lines to the log text areas of BackupTela. The
 * methods do not depend on one another except through shared state. getRedeTxt replaces the
 * ConexaoConfig held by SessaoAberta, and each log setter reads its area's current text and writes
 * it back with the new line added.
 */
package Util;

import Backup.BackupTela;

import Conecxao.ConexaoConfig;
import Conecxao.GenericDao;

import SessaoAberta.SessaoAberta;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class Funcoes {

    /**
     * Returns the trimmed text between the first abre and the next fecha after it, or "" when
     * either is missing; e.g. entre("a[ b ]c", "[", "]") gives "b". Searching for fecha only after
     * abre lets abre and fecha be the same string.
     */
    public static String entre(String texto, String abre, String fecha) {
        int inicio = texto.indexOf(abre);
        if (inicio < 0) {
            return "";
        }
        int fim = texto.indexOf(fecha, inicio + abre.length());
        if (fim < 0) {
            return "";
        }
        return texto.substring(inicio + abre.length(), fim).trim();
    }

    /**
     * Formats the local clock in the default time zone with 24-hour hours; a new formatter is
     * built on each call, so calls from several threads do not share one.
     */
    public static String getDataHoraPC() {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dt.format(new Date().getTime());
    }

    /**
     * Same clock with the day first; the log setters below use it as the prefix of each stamped
     * line.
     */
    public static String getDataHoraPcBr() {
        SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        return dt.format(new Date().getTime());
    }

    /**
     * Takes epoch milliseconds and formats them in the default time zone.
     */
    public static String formataDataHora(long dataHora) {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dt.format(dataHora);
    }

    /**
     * Takes the time from the database server's clock, in the text form its driver returns for
     * now(). Only when the query yields no row does it fall back to the local clock, in a compact
     * form with no separators, so callers can receive two different shapes.
     */
    public static String getDataHoraSrv() throws Exception {
        GenericDao genericDAO = new GenericDao();
        PreparedStatement stmt = genericDAO.getConnection().prepareStatement("select now() as data");
        ResultSet rs = stmt.executeQuery();
        String data;
        if (rs.next()) {
            data = rs.getString("data");
        } else {
            SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddhhmmss");
            data = dt.format(new Date().getTime());
        }
        rs.close();
        stmt.close();
        genericDAO.fechaConexao();
        return data;
    }

    /**
     * Parses both strings as yyyy-MM-dd and returns final minus initial in days. For example, a
     * final date three days after the initial gives 3, and swapping them gives -3. Text that does
     * not parse throws ParseException to the caller.
     */
    public static int getDiasEntreDatas(String dataInicial, String dataFinal) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dateInicial = sdf.parse(dataInicial);
        Date dateFinal = sdf.parse(dataFinal);
        // Calendar days between the two dates, so a day shortened by a clock change (23 h) still
        // counts as one.
        long diffDias = ChronoUnit.DAYS.between(dateInicial.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                dateFinal.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        return (int) diffDias;
    }

    /**
     * Reads rede.txt from the working directory. Keys are matched without regard to case, unknown
     * keys are ignored, and a repeated key keeps its last value. A missing or empty file returns
     * false before anything is read, and the session is left untouched.
     */
    public static boolean getRedeTxt() {
        try {
            File file = new File("rede.txt");
            String linha = "";
            if (!file.exists()) {
                return false;
            }
            if (file.length() == 0) {
                return false;
            }
            FileReader fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);
            ConexaoConfig conexaoConfig = new ConexaoConfig();
            try {
                while ((linha = reader.readLine()) != null) {
                    // Each line is "KEY:value" split at its first colon, so a value may hold
                    // colons. A line with a known key and no colon throws, which makes the whole
                    // load return false; the file is closed either way.
                    String[] split = linha.split(":");
                    if (split[0].equalsIgnoreCase("IP")) {
                        conexaoConfig.setIp(linha.split(":", 2)[1]);
                    }
                    if (split[0].equalsIgnoreCase("DB")) {
                        conexaoConfig.setDatabase(linha.split(":", 2)[1]);
                    }
                    if (split[0].equalsIgnoreCase("USER")) {
                        conexaoConfig.setUsuario(linha.split(":", 2)[1]);
                    }
                    if (split[0].equalsIgnoreCase("KEY")) {
                        conexaoConfig.setSenha(linha.split(":", 2)[1]);
                    }
                    if (split[0].equalsIgnoreCase("PORT")) {
                        conexaoConfig.setPorta(linha.split(":", 2)[1]);
                    }

                    if (split[0].equalsIgnoreCase("TERMINAL_TIPO")) {
                        conexaoConfig.setTerminal_tipo(linha.split(":", 2)[1]);
                    }
                    if (split[0].equalsIgnoreCase("ID_EMPRESA_PADRAO")) {
                        conexaoConfig.setId_empresa_padrao(linha.split(":", 2)[1]);
                    }
                }
            } finally {
                fileReader.close();
                reader.close();
            }

            // The session's config is replaced only after every line was read, so a failed load
            // leaves the previous config in place.
            SessaoAberta.setConexaoConfig(conexaoConfig);
            return true;

        } catch (Exception ex) {
            Logger.getLogger(Funcoes.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Reads the child's standard output until end of stream, which blocks until the child closes
     * it, and then destroys the process. Reading the output keeps a chatty child from stalling on
     * a full pipe. A null process does nothing.
     */
    public static void executaProcesso(Process processo) throws Exception {
        if (processo != null) {
            InputStream is = processo.getInputStream();
            byte[] buf = new byte[8];
            while (is.read(buf) != -1) {
            }
            is.close();

            processo.destroy();
        }
    }

    public static void compactaArquivoZip(String arqSaida, String arqEntrada) throws Exception {

        int length = 0;
        // Inputs over 10,000,000 bytes use a fixed buffer of that size; an empty input gets a
        // 10-byte buffer.
        if (new File(arqEntrada).length() > 10000000) {
            length = 10000000;
        } else {
            // The buffer is about one thousandth of the file plus 10 bytes, e.g. 5,000,000 bytes
            // gives 5,010. The cast to int is safe because files above 10,000,000 bytes are capped
            // above.
            length = (int) new File(arqEntrada).length() / 1000 + 10;
        }
        byte[] dados = new byte[length];

        File file = new File(arqEntrada);
        // The streams are closed even when a read or write fails, and the failure goes to the
        // caller.
        try (FileOutputStream destino = new FileOutputStream(new File(arqSaida));
                ZipOutputStream saida = new ZipOutputStream(new BufferedOutputStream(destino));
                FileInputStream streamDeEntrada = new FileInputStream(file);
                BufferedInputStream origem = new BufferedInputStream(streamDeEntrada, length)) {

            // The entry name is just the file name, so the zip holds a single file with no
            // directory path; an existing file at arqSaida is overwritten.
            ZipEntry entry = new ZipEntry(file.getName());
            saida.putNextEntry(entry);

            int cont;
            while ((cont = origem.read(dados, 0, length)) != -1) {
                saida.write(dados, 0, cont);
            }

            dados = null;
        }

    }

    /**
     * Writes every direct entry of pastaOrigem into one flat zip under its bare name, using a 1 KB
     * buffer. listFiles gives no fixed order, so entry order may differ between runs.
     */
    public static void compactaPastaZip(String pastaOrigem, String arquivoZip) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(arquivoZip);
                ZipOutputStream zipOut = new ZipOutputStream(fos)) {
            byte[] buffer = new byte[1024];
            File pasta = new File(pastaOrigem);
            File[] arquivos = pasta.listFiles();

            // Only direct entries are zipped; a subdirectory in the folder makes FileInputStream
            // throw, and a missing folder makes listFiles return null. Either failure goes to the
            // caller, with the streams closed.
            for (File arquivo : arquivos) {
                try (FileInputStream fis = new FileInputStream(arquivo)) {
                    zipOut.putNextEntry(new ZipEntry(arquivo.getName()));
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zipOut.write(buffer, 0, length);
                    }
                }
            }
        }
    }

    /**
     * Copies through FileChannel.transferTo, overwriting arqSaida. Each channel is closed in
     * finally even if the copy fails, and the exception still reaches the caller. An empty source
     * yields an empty destination.
     */
    public static void copiaArquivo(String arqEntrada, String arqSaida) throws IOException {
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;

        try {
            sourceChannel = new FileInputStream(new File(arqEntrada)).getChannel();
            destinationChannel = new FileOutputStream(arqSaida).getChannel();

            // transferTo may copy fewer bytes than requested in a single call, so it is called
            // until the whole file is copied.
            long copiados = 0;
            while (copiados < sourceChannel.size()) {
                copiados += sourceChannel.transferTo(copiados, sourceChannel.size() - copiados, destinationChannel);
            }
        } finally {
            if (sourceChannel != null && sourceChannel.isOpen()) {
                sourceChannel.close();
            }
            if (destinationChannel != null && destinationChannel.isOpen()) {
                destinationChannel.close();
            }
        }
    }

    /**
     * Plain stream copy with a 1 KB buffer that stops at end of file; both streams are closed even
     * when a read or write fails.
     */
    public static void copiaArquivoComBuffer(String arqZipOrigem, String arqZipDestino) throws Exception {
        try (FileInputStream fileInputStream = new FileInputStream(arqZipOrigem);
                FileOutputStream fileOutputStream = new FileOutputStream(arqZipDestino)) {

            byte[] buffer = new byte[1024];
            int length;

            while ((length = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
        }
    }

    /**
     * Yields day_month_year with underscores, so the text holds no slashes or colons and can be
     * part of a file name.
     */
    public static String getDataPc() {
        SimpleDateFormat dt = new SimpleDateFormat("dd_MM_yyyy");
        return dt.format(new Date().getTime());
    }

    public static String getHoraPc() {
        SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss");
        return dt.format(new Date().getTime());
    }

    /**
     * Turning lenient parsing off makes out-of-range fields fail, e.g. "25:00:00" or "12:60:00"
     * returns false, where a lenient parser would roll them over.
     */
    public static boolean validaHora(String hora) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setLenient(false);

        try {
            sdf.parse(hora);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Starts "mysql" through Windows cmd and waits for its exit on a single-thread executor. Only
     * an exit code of 1 returns true. A failure to start returns false, and the executor is shut
     * down on every path.
     */
    public static boolean validaMysqlClassPath() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        int ret = 0;

        try {
            Process processo = Runtime.getRuntime().exec("cmd /c mysql");
            Callable<Integer> waitForTask = () -> processo.waitFor();
            Future<Integer> future = executor.submit(waitForTask);
            try {
                // Waiting at most 4 seconds keeps a mysql that waits for input from hanging the
                // caller. On timeout the process is destroyed and ret stays 0, so the method
                // returns false.
                ret = future.get(4, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                processo.destroy();
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            executor.shutdown();
        }

        // exit code 1 is treated as the mysql client being found on the path
        return ret == 1;
    }

    /**
     * Joins the non-empty output lines of the WMIC query with no separator and returns "ok" only
     * when the joined text starts with "Status  OK". Only that start is checked, so later lines
     * cannot change an ok result. Any other output is returned inside a warning, and exceptions
     * become an error string rather than being thrown.
     */
    public static String validaStatusHd() {
        String ret = "";
        try {
            String comando = "cmd /c WMIC diskdrive get status";
            Process processo = Runtime.getRuntime().exec(comando);
            BufferedReader leitor = new BufferedReader(new InputStreamReader(processo.getInputStream()));

            String linha;
            while ((linha = leitor.readLine()) != null) {
                if (linha.length() != 0) {
                    ret += linha;
                }
            }
            if (ret.startsWith("Status  OK")) {
                ret = "ok";
            } else {
                ret = "HD com erros, verifique uma possivel substituição (" + ret + ")";
            }

            leitor.close();
            processo.destroy();
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Erro ao obter saúde do HD" + ex.getMessage();
        }

    }

    public static void apagarPasta(String localPasta) {
        try {
            Path pastaParaApagar = Paths.get(localPasta);
            // Files.walk yields the folder and everything beneath it. Sorting in reverse puts each
            // child, whose path extends its parent's, before that parent, so each directory is
            // already empty when its turn comes. A failed single delete is ignored and the walk
            // goes on, so parts of the tree can remain.
            Files.walk(pastaParaApagar)
                    .sorted((p1, p2) -> -p1.compareTo(p2))
                    .forEach((path) -> {
                        try {
                            Files.delete(path);
                        } catch (Exception e) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the automatic backup log by reading the whole text, appending an optional
     * "dd-MM-yyyy HH:mm:ss - " stamp, the text and an optional newline, and setting it back. For
     * example, ("fim", true, true) adds "<stamp> - fim\n". Without the newline, the next call
     * continues the same line.
     */
    public static void setLogBackupAutomatico(String txt, boolean isDataHora, boolean isQuebraLinha) {
        String text = BackupTela.jta_backupAutomaticoLog.getText();
        if (isDataHora) {
            text += getDataHoraPcBr() + " - ";
        }
        text += txt;
        if (isQuebraLinha) {
            text += "\n";
        }
        BackupTela.jta_backupAutomaticoLog.setText(text);
    }

    /**
     * Same append pattern on the cloud backup log area.
     */
    public static void setLogBackupNuvem(String txt, boolean isDataHora, boolean isQuebraLinha) {
        String text = BackupTela.jta_nuvemLog.getText();
        if (isDataHora) {
            text += getDataHoraPcBr() + " - ";
        }
        text += txt;
        if (isQuebraLinha) {
            text += "\n";
        }
        BackupTela.jta_nuvemLog.setText(text);
    }

    /**
     * Same append pattern on the restore log area.
     */
    public static void setLogRestauraBackup(String txt, boolean isDataHora, boolean isQuebraLinha) {
        String text = BackupTela.jta_restauraBackupLog.getText();
        if (isDataHora) {
            text += getDataHoraPcBr() + " - ";
        }
        text += txt;
        if (isQuebraLinha) {
            text += "\n";
        }
        BackupTela.jta_restauraBackupLog.setText(text);
    }

    /**
     * Same append pattern on the backup creation log area.
     */
    public static void setLogCriaBackup(String txt, boolean isDataHora, boolean isQuebraLinha) {
        String text = BackupTela.jta_criaBackupLog.getText();
        if (isDataHora) {
            text += getDataHoraPcBr() + " - ";
        }
        text += txt;
        if (isQuebraLinha) {
            text += "\n";
        }
        BackupTela.jta_criaBackupLog.setText(text);
    }

    /**
     * Same append pattern on the maintenance log area.
     */
    public static void setLogManutencao(String txt, boolean isDataHora, boolean isQuebraLinha) {
        String text = BackupTela.jta_manutencaoLog.getText();
        if (isDataHora) {
            text += getDataHoraPcBr() + " - ";
        }
        text += txt;
        if (isQuebraLinha) {
            text += "\n";
        }
        BackupTela.jta_manutencaoLog.setText(text);
    }

    /**
     * Queries the NTP server named by the ntp.servidor system property, or the default, with a
     * 5-second timeout. The client is closed even if the request fails, and name lookup and
     * request errors are thrown to the caller.
     */
    public static String getDataBrasilViaNTP() throws Exception {
        String servidor = System.getProperty("ntp.servidor", "a.st1.ntp.br");
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(5000);

        InetAddress inetAddress = InetAddress.getByName(servidor);
        TimeInfo timeInfo;
        try {
            timeInfo = client.getTime(inetAddress);
        } finally {
            client.close();
        }
        // Uses the moment the server sent its reply, with no round-trip correction. The date is
        // then formatted in the America/Sao_Paulo zone whatever the machine's own zone is.
        long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();

        Date date = new Date(returnTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return sdf.format(date);
    }
}
