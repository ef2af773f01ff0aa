package br.com.zenmeren.util.email;

import java.util.EventObject;

/**
 * Classe evento de email.
 */
public class EmailEvent extends EventObject {
    /**
     * Fixed value; changing it breaks deserialization of already serialized instances.
     */
    private static final long serialVersionUID = 1544706608948882262L;

    /** Usar esse construtor. */
    public EmailEvent(final Object source) {
        super(source);
    } // fim de EmailEvent()
} // fim da classe EmailEvent
