/*
 * commons-pool factory that creates DocumentBuilders from one shared DocumentBuilderFactory and
 * resets each builder when it is returned.
 */
package br.com.zenmeren.util.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Fabrica de DocumentBuilder para o pool de parsers do JAXPValidate.
 */
public class DocumentBuilderFactoryAdapter extends BasePoolableObjectFactory {
   private final DocumentBuilderFactory dbf;

   public DocumentBuilderFactoryAdapter(DocumentBuilderFactory dbf) {
      this.dbf = dbf;
   }

   @Override
   public Object makeObject() throws Exception {
      // The factory is shared, so builder creation is serialized on it.
      synchronized (dbf) {
         return dbf.newDocumentBuilder();
      }
   }

   /**
    * reset clears what the last parse left, before the next borrower takes the builder.
    */
   @Override
   public void passivateObject(Object obj) throws Exception {
      ((DocumentBuilder) obj).reset();
   }
}
