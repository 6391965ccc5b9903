/*
 * Turns a JSON worklist request into a list of cleaned maps of worklist entries. Entries come from
 * one of three sources, chosen by the configured device address and the requested root model: an
 * HTTP GET that returns XML, a DICOM modality worklist query, or a C-FIND against another
 * information model at patient keys. Device settings are looked up through getSettings() by the
 * device id in the request. Each entry is then checked field by field against DICOM module
 * setters, and any failure is stored as an error text on that entry instead of stopping the run.
 * Query failures are wrapped in WorklistException, with DICOM tool messages first mapped to
 * translation keys.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.CFind;
import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.InformationModel;
import com.ellerel.dicom.QueryLevel;
import com.ellerel.dicom.WorklistQuery;
import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.macro.RequestAttributesMacro;
import com.ellerel.dicom.module.GeneralSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.PatientStudyModule;
import com.ellerel.dicom.types.ScheduledSQData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.dicom.types.WorklistDataExt;
import com.ellerel.sendtopacs.api.dicom.types.WorklistServiceData;
import com.ellerel.sendtopacs.api.exception.WorklistException;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.types.WorklistDeviceData;
import com.ellerel.sendtopacs.api.utils.HttpRequest;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorklistService extends BaseService {
	private static final Logger LOG = LoggerFactory.getLogger(WorklistService.class);
	/**
	 * Collapses each run of whitespace to a single space, so splitting a name on " " gives no
	 * empty parts between words.
	 */
	private static final Pattern replacePatientSeparator = Pattern.compile("\\s+");

	/**
	 * Each entry is validated before conversion, so its error list is already filled when it
	 * becomes a map. Entries whose map comes out empty are dropped.
	 */
	public List<Map<String, Object>> jsonToWorklistMap(String jsonString) {
		final List<WorklistDataExt> items = jsonToWorklist(jsonString);
		final List<Map<String, Object>> itemsMap = new ArrayList<>();
		if (!items.isEmpty()) {
			for (final WorklistDataExt item : items) {
				validateWorklistItem(item);
				final Map<String, Object> itemMap = ObjectUtils.objectCleanToMap(item, true, true);
				if (!itemMap.isEmpty()) {
					itemsMap.add(itemMap);
				}
			}
		}
		return itemsMap;
	}

	private WorklistDeviceData getDevice(WorklistServiceData data) {
		return getSettings().getWorklistDevice(data.getDeviceId());
	}

	private List<WorklistDataExt> jsonToWorklist(String jsonString) {
		LOG.debug(jsonString);
		WorklistServiceData data = ObjectUtils.parseJson(jsonString, WorklistServiceData.class);
		CommonValidator.nullBadJsonFormat(data);
		final String address = getDevice(data).getAddress();
		if (address.contains("http://") || address.contains("https://")) {
			return getDicomWorklistWeb(data);
		}
		final InformationModel informationModel = getRootModel(data.getRootModel());
		if (informationModel == null || informationModel.equals(InformationModel.MWL)) {
			return getDicomWorklist(data);
		}
		return getDicomWorklistFromQuery(data, informationModel);
	}

	/**
	 * The device address plus the encoded patient key form the URL, and the response body is
	 * parsed as XML.
	 */
	public List<WorklistDataExt> getDicomWorklistWeb(WorklistServiceData data) {
		return formatWorklistXml(HttpRequest.makeGet(formUrl(data)));
	}

	private static void setError(WorklistDataExt wl, CheckErrors call) {
		setError(wl, call, "");
	}
	
	/**
	 * Prefers the cause's message, since setters may wrap the real error, and appends
	 * messageExtension to it. The exception is not rethrown, so validation carries on with the
	 * next field.
	 */
	private static void setError(WorklistDataExt wl, CheckErrors call, String messageExtension) {
		try {
			call.run();
		} catch (Exception e) {
			String message = "";
			if (e.getCause() != null) {
				message = e.getCause().getMessage();
			} else {
				message = e.getMessage();
			}
			wl.setErrorsItem(message + messageExtension);
			LOG.trace(message, e);
		}
	}
	
	/**
	 * The DICOM modules serve only as validators: values are set and then cleared, and the only
	 * lasting result is the error list on wl. The study UID is checked only when present, and its
	 * error gets the " will not change" suffix. The requested procedure ID and description are
	 * checked once per scheduled step, so with two steps an invalid ID adds its error twice.
	 */
	private static void validateWorklistItem(WorklistDataExt wl) {
		final PatientModule patient = new PatientModule();
		setError(wl, () -> patient.setPatientName(wl.getPatientName()));
		setError(wl, () -> patient.setID(wl.getPatientID()));
		setError(wl, () -> patient.setBirthDate(DateTimeUtils.reformatToDateDicom(wl.getPatientBirthDate())));
		setError(wl, () -> patient.setSex(wl.getPatientSex()));
		setError(wl, () -> patient.setIssuerOfPatientID(wl.getPatientIssuerOfPatientID()));
		setError(wl, () -> patient.setReferencedPatientSequence(DicomBase.getSOPInstanceReferenceMacro(wl.getReferencedPatientSequence())));
		patient.clear();

		final GeneralStudyModule study = new GeneralStudyModule();
		if (!wl.getStudyUID().isEmpty()) {
			setError(wl, () -> study.setUID(wl.getStudyUID()), " will not change");
		}
		setError(wl, () -> study.setAccessionNumber(wl.getStudyAccessionNumber()));
		setError(wl, () -> study.setProcedureCodeSequence(DicomBase.getBasicCodeMacro(wl.getRequestedProcedureCodeSequence())));
		setError(wl, () -> study.setReferringPhysicianName(wl.getReferringPhysicianName()));
		setError(wl, () -> study.setReferencedStudySequence(DicomBase.getSOPInstanceReferenceMacro(wl.getReferencedStudySequence())));
		study.clear();

		final PatientStudyModule patientStudy = new PatientStudyModule();
		setError(wl, () -> patientStudy.setPatientWeight(wl.getPatientWeight()));
		setError(wl, () -> patientStudy.setPatientMedicalAlerts(wl.getMedicalAlerts()));
		setError(wl, () -> patientStudy.setPatientAllergies(wl.getAllergies()));
		setError(wl, () -> patientStudy.setPatientPregnancyStatus(wl.getPregnancyStatus()));
		setError(wl, () -> patientStudy.setPatientState(wl.getPatientState()));
		setError(wl, () -> patientStudy.setPatientAdmissionID(wl.getAdmissionID()));
		patientStudy.clear();

		final GeneralSeriesModule series = new GeneralSeriesModule();
		final RequestAttributesMacro macro = new RequestAttributesMacro("");
		final List<ScheduledSQData> items = wl.getScheduledProcedureStepSequence();
		for (final ScheduledSQData item : items) {
			setError(wl, () -> macro.setRequestedProcedureID(wl.getRequestedProcedureID()));
			setError(wl, () -> macro.setRequestedProcedureDescription(wl.getRequestedProcedureDescription()));
			setError(wl, () -> macro.setScheduledProcedureStepID(item.getScheduledProcedureStepID()), Language.translate("dicom.worklist.replaceProcedureId", " - will be replaced with Requested Procedure ID"));
			setError(wl, () -> macro.setScheduledProcedureStepDescription(item.getScheduledProcedureStepDescription()));
			setError(wl, () -> macro.setScheduledProtocolCodeSequence(DicomBase.getBasicCodeMacro(item.getScheduledProtocolCodeSequence())));
		}
		// The requested procedure description is also checked as a series protocol name, which may
		// have its own limits.
		setError(wl, () -> series.setProtocolName(wl.getRequestedProcedureDescription()));
	}
	
	/**
	 * Example: "123" with the flag set gives "*123*". Empty input, or the flag unset, returns the
	 * value unchanged.
	 */
	public String setWildcard(String data, boolean setWildcard) {
		if (setWildcard && !Common.isEmpty(data)) {
			return "*" + data + "*";
		}
		return data;
	}

	/**
	 * Keeps at most the first three name tokens. Example: "Doe  John Paul Jr" collapses to four
	 * tokens, of which three are used. Without wildcards this gives "Doe^John^Paul", the DICOM
	 * component separator. With wildcards it gives "Doe*John*Paul", then wrapped to
	 * "**Doe*John*Paul*". Input of only spaces can split into no parts, leaving data empty before
	 * wrapping.
	 */
	public String setWildcardPatient(String data, boolean setWildcard) {
		if (Common.isEmpty(data)) {
			return data;
		}
		data = replacePatientSeparator.matcher(data).replaceAll(" ");
		String[] parts = data.split(" ");
		int max = Math.min(3, parts.length);
		data = "";
		if (max > 0) {
			StringBuilder dataBuilder = new StringBuilder(data);
			for (int i = 0; i < max; i++) {
				dataBuilder.append(parts[i]);
				if (i+1 < max) {
					if (setWildcard) {
						dataBuilder.append("*");
					} else {
						dataBuilder.append("^");
					}
				}
			}
			data = dataBuilder.toString();
		}
		if (setWildcard) {
			data = "**" + data + "*";
		}
		return data;
	}

	/**
	 * Upper-cases with the default locale and accepts only values listed in MODEL_LEVELS, for
	 * example "study" becomes "STUDY" if listed. Anything else returns "", which callers read as
	 * "leave the level unset".
	 */
	private static String getLevel(String level) {
		if (!level.isEmpty()) {
			level = level.toUpperCase(Locale.getDefault());
			if (ConfigConstants.MODEL_LEVELS.contains(level)) {
				return level;
			}
		}
		return "";
	}

	/**
	 * Empty input returns null, meaning no model was requested. A non-empty unknown name falls
	 * back to MWL.
	 */
	private static InformationModel getRootModel(String rootModel) {
		if (!rootModel.isEmpty()) {
			return ConfigConstants.ROOT_MODELS.getOrDefault(rootModel, InformationModel.MWL);
		}
		return null;
	}
	
	/**
	 * Builds the association from the local station AET and the device's AET, host and port. The
	 * try-with-resources closes the query even when it fails. Results are capped at 1000. Root
	 * model and level are applied only when the request sets them. DicomToolServiceException
	 * messages go through translateMessage; any other exception keeps its raw message.
	 */
	public List<WorklistDataExt> getDicomWorklist(WorklistServiceData data) {
		List<WorklistDataExt> results = new ArrayList<>();
		try {
			final WorklistDeviceData wlSettings = getDevice(data);
			final ConnectionConfig config = new ConnectionConfig();
			config.setLocalAET(getSettings().getSettings().getStation().getAet());
			config.setRemoteAET(wlSettings.getAet());
			config.setRemoteHost(wlSettings.getAddress());
			config.setRemotePort(wlSettings.getPort());
			config.setImplVersionName("MDSENDTOPACS");
			config.setImplClassUID(ConfigConstants.IMPLEMENTATION_CLASS_UID);
			try (WorklistQuery worklist = new WorklistQuery(config)) {
				worklist.setCharset(wlSettings.getCharset());
				worklist.setPatientName(setWildcardPatient(data.getPatientName(), data.isPatientNameWildCard()));
				worklist.setPatientId(setWildcard(data.getPatientID(), data.isPatientIdWildCard()));
				worklist.setModality(data.getModality());
				worklist.setScheduledStationAETitle(data.getScheduledAet());
				worklist.setScheduledProcedureStepStartDate(data.getScheduledProcedureStepStartDate());
				worklist.setMaxResult(1000);
				final InformationModel informationModel = getRootModel(data.getRootModel());
				if (informationModel != null) {
					LOG.debug("Set root model:{}", informationModel.getCuid());
					worklist.getCfind().setInformationModel(informationModel, CFind.IVR_LE_FIRST);
				}
				final String level = getLevel(data.getModelLevel());
				if (!level.isEmpty()) {
					LOG.debug("Set model level:{}", level);
					worklist.getCfind().setLevel(level);
				}
				final List<WorklistData> resultList = worklist.getQueryResult();
				resultList.forEach(itemData -> results.add(ObjectUtils.mapData(itemData, WorklistDataExt.class)));
				LOG.trace("Received result:{}", resultList);
			}

			LOG.debug("Received worklist from PACS result count:{}", results.size());
		} catch (DicomToolServiceException e) {
			throw new WorklistException(translateMessage(e.getMessage()), e);
		} catch (Exception e) {
			throw new WorklistException(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * Key used to keep one result per patient: ID, all name parts, birth date and sex joined with
	 * no separator.
	 */
	public String combineBasic(WorklistData item) {
		return item.getPatientID() + item.getPatientName().collectAllNames() +
				item.getPatientBirthDate() + item.getPatientSex();
	}

	/**
	 * Like getDicomWorklist, but it queries patient keys with the given model always applied. Each
	 * raw result is turned into WorklistData by WorklistQuery.parseWorklist. Duplicates are
	 * removed by combineBasic, keeping the first occurrence and the server's order.
	 */
	public List<WorklistDataExt> getDicomWorklistFromQuery(WorklistServiceData data, InformationModel informationModel) {
		List<WorklistDataExt> results = new ArrayList<>();
		try {
			final WorklistDeviceData wlSettings = getDevice(data);
			final ConnectionConfig config = new ConnectionConfig();
			config.setLocalAET(getSettings().getSettings().getStation().getAet());
			config.setRemoteAET(wlSettings.getAet());
			config.setRemoteHost(wlSettings.getAddress());
			config.setRemotePort(wlSettings.getPort());
			try (QueryLevel query = new QueryLevel(config)) {
				query.setCharset(wlSettings.getCharset());
				query.setAttributes(QueryLevel.PATIENT_KEYS);
				query.setPatientName(setWildcardPatient(data.getPatientName(), data.isPatientNameWildCard()));
				query.setPatientId(setWildcard(data.getPatientID(), data.isPatientIdWildCard()));
				query.setMaxResult(1000);
				LOG.debug("Set root model:{}", informationModel.getCuid());
				query.getCfind().setInformationModel(informationModel, CFind.IVR_LE_FIRST);
				final String level = getLevel(data.getModelLevel());
				if (!level.isEmpty()) {
					LOG.debug("Set model level:{}", level);
					query.getCfind().setLevel(level);
				}
				final List<WorklistData> resultList = query.getQueryResult().stream().map(WorklistQuery::parseWorklist).collect(Collectors.toList());
				// Keep only one item per patient (ID, name, birth date and sex)
				List<String> existingItems = new ArrayList<>();
				resultList.forEach(itemData -> {
					String basic = combineBasic(itemData);
					if (!existingItems.contains(basic)) {
						results.add(ObjectUtils.mapData(itemData, WorklistDataExt.class));
						existingItems.add(basic);
					}
				});
				existingItems.clear();
				LOG.debug("Received result:{}", resultList);
			}

			LOG.debug("Received worklist from PACS result count:{}", results.size());
		} catch (DicomToolServiceException e) {
			throw new WorklistException(translateMessage(e.getMessage()), e);
		} catch (Exception e) {
			throw new WorklistException(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * Appends "ID^family^given", URL-encoded, to the device address, so the address must end where
	 * that value belongs. Only the first two name tokens are used. Example: ID "123" and name "Doe
	 * John", both with wildcards, give "123*^Doe*^John*", encoded as "123*%5EDoe*%5EJohn*".
	 */
	public String formUrl(WorklistServiceData data) {
		String formedUrl = getDevice(data).getAddress();
		String patientID = data.getPatientID();
		if (!patientID.isEmpty() && data.isPatientIdWildCard()) {
			patientID += "*";
		}
		String[] parts = replacePatientSeparator.matcher(data.getPatientName()).replaceAll(" ").split(" ");
		String familyName = parts[0];
		String givenName = "";
		if (parts.length > 1) {
			givenName = parts[1];
		}
		if (data.isPatientNameWildCard()) {
			if (!familyName.isEmpty()) {
				familyName += "*";
			}
			if (!givenName.isEmpty()) {
				givenName += "*";
			}
		}
		try {
			// If UTF-8 encoding is rejected, the same key is appended unencoded.
			return formedUrl + URLEncoder.encode(patientID + "^" + familyName + "^" + givenName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error(e.getMessage(), e);
			return formedUrl + patientID + "^" + familyName + "^" + givenName;
		}
	}

	/**
	 * Empty content returns an empty list. Setting the external DTD and schema access attributes
	 * to "" stops the parser from loading outside resources. Each <patient> element yields one
	 * entry, built from the first matching child of each tag. A missing tag makes item(0) null,
	 * and the resulting exception becomes a WorklistException carrying a translated message.
	 */
	public List<WorklistDataExt> formatWorklistXml(String content) {
		List<WorklistDataExt> results = new ArrayList<>();
		if (Common.isEmpty(content)) {
			return results;
		}
		LOG.trace("Received worklist from Web XML result:{}", content);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		try {
			content = content.trim();
			// Drops any text before the first '<', so a prefix in front of the XML does not break
			// parsing.
			int index = content.indexOf('<');
			if (index > 0) {
				content = content.substring(index);
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("patient");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					WorklistDataExt wl = new WorklistDataExt();
					PersonData person = new PersonData();
					person.setFamilyName(eElement.getElementsByTagName("patientLastName").item(0).getTextContent());
					person.setGivenName(eElement.getElementsByTagName("patientFirstName").item(0).getTextContent());
					wl.setPatientName(person);
					wl.setPatientID(eElement.getElementsByTagName("patientID").item(0).getTextContent());
					wl.setPatientBirthDate(DateTimeUtils.reformatDate(eElement.getElementsByTagName("patientBirthDate").item(0).getTextContent()));
					wl.setPatientSex(eElement.getElementsByTagName("patientSex").item(0).getTextContent());
					results.add(wl);
				}
			}
		}
		catch (Exception e) {
			final String message = e.getMessage();
			LOG.error(message, e);
			throw new WorklistException(Language.translate("dicom.worklist.failedParseHttp", "Failed to parse worklist:%s", message));
		}
		LOG.debug("Received worklist from Web result count:{}", results.size());
		LOG.trace("Received worklist from Web result:{}", results);
		return results;
	}

	/**
	 * An empty result from the "not supported" template means the message did not match it, so the
	 * common translations are tried next.
	 */
	private static String translateMessage(String message) {
		String result = Language.translateServiceMessage(message, "dicom.worklist.notSupportedWorklist", "Modality Worklist not supported by ");
		if (result.isEmpty()) {
			result = translateCommonMessage(message);
		}
		return result;
	}

	/**
	 * Maps each translation key to its default text and lets Language.getTranslated pick a match
	 * for the message. If nothing matches, the original message is returned.
	 */
	public static String translateCommonMessage(String message) {
		final Map<String, String> translateItems = new HashMap<>(6);
		translateItems.put("dicom.echo.failedEcho", "Filed echo");
		translateItems.put("dicom.invalidLocalAE", "Invalid local AET: VR.AE, value=");
		translateItems.put("dicom.invalidRemoteAE", "Invalid remote AET: VR.AE, value=");
		translateItems.put("dicom.invalidHost", "Invalid remote Host: value=");
		translateItems.put("dicom.invalidPort", "Invalid remote port: value=");
		translateItems.put("dicom.invalidCharset", "Invalid charset: value=");
		translateItems.put("dicom.failedEstablish", "Failed to establish association");
		String result = Language.getTranslated(message, translateItems);
		if (!result.isEmpty()) {
			return result;
		}
		return message;
	}

	/**
	 * Lets setError run any setter call as a lambda and collect its exception.
	 */
	@FunctionalInterface
	interface CheckErrors {
		void run();
	}
}
