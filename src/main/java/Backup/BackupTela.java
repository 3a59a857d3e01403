/*
 * Runs the desktop backup tool: a Swing window whose tabs hold a log area each, plus the schedule,
 * folder and FTP settings kept in DB_AUTOBACKUP.ini. The constructor builds the tabs and loads the
 * settings into the table, list and fields through BackupDao. It then starts a one-second Swing
 * timer that compares the PC clock with the schedules and runs backupAutomatico on a new thread
 * for each match. The Salvar buttons turn the widgets back into a BackupConfig and write it.
 * Manual backup, restore and maintenance each run on their own thread. main must load the rede.txt
 * session before any window or DAO work.
 */
package Backup;

import Auditoria.AuditoriaDao;

import SessaoAberta.SessaoAberta;

import Util.Funcoes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.SystemTray;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * The main window: one tab per job with its log, the settings of DB_AUTOBACKUP.ini, and the
 * schedule that starts the automatic backup at each saved time.
 */
public class BackupTela extends JFrame {

    /**
     * Assigned by main on the event thread; the test support assigns it as well.
     */
    public static BackupTela tela;
    /**
     * The log areas are static but are created again by every constructor call, so a second
     * BackupTela replaces the areas that an earlier window displays.
     */
    public static JTextArea jta_backupAutomaticoLog;
    public static JTextArea jta_restauraBackupLog;
    public static JTextArea jta_criaBackupLog;
    public static JTextArea jta_manutencaoLog;
    public static JTextArea jta_nuvemLog;

    /**
     * Shared by the add combo and the FTP column editor; backupAutomatico sends to FTP only when
     * the flag equals "SIM" exactly.
     */
    private static final String[] SIM_NAO = {"SIM", "NAO"};

    /**
     * Rows hold the time text and the FTP flag as typed; they are checked only when
     * salvarConfiguracao runs.
     */
    final DefaultTableModel modeloHorarios = new DefaultTableModel(new String[]{"Horário", "FTP"}, 0);
    final JTable tabelaHorarios = new JTable(modeloHorarios);
    final DefaultListModel<String> modeloLocais = new DefaultListModel<String>();
    final JList<String> listaLocais = new JList<String>(modeloLocais);
    final JTextField campoHora = new JTextField("09:00:00", 8);
    final JComboBox<String> comboFtp = new JComboBox<String>(SIM_NAO);
    final JTextField campoLocal = new JTextField(25);
    final JTextField campoApagarDias = new JTextField(6);
    final JTextField campoManter = new JTextField(4);
    final JTextField campoFtpHost = new JTextField(20);
    final JTextField campoFtpPorta = new JTextField(6);
    final JTextField campoFtpUsuario = new JTextField(15);
    final JPasswordField campoFtpSenha = new JPasswordField(15);
    final JTextField campoDestino = new JTextField(30);
    final JTextField campoRestaurar = new JTextField(30);
    final JComboBox<String> comboManutencao = new JComboBox<String>(new String[]{"CHECAR TABELAS", "REPARAR TABELAS", "OTIMIZAR TABELAS"});

    /**
     * The last settings that were read or saved successfully; verificaAgenda schedules from this
     * object, so edits in the table take effect only after a successful save.
     */
    private BackupConfig configuracao = new BackupConfig();
    /**
     * The clock text handled on the previous tick; a repeated value returns early, so one
     * scheduled time starts its backups once even when two ticks read the same clock text.
     */
    private String ultimaHora = "";

    public BackupTela() {
        super("Backup Automático");
        jta_backupAutomaticoLog = new JTextArea(12, 70);
        jta_restauraBackupLog = new JTextArea(12, 70);
        jta_criaBackupLog = new JTextArea(12, 70);
        jta_manutencaoLog = new JTextArea(12, 70);
        jta_nuvemLog = new JTextArea(12, 70);
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // Restricts edits in the FTP column to SIM or NAO; the time column stays free text.
        tabelaHorarios.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<String>(SIM_NAO)));
        tabelaHorarios.setPreferredScrollableViewportSize(new Dimension(300, 120));
        JPanel horarios = new JPanel(new BorderLayout());
        horarios.setBorder(BorderFactory.createTitledBorder("Horários"));
        horarios.add(new JScrollPane(tabelaHorarios));
        // Appends the trimmed text without any check, so a bad time is caught only by
        // salvarConfiguracao.
        horarios.add(linha(campoHora, comboFtp, botao("Adicionar", () -> modeloHorarios.addRow(new Object[]{campoHora.getText().trim(), comboFtp.getSelectedItem()})),
                botao("Remover", () -> {
                    // getSelectedRow returns -1 when nothing is selected, and removeRow(-1) would
                    // throw, hence the guard.
                    if (tabelaHorarios.getSelectedRow() >= 0) {
                        modeloHorarios.removeRow(tabelaHorarios.getSelectedRow());
                    }
                })), BorderLayout.SOUTH);
        JPanel locais = new JPanel(new BorderLayout());
        locais.setBorder(BorderFactory.createTitledBorder("Locais"));
        locais.add(new JScrollPane(listaLocais));
        // Empty text is added as a folder too; nothing is checked before saving.
        locais.add(linha(campoLocal, botao("Adicionar", () -> modeloLocais.addElement(campoLocal.getText().trim())),
                botao("Remover", () -> {
                    // Same guard as for the table: getSelectedIndex is -1 with no selection.
                    if (listaLocais.getSelectedIndex() >= 0) {
                        modeloLocais.remove(listaLocais.getSelectedIndex());
                    }
                })), BorderLayout.SOUTH);
        JPanel configuracoes = new JPanel(new GridLayout(1, 2));
        configuracoes.add(horarios);
        configuracoes.add(locais);
        JPanel automatico = new JPanel(new BorderLayout());
        automatico.add(configuracoes, BorderLayout.NORTH);
        automatico.add(new JScrollPane(jta_backupAutomaticoLog));
        automatico.add(linha(new JLabel("Apagar backups com mais de (dias ou NUNCA):"), campoApagarDias,
                new JLabel("Backups de segurança para manter:"), campoManter, botao("Salvar", this::salvarConfiguracao)), BorderLayout.SOUTH);

        JTabbedPane abas = new JTabbedPane();
        abas.addTab("Backup Automático", automatico);
        // Both Salvar buttons call the same method, so saving from the Nuvem tab also writes the
        // schedules and folders shown in the other tab.
        abas.addTab("Nuvem", aba(jta_nuvemLog, new JLabel("Host:"), campoFtpHost, new JLabel("Porta:"), campoFtpPorta,
                new JLabel("Usuário:"), campoFtpUsuario, new JLabel("Senha:"), campoFtpSenha, botao("Salvar", this::salvarConfiguracao)));
        // Work runs on a new thread to keep the event thread free for the log updates; each click
        // starts another thread, so two clicks start two runs at once.
        abas.addTab("Criar Backup", aba(jta_criaBackupLog, new JLabel("Pasta de destino:"), campoDestino,
                botao("Criar Backup", () -> new Thread(() -> criarBackup(campoDestino.getText().trim())).start())));
        abas.addTab("Restaurar Backup", aba(jta_restauraBackupLog, new JLabel("Pasta com os arquivos .sql:"), campoRestaurar,
                botao("Restaurar", () -> new Thread(() -> restaurar(campoRestaurar.getText().trim())).start())));
        abas.addTab("Manutenção", aba(jta_manutencaoLog, comboManutencao,
                botao("Executar", () -> new Thread(() -> manutencao((String) comboManutencao.getSelectedItem())).start())));
        add(abas);
        pack();
        setLocationRelativeTo(null);

        // Loads after every widget exists, because it fills them; the timer starts last so its
        // first tick already sees the loaded schedules.
        carregaConfiguracao();
        new Timer(1000, e -> verificaAgenda()).start();
    }

    private static JPanel linha(JComponent... componentes) {
        JPanel painel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JComponent componente : componentes) {
            painel.add(componente);
        }
        return painel;
    }

    private static JPanel aba(JTextArea log, JComponent... componentes) {
        JPanel painel = new JPanel(new BorderLayout());
        painel.add(linha(componentes), BorderLayout.NORTH);
        painel.add(new JScrollPane(log));
        return painel;
    }

    private static JButton botao(String texto, Runnable acao) {
        JButton botao = new JButton(texto);
        botao.addActionListener(e -> acao.run());
        return botao;
    }

    /**
     * Clears the table and list before refilling them, so a reload does not duplicate rows. When
     * reading fails the error is logged and audited, and the widgets are filled from the previous
     * configuracao (a new BackupConfig on first load).
     */
    void carregaConfiguracao() {
        try {
            configuracao = new BackupDao().getConfiguracoes();
        } catch (Exception ex) {
            Funcoes.setLogBackupAutomatico("Falha ao ler DB_AUTOBACKUP.ini: " + ex.getMessage(), true, true);
            AuditoriaDao.erro(BackupTela.class, "carregaConfiguracao", ex);
        }
        modeloHorarios.setRowCount(0);
        for (BackupHorario horario : configuracao.getListaHorario()) {
            modeloHorarios.addRow(new Object[]{horario.getHorario(), horario.getFtp()});
        }
        modeloLocais.clear();
        for (BackupLocal local : configuracao.getListaLocal()) {
            modeloLocais.addElement(local.getLocal());
        }
        campoApagarDias.setText(configuracao.getApagarBackupDias());
        campoManter.setText(configuracao.getBackupSegurancaParaManter());
        campoFtpHost.setText(configuracao.getFtpHost());
        campoFtpPorta.setText(configuracao.getFtpPorta());
        campoFtpUsuario.setText(configuracao.getFtpUsuario());
        campoFtpSenha.setText(configuracao.getFtpSenha());
    }

    /**
     * Writes every field to DB_AUTOBACKUP.ini, or nothing when a schedule is not a valid HH:mm:ss.
     */
    boolean salvarConfiguracao() {
        // A cell still being typed in holds its value in the editor, not the model; stopping the
        // edit commits it, otherwise the old value would be saved.
        if (tabelaHorarios.isEditing()) {
            tabelaHorarios.getCellEditor().stopCellEditing();
        }
        // Builds a separate config and returns at the first invalid time, so nothing is written
        // and configuracao stays as it was.
        BackupConfig config = new BackupConfig();
        for (int i = 0; i < modeloHorarios.getRowCount(); i++) {
            BackupHorario horario = new BackupHorario();
            // String.valueOf turns whatever object the cell holds into text before it is trimmed
            // and validated.
            horario.setHorario(String.valueOf(modeloHorarios.getValueAt(i, 0)).trim());
            horario.setFtp(String.valueOf(modeloHorarios.getValueAt(i, 1)));
            if (!Funcoes.validaHora(horario.getHorario())) {
                JOptionPane.showMessageDialog(this, "Horário inválido: " + horario.getHorario() + " (use HH:mm:ss)\nNada foi salvo.", "Backup Automático", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            config.getListaHorario().add(horario);
        }
        for (int i = 0; i < modeloLocais.size(); i++) {
            BackupLocal local = new BackupLocal();
            local.setLocal(modeloLocais.get(i));
            config.getListaLocal().add(local);
        }
        config.setApagarBackupDias(campoApagarDias.getText().trim());
        config.setBackupSegurancaParaManter(campoManter.getText().trim());
        config.setFtpHost(campoFtpHost.getText().trim());
        config.setFtpPorta(campoFtpPorta.getText().trim());
        config.setFtpUsuario(campoFtpUsuario.getText().trim());
        // The password is the only field not trimmed, so leading or trailing spaces are kept.
        config.setFtpSenha(new String(campoFtpSenha.getPassword()));
        try {
            new BackupDao().inserirConfiguracao(config);
            // configuracao is replaced only after the write succeeds, so the timer follows what is
            // in the file.
            configuracao = config;
            Funcoes.setLogBackupAutomatico("Configurações salvas", true, true);
            return true;
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Não foi possível salvar o DB_AUTOBACKUP.ini\n" + ex.getMessage(), "Backup Automático", JOptionPane.ERROR_MESSAGE);
            AuditoriaDao.erro(BackupTela.class, "salvarConfiguracao", ex);
            return false;
        }
    }

    /**
     * Called on the event thread each second. Matching is plain string equality, so a schedule of
     * 17:30:00 starts only when getHoraPc returns exactly that text; two rows with the same time
     * start two threads.
     */
    private void verificaAgenda() {
        String hora = Funcoes.getHoraPc();
        if (hora.equals(ultimaHora)) {
            return;
        }
        ultimaHora = hora;
        for (BackupHorario horario : configuracao.getListaHorario()) {
            if (horario.getHorario().equals(hora)) {
                new Thread(() -> backupAutomatico(horario)).start();
            }
        }
    }

    /**
     * Logs the message only on failure and returns ok unchanged, so the && chain below stops at
     * the first false step.
     */
    private static boolean passo(boolean ok, String falha) {
        if (!ok) {
            Funcoes.setLogBackupAutomatico(falha, true, true);
        }
        return ok;
    }

    /**
     * The scheduled backup: dump, zip, copy into each folder and delete old copies, then the cloud
     * copy when the schedule's FTP flag is SIM. A step that fails ends the run.
     */
    void backupAutomatico(BackupHorario horario) {
        try {
            // Re-reads the file instead of using configuracao, so folders and FTP data are those
            // saved on disk at run time.
            BackupConfig config = new BackupDao().getConfiguracoes();
            ArrayList<BackupLocal> locais = config.getListaLocal();
            BackupProcessos processos = new BackupProcessos();
            Funcoes.setLogBackupAutomatico("Iniciando backup automático das " + horario.getHorario(), true, true);
            // Example: when compactaTabela returns false, "Falha ao compactar o backup" is logged,
            // distribuiTabela and excluir are never called, and neither FTP nor the final message
            // follows.
            boolean ok = passo(processos.validaLocais(locais), "Nenhum local de backup acessível")
                    && passo(processos.efetuaTabela(), "Falha ao gerar o backup das tabelas")
                    && passo(processos.compactaTabela(), "Falha ao compactar o backup")
                    && passo(processos.distribuiTabela(locais, horario.getHorario()), "Falha ao distribuir o backup")
                    && passo(processos.excluir(locais, config.getApagarBackupDias(), config.getBackupSegurancaParaManter()), "Falha ao excluir backups antigos");
            // FTP steps run only after every local step and only for SIM; excluirFTP runs only
            // when the connection check and the upload both succeed. FTP results do not change ok,
            // so "concluído" is logged even if the upload failed.
            if (ok && "SIM".equals(horario.getFtp())
                    && processos.validaConexaoFTP(config.getFtpHost(), config.getFtpPorta(), config.getFtpUsuario(), config.getFtpSenha())
                    && processos.enviarFTP(locais, config.getFtpHost(), config.getFtpPorta(), config.getFtpUsuario(), config.getFtpSenha())) {
                processos.excluirFTP(config.getApagarBackupDias(), config.getBackupSegurancaParaManter(), config.getFtpHost(), config.getFtpPorta(), config.getFtpUsuario(), config.getFtpSenha());
            }
            if (ok) {
                Funcoes.setLogBackupAutomatico("Backup automático concluído", true, true);
            }
        } catch (Exception ex) {
            Funcoes.setLogBackupAutomatico("Falha no backup automático: " + ex.getMessage(), true, true);
            AuditoriaDao.erro(BackupTela.class, "backupAutomatico", ex);
        }
    }

    /**
     * Dumps and zips, then copies the zip named after the database from user.dir into destino as
     * company name, date and time with ":" replaced by "_", so 14:05:09 becomes 14_05_09. The
     * mkdirs result is ignored; a folder that cannot be made shows up as a failed copy.
     * limparBackup runs after success, failure or exception, since the exception is caught first.
     */
    void criarBackup(String destino) {
        BackupProcessos processos = new BackupProcessos();
        try {
            if (processos.fazerBackup() && processos.compactaTabela()) {
                new File(destino).mkdirs();
                String zip = System.getProperty("user.dir") + File.separator + SessaoAberta.getConexaoConfig().getDatabase() + ".zip";
                String saida = destino + File.separator + new BackupDao().getNomeEmpresa() + " " + Funcoes.getDataPc() + "_" + Funcoes.getHoraPc().replaceAll(":", "_") + ".zip";
                Funcoes.copiaArquivoComBuffer(zip, saida);
                Funcoes.setLogCriaBackup("Backup salvo em: " + saida, true, true);
            } else {
                Funcoes.setLogCriaBackup("Falha ao criar o backup", true, true);
            }
        } catch (Exception ex) {
            Funcoes.setLogCriaBackup("Falha ao salvar backup em: " + destino + " (" + ex.getMessage() + ")", true, true);
        }
        processos.limparBackup();
    }

    /**
     * limparBackup runs whether the restore succeeded or not, before the result is logged.
     */
    void restaurar(String pasta) {
        BackupProcessos processos = new BackupProcessos();
        boolean ok = processos.restaurar(pasta);
        processos.limparBackup();
        Funcoes.setLogRestauraBackup(ok ? "Restauração concluída" : "Falha ao restaurar: " + pasta, true, true);
    }

    /**
     * Only a failure is logged here; a successful run writes nothing from this method.
     */
    void manutencao(String tipo) {
        if (!new BackupProcessos().manutencaoChecBanco(tipo)) {
            Funcoes.setLogManutencao("Falha ao executar: " + tipo, true, true);
        }
    }

    /**
     * The window and every DAO depend on the session from rede.txt, so the tool exits with status
     * 1 when it cannot be read. invokeAndWait builds the window on the event thread and waits for
     * it; closing only hides the window when the tray holds at least one icon after BackupSysTray
     * is created, otherwise closing exits. The two status lines are logged after the log areas
     * exist.
     */
    public static void main(String[] args) throws Exception {
        if (!Funcoes.getRedeTxt()) {
            JOptionPane.showMessageDialog(null, "Não foi possível ler a conexão do arquivo rede.txt", "Backup Automático", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        EventQueue.invokeAndWait(() -> {
            tela = new BackupTela();
            tela.setVisible(true);
            new BackupSysTray();
            if (SystemTray.isSupported() && SystemTray.getSystemTray().getTrayIcons().length > 0) {
                tela.setDefaultCloseOperation(HIDE_ON_CLOSE);
            }
        });
        Funcoes.setLogBackupAutomatico(Funcoes.validaMysqlClassPath() ? "Cliente mysql encontrado" : "Cliente mysql não encontrado", true, true);
        Funcoes.setLogBackupAutomatico("Status do HD: " + Funcoes.validaStatusHd(), true, true);
    }
}
