package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display (Xvfb in CI); a thread stands in for the person who picks the file. */
class ProcurarListenerTest {

	@TempDir
	File dir;

	@Test
	void escolheArquivoFiltradoEPreencheOCampo() throws Exception {
		File nota = new File(dir, "nota.xml");
		nota.createNewFile();
		JTextField campo = new JTextField();
		List<File> notificados = new ArrayList<>();
		ProcurarListener listener = new ProcurarListener(null, "Notas", new String[] { ".xml" }, campo);
		listener.addArquivoSelecionadoListener(notificados::add);

		List<JFileChooser> vistos = new ArrayList<>();
		responder(vistos, c -> {
			c.setSelectedFile(nota);
			c.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> listener.actionPerformed(new ActionEvent(this, 0, "procurar")));
		assertEquals(nota.getAbsolutePath(), campo.getText());
		assertEquals(List.of(nota), notificados);
		assertTrue(vistos.get(0).getFileFilter() instanceof FiltraArquivo);
		assertEquals("Notas", vistos.get(0).getFileFilter().getDescription());

		// as A3GuiUtil calls it: no extensions, a null event, the path back in a StringBuilder; the
		// dialog opens in the folder of the last choice
		File lib = new File(dir, "lib.so");
		lib.createNewFile();
		StringBuilder sb = new StringBuilder("antigo");
		ProcurarListener semFiltro = new ProcurarListener(null, "Arquivos de biblioteca", null, sb);
		responder(vistos, c -> {
			c.setSelectedFile(lib);
			c.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> semFiltro.actionPerformed(null));
		assertEquals(lib.getAbsolutePath(), sb.toString());
		assertEquals(dir.getCanonicalFile(), vistos.get(1).getCurrentDirectory().getCanonicalFile());
		assertTrue(vistos.get(1).getFileFilter().accept(lib));
	}

	/** Waits for the open chooser dialog and acts on it in the event thread. */
	private static void responder(List<JFileChooser> vistos, Consumer<JFileChooser> acao) {
		int jaVistos = vistos.size();
		Thread t = new Thread(() -> {
			for (int i = 0; i < 200 && vistos.size() == jaVistos; i++) {
				for (Window w : Window.getWindows()) {
					JFileChooser c = w.isShowing() ? A3GuiUtilTest.procurar(w, JFileChooser.class) : null;
					if (c != null && !vistos.contains(c)) {
						vistos.add(c);
						SwingUtilities.invokeLater(() -> acao.accept(c));
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
