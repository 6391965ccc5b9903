/*
 * Fixed identity strings, DICOM UIDs, upper-case file-extension sets and lookup maps, each
 * collection exposed read-only. Config merges the extension sets into its loaded settings and uses
 * the video maps to pick a transfer syntax by probing or by extension.
 */
package com.ellerel.sendtopacs.api.settings;

import com.ellerel.dicom.InformationModel;
import com.ellerel.sendtopacs.api.settings.types.SOPClassData;
import com.ellerel.sendtopacs.api.settings.types.VideoTsData;
import com.ellerel.uid.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read only (static) variables
 *
 */
public final class ConfigConstants {
	public static final String MANUFACTURER = "Ellerel";	
	public static final String PRODUCT_FAMILY_NAME = "MedDream";
	public static final String PRODUCT_NAME = "SendToPACS";
	public static final String SOFTWARE_VERSION = "2.0.0";
	public static final String SOFTWARE_FAMILY_VERSION = "7.7.0";
	public static final String DEFAULT_DIR = "SendToPACS";	
	public static final String LIC_URL = "https://lic.ellerel.com";
	/**
	 * The license software name equals DEFAULT_DIR, and the license file name is that name plus
	 * .lic.
	 */
	public static final String LIC_SOFTWARE = DEFAULT_DIR;
	public static final String LIC_NAME = LIC_SOFTWARE + ".lic";
	public static final String RELEASE_DATE = "2021-05-18";
	public static final String LANGUAGE_FILE_NAME = "translation.json";
		
	public static final Product SOFTWARE_PRODUCT = Product.MEDDREAM_SENDTOPACS;
	/**
	 * Concatenation with an empty string turns the product id into text, which the next constant
	 * appends to a fixed prefix to form the implementation class UID.
	 */
	public static final String SOFTWARE_NUMBER = SOFTWARE_PRODUCT.id + "";
	public static final String IMPLEMENTATION_CLASS_UID = "1.3.6.1.4.1.44316."+ SOFTWARE_NUMBER;
	public static final String IMPLEMENTATION_VERSION = "MDSENDTOPACS";

	public static final String SOP_CLASS_PDF = "1.2.840.10008.5.1.4.1.1.104.1";
	/**
	 * Read-only list of storage classes; only the first entry passes an extra true flag, and the
	 * PDF entry reuses SOP_CLASS_PDF so both stay in step.
	 */
	public static final List<SOPClassData> SOP_CLASS = Collections
			.unmodifiableList(Arrays.asList(new SOPClassData("Secondary Capture Image Storage", "1.2.840.10008.5.1.4.1.1.7", "*", true),
					new SOPClassData("Video Endoscopic Image Storage", "1.2.840.10008.5.1.4.1.1.77.1.1.1", "*"),
					new SOPClassData("Encapsulated PDF Storage", SOP_CLASS_PDF, "PDF")));
	public static final Set<String> SKIP_SOP_CLASS = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("1.2.840.10008.1.3.10")));
	
	public static final String TS_50 = "1.2.840.10008.1.2.4.50"; 	// JPEG Baseline (Process 1):Default Transfer Syntax for Lossy JPEG 8 Bit Image Compression
	public static final String TS_100 ="1.2.840.10008.1.2.4.100";	// MPEG2 Main Profile @ Main Level
	public static final String TS_101 ="1.2.840.10008.1.2.4.101";	// MPEG2 Main Profile @ High Level
	public static final String TS_102 ="1.2.840.10008.1.2.4.102";	// MPEG-4 AVC/H.264 High Profile / Level 4.1
	public static final String TS_103 ="1.2.840.10008.1.2.4.103";	// MPEG-4 AVC/H.264 BD-compatible High Profile / Level 4.1
	public static final String TS_DEFAULT = "1.2.840.10008.1.2.1";
	/**
	 * Holds only the four video syntaxes; TS_50 and TS_DEFAULT are not in it.
	 */
	public static final List<String> VIDEO_TS_LIST = Collections
			.unmodifiableList(Arrays.asList(TS_100, TS_101, TS_102, TS_103));
	/**
	 * Choices for the video syntax: the first entry, AUTO, carries an empty syntax and a true
	 * flag, followed by one label for each syntax in VIDEO_TS_LIST, in the same order.
	 */
	public static final List<VideoTsData> VIDEO_TS = Collections
			.unmodifiableList(Arrays.asList(new VideoTsData("AUTO", "", true),
					new VideoTsData("MPEG2 Main Profile @ Main Level", TS_100),
					new VideoTsData("MPEG2 Main Profile @ High Level", TS_101),
					new VideoTsData("MPEG-4 AVC/H.264 High Profile / Level 4.1", TS_102),
					new VideoTsData("MPEG-4 AVC/H.264 BD-compatible High Profile / Level 4.1", TS_103)
					));
	
	/**
	 * Upper-case extensions of non-medical files; Config adds them to the skip set of the loaded
	 * settings, so any check against that set needs upper-case extensions.
	 */
	public static final Set<String> SKIP_EXT = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList("TXT", 
					"XML", "LOG", "CSV", 		// data 
					"DOC", "DOCX", "ODS", 		// office 
					"PPT", "PPTX", "XLS", "XLSX", // office 
					"BIN", "DAT", "EXE", "MSI", "JAR", "SQL", "DBF", "CGI", "WSF", "FNT", "FON", "TTF", "OFT", 
					"EML",  // email
					"EMLX", // email Apple Mail
					"MSG",  // email Microsoft
					"OST", "VCF", "PL",  "BAT",  "PY", "JSON", "HTML", "JSP", "PHP", "XHTML", "CSS", "ASP", // scripting and internet 
					"C", "CPP", "H", "JAVA", "SH", "VB", "CS", "CLASS",
					"SVG", "PSD", "ICO", "TAR", "LNK", "SYS", "DUM", "DLL", "INI", "CAB", "CFG", "CPL", "TMP", 
                    "RTF"
			)));
	
	public static final Set<String> SKIP_FILE_NAMES = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("DICOMDIR")));
	
	/**
	 * Config merges each supported set into its settings and into the union it checks; only the
	 * image, video, PDF and DICOM sets get a type name in getFileType, so archive extensions are
	 * supported but have no type.
	 */
	public static final Set<String> IMAGE_FILE_EXT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"JPG", "JPEG", "BMP", "PNG", "TIF", "TIFF"
			)));
	
	public static final Set<String> VIDEO_FILE_EXT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"AVI", "MPG", "MPEG", "WMV", "MOV", "MP4", "H264", "MKV", "FLV",
			"TS", "MTS"
			)));
	
	public static final Set<String> PDF_FILE_EXT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"PDF"
			)));
	
	public static final Set<String> ARCHIVE_FILE_EXT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"ZIP", "7Z", "ISO"
			)));
	
	public static final Set<String> DICOM_FILE_EXT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"DCM", "DIC"
			)));
	
	/**
	 * Keys under which Config files the extension sets for getFileType.
	 */
	public static final String IMAGE_TYPE ="IMAGE";
	public static final String VIDEO_TYPE = "VIDEO";
	public static final String PDF_TYPE = "PDF";
	public static final String DICOM_TYPE = "DICOM";
		
	/**
	 *  automatically select Video Transfer Syntax by file extension
	 *  <p>MPG, MPEG file extensions converts to TS 1.2.840.10008.1.2.4.100 as main/main
	 *  <p>WMV file extension converts to TS 1.2.840.10008.1.2.4.100 as main/main
	 *  <p>TS file extension converts to TS 1.2.840.10008.1.2.4.100 as main/main
	 *  <p>MTS file extension converts to TS 1.2.840.10008.1.2.4.100 as main/main
	 */
	private static final Map<String, String> autoSelectVideoTsByExt = new HashMap<>(3);
	static {
		// Extensions missing here, such as MP4 or MOV, get TS_103 from Config.getCompatibleTs.
		autoSelectVideoTsByExt.put("MPG",  TS_100);
		autoSelectVideoTsByExt.put("MPEG", TS_100);
		autoSelectVideoTsByExt.put("WMV",  TS_100);
		autoSelectVideoTsByExt.put("TS",  TS_100);
		autoSelectVideoTsByExt.put("MTS",  TS_100);
	}
	/**
	 * Read-only view of the map above; the private map is referenced nowhere else, so it is fixed
	 * once the static block has run.
	 */
	public static final Map<String, String> AUTO_SELECT_VIDEO_TS_BY_EXT = 
			Collections.unmodifiableMap(autoSelectVideoTsByExt);
	
	/**
	 * Get Video Container File Extension by Transfer Syntax
	 */	
	private static final Map<String, String> autoSelectVideoExtByTs = new HashMap<>(4);
	static {
		// MPEG2 syntaxes get a TS container and H.264 syntaxes an MP4 one; any other syntax, TS_50
		// and TS_DEFAULT included, has no entry, so a lookup returns null.
		autoSelectVideoExtByTs.put(TS_100,  "TS");
		autoSelectVideoExtByTs.put(TS_101,  "TS");
		autoSelectVideoExtByTs.put(TS_102,  "MP4");
		autoSelectVideoExtByTs.put(TS_103,  "MP4");
	}
	public static final Map<String, String> AUTO_SELECT_VIDEO_EXT_BY_TS = 
			Collections.unmodifiableMap(autoSelectVideoExtByTs);
	
	
	/**
	 * Maps a textual query-model name to its InformationModel.
	 */
	private static final Map<String, InformationModel> rootModels = new HashMap<>(4);
	static {
		rootModels.put("STUDY", InformationModel.STUDY_ROOT);
		rootModels.put("PATIENT", InformationModel.PATIENT_ROOT);
		rootModels.put("PATIENT_STUDY", InformationModel.PATIENT_STUDY_ONLY);
		rootModels.put("WORKLIST", InformationModel.MWL);
	}
	public static final Map<String, InformationModel> ROOT_MODELS =
			Collections.unmodifiableMap(rootModels); 
	
	/**
	 * The same four names as ROOT_MODELS in a fixed order starting with WORKLIST; adding a model
	 * means updating both.
	 */
	public static final List<String> ROOT_MODELS_LIST = Collections
			.unmodifiableList(Arrays.asList("WORKLIST", "STUDY", "PATIENT", "PATIENT_STUDY"));
	
	/**
	 * Fixed list of model levels whose first entry is an empty string.
	 */
	public static final List<String> MODEL_LEVELS = Collections
			.unmodifiableList(Arrays.asList("", "STUDY","SERIES", "PATIENT", "IMAGE"));	
	
	private ConfigConstants() {
		// do nothing
	}

}
