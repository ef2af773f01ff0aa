/*
 * Drives a Swing form for picking and testing a PKCS#11 token library. carregarComboModeloA3 fills
 * the combo with a placeholder, every ConstantesFCD.A3_MODELOS_HARDWARE value and a trailing
 * custom entry. cmbModeloA3ItemStateChanged then sets bibliotecaA3 from the chosen model or a
 * user-picked file. btnTestarA3ActionPerformed passes that path, the slot and the PIN to
 * SimplePKCS11Manager to open a key store. The combo must be loaded first, because the handler
 * tells the placeholder and custom entries apart only by their first and last positions.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.util.ca.SimplePKCS11Manager;
import br.com.zenmeren.util.constantes.ConstantesFCD;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.security.KeyStore;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class A3GuiUtil {

	private static Logger	log	= Logger.getLogger(A3GuiUtil.class);

	private JLabel			lblDllA3;
	private String			bibliotecaA3;
	private JComboBox		cmbModeloA3;
	private JFrame			parentFrame;
	private JPasswordField	txtCertPin;
	private JSpinner		spiCertSlot;

	public A3GuiUtil(JLabel lblDllA3, JComboBox cmbModeloA3, JFrame parentFrame, JPasswordField txtCertPin, JSpinner spiCertSlot) {
		this.lblDllA3 = lblDllA3;
		this.cmbModeloA3 = cmbModeloA3;
		this.parentFrame = parentFrame;
		this.txtCertPin = txtCertPin;
		this.spiCertSlot = spiCertSlot;
	}

	public void cmbModeloA3ItemStateChanged(ItemEvent evt) {
		// Deselection events are ignored, so each change is handled once, for the newly selected
		// item.
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			if (evt.getItem() instanceof ConstantesFCD.A3_MODELOS_HARDWARE) {

				this.lblDllA3.setText("");

				ConstantesFCD.A3_MODELOS_HARDWARE modelo = (ConstantesFCD.A3_MODELOS_HARDWARE)evt.getItem();

				this.bibliotecaA3 = modelo.getBiblioteca();

				// The library string may hold extra tokens after whitespace, so only the first
				// token is checked as a file path.
				if (!new File(this.bibliotecaA3.split("[\r\n\t ]+")[0]).exists()) {
					this.msgValidacao("Os drivers de '" + modelo.getNome() + "' n\u00e3o foram encontrados no sistema.\n"
							+ "Instale-os antes de realizar esta configura\u00e7\u00e3o, ou especifique o arquivo de driver manualmente selecionando a op\u00e7\u00e3o 'Outros'");

					this.cmbModeloA3.setSelectedIndex(0);
				} else {
					// A found library also moves the slot spinner to the model's default slot.
					this.spiCertSlot.setValue(modelo.getSlotPadrao());
				}

			} else if (evt.getItem().equals(this.cmbModeloA3.getItemAt(0))) {

				// With the placeholder selected, bibliotecaA3 is null, so the test button then
				// does nothing.
				this.lblDllA3.setText("");
				this.bibliotecaA3 = null;

			} else if (evt.getItem().equals(this.cmbModeloA3.getItemAt(this.cmbModeloA3.getItemCount() - 1))) {

				// The last entry is the custom option; ProcurarListener is run directly with a
				// null event, and the chosen path is read back from the sb buffer passed to it.
				JOptionPane.showMessageDialog(this.parentFrame, "Selecione a biblioteca do fabricante do equipamento.");

				StringBuilder sb = new StringBuilder(255);
				ProcurarListener pl = new ProcurarListener(this.parentFrame, "Arquivos de biblioteca", null, sb);
				pl.actionPerformed(null);
				String str = sb.toString();

				// A blank result puts the combo back on the placeholder.
				if (StringUtils.isBlank(str)) {
					this.cmbModeloA3.setSelectedIndex(0);
				} else {
					this.bibliotecaA3 = str;

					String strfile = this.bibliotecaA3.split("[ \n\r\t]+")[0];

					if (!new File(strfile).exists()) {
						this.msgValidacao("O arquivo especificado '" + strfile + "' n\u00e3o foi encontrado.");
						this.cmbModeloA3.setSelectedIndex(0);
					} else {
						// As with the models, only the first whitespace-separated token must
						// exist, but the label shows the whole string.
						this.lblDllA3.setText(str);
					}
				}
			}
		}
	}

	private void msgValidacao(String msg) {
		JOptionPane.showMessageDialog(this.parentFrame, msg, "Dado inv\u00e1lido", JOptionPane.WARNING_MESSAGE);
	}

	public void btnTestarA3ActionPerformed(ActionEvent evt) {

		// With no library chosen this returns silently, with no message.
		if (this.bibliotecaA3 != null) {
			try {
				// The slot is parsed from the spinner value's string form, so a non-integer value
				// throws and is reported below as a failed test.
				KeyStore ks = SimplePKCS11Manager.getInstance().getPKCS11KeyStore(Integer.valueOf(Integer.parseInt(this.spiCertSlot.getValue().toString())),
						new String(this.txtCertPin.getPassword()), this.bibliotecaA3, true);

				// Only the first alias is tried, and an empty store throws NoSuchElementException;
				// the key and certificate results are discarded, so success means only that these
				// calls did not throw.
				String alias = ks.aliases().nextElement();
				ks.getKey(alias, null);
				ks.getCertificate(alias);

				JOptionPane.showMessageDialog(this.parentFrame, "O certificado digital foi validado com sucesso!", "Sucesso",
						JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception e) {
				log.debug(e.getMessage(), e);

				// The message joins the exception text with at most two levels of cause, each as
				// simple class name and message, giving "m: CauseA: a: CauseB: b".
				StringBuilder msg = new StringBuilder();
				msg.append(e.getMessage());
				Throwable cause = e.getCause();
				if (cause != null) {
					msg.append(": ").append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage());
					if (cause.getCause() != null) {
						cause = cause.getCause();
						msg.append(": ").append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage());
					}
				}

				this.msgValidacao("O teste falhou: " + msg);
			}
		}
	}

	public void carregarComboModeloA3() {
		this.cmbModeloA3.removeAllItems();

		this.cmbModeloA3.addItem("-- Selecione --");

		// Models go between the placeholder at index 0 and the custom entry at the last index,
		// matching the positions the item handler checks.
		ConstantesFCD.A3_MODELOS_HARDWARE[] modelos = ConstantesFCD.A3_MODELOS_HARDWARE.values();
		for (int i = 0; i < modelos.length; i++) {
			this.cmbModeloA3.addItem(modelos[i]);
		}

		this.cmbModeloA3.addItem("Outro...");
	}

	public String getBibliotecaA3() {
		return this.bibliotecaA3;
	}

}
