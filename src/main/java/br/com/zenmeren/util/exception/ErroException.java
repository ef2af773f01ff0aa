/*
 * Base checked exception that carries logging metadata beyond the message: system, level, class,
 * method, log text and the wrapped cause. The message-only and cause constructors, used by the
 * subclasses here, leave that metadata at the field defaults: "*" system, empty class, method and
 * log text, and ERROR level. Only the constructors that take a level derive one when it is null or
 * empty, through buscaNivel.
 */
package br.com.zenmeren.util.exception;

public class ErroException extends Exception {

    protected static final String MSG_DEFAULT = "Ocorreu um erro";
    protected static final String MSG_DEFAULT_CONSULTAR = "Erro ao realizar consulta";
    protected static final String MSG_DEFAULT_INCLUIR = "Erro ao realizar inclusão";
    protected static final String MSG_DEFAULT_ALTERAR = "Erro ao realizar alteração";
    protected static final String MSG_DEFAULT_EXCLUIR = "Erro ao realizar exclusão";
    protected static final String MSG_DEFAULT_NAOENCONTRADO = "O item não foi encontrado";
    protected static final String NIVEL_ERROR = "ERROR";
    protected static final String NIVEL_WARNING = "WARNING";
    protected static final String NIVEL_INFORM = "INFORM";

    private String sistema = "*";
    /**
     * Kept apart from getCause and set only by the Throwable-taking constructors, so getException
     * returns null for the others.
     */
    private Throwable e = null;
    private String classe = "";
    private String metodo = "";
    private String mensagem = "";
    private String nivel = NIVEL_ERROR;

    public ErroException(String msg) {
        super(msg);
    }

    public ErroException(String sistema, String classe,String metodo, String msg) {
        // Passes a null level, so buscaNivel chooses it.
        this(sistema, null, classe, metodo, msg);
    }

    public ErroException(String sistema, String nivel, String classe,String metodo, String msg) {
        super(msg);
        if (nivel == null || nivel.equals(""))
            this.nivel = buscaNivel();
        else
            this.nivel = nivel;
        this.sistema = sistema;
        this.classe = classe;
        this.metodo = metodo;
        // Only this constructor fills mensagem, directly or through the four-argument form, so
        // getLogMensagem returns "" for instances built any other way.
        this.mensagem = msg;
    }

    public ErroException(Throwable e) {
        super(e);
        this.e = e;
    }

    public ErroException(String msg, Throwable e) {
        super(msg, e);
        this.e = e;
    }

    public ErroException(String sistema, String nivel, Exception e) {
        super(e);
        if (nivel == null || nivel.equals(""))
            this.nivel = buscaNivel();
        else
            this.nivel = nivel;
        this.sistema = sistema;
        this.e = e;
    }

    /**
     * Runs during construction, where instanceof already sees the runtime subclass. A
     * NaoEncontradoException gives WARNING. The four other listed types and any other type all
     * give ERROR, so only that branch changes the result.
     */
    private String buscaNivel() {
        if (this instanceof AlterarException)
            return NIVEL_ERROR;
        if (this instanceof ConsultarException)
            return NIVEL_ERROR;
        if (this instanceof ExcluirException)
            return NIVEL_ERROR;
        if (this instanceof IncluirException)
            return NIVEL_ERROR;
        if (this instanceof NaoEncontradoException)
            return NIVEL_WARNING;
        return NIVEL_ERROR;
    }

    public Throwable getException() {
        return e;
    }

    public String getMetodo() {
        return metodo;
    }

    public String getSistema() {
        return this.sistema;
    }

    public String getClasse() {
        return classe;
    }

    public String getLogMensagem() {
        return mensagem;
    }

    public String getNivel(){
        return this.nivel;
    }
}
