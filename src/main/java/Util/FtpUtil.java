/*
 * Wraps an Apache Commons Net FTPClient that the constructor connects and logs in, or closes and
 * throws, so every instance starts logged in. uploadWithResume creates the remote folders,
 * compares the remote size with the local one and streams only the missing tail, reporting bytes
 * through Progresso. safeClose ends the session and ignores errors. validarConexaoFTP reduces a
 * full connect-and-close to a boolean.
 */
package Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * One logged-in FTP session (passive mode, binary transfers) for the cloud copy of the backups.
 */
public class FtpUtil {

    /**
     * Called after each block written, with the byte count reached on the remote file including
     * any resumed offset, and the local file length.
     */
    public interface Progresso {

        void enviados(long enviados, long total);
    }

    private final FTPClient ftpClient = new FTPClient();

    /**
     * Waits up to 10 seconds to connect; a non-positive greeting or a refused login closes the
     * client and throws with the server's reply text.
     */
    public FtpUtil(String host, int porta, String usuario, String senha) throws IOException {
        ftpClient.setConnectTimeout(10000);
        ftpClient.connect(host, porta);
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login(usuario, senha)) {
            String resposta = ftpClient.getReplyString();
            safeClose();
            throw new IOException("Falha ao entrar no FTP " + host + ":" + porta + ": " + resposta);
        }
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
    }

    public FTPClient getFtpClient() {
        return ftpClient;
    }

    /**
     * The remote folder with a leading "/", no trailing "/" and no doubled "/".
     */
    public String normalizeDir(String dir) {
        // Example: "a//b/" becomes "/a//b/", then "/a/b/", then "/a/b"; an empty dir stays "/"
        // because a length of 1 is not trimmed.
        String normal = ("/" + dir).replaceAll("/+", "/");
        if (normal.length() > 1 && normal.endsWith("/")) {
            normal = normal.substring(0, normal.length() - 1);
        }
        return normal;
    }

    /**
     * Sends local as remoteDir/remoteName, making remoteDir level by level. When a shorter file of
     * that name is already there, only the rest is sent, from its size.
     */
    public void uploadWithResume(File local, String remoteDir, String remoteName, Progresso progresso) throws IOException {
        String dir = normalizeDir(remoteDir);
        String caminho = "";
        // Walks one level at a time, making a level only when entering it fails; for dir "/" no
        // level runs, caminho stays empty and the file goes to "/" plus the name.
        for (String parte : dir.split("/")) {
            if (parte.isEmpty()) {
                continue;
            }
            caminho += "/" + parte;
            if (!ftpClient.changeWorkingDirectory(caminho) && !ftpClient.makeDirectory(caminho)) {
                throw new IOException("Não foi possível criar a pasta remota " + caminho + ": " + ftpClient.getReplyString());
            }
        }
        String remoto = caminho + "/" + remoteName;
        long total = local.length();
        String tamanhoRemoto = ftpClient.getSize(remoto);
        // No size reply means a fresh upload from 0. A remote file as large or larger than the
        // local one is sent again whole: remote 35 bytes against local 20 gives inicio 0, while
        // remote 10 against local 20 sends only the last 10.
        long inicio = tamanhoRemoto == null ? 0 : Long.parseLong(tamanhoRemoto.trim());
        if (inicio >= total) {
            inicio = 0;
        }

        try (InputStream entrada = new FileInputStream(local)) {
            long pulados = 0;
            // skip may skip fewer bytes than asked, so it repeats until the stream sits at the
            // resume offset.
            while (pulados < inicio) {
                pulados += entrada.skip(inicio - pulados);
            }
            // Tells the server to write from the same offset the local stream was moved to.
            ftpClient.setRestartOffset(inicio);
            OutputStream saida = ftpClient.storeFileStream(remoto);
            if (saida == null) {
                throw new IOException("Falha ao enviar " + remoto + ": " + ftpClient.getReplyString());
            }
            byte[] buffer = new byte[64 * 1024];
            long enviados = inicio;
            int lidos;
            while ((lidos = entrada.read(buffer)) != -1) {
                saida.write(buffer, 0, lidos);
                enviados += lidos;
                progresso.enviados(enviados, total);
            }
            // The data stream must be closed before completePendingCommand reads the final reply
            // of the transfer.
            saida.close();
        }
        if (!ftpClient.completePendingCommand()) {
            throw new IOException("Falha ao enviar " + remoto + ": " + ftpClient.getReplyString());
        }
    }

    /**
     * Swallows every error so it can run on failure paths, such as in the constructor, without
     * hiding the first error.
     */
    public void safeClose() {
        try {
            ftpClient.logout();
        } catch (Exception e) {
        }
        try {
            ftpClient.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Any failure, including a blank or non-numeric port that makes parseInt throw, gives false.
     */
    public static boolean validarConexaoFTP(String host, String porta, String usuario, String senha) {
        try {
            new FtpUtil(host, Integer.parseInt(porta.trim()), usuario, senha).safeClose();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
