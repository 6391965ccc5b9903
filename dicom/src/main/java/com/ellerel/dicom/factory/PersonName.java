package com.ellerel.dicom.factory;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.VR;

/**
 * Reads and writes one PN-valued tag, identified by tagKey, in the attached attributes. tagName is
 * used only in exception messages.
 */
public class PersonName {

	public static final String VR_PN_WITH_VALUE = ": vr=PN with value='";
	private BaseAttributes tags;
	private String tagName;
	private int tagKey;
	private boolean allowEmpty;

	public PersonName(BaseAttributes tags, int nameTag, String nameTagName, boolean allowEmpty) {
		this.tags = tags;
		this.tagName = nameTagName;
		this.tagKey = nameTag;
		this.allowEmpty = allowEmpty;
	}

	/**
	 * If the name tag is not present, null or empty string ""
	 *
	 * @return true if the name tag is not present, null or empty string ""
	 */
	public boolean isEmpty() {
		return Utils.isEmpty(getName());
	}

	/**
	 * Removes the name tag value from the {@link #tags}
	 */
	public void clear() {
		if (tags != null) {
			tags.remove(tagKey);
		}
	}

	/**
	 * When empty names are allowed, this removes the tag and returns normally. Callers that do not
	 * return afterwards continue with validation and writing.
	 */
	private void throwEmpty() {
		if (allowEmpty) {
			clear();
		} else {
			throw new IODException("Bad " + tagName + " passing empty data");
		}
	}

	/**
	 * Sets the name as a map of name components. The keys are familyName, givenName,
	 * middleName, namePrefix, nameSuffix and the same names with the suffixes
	 * "Ideographic" and "Phonetic" for the other component groups.
	 *
	 * @param name
	 *            name components text
	 */
	public void setName(Map<String, Object> name) {
		clear();

		// With allowEmpty set, execution continues after throwEmpty, and the collected name is
		// still validated and written.
		if (Utils.isEmpty(name)) {
			throwEmpty();
		}

		PersonData data = new PersonData();
		data.setName(name);

		String testName = data.collectAllNames();
		validate(testName);
		setTag(testName);
	}

	/**
	 * Sets the person name
	 *
	 * @param name
	 *            full name, components delimited by '^' and component groups by '='
	 */
	public void setName(String name) {
		clear();

		if (Utils.isEmpty(name)) {
			throwEmpty();
		}

		validate(name);
		setNameTag(name);
	}

	/**
	 * Sets the person name
	 *
	 * @param personData
	 *            the a class that holds all the name components
	 * @throws IODException
	 *             if name is empty and empty names are not allowed
	 */
	public void setName(PersonData personData) {
		clear();
		// A null or empty PersonData leaves the tag removed, because of the return below, unlike
		// the String and Map overloads.
		if ((personData == null) || personData.isEmpty()) {
			throwEmpty();
			return;
		}

		String testName = personData.collectAllNames();
		validate(testName);
		setNameTag(testName);
	}

	/**
	 * Writes without validation. A null argument just removes the tag and never throws.
	 */
	public void setNameTag(PersonData personData) {
		clear();
		if (personData == null) {
			return;
		}
		setNameTag(personData.collectAllNames());
	}

	/**
	 * Sets the person name
	 *
	 * @param name
	 *            full name, components delimited by '^' and component groups by '='
	 */
	public void setNameTag(String name) {
		// Bypasses validate and the allowEmpty rule. Callers are responsible for the PN format.
		clear();
		name = Utils.getString(name);
		setTag(name);
	}

	private void validate(String name) {
		// Empty values skip format checking only when allowed. Otherwise VRs.validVrPN decides,
		// and a rejected value throws with the offending text in the message.
		if (allowEmpty && Utils.isEmpty(name)) {
			return;
		}

		if (!VRs.validVrPN(name)) {
			throw new IODException("Bad " + tagName + VR_PN_WITH_VALUE + name + "'");
		}
	}

	private void setTag(String name) {
		// Requires tags to be non-null. Unlike clear and getNameTag, there is no null check here.
		tags.setString(tagKey, VR.PN, name);
	}

	private String getNameTag() {
		// Gives "" both when there are no attributes and when the tag is absent.
		return tags != null ? tags.getString(tagKey, "") : "";
	}

	/**
	 * Returns the name tag value. The component groups of a name are delimited by "="
	 *
	 * @return an empty string if the name is absent or the combined name
	 */
	public String getName() {
		return getNameTag();
	}

	/**
	 * Returns the name tag value. The component groups of a name are delimited by "="
	 *
	 * @return an empty string if the name is absent or the combined name
	 */
	public String collectName() {
		final String name = getNameTag();
		if (!Utils.isEmpty(name)) {
			return name;
		} else {
			return "";
		}
	}

	/**
	 * Returns the name as a map, but without the delimiters
	 *
	 * @return the name as a map
	 */
	public Map<String, Object> collectNameMap() {
		final String name = getNameTag();
		if (!Utils.isEmpty(name)) {
			// The map is built through a parse of the stored string, so components come from their
			// '^'/'=' positions. Empty optional components are left out because the no-argument
			// collectAllNamesMap compresses.
			PersonData personData = new PersonData();
			personData.setName(name);
			return personData.collectAllNamesMap();
		} else {
			return new HashMap<String, Object>(0);
		}
	}

	/**
	 * See {@link PersonData}
	 *
	 * @return the name as a class with name fields
	 */
	public PersonData collectNameData() {
		PersonData personData = new PersonData();
		final String name = getNameTag();
		if (!Utils.isEmpty(name)) {
			personData.setName(name);
		}
		return personData;
	}

}
