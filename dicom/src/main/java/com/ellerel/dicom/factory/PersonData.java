package com.ellerel.dicom.factory;

import com.ellerel.dicom.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one person name as fifteen components: five alphabetic, five ideographic and five
 * phonetic. Fields stay null until set, and every getter passes its field through Utils.getString.
 */
public class PersonData {

	private String familyName;

	private String givenName;

	private String middleName;

	private String namePrefix;

	private String nameSuffix;

	private String familyNameIdeographic;

	private String givenNameIdeographic;

	private String middleNameIdeographic;

	private String namePrefixIdeographic;

	private String nameSuffixIdeographic;

	private String familyNamePhonetic;

	private String givenNamePhonetic;

	private String middleNamePhonetic;

	private String namePrefixPhonetic;

	private String nameSuffixPhonetic;

	public String getFamilyName() {
		return Utils.getString(familyName);
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getGivenName() {
		return Utils.getString(givenName);
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getMiddleName() {
		return Utils.getString(middleName);
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getNamePrefix() {
		return Utils.getString(namePrefix);
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getNameSuffix() {
		return Utils.getString(nameSuffix);
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public String getFamilyNameIdeographic() {
		return Utils.getString(familyNameIdeographic);
	}

	public void setFamilyNameIdeographic(String familyNameIdeographic) {
		this.familyNameIdeographic = familyNameIdeographic;
	}

	public String getGivenNameIdeographic() {
		return Utils.getString(givenNameIdeographic);
	}

	public void setGivenNameIdeographic(String givenNameIdeographic) {
		this.givenNameIdeographic = givenNameIdeographic;
	}

	public String getMiddleNameIdeographic() {
		return Utils.getString(middleNameIdeographic);
	}

	public void setMiddleNameIdeographic(String middleNameIdeographic) {
		this.middleNameIdeographic = middleNameIdeographic;
	}

	public String getNamePrefixIdeographic() {
		return Utils.getString(namePrefixIdeographic);
	}

	public void setNamePrefixIdeographic(String namePrefixIdeographic) {
		this.namePrefixIdeographic = namePrefixIdeographic;
	}

	public String getNameSuffixIdeographic() {
		return Utils.getString(nameSuffixIdeographic);
	}

	public void setNameSuffixIdeographic(String nameSuffixIdeographic) {
		this.nameSuffixIdeographic = nameSuffixIdeographic;
	}

	public String getFamilyNamePhonetic() {
		return Utils.getString(familyNamePhonetic);
	}

	public void setFamilyNamePhonetic(String familyNamePhonetic) {
		this.familyNamePhonetic = familyNamePhonetic;
	}

	public String getGivenNamePhonetic() {
		return Utils.getString(givenNamePhonetic);
	}

	public void setGivenNamePhonetic(String givenNamePhonetic) {
		this.givenNamePhonetic = givenNamePhonetic;
	}

	public String getMiddleNamePhonetic() {
		return Utils.getString(middleNamePhonetic);
	}

	public void setMiddleNamePhonetic(String middleNamePhonetic) {
		this.middleNamePhonetic = middleNamePhonetic;
	}

	public String getNamePrefixPhonetic() {
		return Utils.getString(namePrefixPhonetic);
	}

	public void setNamePrefixPhonetic(String namePrefixPhonetic) {
		this.namePrefixPhonetic = namePrefixPhonetic;
	}

	public String getNameSuffixPhonetic() {
		return Utils.getString(nameSuffixPhonetic);
	}

	public void setNameSuffixPhonetic(String nameSuffixPhonetic) {
		this.nameSuffixPhonetic = nameSuffixPhonetic;
	}

	/**
	 * Collects the person name from name components with reduced delimiters
	 *
	 * @param familyName
	 *            the family name
	 * @param givenName
	 *            the given name
	 * @param middleName
	 *            the middle name
	 * @param namePrefix
	 *            the namePrefix i.e. Mr or Dr.
	 * @param nameSuffix
	 *            the name suffix
	 * @return a collected name without unnecessary trailing delimiters '^'
	 */
	private static String collect(String familyName, String givenName, String middleName, String namePrefix,
			String nameSuffix) {

		// The order family, given, middle, prefix, suffix fixes each part's position between the
		// '^' delimiters, so it must match the index order used by the parse methods.
		List<String> nameParts = Arrays.asList(familyName, givenName, middleName, namePrefix, nameSuffix);
		String result = String.join("^", nameParts);
		// A string made only of '^' would come back from reduceDelimiter unchanged, so the
		// all-empty join is mapped to "" here. The check matches only when all five parts are
		// empty strings.
		if ("^^^^".equals(result)) {
			return "";
		} else {
			return reduceDelimiter(result);
		}
	}

	/**
	 * Removes trailing delimiters '^' from the given component
	 *
	 * @param component
	 *            the input name with delimiters
	 * @return a name without unnecessary trailing delimiters '^'
	 */
	public static String reduceDelimiter(final String component) {
		// Ends as the index of the first delimiter in the trailing run. It stays 0 when there is
		// no trailing delimiter, and also when the whole string is delimiters. A null component
		// throws.
		int len = 0;
		final char delimiter = '^';
		// Worked example: for "Doe^John^^^" the delimiters at 10, 9 and 8 set len to 8, and the
		// result is "Doe^John". For "^John^^" len becomes 5 and the result is "^John", so leading
		// and inner delimiters are kept.
		for (int i = component.length() - 1; i >= 0; i--) {
			if (component.charAt(i) != delimiter) {
				break;
			}
			len = i;
		}

		// When len is 0 the input is returned as is. That covers both "no trailing delimiters" and
		// "only delimiters".
		if (len > 0) {
			return component.substring(0, len);
		}

		return component;
	}

	/**
	 * Collects the person name from the alphabetic components with reduced delimiters
	 *
	 * @return a collected name without unnecessary trailing delimiters '^'
	 */
	public String collectNames() {
		return collect(getFamilyName(), getGivenName(), getMiddleName(), getNamePrefix(), getNameSuffix());
	}

	/**
	 * Collects the person name from the ideographic components with reduced delimiters
	 *
	 * @return a collected name without unnecessary trailing delimiters '^'
	 */
	public String collectNamesIdeographic() {
		return collect(getFamilyNameIdeographic(), getGivenNameIdeographic(), getMiddleNameIdeographic(),
				getNamePrefixIdeographic(), getNameSuffixIdeographic());
	}

	/**
	 * Collects the person name from the phonetic components with reduced delimiters
	 *
	 * @return a collected name without unnecessary trailing delimiters '^'
	 */
	public String collectNamesPhonetic() {
		return collect(getFamilyNamePhonetic(), getGivenNamePhonetic(), getMiddleNamePhonetic(),
				getNamePrefixPhonetic(), getNameSuffixPhonetic());
	}

	/**
	 * Collects the person component group names as a string with delimiters '='
	 * 
	 * @return a string presenting the person name with component group delimiter '='
	 */
	public String collectAllNames() {

		// Groups are joined by '=' in the fixed order alphabetic, ideographic, phonetic. Empty
		// trailing groups are dropped, but an empty leading group still leaves its '='.
		String name = "";

		String alphabetic = collectNames();
		if (!alphabetic.isEmpty())
			name = alphabetic;

		String ideographic = collectNamesIdeographic();
		// If the alphabetic group is empty, the result starts with '=', for example "=Ideo".
		if (!ideographic.isEmpty())
			name += "=" + ideographic;

		String phonetic = collectNamesPhonetic();
		if (!phonetic.isEmpty()) {
			// Keeps the phonetic group in third position when the ideographic group is empty. For
			// example, alphabetic "Doe^John" with phonetic "doe^jon" gives "Doe^John==doe^jon".
			if (ideographic.isEmpty())
				name += "=";
			name += "=" + phonetic;
		}

		return name;
	}

	/**
	 * Sets the person name
	 *
	 * @param name
	 *            the full name, components delimited by '^' and component groups
	 *            (alphabetic, ideographic, phonetic) delimited by '='
	 * @return this
	 */
	public PersonData setName(String name) {
		// Clearing first means that components absent from the input end up null rather than
		// keeping earlier values.
		clear();

		if (!Utils.isEmpty(name)) {
			if (name.contains("=")) {
				// The limit -1 keeps empty groups, so "==Ph" still places "Ph" in the phonetic
				// slot. Groups after the third are ignored.
				String[] names = name.split("=", -1);
				parseComponentAl(getItemAtIndex(names, 0));
				parseComponentIde(getItemAtIndex(names, 1));
				parseComponentPh(getItemAtIndex(names, 2));
			} else {
				// Text without '=' is taken as the alphabetic group only.
				parseComponentAl(name);
			}
		}
		return this;
	}

	/**
	 * Reads the item
	 *
	 * @param data
	 *            a list to read from
	 * @param index
	 *            the index from 0
	 *
	 * @return the item or empty string "" if the item is not defined
	 */
	private static String getItemAtIndex(String[] data, int index) {
		// Out-of-range indexes give "" instead of throwing. This lets short inputs such as "Doe"
		// fill the missing components with "".
		if (data.length >= index + 1) {
			return data[index];
		}
		return "";
	}

	/**
	 * Parses person name from alphabetic group text and puts into the name components
	 *
	 * @param name
	 *            the alphabetic component group with components delimited by '^'
	 */
	private void parseComponentAl(String name) {
		// An empty group leaves all five of its fields null. A non-empty group sets all five,
		// using "" for components it does not contain.
		if (!Utils.isEmpty(name)) {
			// '^' is escaped because split takes a regex. With the limit -1, empty inner
			// components keep their positions. Components after the fifth are ignored.
			String[] names = name.split("\\^", -1);
			familyName = getItemAtIndex(names, 0);
			givenName = getItemAtIndex(names, 1);
			middleName = getItemAtIndex(names, 2);
			namePrefix = getItemAtIndex(names, 3);
			nameSuffix = getItemAtIndex(names, 4);
		}
	}

	/**
	 * Parses person name from ideographic group text and puts into the name components
	 *
	 * @param name
	 *            the ideographic component group with components delimited by '^'
	 */
	private void parseComponentIde(String name) {
		if (!Utils.isEmpty(name)) {
			String[] names = name.split("\\^", -1);
			familyNameIdeographic = getItemAtIndex(names, 0);
			givenNameIdeographic = getItemAtIndex(names, 1);
			middleNameIdeographic = getItemAtIndex(names, 2);
			namePrefixIdeographic = getItemAtIndex(names, 3);
			nameSuffixIdeographic = getItemAtIndex(names, 4);
		}
	}

	/**
	 * Parses person name from phonetic group text and puts into the name components
	 *
	 * @param name
	 *            the phonetic component group with components delimited by '^'
	 */
	private void parseComponentPh(String name) {
		if (!Utils.isEmpty(name)) {
			String[] names = name.split("\\^", -1);
			familyNamePhonetic = getItemAtIndex(names, 0);
			givenNamePhonetic = getItemAtIndex(names, 1);
			middleNamePhonetic = getItemAtIndex(names, 2);
			namePrefixPhonetic = getItemAtIndex(names, 3);
			nameSuffixPhonetic = getItemAtIndex(names, 4);
		}
	}

	/**
	 * Sets the person name
	 *
	 * @param name
	 *            the component name
	 */
	public void setName(Map<String, Object> name) {
		// An empty map leaves every component null.
		clear();

		if (Utils.isEmpty(name)) {
			return;
		}

		familyName = Utils.getMapStringValue(name, "familyName");
		givenName = Utils.getMapStringValue(name, "givenName");
		middleName = Utils.getMapStringValue(name, "middleName");
		namePrefix = Utils.getMapStringValue(name, "namePrefix");
		nameSuffix = Utils.getMapStringValue(name, "nameSuffix");
		familyNameIdeographic = Utils.getMapStringValue(name, "familyNameIdeographic");
		givenNameIdeographic = Utils.getMapStringValue(name, "givenNameIdeographic");
		middleNameIdeographic = Utils.getMapStringValue(name, "middleNameIdeographic");
		namePrefixIdeographic = Utils.getMapStringValue(name, "namePrefixIdeographic");
		nameSuffixIdeographic = Utils.getMapStringValue(name, "nameSuffixIdeographic");
		familyNamePhonetic = Utils.getMapStringValue(name, "familyNamePhonetic");
		givenNamePhonetic = Utils.getMapStringValue(name, "givenNamePhonetic");
		middleNamePhonetic = Utils.getMapStringValue(name, "middleNamePhonetic");
		namePrefixPhonetic = Utils.getMapStringValue(name, "namePrefixPhonetic");
		nameSuffixPhonetic = Utils.getMapStringValue(name, "nameSuffixPhonetic");

	}

	/**
	 * Clears the person name
	 *
	 */
	public void clear() {
		familyName = null;
		givenName = null;
		middleName = null;
		namePrefix = null;
		nameSuffix = null;
		familyNameIdeographic = null;
		givenNameIdeographic = null;
		middleNameIdeographic = null;
		namePrefixIdeographic = null;
		nameSuffixIdeographic = null;
		familyNamePhonetic = null;
		givenNamePhonetic = null;
		middleNamePhonetic = null;
		namePrefixPhonetic = null;
		nameSuffixPhonetic = null;
	}
                 
	/**
	 * Collects the person name components as a map, keys of this map represent the name
	 * components and values are correspondent text values
	 *
	 * @return the name components as a map
	 */
	public Map<String, Object> collectAllNamesMap() {
		return collectAllNamesMap(true);
	}

	/**
	 * Collects the person name components as a map, keys of this map represent the name
	 * components and values are correspondent text values
	 *
	 * @param compressed
	 *            true if you want not to include empty components into the map.
	 * 
	 * @return the name components as a map
	 */
	public Map<String, Object> collectAllNamesMap(boolean compressed) {

		Map<String, Object> names = new HashMap<String, Object>();

		// Family, given and middle names are never compressed. They appear in the map whenever
		// they are non-null, even as "". For example, parsing "Doe" yields givenName "" and
		// middleName "".
		addValueToMap(names, "familyName", familyName, false);
		addValueToMap(names, "givenName", givenName, false);
		addValueToMap(names, "middleName", middleName, false);
		addValueToMap(names, "namePrefix", namePrefix, compressed);
		addValueToMap(names, "nameSuffix", nameSuffix, compressed);
		addValueToMap(names, "familyNameIdeographic", familyNameIdeographic, compressed);
		addValueToMap(names, "givenNameIdeographic", givenNameIdeographic, compressed);
		addValueToMap(names, "middleNameIdeographic", middleNameIdeographic, compressed);
		addValueToMap(names, "namePrefixIdeographic", namePrefixIdeographic, compressed);
		addValueToMap(names, "nameSuffixIdeographic", nameSuffixIdeographic, compressed);
		addValueToMap(names, "familyNamePhonetic", familyNamePhonetic, compressed);
		addValueToMap(names, "givenNamePhonetic", givenNamePhonetic, compressed);
		addValueToMap(names, "middleNamePhonetic", middleNamePhonetic, compressed);
		addValueToMap(names, "namePrefixPhonetic", namePrefixPhonetic, compressed);
		addValueToMap(names, "nameSuffixPhonetic", nameSuffixPhonetic, compressed);

		return names;
	}

	/**
	 * Null values are always skipped. Empty values are skipped only when compress is true.
	 */
	private static void addValueToMap(Map<String, Object> names, String key, String value, boolean compress) {

		if (value == null) {
			return;
		}

		if (compress && value.isEmpty()) {
			return;
		}

		names.put(key, value);
	}

	/**
	 * If all the name components, for example {@link #getFamilyName()}, are null or empty
	 *
	 * @return true if all name attributes are null or empty
	 */
	public boolean isEmpty() {
		final String[] alData = { familyName, givenName, middleName, namePrefix, nameSuffix };
		final String[] idData = { familyNameIdeographic, givenNameIdeographic, middleNameIdeographic,
				namePrefixIdeographic, nameSuffixIdeographic };
		final String[] phData = { familyNamePhonetic, givenNamePhonetic, middleNamePhonetic, namePrefixPhonetic,
				nameSuffixPhonetic };

		String[][] allData = { alData, idData, phData };
		for (String[] data : allData) {
			for (String item : data) {
				if (!Utils.isEmpty(item)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Null fields print as null, which keeps unset components distinguishable from empty ones.
	 */
	@Override
	public String toString() {
		StringBuilder personName = new StringBuilder();
		personName.append('{');
		personName.append("familyName='").append(familyName).append('\'');
		personName.append(", givenName='").append(givenName).append('\'');
		personName.append(", middleName='").append(middleName).append('\'');
		personName.append(", namePrefix='").append(namePrefix).append('\'');
		personName.append(", nameSuffix='").append(nameSuffix).append('\'');
		personName.append(", familyNameIdeographic='").append(familyNameIdeographic).append('\'');
		personName.append(", givenNameIdeographic='").append(givenNameIdeographic).append('\'');
		personName.append(", middleNameIdeographic='").append(middleNameIdeographic).append('\'');
		personName.append(", namePrefixIdeographic='").append(namePrefixIdeographic).append('\'');
		personName.append(", nameSuffixIdeographic='").append(nameSuffixIdeographic).append('\'');
		personName.append(", familyNamePhonetic='").append(familyNamePhonetic).append('\'');
		personName.append(", givenNamePhonetic='").append(givenNamePhonetic).append('\'');
		personName.append(", middleNamePhonetic='").append(middleNamePhonetic).append('\'');
		personName.append(", namePrefixPhonetic='").append(namePrefixPhonetic).append('\'');
		personName.append(", nameSuffixPhonetic='").append(nameSuffixPhonetic).append('\'');
		personName.append('}');
		return personName.toString();
	}

}
