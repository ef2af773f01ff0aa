/*
 * Derives the application's version from the newest build*.tag file found under a configured path
 * or the working directory. identifyVersionBuild parses that file name into static date, major,
 * minor, revision, patch and snapshot fields, then logs every system property. It runs at most
 * once per class load. The formatted getters call it lazily and cache their strings, so setPath
 * and setProductName only take effect if called before the first such getter.
 */
package br.com.zenmeren.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class Version {

	private static final Logger LOGGER = Logger.getLogger(Version.class);
	
	private static final String PRODUCT_VENDOR = "Acmesoft";
	private static final String PRODUCT_SUITE_NAME = "DFe";
	
	private static final String DOT = ".";
	private static final String HIFEN = "-";
	
	/**
	 * Blank means search from the user.dir system property instead.
	 */
	private static String PATH = "";
	private static String PRODUCT_NAME = "";
	private static String DATE_VERSION = "";
	/**
	 * Taken from the current date at class load, not from the build file.
	 */
	private static String YEAR_VERSION = Data.formatar(new Date(), "yyyy");
	private static String MAJOR_VERSION = "8";
	private static String MINOR_VERSION = "0";
	private static String REVISION_VERSION = "0";
	private static String PATCH_VERSION = "";
	private static boolean IS_SNAPSHOT = false;
	private static String JAVA_VERSION = System.getProperty("java.version");
	
	private static boolean initialized = false;
	
	private static String poweredBy;
	private static String version;
	private static String versionApplication;
	private static String simplifiedVersion;
	
	private Version(){}
	
	public static void setPath(final String path) {
		PATH = path;
	}
	
	public static String getPoweredBy() {
		
		// The string is cached once built, so a later setProductName does not change it.
		if ( StringUtils.isBlank(poweredBy) ) {
			identifyVersionBuild();

			poweredBy = "\u00A9" + getYearVersion()
					+ ((StringUtils.isNotBlank(getProductName())) ? " " + getProductName() : "")
					+ ", Powered By " + getProductVendor();
		}
		
		return poweredBy;
	}
	
	public static void identifyVersionBuild() {
		
		// The flag is set even after a failure, so parsing is never retried and the defaults above
		// remain.
		if (!initialized) {
			
			try {
				Collection<File> versions = listFiles(new File(StringUtils.isNotBlank(PATH) ? PATH : System
						.getProperty("user.dir")));
				
				List<String> list = new ArrayList<String>();
				for (final File file : versions) {
					list.add(file.getName());
				}
				
				// Reversing the ascending sort puts the greatest file name first, and that is the
				// only one parsed.
				Collections.sort(list);
				Collections.reverse(list);

				if (!list.isEmpty()) {
					final String versaoNome = list.get(0);
					final String[] split;
					
					// These are fixed character offsets. For the other form, characters 18 to 25
					// become the date and the text from 31 up to ".tag" is split on hyphens.
					if(versaoNome.contains("build-oobj-nfe-motor-main")){
						DATE_VERSION = versaoNome.substring(26, 34);
						split = StringUtils.split(versaoNome.substring(39, versaoNome.indexOf(".tag")), HIFEN);
					} else {
						DATE_VERSION = versaoNome.substring(18, 26);
						split = StringUtils.split(versaoNome.substring(31, versaoNome.indexOf(".tag")), HIFEN);
					}

					// The first hyphen part is split on dots. Three parts fill major, minor and
					// revision, and two parts fill major and minor.
					if (split.length >= 1 && split[0] != null && !split[0].trim().equals("")) {
						final String[] versao = StringUtils.split(split[0], DOT);

						if (versao.length == 3) {
							
							MAJOR_VERSION = versao[0];
							MINOR_VERSION = versao[1];
							REVISION_VERSION = versao[2];
							
						} else if(versao.length == 2) {
							
							MAJOR_VERSION = versao[0];
							MINOR_VERSION = versao[1];
							
						} else {
							MAJOR_VERSION = versao[0];
						}
					}

					if (split.length >= 2 && split[1] != null && split[1].contains("SNAPSHOT")) {
						IS_SNAPSHOT = true;
					} else {
						IS_SNAPSHOT = false;
					}

					if (split.length >= 2 && split[1] != null && split[1].contains("Patch")) {
						// Keeps whatever follows "Patch"; for example "Patch3" gives "3".
						PATCH_VERSION = split[1].substring(split[1].indexOf("Patch")+ 5);
					} else {
						PATCH_VERSION = "";
					}
				}

				// Prints every system property sorted by key at INFO level.
				Properties pr = System.getProperties();
				TreeSet<?> propKeys = new TreeSet<Object>(pr.keySet());
				for (Iterator<?> it = propKeys.iterator(); it.hasNext();) {
					String key = (String) it.next();
	                LOGGER.info("" + key + "=" + pr.get(key));
	            }
				
			} catch (Exception e) {
				// Any failure, such as a name shorter than the offsets or lacking ".tag", only
				// logs and leaves the defaults.
				LOGGER.error("Exception: ", e);
			}
			initialized = true;
		}
	}

	public static String getYearVersion() {
		return YEAR_VERSION;
	}

	public static String getProductName() {
		return PRODUCT_NAME;
	}

	public static void setProductName(final String productName) {
		PRODUCT_NAME = productName;
	}

	public static String getProductVendor() {
		return PRODUCT_VENDOR;
	}

	private static Collection<File> listFiles(final File dir) {
		Collection<File> files = FileUtils.listFiles(dir, new IOFileFilter() {
			@Override
			public boolean accept(File file) {
				// The directory filter passed below is TrueFileFilter, so the search descends into
				// every subdirectory.
				return (file.getName().startsWith("build") && file.getName().endsWith(".tag"));
			}

			@Override
			public boolean accept(File dir, String name) {
				return (name.startsWith("build") && name.endsWith(".tag"));
			}
		}, TrueFileFilter.INSTANCE);

		return files;
	}

	public static String getVersion() {
		
		if ( StringUtils.isBlank(version) ) {
			identifyVersionBuild();

			// With defaults and no file this is "v.8.0.0, jre." plus the Java version. A snapshot
			// replaces ".revision" with "-Dev", giving "v.8.0-Dev".
			version = "v."
					+ getMajorVersion() + "." + getMinorVersion()
					+ ((isSnapshot()) ? "-Dev" : ("." + getRevisionVersion()))
					+ ((StringUtils.isNotBlank(getPatchVersion())) ? ", p." + getPatchVersion() : "")
					+ ((StringUtils.isNotBlank(getDateVersion())) ? ", d." + getDateVersion() : "")
					+ ((StringUtils.isNotBlank(getJavaVersion())) ? ", jre." + getJavaVersion() : "");
		}
		return version;
	}

	public static String getMajorVersion() {
		return MAJOR_VERSION;
	}

	public static String getMinorVersion() {
		return MINOR_VERSION;
	}

	public static boolean isSnapshot() {
		return IS_SNAPSHOT;
	}

	public static String getRevisionVersion() {
		return REVISION_VERSION;
	}

	public static String getPatchVersion() {
		return PATCH_VERSION;
	}

	public static String getDateVersion() {
		return DATE_VERSION;
	}

	public static String getJavaVersion() {
		return JAVA_VERSION;
	}

	public static String getVersionAplication() {
		
		if (StringUtils.isBlank(versionApplication)) {
			identifyVersionBuild();
			// Vendor and suite name followed by major.minor.revision; with defaults, the
			// vendor-suite prefix plus "-8.0.0".
			final StringBuilder sb = new StringBuilder();
			sb.append(getSimplifiedVersion());
			sb.append(HIFEN).append(getMajorVersion());
			sb.append(DOT).append(getMinorVersion());
			sb.append(DOT).append(getRevisionVersion());

			versionApplication = sb.toString();
		}

		return versionApplication;
	}

	public static String getSimplifiedVersion() {
		
		// This one needs no build parsing because it uses only the two constants.
		if (StringUtils.isBlank(simplifiedVersion)) {
			final StringBuilder sb = new StringBuilder();
			sb.append(PRODUCT_VENDOR);
			sb.append(HIFEN).append(PRODUCT_SUITE_NAME);

			simplifiedVersion = sb.toString();
		}

		return simplifiedVersion;
	}

}
