/*
 * Drives A3GuiUtil with real Swing components against a SoftHSM token holding one key and
 * certificate under PIN 1111. A background thread acts as the user: it finds each newly shown
 * window that holds a file chooser or an option pane, answers the chooser with the SoftHSM
 * library, and records and closes each message. The test goes through the model combo, the
 * "Outro..." entry and the token test button, and checks the results in the recorded messages and
 * in the components.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.ca.CertificadosTeste;
import br.com.zenmeren.util.ca.SoftHsm;
import br.com.zenmeren.util.constantes.ConstantesFCD;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Needs a display (Xvfb in CI). The components are those a form would hold; a thread stands in for
 * the person who answers the dialogs (messages are noted and closed, the file chooser gets the
 * SoftHSM2 library).
 */
class A3GuiUtilTest {

	/**
	 * Written by tasks the answering thread queues on the event thread, and read by the test after
	 * each invokeAndWait returns.
	 */
	final List<String> mensagens = new ArrayList<String>();

	@Test
	void escolheBibliotecaETestaToken() throws Exception {
		SoftHsm.novaPasta();
		KeyPair kp = CertificadosTeste.parChaves();
		// The slot number is put into the spinner later, so the test button opens this token.
		int slot = SoftHsm.token("empresa", "1111");
		SoftHsm.guardar(slot, "1111", kp.getPrivate(),
				CertificadosTeste.usuario("EMPRESA", kp, CertificadosTeste.parChaves().getPrivate(), null));

		JLabel lblDll = new JLabel();
		JComboBox cmbModelo = new JComboBox();
		JPasswordField txtPin = new JPasswordField();
		JSpinner spiSlot = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		A3GuiUtil util = new A3GuiUtil(lblDll, cmbModelo, null, txtPin, spiSlot);
		// The listener is wired here as a form would do it; without it, changing the selection
		// would never reach util.
		cmbModelo.addItemListener(util::cmbModeloA3ItemStateChanged);
		Thread pessoa = responderDialogos(new File(SoftHsm.BIBLIOTECA));
		try {
			SwingUtilities.invokeAndWait(util::carregarComboModeloA3);
			// The known models plus two entries, which the steps below use as "Selecione" at index
			// 0 and "Outro..." at the last index.
			assertEquals(ConstantesFCD.A3_MODELOS_HARDWARE.values().length + 2, cmbModelo.getItemCount());
			assertEquals(ConstantesFCD.A3_MODELOS_HARDWARE.values()[0], cmbModelo.getItemAt(1));

			// modelo cujo driver nao existe aqui: avisa e volta ao "Selecione"
			SwingUtilities.invokeAndWait(() -> cmbModelo.setSelectedIndex(1));
			// Accepts the message with or without the accented letter.
			assertTrue(mensagens.get(0).contains("nao foram encontrados") || mensagens.get(0).contains("n\u00e3o foram encontrados"));
			assertEquals(0, cmbModelo.getSelectedIndex());
			assertNull(util.getBibliotecaA3());

			// "Outro...": a biblioteca escolhida no dialogo
			SwingUtilities.invokeAndWait(() -> cmbModelo.setSelectedIndex(cmbModelo.getItemCount() - 1));
			// Choosing the last item opens a file chooser, which the answering thread approves
			// with SoftHsm.BIBLIOTECA.
			assertEquals(SoftHsm.BIBLIOTECA, util.getBibliotecaA3());
			assertEquals(SoftHsm.BIBLIOTECA, lblDll.getText());

			spiSlot.setValue(slot);
			txtPin.setText("9999");
			SwingUtilities.invokeAndWait(() -> util.btnTestarA3ActionPerformed(null));
			// A wrong PIN must end in a failure message; passing the whole list as the assertion
			// message shows every message shown so far if the check fails.
			assertTrue(mensagens.get(mensagens.size() - 1).startsWith("O teste falhou"), mensagens.toString());

			txtPin.setText("1111");
			SwingUtilities.invokeAndWait(() -> util.btnTestarA3ActionPerformed(null));
			assertEquals("O certificado digital foi validado com sucesso!", mensagens.get(mensagens.size() - 1));
		} finally {
			// Interrupting ends the polling loop; as a daemon thread it would not keep the JVM
			// running in any case.
			pessoa.interrupt();
		}
	}

	private Thread responderDialogos(File biblioteca) {
		// A window is recorded before its task runs, so the next pass 50 ms later does not queue a
		// second answer while it is still showing.
		List<Window> atendidas = new ArrayList<Window>();
		Thread t = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (Window w : Window.getWindows()) {
					if (!w.isShowing() || atendidas.contains(w)) {
						continue;
					}
					JFileChooser chooser = procurar(w, JFileChooser.class);
					JOptionPane pane = procurar(w, JOptionPane.class);
					if (chooser == null && pane == null) {
						continue;
					}
					atendidas.add(w);
					// The chooser and the pane are handled through invokeLater, so Swing
					// components are changed only on the event thread.
					SwingUtilities.invokeLater(() -> {
						if (chooser != null) {
							chooser.setSelectedFile(biblioteca);
							chooser.approveSelection();
						} else {
							// String.valueOf gives text even for a message that is not a String,
							// and "null" for null.
							mensagens.add(String.valueOf(pane.getMessage()));
							w.dispose();
						}
					});
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// Catching the exception clears the interrupt flag, so the loop condition
					// would not see it; returning here is what stops the thread.
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Depth-first search: returns c itself if it has the type, otherwise the first match among its
	 * children in getComponents order, or null if there is none.
	 */
	static <T> T procurar(Component c, Class<T> tipo) {
		if (tipo.isInstance(c)) {
			return tipo.cast(c);
		}
		if (c instanceof Container) {
			for (Component filho : ((Container) c).getComponents()) {
				T achado = procurar(filho, tipo);
				if (achado != null) {
					return achado;
				}
			}
		}
		return null;
	}
}
