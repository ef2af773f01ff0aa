/*
 * Holds the details needed to open a signing key store in one of three shapes, each with its own
 * constructor: key-store bytes (PKCS12, optionally with a certificate validity date), a PKCS11
 * slot and library, or an HSM connection. Every public constructor chains to the protected one,
 * which sets alias, type and password, and then fills only its own shape's fields, so the fields
 * of the other shapes stay null. toString reports only the fields that belong to the instance's
 * type.
 */
package br.com.zenmeren.xml.sign.internal;

import br.com.zenmeren.xml.sign.IKeyStoreData;

import java.util.Date;

public class KeyStoreData implements IKeyStoreData
{

	private static final long serialVersionUID = 595091520515316829L;
	
	private final String alias;
	private final KeyStoreType type;
	private final String password;

	/**
	 * Not final because it is assigned after constructor chaining; it stays null for PKCS11 and
	 * HSM instances.
	 */
	private byte[] bytes;

	private Integer slot;
	private String library;
	
	/**
	 * Set only by the dated PKCS12 constructor; every other instance returns null for it.
	 */
	private Date dataDeValidadeCertificado;
	
	// HSM
	private String host;
	private Integer port;
	private String user;	
	private String objetoPrivateKey;
	private String objetoCertificate;
	
	public KeyStoreData(String alias, String password, Integer slot, String library)
	{
		this(alias, KeyStoreType.PKCS11, password);
		
		this.slot = slot;
		this.library = library;
	}
	
	public KeyStoreData(String alias, String password, byte[] bytes, Date dataDeValidade)
	{
		this(alias, KeyStoreType.PKCS12, password, bytes);
		
		this.dataDeValidadeCertificado = dataDeValidade;
	}
	
	public KeyStoreData(String alias, String password, byte[] bytes)
	{
		this(alias, KeyStoreType.PKCS12, password, bytes);		
	}
	
	/**
	 * Accepts any type with raw bytes, such as JKS, which the key-store loader reads through the
	 * same byte path as PKCS12.
	 */
	public KeyStoreData(String alias, KeyStoreType keyStoreType, String password, byte[] bytes)
	{
		this(alias, keyStoreType, password);
		
		this.bytes = bytes;
	}
	
	/**
	 * The provider name is stored in the alias field, so getAlias and getProvider return the same
	 * value for HSM instances.
	 */
	public KeyStoreData(String provider, String host, Integer port, String user, String password, String objetoPrivateKey, String objetoCertificate)
	{
		this(provider, KeyStoreType.HSM, password);
		
		this.host = host;
		this.port = port;
		this.user = user;
		this.objetoPrivateKey = objetoPrivateKey;
		this.objetoCertificate = objetoCertificate;
	}
	
	
	/**
	 * Protected so that subclasses can start from just the three common values and set the
	 * shape-specific fields themselves.
	 */
	protected KeyStoreData(String alias, KeyStoreType type, String password)
	{
		super();
		
		this.alias = alias;
		this.type = type;
		this.password = password;
	}
	
	/**
	 * @return the alias
	 */
	@Override
	public String getAlias()
	{
		return this.alias;
	}

	/**
	 * @return the type
	 */
	@Override
	public KeyStoreType getType()
	{
		return this.type;
	}

	/**
	 * @return the password
	 */
	@Override
	public String getPassword()
	{
		return this.password;
	}
	
	/**
	 * @return the bytes
	 */
	@Override
	public byte[] getBytes()
	{
		return this.bytes;
	}

	/**
	 * @return the slot
	 */
	@Override
	public Integer getSlot()
	{
		return this.slot;
	}

	/**
	 * @return the library
	 */
	@Override
	public String getLibrary()
	{
		return this.library;
	}
	
	/**
	 * Returns the alias, which holds the provider name only when the instance was built by the HSM
	 * constructor.
	 */
	@Override
	public String getProvider()
	{
		return this.getAlias();
	}

	/**
	 * @return the host
	 */
	@Override
	public String getHost()
	{
		return this.host;
	}

	/**
	 * @return the port
	 */
	@Override
	public Integer getPort()
	{
		return this.port;
	}

	/**
	 * @return the user
	 */
	@Override
	public String getUser()
	{
		return this.user;
	}

	/**
	 * @return the objetoPrivateKey
	 */
	@Override
	public String getObjetoPrivateKey()
	{
		return this.objetoPrivateKey;
	}

	/**
	 * @return the objetoCertificate
	 */
	@Override
	public String getObjetoCertificate()
	{
		return this.objetoCertificate;
	}
	
	

	/**
	 * @return the dataDeValidadeCertificado
	 */
	@Override
	public Date getDataDeValidadeCertificado()
	{
		return this.dataDeValidadeCertificado;
	}

	@Override
	public String toString()
	{
		final StringBuilder toString = new StringBuilder();
		
		toString.append("KeyStoreData [");
		toString.append(" alias=").append(this.alias);
		toString.append(", type=").append(this.type);
		// Prints the label only, so the password value never appears in the output.
		toString.append(", password=");
		
		// type must be non-null here; a JKS instance matches none of the branches and prints only
		// alias and type.
		if (this.type.isPKCS12())
		{
			// Prints the array length rather than its contents, so a PKCS12 instance needs
			// non-null bytes.
			toString.append(", bytes=").append(this.bytes.length);			
		}			
		else if (this.type.isPKCS11())
		{
			toString.append(", slot=").append(this.slot);
			toString.append(", library=").append(this.library);
		}
		else if (this.type.isHSM())
		{
			toString.append(", provider=").append(this.getProvider());
			toString.append(", host=").append(this.host);
			toString.append(", port=").append(this.port);
			toString.append(", user=").append(this.user);
			toString.append(", objetoPrivateKey=").append(this.objetoPrivateKey);
			toString.append(", objetoCertificate=").append(this.objetoCertificate);
		}
			
		toString.append(" ]");
		
		return toString.toString();
	}
}
