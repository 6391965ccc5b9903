// Small stand-in for dcm4che3's SpecificCharacterSet, written for this project from DICOM PS3.3 C.12.1.1.2 and PS3.5 section 6.1.
package org.dcm4che3.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the defined terms of (0008,0005) to a Java charset. Code extensions are approximated by the
 * charset of the term that needs them; the default repertoire is read and written as ISO-8859-1.
 */
public class SpecificCharacterSet {
	private static final Map<String, String> CHARSETS = new HashMap<>();
	public static final SpecificCharacterSet DEFAULT = new SpecificCharacterSet(new String[0]);

	static {
		String[][] terms = {{"6", "ISO-8859-1"}, {"100", "ISO-8859-1"}, {"101", "ISO-8859-2"}, {"109", "ISO-8859-3"},
				{"110", "ISO-8859-4"}, {"148", "ISO-8859-9"}, {"144", "ISO-8859-5"}, {"127", "ISO-8859-6"},
				{"126", "ISO-8859-7"}, {"138", "ISO-8859-8"}, {"13", "JIS_X0201"}, {"166", "TIS-620"}};
		for (String[] t : terms) {
			CHARSETS.put("ISO_IR " + t[0], t[1]);
			CHARSETS.put("ISO 2022 IR " + t[0], t[1]);
		}
		CHARSETS.put("ISO 2022 IR 87", "ISO-2022-JP");
		CHARSETS.put("ISO 2022 IR 159", "ISO-2022-JP");
		CHARSETS.put("ISO 2022 IR 149", "EUC-KR");
		CHARSETS.put("ISO 2022 IR 58", "GB2312");
		CHARSETS.put("ISO_IR 192", "UTF-8");
		CHARSETS.put("GB18030", "GB18030");
		CHARSETS.put("GBK", "GBK");
	}

	private final String[] codes;
	private final Charset charset;

	private SpecificCharacterSet(String[] codes) {
		this.codes = codes;
		String name = "ISO-8859-1";
		for (String code : codes) {
			String cs = CHARSETS.get(code == null ? "" : code.trim());
			if (cs != null && (name.equals("ISO-8859-1") || cs.startsWith("ISO-2022"))) {
				name = cs;
			}
		}
		Charset charset = StandardCharsets.ISO_8859_1;
		try {
			charset = Charset.forName(name);
		} catch (IllegalArgumentException e) {
			// an unsupported charset falls back to the default repertoire
		}
		this.charset = charset;
	}

	public static SpecificCharacterSet valueOf(String... codes) {
		return codes == null || codes.length == 0 ? DEFAULT : new SpecificCharacterSet(codes.clone());
	}

	/** The term itself when it is a known defined term ("ISO_IR 6" for the empty default), else "". */
	public static String checkSpecificCharacterSet(String code) {
		if (code == null) {
			return "";
		}
		if (code.trim().isEmpty()) {
			return "ISO_IR 6";
		}
		return CHARSETS.containsKey(code) ? code : "";
	}

	public String[] toCodes() {
		return codes.clone();
	}

	boolean sameCharset(SpecificCharacterSet other) {
		return charset.equals(other.charset);
	}

	public String decode(byte[] b) {
		return new String(b, charset);
	}

	public byte[] encode(String s) {
		return s.getBytes(charset);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SpecificCharacterSet && Arrays.equals(codes, ((SpecificCharacterSet) o).codes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(codes);
	}

	@Override
	public String toString() {
		return String.join("\\", codes);
	}
}
