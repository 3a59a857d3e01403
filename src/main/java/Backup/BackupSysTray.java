/*
 * Puts an icon in the system tray whose popup menu reopens the main BackupTela window or, after a
 * yes/no confirmation, ends the JVM. The static pai is read from BackupTela.tela when this class
 * first loads, so that window must already be assigned by then. Without tray support, or if adding
 * the icon fails, a message is printed and no menu actions are attached.
 */
package Backup;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class BackupSysTray {

    /**
     * Stays null when the tray is unsupported.
     */
    static TrayIcon trayIcon = null;
    static BackupTela pai = BackupTela.tela;

    BackupSysTray() {
        criaAreaNotificacao();
    }

    static void criaAreaNotificacao() {
        if (!SystemTray.isSupported()) {
            System.out.println("Não da pra fazer, nem tenta!");
            return;
        }

        final PopupMenu pop = new PopupMenu();
        final SystemTray tray = SystemTray.getSystemTray();

        // The icon is read from a file path relative to the working directory, not from the
        // classpath the way createImage does.
        Image image = Toolkit.getDefaultToolkit().getImage("icoSysTrayBackup.png");
        trayIcon = new TrayIcon(image, "Backup Automático - Norte Dados");
        trayIcon.setImageAutoSize(true);

        MenuItem itemAbrir = new MenuItem("Abrir");
        MenuItem itemFechar = new MenuItem("Fechar (Não recomendável)");

        pop.add(itemAbrir);

        pop.addSeparator();

        pop.add(itemFechar);

        trayIcon.setPopupMenu(pop);

        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            System.out.println("Não deu pra fazer isso...");
            return;
        }

        // The listeners are attached only after the icon was added to the tray successfully.
        itemAbrir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                pai.setVisible(true);
                pai.setExtendedState(javax.swing.JFrame.NORMAL);
            }
        });

        itemFechar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int resposta = JOptionPane.showConfirmDialog(null,
                        "Deseja realmente finalizar esta aplicação (não recomendado) ?",
                        "NORTE DADOS - " + "BACKUP" + " AUTOMÁTICO",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (resposta == JOptionPane.YES_OPTION) {
                    // Exiting stops the whole application, including any backup still running.
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Resolves path as a classpath resource next to this class and returns null, after printing
     * the path, when it is not found.
     */
    protected static Image createImage(String path, String description) {
        URL imageURL = BackupSysTray.class.getResource(path);

        if (imageURL == null) {
            System.err.println("Caminho não encontrado: " + path);
            return null;
        } else {
            return (new ImageIcon(imageURL, description)).getImage();
        }
    }

}
