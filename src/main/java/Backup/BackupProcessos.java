/*
 * Runs a MySQL backup, restore and maintenance cycle on Windows. It writes one-line batch files
 * that call mysqldump or mysql, or starts mysqlcheck directly, and passes the session password
 * through the MYSQL_PWD environment variable. Connection data comes from
 * SessaoAberta.getConexaoConfig(), and the database name also names the working dump file, folder
 * and zip under user.dir. The per-table chain is linked by files and fields: efetuaTabela or
 * fazerBackup fills a folder, compactaTabela zips it, distribuiTabela copies the zip and records
 * each copy's path on its BackupLocal, and enviarFTP uploads from that recorded path. Most methods
 * report a boolean and log exceptions instead of throwing, and several sleep fixed intervals
 * before working.
 */
package Backup;

import SessaoAberta.SessaoAberta;

import Util.FtpUtil;
import Util.Funcoes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPFile;

public class BackupProcessos {

    /**
     * Dumps the whole database into one extensionless file named after the database in user.dir.
     * Success is judged only by that file existing and being non-empty after a 10-second pause;
     * the mysqldump exit code is not read.
     */
    public boolean efetua() {
        try {
            String local = System.getProperty("user.dir") + File.separator;
            String nome = SessaoAberta.getConexaoConfig().getDatabase();
            String banco = SessaoAberta.getConexaoConfig().getDatabase();
            String senha = SessaoAberta.getConexaoConfig().getSenha();
            String user = SessaoAberta.getConexaoConfig().getUsuario();
            new File(local).mkdirs();
            File file;
            FileWriter arquivo;
            // The batch file is a relative path, so it lands in the process's current directory
            // and is overwritten on every call.
            file = new File("backupBanco.bat");
            arquivo = new FileWriter(file);
            StringBuilder comando = new StringBuilder();
            // Example: user root, database loja and user.dir C:\app give cmd /c mysqldump -u root
            // loja > "C:\app\loja"; the quotes keep a directory with spaces intact, and no -p flag
            // is needed because the client reads MYSQL_PWD.
            comando.append("cmd /c mysqldump -u ").append(user).append(" ").append(banco).append(" > \"").append(local).append(nome).append("\"");
            arquivo.write(comando.toString());
            arquivo.close();
            file.createNewFile();
            ProcessBuilder construtor = new ProcessBuilder(file.getPath());
            // The password goes only into the child's environment, so it is never written into the
            // batch file on disk.
            construtor.environment().put("MYSQL_PWD", senha);
            Process processo = construtor.start();
            Funcoes.executaProcesso(processo);
            processo.destroy();
            file.delete();
            Thread.sleep(10000L);
            //checa existencia do arquivo
            if (!new File(local + nome).exists()) {
                return false;
            } else {
                if (new File(local + nome).length() != 0) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Dumps each table from BackupDao.getListaTabela into its own <table>.sql inside a
     * <user.dir>/<database> folder, logging a start and a result line per table to the
     * automatic-backup log. It returns true even when some tables fail; only an exception returns
     * false. An empty table list just creates the folder.
     */
    public boolean efetuaTabela() {
        try {
            List<String> listaTabela = new BackupDao().getListaTabela();
            String banco = SessaoAberta.getConexaoConfig().getDatabase();
            String senha = SessaoAberta.getConexaoConfig().getSenha();
            String user = SessaoAberta.getConexaoConfig().getUsuario();
            String local = System.getProperty("user.dir") + File.separator + banco + File.separator;
            new File(local).mkdirs();
            for (String tabela : listaTabela) {
                File file;
                FileWriter arquivo;
                // One batch file is rewritten, run and deleted on each pass, so tables are dumped
                // strictly one after another.
                file = new File("backupAutomatico.bat");
                arquivo = new FileWriter(file);
                StringBuilder comando = new StringBuilder();
                // The table name after the database limits the dump to that table. Example: table
                // clientes gives mysqldump -u root loja -ac clientes > "C:\app\loja\clientes.sql".
                comando.append("cmd /c mysqldump").append(" -u ").append(user).append(" ").append(banco).append(" -ac ").append(tabela).append(" > ").append("\"").append(local).append(tabela).append(".sql").append("\"");
                arquivo.write(comando.toString());
                arquivo.close();
                // The start line uses the flags (true, false) and the result line below uses
                // (false, true), so each table's name is paired with its outcome.
                Funcoes.setLogBackupAutomatico("Backup (" + tabela + ") ", true, false);
                file.createNewFile();
                ProcessBuilder construtor = new ProcessBuilder(file.getPath());
                construtor.environment().put("MYSQL_PWD", senha);
                Process processo = construtor.start();
                Funcoes.executaProcesso(processo);
                Thread.sleep(500L);
                processo.destroy();
                file.delete();
                // waitFor yields the batch run's exit value. A nonzero value marks only this table
                // as failed, and the loop continues.
                if (processo.waitFor() != 0) {
                    Funcoes.setLogBackupAutomatico("erro, backup não efetuado", false, true);
                } else {
                    Funcoes.setLogBackupAutomatico("concluído", false, true);

                }
            }
            return true;

        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Zips the single-file dump from efetua into <database>.zip. It deletes the raw dump only when
     * the zip exists and is non-empty; otherwise it returns false and keeps the dump.
     * Funcoes.compactaArquivoZip gets relative names, while the checks use the user.dir path.
     */
    public boolean compacta() {
        try {
            Thread.sleep(15000L);
            String local = System.getProperty("user.dir") + File.separator;
            String nome = SessaoAberta.getConexaoConfig().getDatabase();
            Funcoes.compactaArquivoZip(nome + ".zip", nome);
            //checa se arquivo foi compactado
            if (!new File(local + nome + ".zip").exists()) {
                return false;
            } else {
                // The empty branch lets a non-empty zip fall through to deleting the uncompressed
                // dump.
                if (new File(local + nome + ".zip").length() != 0) {

                } else {
                    return false;
                }

            }
            //apaga backup
            new File(local + nome).delete();
            return true;

        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Removes leftovers after a 15-second wait: the database folder, the database zip and the
     * batch files left by fazerBackup and restaurar. File.delete only returns false for a missing
     * target, so running this with nothing to clean still returns true.
     */
    public boolean limparBackup() {
        try {
            Thread.sleep(15000L);
            String local = System.getProperty("user.dir") + File.separator;
            String nome = SessaoAberta.getConexaoConfig().getDatabase();
            String banco = SessaoAberta.getConexaoConfig().getDatabase();
            new File(local + File.separator + banco + File.separator).delete();

            //apaga backup
            new File(local + nome + ".zip").delete();

            new File("fazerBackup.bat").delete();
            new File("restaurarBackup.bat").delete();

            return true;

        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Zips the per-table folder <user.dir>/<database> into <user.dir>/<database>.zip, the file
     * that distribuiTabela later copies. The folder is removed with Funcoes.apagarPasta only after
     * the zip is confirmed non-empty; otherwise it stays and the method returns false.
     */
    public boolean compactaTabela() {
        try {
            Thread.sleep(15000L);
            String banco = SessaoAberta.getConexaoConfig().getDatabase();
            String pasta = System.getProperty("user.dir") + File.separator + banco;
            String pastaZipado = System.getProperty("user.dir") + File.separator + banco + ".zip";
            Funcoes.compactaPastaZip(pasta, pastaZipado);
            //checa se arquivo foi compactado
            if (!new File(pastaZipado).exists()) {
                return false;
            } else {
                if (new File(pastaZipado).length() != 0) {

                } else {
                    return false;
                }

            }
            //apaga backup
            Funcoes.apagarPasta(pasta);
            return true;

        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Tries to create each destination with a single-level mkdir, so its parent must already
     * exist. Each unwritable location is logged. The method returns false only when every location
     * failed: three locations with two failures give 2 != 3 and return true, and an empty list
     * gives 0 == 0 and returns false.
     */
    public boolean validaLocais(ArrayList<BackupLocal> lista) {
        int contadorErro = 0;
        for (BackupLocal backupLocal : lista) {
            File file = new File(backupLocal.getLocal());
            file.mkdir();
            if (file.exists() && file.canWrite()) {
                continue;
            } else {
                Funcoes.setLogBackupAutomatico("Falha ao acessar local: " + backupLocal.getLocal(), true, true);
                contadorErro++;
            }
        }
        if (contadorErro == lista.size()) {
            return false; // nenhum local existe
        }
        return true;
    }

    /**
     * Copies <database>.zip to each writable location, then deletes the source zip however many
     * copies were made. Any exception stops the loop, returns false and leaves the source in
     * place.
     */
    public boolean distribui(ArrayList<BackupLocal> lista, String hora) {
        try {
            Thread.sleep(15000L);
            String nome = SessaoAberta.getConexaoConfig().getDatabase();
            String localMatriz = System.getProperty("user.dir") + File.separator + nome + ".zip";
            String nomeEmpresa = new BackupDao().getNomeEmpresa();
            for (BackupLocal local : lista) {
                // Example: company Loja X and hora 14:30 give <local>\Loja X <date>_14_30.zip;
                // colons are replaced because Windows file names cannot contain them.
                String localSaida = local.getLocal() + File.separator + nomeEmpresa + " " + Funcoes.getDataPc() + "_" + hora.replaceAll(":", "_") + ".zip";
                File file = new File(local.getLocal());
                file.mkdirs();
                if (file.exists() && file.canWrite()) {
                    // Each writable location adds another 15 seconds, so three locations take
                    // about 60 seconds including the initial wait.
                    Thread.sleep(15000L);
                    Funcoes.copiaArquivo(localMatriz, localSaida);
                }
            }
            new File(localMatriz).delete();
            return true;

        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * In each local folder, deletes a file when it is at least numeroDiasApagar days old by
     * last-modified time and the folder holds more than numerobackUpManter files. A null, empty or
     * NUNCA value disables its condition: without the age rule nothing is deleted, and without the
     * count rule age alone decides. A bad number or an error in one folder is logged, and the next
     * folder is processed.
     */
    public boolean excluir(ArrayList<BackupLocal> lista, String numeroDiasApagar, String numerobackUpManter) throws Exception {
        try {
            Thread.sleep(100L);
            String dataHoraPC = Funcoes.getDataHoraPC();
            // Formatador SimpleDateFormat para converter a data de modificação em String
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (BackupLocal backupLocal : lista) {
                try {
                    File file = new File(backupLocal.getLocal());
                    file.mkdirs();
                    if (file.exists()) {
                        if (file.isDirectory() && file.canRead()) {
                            // The isDirectory and canRead checks above keep listFiles from being
                            // called on something that is not a readable directory.
                            for (File f : file.listFiles()) {
                                BasicFileAttributes attributes = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                                // Convertendo a data da última modificação do arquivo para uma string
                                int diasCriado = Funcoes.getDiasEntreDatas(sdf.format(attributes.lastModifiedTime().toMillis()), dataHoraPC);

                                // The folder is listed again for each candidate, so the count
                                // falls as files go. Example: keep 3, 30 days, five old files: the
                                // first two are deleted (5 > 3, 4 > 3), then 3 <= 3 protects the
                                // rest.
                                boolean dentroDoLimite = numerobackUpManter != null
                                        && !numerobackUpManter.isEmpty()
                                        && !"NUNCA".equalsIgnoreCase(numerobackUpManter)
                                        && file.listFiles().length <= Integer.parseInt(numerobackUpManter);
                                boolean velho = numeroDiasApagar != null
                                        && !numeroDiasApagar.isEmpty()
                                        && !"NUNCA".equalsIgnoreCase(numeroDiasApagar)
                                        && diasCriado >= Integer.parseInt(numeroDiasApagar);

                                if (!dentroDoLimite && velho) {
                                    f.delete();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
                    ex.printStackTrace();
                }

            }
            return true;

        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

    }

    /**
     * Feeds each .sql file in the given folder to the mysql client against the session database,
     * one at a time, and only logs other files. The name test is contains, so clientes.sql.bak
     * also runs. listFiles gives no guaranteed order, and a path that is not a folder yields null,
     * which ends in the catch and returns false.
     */
    public boolean restaurar(String localRestaurar) {
        try {

            File pasta = new File(localRestaurar);
            String banco = SessaoAberta.getConexaoConfig().getDatabase();
            String senha = SessaoAberta.getConexaoConfig().getSenha();
            String user = SessaoAberta.getConexaoConfig().getUsuario();

            File[] arquivos = pasta.listFiles();
            File file;
            FileWriter arquivo;

            for (File arqTabela : arquivos) {
                if (!arqTabela.getName().contains(".sql")) {
                    Funcoes.setLogRestauraBackup("Arquivo encontrado não esperado: (" + arqTabela.getName() + ")", true, true);
                } else {
                    file = new File("restaurarBackup.bat");
                    arquivo = new FileWriter(file);
                    StringBuilder comando = new StringBuilder();
                    // Example: folder D:\rest and file clientes.sql give cmd /c mysql -u root loja
                    // < "D:\rest\clientes.sql".
                    comando.append("cmd /c mysql").append(" -u ").append(user).append(" ").append(banco).append(" < \"").append(pasta.getPath()).append(File.separator).append(arqTabela.getName()).append("\"");
                    arquivo.write(comando.toString());
                    arquivo.close();
                    Funcoes.setLogRestauraBackup("Restaurando (" + arqTabela.getName() + ") ", true, false);
                    file.createNewFile();
                    ProcessBuilder construtor = new ProcessBuilder(file.getPath());
                    construtor.environment().put("MYSQL_PWD", senha);
                    Process processo = construtor.start();
                    Funcoes.executaProcesso(processo);
                    Thread.sleep(500L);
                    processo.destroy();
                    file.delete();
                    if (processo.waitFor() != 0) {
                        Funcoes.setLogRestauraBackup("erro, não restaurada", false, true);
                    } else {
                        Funcoes.setLogRestauraBackup("concluído", false, true);
                    }
                }

            }
            return true;

        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Performs the same per-table dump as efetuaTabela, but logs to the backup-creation log and
     * uses fazerBackup.bat, which limparBackup also deletes.
     */
    public boolean fazerBackup() {
        try {
            List<String> listaTabela = new BackupDao().getListaTabela();
            String banco = SessaoAberta.getConexaoConfig().getDatabase();
            String senha = SessaoAberta.getConexaoConfig().getSenha();
            String user = SessaoAberta.getConexaoConfig().getUsuario();
            String local = System.getProperty("user.dir") + File.separator + banco + File.separator;
            new File(local).mkdirs();
            for (String tabela : listaTabela) {
                File file;
                FileWriter arquivo;
                file = new File("fazerBackup.bat");
                arquivo = new FileWriter(file);
                StringBuilder comando = new StringBuilder();
                comando.append("cmd /c mysqldump").append(" -u ").append(user).append(" ").append(banco).append(" -ac ").append(tabela).append(" > ").append("\"").append(local).append(tabela).append(".sql").append("\"");
                arquivo.write(comando.toString());
                arquivo.close();
                Funcoes.setLogCriaBackup("Backup (" + tabela + ") ", true, false);
                file.createNewFile();
                ProcessBuilder construtor = new ProcessBuilder(file.getPath());
                construtor.environment().put("MYSQL_PWD", senha);
                Process processo = construtor.start();
                Funcoes.executaProcesso(processo);
                Thread.sleep(500L);
                processo.destroy();
                file.delete();
                if (processo.waitFor() != 0) {
                    Funcoes.setLogCriaBackup("erro, backup não efetuado", false, true);
                } else {
                    Funcoes.setLogCriaBackup("concluído", false, true);
                }
            }
            return true;

        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Works like distribui, but each location has its own try, so a failure is logged and the
     * remaining locations still get a copy. Each successful copy stores the company name and
     * output path on its BackupLocal, which enviarFTP later reads. The source zip is deleted after
     * the loop.
     */
    public boolean distribuiTabela(ArrayList<BackupLocal> lista, String hora) {
        try {
            Thread.sleep(15000L);
            String nome = SessaoAberta.getConexaoConfig().getDatabase();
            String localMatriz = System.getProperty("user.dir") + File.separator + nome + ".zip";
            String nomeEmpresa = new BackupDao().getNomeEmpresa();
            for (BackupLocal local : lista) {
                try {
                    File file = new File(local.getLocal());
                    file.mkdirs();
                    // Only existence, directory and readability are checked here; an unwritable
                    // folder fails inside the copy and is reported by the catch below.
                    if (file.exists() && file.isDirectory() && file.canRead()) {
                        String localSaida = local.getLocal() + File.separator + nomeEmpresa + " " + Funcoes.getDataPc() + "_" + hora.replaceAll(":", "_") + ".zip";
                        Funcoes.copiaArquivoComBuffer(localMatriz, localSaida);
                        local.setEmpresa(nomeEmpresa);
                        local.setLocalDistribuido(localSaida);
                        Funcoes.setLogBackupAutomatico("Backup salvo em: " + localSaida, true, true);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
                    Funcoes.setLogBackupAutomatico("Falha ao salvar backup em: " + local.getLocal(), true, true);
                }
            }
            new File(localMatriz).delete();
            return true;

        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Uploads, into a remote folder named from the company name and cnpj, the recorded copy of the
     * first location whose distributed path is a readable file. It then closes the connection and
     * returns true at once, so later locations are not uploaded. If no location qualifies it
     * returns true without uploading. A failure at one location is logged, and the next one is
     * tried.
     */
    public boolean enviarFTP(ArrayList<BackupLocal> lista, String host, String porta, String usuario, String senha) {
        FtpUtil ftp = null;
        try {
            Thread.sleep(500L);
            String nomeEmpresa = new BackupDao().getNomeEmpresa();
            String cnpj = new BackupDao().getCnpjEmpresa();
            String remotoDir = "/nortedados/" + nomeEmpresa + "_" + cnpj;
            for (BackupLocal backupLocal : lista) {
                try {
                    File local = new File(backupLocal.getLocalDistribuido());
                    if (local.exists() && local.isFile() && local.canRead()) {
                        Funcoes.setLogBackupAutomatico("Enviando para nuvem: " + backupLocal.getLocalDistribuido(), true, true);
                        Funcoes.setLogBackupNuvem("Enviando para nuvem: " + backupLocal.getLocalDistribuido(), true, true);
                        // The port is parsed here; a non-numeric value throws into the
                        // per-location catch.
                        ftp = new FtpUtil(host, Integer.parseInt(porta), usuario, senha);
                        ftp.uploadWithResume(local, remotoDir, local.getName(), (enviados, total) -> {
                            if (total > 0) {
                                // Integer percentage of the upload. Example: 512 of 2048 bytes
                                // gives 25, which is logged. Because 0 and 100 are multiples of
                                // 25, the test below reduces to pct % 25 == 0.
                                long pct = (enviados * 100) / total;

                                // registra apenas a cada 25% para não sobrecarregar o log
                                if (pct % 25 == 0 || pct == 0 || pct == 100) {
                                    Funcoes.setLogBackupNuvem(String.format("Enviando: %d%% (%d / %d bytes)", pct, enviados, total), true, true);
                                }
                                // The success message comes from the progress callback at 100%,
                                // not from uploadWithResume returning.
                                if (pct == 100) {
                                    Funcoes.setLogBackupNuvem("Backup enviado para nuvem com sucesso", true, true);
                                    Funcoes.setLogBackupNuvem("---------------------------------------------------------------------------------------------", false, true);
                                }
                            } else {
                                System.out.println("erro nao sei o motivo");
                            }
                        });
                        ftp.safeClose();
                        return true;
                    }
                } catch (Exception ex) {
                    Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
                    Funcoes.setLogBackupAutomatico("Falha ao enviar backup para nuvem : " + backupLocal.getLocal(), true, true);
                    if (ftp != null) {
                        ftp.safeClose();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (ftp != null) {
                ftp.safeClose();
            }
            return false;
        }

    }

    /**
     * Lists the remote backup folder and deletes a file only when it is at least numeroDiasApagar
     * days old by the date from Funcoes.getDataBrasilViaNTP and it lies at or beyond position
     * numerobackUpManter counting from the newest. Unlike excluir, both rules must be active, so
     * NUNCA or empty in either one stops all deletion. Example: keep 3 and 30 days leaves
     * positions 0 to 2 alone and deletes any later file aged 30 days or more.
     */
    public boolean excluirFTP(String numeroDiasApagar, String numerobackUpManter, String host, String porta, String usuario, String senha) {
        FtpUtil ftp = null;
        try {
            Thread.sleep(100L);
            ftp = new FtpUtil(host, Integer.parseInt(porta), usuario, senha);
            String nomeEmpresa = new BackupDao().getNomeEmpresa();
            String cnpj = new BackupDao().getCnpjEmpresa();
            String remotoDir = "/nortedados/" + nomeEmpresa + "_" + cnpj;
            String dir = ftp.normalizeDir(remotoDir);
            FTPFile[] list = ftp.getFtpClient().listFiles(dir);
            // Ordenar do mais recente para o mais antigo (por data/hora)
            Arrays.sort(list, (a, b) -> b.getTimestamp().getTime().compareTo(a.getTimestamp().getTime()));

            String dataBrasilViaInternet = Funcoes.getDataBrasilViaNTP();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    FTPFile backupFile = list[i];
                    // The remote timestamp is cut to yyyy-MM-dd, so ages are counted in calendar
                    // days.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String dataCriacao = sdf.format(backupFile.getTimestamp().getTime());
                    int diasCriado = Funcoes.getDiasEntreDatas(dataCriacao, dataBrasilViaInternet);

                    boolean velho = numeroDiasApagar != null
                            && !numeroDiasApagar.isEmpty()
                            && !"NUNCA".equalsIgnoreCase(numeroDiasApagar)
                            && diasCriado >= Integer.parseInt(numeroDiasApagar);

                    boolean foraDosMaisNovos = numerobackUpManter != null
                            && !numerobackUpManter.isEmpty()
                            && !"NUNCA".equalsIgnoreCase(numerobackUpManter)
                            && i >= Integer.parseInt(numerobackUpManter);

                    if (velho && foraDosMaisNovos) {
                        // deleteFile reports success as a boolean rather than throwing, so both
                        // outcomes are logged and the loop continues.
                        boolean ok = ftp.getFtpClient().deleteFile(dir + "/" + backupFile.getName());
                        if (ok) {
                            Funcoes.setLogBackupNuvem("Backup excluído " + backupFile.getName() + " criado " + diasCriado + " dia(s)", true, true);
                        } else {
                            Funcoes.setLogBackupNuvem("Falha ao apagar backup " + backupFile.getName() + " criado " + diasCriado + " dia(s)", true, true);
                        }
                    }
                }
            }
            ftp.safeClose();
            return true;

        } catch (Exception ex) {
            Logger.getLogger(FtpUtil.class.getName()).log(Level.SEVERE, null, ex);
            if (ftp != null) {
                ftp.safeClose();
            }

            return false;
        }

    }

    /**
     * On failure, appends a timestamped line to the cloud log text area of BackupTela before
     * returning false.
     */
    public boolean validaConexaoFTP(String host, String porta, String usuario, String senha) {
        if (FtpUtil.validarConexaoFTP(host, porta, usuario, senha)) {
            return true;
        }
        BackupTela.jta_nuvemLog.append(Funcoes.getDataHoraPcBr() + " - Não foi possível conectar com a nuvem\n");
        return false;
    }

    /**
     * Runs mysqlcheck directly, without a batch file, in check, auto-repair or optimize mode, and
     * copies each non-empty line of its standard output to the maintenance log. Any other
     * tipoManutencao leaves comando empty, and a null value throws into the catch.
     */
    public boolean manutencaoChecBanco(String tipoManutencao) {
        try {
            String banco = SessaoAberta.getConexaoConfig().getDatabase();
            String senha = SessaoAberta.getConexaoConfig().getSenha();
            String user = SessaoAberta.getConexaoConfig().getUsuario();
            String comando = "";

            if (tipoManutencao.equals("CHECAR TABELAS")) {
                comando = "cmd /c mysqlcheck -u " + user + "  --check -- " + banco;
            } else if (tipoManutencao.equals("REPARAR TABELAS")) {
                comando = "cmd /c mysqlcheck -u " + user + " --auto-repair -- " + banco;
            } else if (tipoManutencao.equals("OTIMIZAR TABELAS")) {
                comando = "cmd /c mysqlcheck -u " + user + " --optimize -- " + banco;
            }

            // Cria um processo para executar o comando
            ProcessBuilder construtor = new ProcessBuilder(comando.split(" +"));
            construtor.environment().put("MYSQL_PWD", senha);
            Process processo = construtor.start();

            // Obtém a saída do processo
            BufferedReader leitor = new BufferedReader(new InputStreamReader(processo.getInputStream()));

            String linha;
            // Lê a saída e grava no log de manutenção
            while ((linha = leitor.readLine()) != null) {
                if (linha.length() != 0) {
                    Funcoes.setLogManutencao(linha, true, true);
                }

            }

            // Fecha os recursos
            processo.destroy();
            leitor.close();

            return true;
        } catch (Exception ex) {
            Logger.getLogger(BackupProcessos.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

    }
}
