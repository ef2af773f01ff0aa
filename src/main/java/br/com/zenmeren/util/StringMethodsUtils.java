package br.com.zenmeren.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StringMethodsUtils {

    private static final String INVALID_C0_CONTROLS_REGEX = "[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]"; //Esta regex não contempla os caracteres de controle C0 TAB, LF e CR, válidos em XML

	private StringMethodsUtils() {

	}

	public static String removeEspacosEmBrancoSobressalentes(String s) {
		return s.replaceAll("\\s+", " ");
	}

	public static String removeEspacosEmBrancoNoInicio(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		int begin = 0;
		int fim = s.length();
		int index = -1;
		for (int i = begin; i < fim; i++) {
			index = i;
			if (s.charAt(i) != 32) {
				break;
			}
		}
		if (index == s.length() - 1 && s.charAt(index) == 32) {
			return "";
		}
		return s.substring(index, s.length());
	}

	public static String removeEspacosEmBrancoNoFim(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		int begin = s.length() - 1;
		int fim = 0;
		int index = -1;
		for (int i = begin; i >= fim; i--) {
			index = i;
			if (s.charAt(i) != 32) {
				break;
			}
		}
		if (index == 0 && s.charAt(index) == 32) {
			return "";
		}
		return s.substring(0, index + 1);
	}

	public static boolean equalsIgnoreCaseAndSpaces(String s1, String s2) {
		return StringUtils.equalsIgnoreCase(removeEspacosEmBranco(s1), removeEspacosEmBranco(s2));
	}

	public static String removeEspacosEmBranco(String s) {
		return s.replaceAll("\\s+", "");
	}

	public static String find(String conteudo, String regex) {
		return find(conteudo, Pattern.compile(regex));
	}
	
	public static String find(String conteudo, Pattern regex) {
		return find(conteudo, regex, 0);
	}

	public static String find(String conteudo, String regex, int groupIndex) {
		return find(conteudo, Pattern.compile(regex), groupIndex);
	}

	public static String find(String conteudo, Pattern regex, int groupIndex) {
		Matcher matcher = regex.matcher(conteudo);
		return matcher.find() ? matcher.group(groupIndex) : "";
	}
	
	public static List<String> findAll(String conteudo, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(conteudo);
		boolean hasGroup = hasGroup(matcher);
		List<String> list = new ArrayList<>();
		for (Iterator<?> iterator = iterator(matcher); iterator.hasNext();) {
			if (hasGroup) {
				list.add(((List<String>) iterator.next()).get(0));
			} else {
				list.add((String) iterator.next());
			}
		}
		return new ArrayList<>(list);
	}
	
	private static boolean hasGroup(Matcher matcher) {
		return matcher.groupCount() > 0;
	}
	
	// Percorre as ocorrências do matcher; com grupos, cada elemento é a lista de todos os grupos (0 = ocorrência inteira)
	private static Iterator iterator(final Matcher matcher) {
		matcher.reset();
		return new Iterator<Object>() {
			private boolean done, found;

			@Override
			public boolean hasNext() {
				if (done)
					return false;
				if (!found) {
					found = matcher.find();
					if (!found)
						done = true;
				}
				return found;
			}

			@Override
			public Object next() {
				if (!found && !hasNext())
					throw new NoSuchElementException();
				found = false;
				if (!hasGroup(matcher))
					return matcher.group();
				List<String> list = new ArrayList<String>(matcher.groupCount());
				for (int i = 0; i <= matcher.groupCount(); i++) {
					list.add(matcher.group(i));
				}
				return list;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public static String convertePraNumero(String s) {
		return isNumero(s) ? new BigDecimal(s.trim()).toString() : s;
	}

	public static boolean isNumero(String self) {
		try {
			new BigDecimal(self.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String zeroPaddingLeft(String str, Integer quantidade) {
		return StringUtils.leftPad(str, quantidade, "0");
	}

	public static boolean anyFieldIsNotBlank(String... campos) {
		for (String campo : campos) {
			if (StringUtils.isNotBlank(campo)) {
				return true;
			}
		}
		return false;
	}

	public static String removeInvalidC0ControlCharacters(String text) {
		if (StringUtils.isNotBlank(text)) {
			return text.replaceAll(INVALID_C0_CONTROLS_REGEX, "");
		}
		return text;
	}
}
