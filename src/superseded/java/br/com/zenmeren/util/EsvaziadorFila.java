/*
 * Swing window that moves JMS messages between a named queue and text files in a folder.
 * "Esvaziar" starts a ConsumidorNotificante on its own thread with this frame as listener, and
 * novaMensagem writes each message it receives to a new file. "Enfileirar" sends the contents of
 * matching msg files to the queue through EnfileiradorInsistente. The folder from the latest click
 * sits in dirEntradaSaida and is read by novaMensagem on the consumer thread.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class EsvaziadorFila extends JFrame implements ActionListener,ConsumidorListener {
    
    private static Logger log = Logger.getLogger(EsvaziadorFila.class);
    private JTextField txtnomefila;
    private JTextField txtpastasaida;
    /**
     * Reassigned on every click, so clicking again while a consumer runs changes where its later
     * messages are saved.
     */
    private File dirEntradaSaida;
    
    public EsvaziadorFila() {
        super("Esvaziador de Filas JMS");
        Container cp = getContentPane();
        cp.setLayout(new GridLayout(3,2));
        JLabel lblnomefila = new JLabel("Nome da fila:");
        cp.add(lblnomefila);
        txtnomefila=new JTextField();
        cp.add(txtnomefila);
        JLabel lblpastasaida = new JLabel("Pasta de entrada/sa\u00edda:");
        cp.add(lblpastasaida);
        txtpastasaida=new JTextField();
        cp.add(txtpastasaida);
        JButton btnEsvaziar = new JButton("Esvaziar");
        cp.add(btnEsvaziar);
        JButton btnEnfileirar= new JButton("Enfileirar");
        cp.add(btnEnfileirar);
        btnEsvaziar.addActionListener(this);
        btnEnfileirar.addActionListener(this);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    
    public void actionPerformed(ActionEvent e) {
        // Dispatches by button label; any label other than "Esvaziar" takes the enqueue branch.
        String btn = ((JButton)e.getSource()).getText();
        dirEntradaSaida=new File(txtpastasaida.getText());
        String nomefila = txtnomefila.getText().trim();
        log.debug("fila: "+nomefila);
        log.debug("pasta: "+dirEntradaSaida.getAbsolutePath());
        if ("Esvaziar".equals(btn)){
            log.debug("esvaziando");
            try {
                // Checked failures here and below are rethrown unchecked, so they end up as
                // uncaught exceptions on the event thread rather than in a dialog.
                Arquivo.garantirExistencia(dirEntradaSaida, true);
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
            ConsumidorNotificante consumidor=new ConsumidorNotificante(nomefila,this);
            new Thread(consumidor).start();
        }
        else{
            log.debug("enfileirando");
            if (!dirEntradaSaida.exists())
                throw new RuntimeException("Pasta de entrada nao existe: ");
            File[] files = dirEntradaSaida.listFiles(new FilenameFilter() {
                public boolean accept(File dir,String name){
                    // Accepts only "msg.txt" or "msg-" followed by digits and ".txt", such as
                    // "msg-12.txt"; other files in the folder are ignored.
                    return name.matches("msg(-[0-9]+)?\\.txt");
                }
            });
            try {
                EnfileiradorInsistente fila=new EnfileiradorInsistente(nomefila);
                try {
                    // Files are sent in the order listFiles returns them, which is not guaranteed;
                    // each file's content is read as UTF-8 and passed in one enfileirar call.
                    for (int i=0;i<files.length;i++) {
                        fila.enfileirar(Arquivo.getConteudos(files[i], "UTF-8"));
                    }
                    JOptionPane.showMessageDialog(this, "Mensagens enfileiradas como String.");
                }
                finally {
                    // Closing in finally runs even when an enfileirar call throws; the success
                    // dialog shows only after every file went through.
                    fila.fechar();
                }
            }
            catch (EnfileiramentoException e1) {
                throw new RuntimeException(e1);
            }
        }
    }
    
    /**
     * Each file name is derived from "msg.txt" by Arquivo.garantirNaoConflito with "-". Text
     * messages are saved as their text, and any other message is cast to ObjectMessage and saved
     * as its object's toString(), in UTF-8.
     */
    public boolean novaMensagem(String fila,Message msg) {
        File arq=Arquivo.garantirNaoConflito(new File(dirEntradaSaida,"msg.txt"), "-");
        try {
            TextMessage tm=null;
            if (msg instanceof TextMessage)
                Arquivo.salvarArquivo(arq, ((TextMessage)msg).getText(),"UTF-8");
            else
                Arquivo.salvarArquivo(arq, ((ObjectMessage)msg).getObject().toString(),"UTF-8");
            return true;
        }
        catch (IOException e1) {
            throw new RuntimeException(e1);
        }catch (JMSException e1) {
            throw new RuntimeException(e1);
        }
    }
    
    
    public static void main(String[] args) {
        EsvaziadorFila esv=new EsvaziadorFila();
        esv.pack();
        esv.setVisible(true);
    }
    
}
