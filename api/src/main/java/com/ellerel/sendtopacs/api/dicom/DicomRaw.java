/*
 * Extracts the non-empty pixel data items of a DICOM file into files in a fresh temporary
 * directory and reports them as a FileDataExt. savePixels picks that directory. makeImageFromDicom
 * then reads the file, chooses an output kind and writes each item. fillData points the result at
 * the single file written, or at the directory holding several.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.DicomReadHandler;
import com.ellerel.dicom.factory.PixelPointerData;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.Common;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Make RAW files from DICOM
 */
public class DicomRaw extends BaseService {
  private static final Logger LOG = LoggerFactory.getLogger(DicomRaw.class);
  /**
   * Set by savePixels on each call and read by getTempPath, so output paths land in the intended
   * directory only after savePixels has run.
   */
  private Path tempRootDir;
  private Path tempDir;

  public DicomRaw() {
    super();
  }

  public FileDataExt savePixels(FileDataExtDicom fileData) {
    tempRootDir = getRootTempDir();
    tempDir = tempRootDir.resolve(Config.generateRandomName());
    LOG.debug("Copy pixels from:{}", fileData);
    if("DICOM".equals(fileData.getFileType()))
    {

      return makeImageFromDicom(fileData);
    }
    // Non-DICOM input yields a result that carries only the id, with no name, path or type.
    return getEmptyFileData(fileData);
  }

  private static FileDataExt getEmptyFileData(FileDataExtDicom fileData) {
    FileDataExt data = new FileDataExt();
    data.setId(fileData.getId());
    return data;
  }

  private Path getTempPath(Path filePath, String prefix, String ext) {
    // A random five-character prefix keeps item files from one source distinct; index 2 gives
    // prefix "_2", which might become "x7Qa2_2" before the extension is replaced by ext.
    prefix = Common.randomAlphaNumeric(5) + prefix;
    return PathUtils.replacedPathNameExt(Utils.getTempPath(tempRootDir, tempDir, filePath, prefix), ext);
  }

  public FileDataExt makeImageFromDicom(FileDataExtDicom fileData) {
    FileDataExt fileDataExt = getEmptyFileData(fileData);
    String sopClass = fileData.getSopClassUid();
    String ts = fileData.getTransferSyntax();
    if(ConfigConstants.SKIP_SOP_CLASS.contains(sopClass)) {
      LOG.debug("No pixel:{}", fileData);
      return fileDataExt;
    }
    BaseAttributes itemProcessor = new BaseAttributes();
    Path dicomPath = Paths.get(Utils.getFile(fileData));
    Path tempPath = null;
    String fileType = "";
    int itemsFound = 0;
    String ext = "RAW";
    try {
      DicomReadHandler handler = itemProcessor.readData(dicomPath.toFile());
      // When the caller gives no transfer syntax, it is read from the file, defaulting to Implicit
      // VR Little Endian if the tag is absent.
      if(ts.isEmpty()) {
        ts = itemProcessor.getString(Tag.TransferSyntaxUID, UID.ImplicitVRLittleEndian);
      }
      int count = (int) handler.getPixelItemsSize();
      // Output kind is picked in priority order: TS_50 gives JPG images, a listed video syntax
      // gives its mapped extension or MP4, an encapsulated document gives PDF, and anything else
      // keeps RAW with an empty file type.
      if(ConfigConstants.TS_50.equals(ts)) {
        fileType = "IMAGE";
        ext = "JPG";
      } else if(ConfigConstants.VIDEO_TS_LIST.contains(ts)) {
        fileType = "VIDEO";
        ext = ConfigConstants.AUTO_SELECT_VIDEO_EXT_BY_TS.getOrDefault(ts, "MP4");
      } else if(itemProcessor.contains(Tag.EncapsulatedDocument) ) {
          fileType = "PDF";
          ext = "PDF";
      }
      // With more than one item the loop starts at index 1, so a count of 3 writes items 1 and 2,
      // while a count of 1 writes item 0 alone.
      for(int i = count > 1 ? 1 : 0; i < count; i++) {
        PixelPointerData item = handler.getPixelDataItem(i);
        if(item != null && item.getLength() > 0) {
          itemsFound++;
          tempPath = getTempPath(dicomPath, "_" + i, ext);
          LOG.debug("Copy image:{} ->{}", dicomPath, tempPath);
          itemProcessor.writePixelDataTo(tempPath.toFile(), item, 0);
        }
      }
    } catch(Exception ex) {
      // Errors are only logged; items already written still form the result.
      LOG.error(ex.getMessage(), ex);
    } finally {
      itemProcessor.clear();
    }
    if(tempPath != null) {
      // tempPath holds the last file written; several items, or RAW output, are reported as the
      // enclosing directory instead.
      if(itemsFound > 1 || "RAW".equals(ext)) {
        tempPath = tempPath.getParent();
      }
      fillData(fileDataExt, tempPath, fileType);
    }
    LOG.debug("Raw path:{}->{}", dicomPath, tempPath);
    return fileDataExt;
  }

  private void fillData(final FileDataExt fileDataExt, Path tempPath, String fileType) {
    // A missing path clears name, path and type.
    if(PathUtils.pathExist(tempPath)) {
      fileDataExt.setName(tempPath.getFileName().toString());
      fileDataExt.setPath(tempPath.toString());
      fileDataExt.setFileType(fileType);
    } else {
      fileDataExt.setName(null);
      fileDataExt.setPath(null);
      fileDataExt.setFileType(null);
    }
  }

}
