/*
 * Opens a file chooser when its action fires. The chosen file's absolute path goes into a text
 * field or, when the listener was built with a StringBuilder, into that builder. The chooser uses
 * a FiltraArquivo filter with the given extensions and label. It starts in the last directory
 * chosen by any instance, or else at the field's current text. Registered
 * ArquivoSelecionadoListener objects are told of the choice before the path is written.
 */
package br.com.zenmeren.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang3.StringUtils;

public class ProcurarListener implements ActionListener
{
    /**
     * Static, so a choice made through one listener sets the starting directory for every other
     * instance.
     */
    private static File ultimoDiretorio;
    private final Component pai;
    private int selectionMode = JFileChooser.FILES_AND_DIRECTORIES;
    private String textoFiltro;
    private String[] arrayExtensoes;
    private JTextField txtCampo;
    private StringBuilder sb;
    private Set<ArquivoSelecionadoListener> listeners = new HashSet<ArquivoSelecionadoListener>();

    public ProcurarListener(Component pai, String textoFiltro, String[] arrayExtensoes, JTextField txtCampo)
    {
        this.pai = pai;
        this.textoFiltro = textoFiltro;
        this.arrayExtensoes = arrayExtensoes;
        this.txtCampo = txtCampo;
    }

    public ProcurarListener(Component pai, String textoFiltro, String[] arrayExtensoes, StringBuilder sb)
    {
        this.pai = pai;
        this.textoFiltro = textoFiltro;
        this.arrayExtensoes = arrayExtensoes;
        this.sb = sb;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        File arquivo = openFile();
        if (arquivo == null)
            return;
        // A chosen directory is kept as it is; for a file, its parent is kept.
        ultimoDiretorio = (arquivo.isDirectory()) ? arquivo : arquivo.getParentFile();
        if (txtCampo != null)
        {
            txtCampo.setText(arquivo.getAbsolutePath());
        }
        else
        {
            // Replaces the builder's previous content rather than appending to it.
            sb.setLength(0);
            sb.append(arquivo.getAbsolutePath());
        }
    }

    private File openFile()
    {
        FileFilter filter = new FiltraArquivo(arrayExtensoes, textoFiltro);
        File arquivoSelecionado = null;

        JFileChooser chooser = new JFileChooser(".");
        chooser.setDialogTitle("Abrir arquivo");
        chooser.setApproveButtonText("Abrir");
        chooser.setApproveButtonToolTipText("Abrir o arquivo selecionado");
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false); // interessante: define se o
                                                   // filtro é restritivo
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(selectionMode);
        if (ultimoDiretorio != null)
        {
            chooser.setCurrentDirectory(ultimoDiretorio);
        }
        else if (txtCampo != null)
        {
            String text = txtCampo.getText();
            if (!StringUtils.isBlank(text))
            {
                // If the text names a file rather than a directory, JFileChooser opens at its
                // parent.
                chooser.setCurrentDirectory(new File(text));
            }
        }

        // Blocks until the dialog closes. Cancelling leaves arquivoSelecionado null, so no
        // listener is called.
        int openDialog = chooser.showOpenDialog(pai);
        if (openDialog == JFileChooser.APPROVE_OPTION)
        {
            // Pega primeiro o arquivo escolhido
            arquivoSelecionado = chooser.getSelectedFile();
            // A HashSet gives no fixed notification order, and adding the same listener twice
            // registers it once.
            Iterator<ArquivoSelecionadoListener> iter = listeners.iterator();
            while (iter.hasNext())
            {
                ArquivoSelecionadoListener listener = iter.next();
                listener.arquivoSelecionado(arquivoSelecionado);
            }
        }
        return arquivoSelecionado;
    }

    /**
     * @param selectionMode
     *            [FILES_ONLY | DIRECTORIES_ONLY | FILES_AND_DIRECTORIES]
     */
    public void setSelectionMode(int selectionMode)
    {
        // Takes effect from the next dialog opened.
        this.selectionMode = selectionMode;
    }

    public void addArquivoSelecionadoListener(ArquivoSelecionadoListener listener)
    {
        listeners.add(listener);
    }

}
