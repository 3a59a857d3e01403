/*
 * Checks that BackupTela saves its settings and that a fresh window shows them again. It also
 * checks that an invalid schedule is refused with a dialog naming it, leaving DB_AUTOBACKUP.ini
 * byte-for-byte unchanged. Finally it checks that the tray icon's Abrir item brings the hidden
 * window back in its normal state. The second window is built on the event thread from whatever
 * the first save wrote, so the order within the first test matters.
 */
package Backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BackupTelaTest {

    @Test
    void telaSalvaEMostraAsConfiguracoes() throws Exception {
        BackupTela tela = Ambiente.tela();
        // An hour ago, so that the windows' schedule does not start it during the tests.
        String hora = LocalTime.now().minusHours(1).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        SwingUtilities.invokeAndWait(() -> {
            tela.modeloHorarios.setRowCount(0);
            tela.modeloHorarios.addRow(new Object[]{hora, "SIM"});
            tela.modeloLocais.clear();
            tela.modeloLocais.addElement("/tmp/pasta um");
            tela.campoApagarDias.setText("5");
            tela.campoManter.setText("4");
            tela.campoFtpHost.setText("127.0.0.1");
            tela.campoFtpPorta.setText("21");
            tela.campoFtpUsuario.setText("backup");
            tela.campoFtpSenha.setText("segredo");
            assertTrue(tela.salvarConfiguracao());
        });
        AtomicReference<BackupTela> nova = new AtomicReference<BackupTela>();
        // Built on the event thread; its fields must already hold the saved values once
        // construction returns.
        SwingUtilities.invokeAndWait(() -> nova.set(new BackupTela()));
        BackupTela aberta = nova.get();
        assertEquals(hora, aberta.modeloHorarios.getValueAt(0, 0));
        assertEquals("SIM", aberta.modeloHorarios.getValueAt(0, 1));
        assertEquals("/tmp/pasta um", aberta.modeloLocais.get(0));
        assertEquals("5|4|127.0.0.1|21|backup|segredo", aberta.campoApagarDias.getText() + "|" + aberta.campoManter.getText() + "|"
                + aberta.campoFtpHost.getText() + "|" + aberta.campoFtpPorta.getText() + "|" + aberta.campoFtpUsuario.getText() + "|"
                + new String(aberta.campoFtpSenha.getPassword()));
        SwingUtilities.invokeAndWait(aberta::dispose);

        // Snapshot of the file written by the valid save, compared after the refused save.
        byte[] salvo = Files.readAllBytes(Paths.get("DB_AUTOBACKUP.ini"));
        SwingUtilities.invokeAndWait(() -> tela.modeloHorarios.addRow(new Object[]{"25:00:00", "NAO"}));
        // invokeLater rather than invokeAndWait: the save opens a modal dialog, which would block
        // the call, so this thread polls for the dialog instead.
        SwingUtilities.invokeLater(tela::salvarConfiguracao);
        JDialog aviso = null;
        // Up to 100 tries 100 ms apart, about ten seconds, keeping any JDialog that is showing.
        for (int i = 0; i < 100 && aviso == null; i++) {
            Thread.sleep(100);
            for (Window janela : Window.getWindows()) {
                if (janela instanceof JDialog && janela.isShowing()) {
                    aviso = (JDialog) janela;
                }
            }
        }
        // The dialog's first content component is the JOptionPane, whose message must name the
        // rejected time 25:00:00.
        JOptionPane painel = (JOptionPane) aviso.getContentPane().getComponent(0);
        assertTrue(String.valueOf(painel.getMessage()).contains("25:00:00"));
        SwingUtilities.invokeAndWait(aviso::dispose);
        assertArrayEquals(salvo, Files.readAllBytes(Paths.get("DB_AUTOBACKUP.ini")));
    }

    @Test
    void bandejaComAbrirEFechar() throws Exception {
        BackupTela tela = Ambiente.tela();
        assertTrue(SystemTray.isSupported());
        SwingUtilities.invokeAndWait(() -> new BackupSysTray());
        TrayIcon[] icones = SystemTray.getSystemTray().getTrayIcons();
        // Exactly one icon must be registered after creating BackupSysTray.
        assertEquals(1, icones.length);
        PopupMenu menu = icones[0].getPopupMenu();
        assertEquals("Abrir", menu.getItem(0).getLabel());
        assertEquals("Fechar (Não recomendável)", menu.getItem(2).getLabel());

        // Hidden first, so seeing it visible afterwards proves the Abrir listener showed it;
        // NORMAL means it is not left minimised.
        SwingUtilities.invokeAndWait(() -> tela.setVisible(false));
        SwingUtilities.invokeAndWait(() -> menu.getItem(0).getActionListeners()[0].actionPerformed(new ActionEvent(menu, 0, "Abrir")));
        assertTrue(tela.isVisible());
        assertEquals(JFrame.NORMAL, tela.getExtendedState());
    }
}
