package com.ellerel.sendtopacs.api.files;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.sendtopacs.api.dicom.BaseService;
import com.ellerel.sendtopacs.api.dicom.Decompress;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes a preview JPEG of an image, a video or a DICOM file in the client temp directory.
 */
public class FileImage extends BaseService {
    private static final Logger LOG = LoggerFactory.getLogger(FileImage.class);
    /**
     * Extension of the pixel data that ffmpeg reads, by DICOM transfer syntax: JPEG, JPEG-LS and
     * JPEG 2000 images. Native pixel data is first compressed to JPEG lossless; other syntaxes
     * give no preview.
     */
    private static final Map<String, String> IMAGE_EXT_BY_TS = new HashMap<>(8);
    static {
        IMAGE_EXT_BY_TS.put(ConfigConstants.TS_50, "jpg");
        IMAGE_EXT_BY_TS.put("1.2.840.10008.1.2.4.51", "jpg");
        IMAGE_EXT_BY_TS.put("1.2.840.10008.1.2.4.57", "jpg");
        IMAGE_EXT_BY_TS.put("1.2.840.10008.1.2.4.70", "jpg");
        IMAGE_EXT_BY_TS.put("1.2.840.10008.1.2.4.80", "jls");
        IMAGE_EXT_BY_TS.put("1.2.840.10008.1.2.4.81", "jls");
        IMAGE_EXT_BY_TS.put("1.2.840.10008.1.2.4.90", "j2k");
        IMAGE_EXT_BY_TS.put("1.2.840.10008.1.2.4.91", "j2k");
    }
    /**
     * Implicit VR little endian, explicit VR little endian and explicit VR big endian.
     */
    private static final List<String> NATIVE_TS = List.of(UID.ImplicitVRLittleEndian, ConfigConstants.TS_DEFAULT,
        UID.ExplicitVRBigEndian);
    private Path tempRootDir;
    private Path tempDir;

    /**
     * The result keeps the source id. Name, path and type "IMAGE" describe the preview, and stay
     * unset when no preview could be made.
     */
    public FileDataExt makeImage(FileDataExtDicom fileData) {
        tempRootDir = getRootTempDir();
        tempDir = tempRootDir.resolve(Config.generateRandomName());
        LOG.debug("Make image from:{}", fileData);
        FileDataExt result = new FileDataExt();
        result.setId(fileData.getId());
        Path filePath = Paths.get(Utils.getFile(fileData));
        if (!PathUtils.pathExist(filePath)) {
            return result;
        }
        Path imagePath = getTempPath(filePath, "jpg");
        try {
            if ("IMAGE".equals(fileData.getFileType())) {
                FileConverter.imageToImage(new ConvertData(filePath), new ConvertData(imagePath));
            } else if ("VIDEO".equals(fileData.getFileType())) {
                FileConverter.setVideoImage(new ConvertData(filePath), new ConvertData(imagePath));
            } else if ("DICOM".equals(fileData.getFileType())) {
                dicomToImage(fileData.getTransferSyntax(), filePath, imagePath);
            }
        } catch (Exception e) {
            LOG.error("Failed to make image:{}", fileData, e);
            PathUtils.deletePath(imagePath);
        }
        if (PathUtils.pathExist(imagePath)) {
            result.setName(imagePath.getFileName().toString());
            result.setPath(imagePath.toString());
            result.setFileType("IMAGE");
        }
        LOG.debug("Image path:{}->{}", filePath, result.getPath());
        return result;
    }

    /**
     * Copies the first pixel data item out of the DICOM file. A baseline JPEG is the preview
     * itself; other images are converted to JPEG and a video gives its first frame.
     */
    private void dicomToImage(String ts, Path dicomPath, Path imagePath) {
        if (ts.isEmpty()) {
            BaseAttributes attributes = Utils.getAttributes(dicomPath);
            if (attributes != null) {
                ts = attributes.getString(Tag.TransferSyntaxUID, "");
                attributes.clear();
            }
        }
        if (ConfigConstants.TS_50.equals(ts)) {
            Utils.copyDicomPixels(dicomPath, imagePath);
            return;
        }
        String ext = IMAGE_EXT_BY_TS.get(ts);
        if (ext == null && ConfigConstants.VIDEO_TS_LIST.contains(ts)) {
            ext = ConfigConstants.AUTO_SELECT_VIDEO_EXT_BY_TS.get(ts).toLowerCase(Locale.getDefault());
        }
        if (NATIVE_TS.contains(ts)) {
            nativeToImage(dicomPath, imagePath);
            return;
        }
        if (ext == null) {
            LOG.debug("No preview for transfer syntax:{} {}", ts, dicomPath);
            return;
        }
        Path pixelPath = getTempPath(dicomPath, ext);
        try {
            if (Utils.copyDicomPixels(dicomPath, pixelPath)) {
                if (ConfigConstants.VIDEO_TS_LIST.contains(ts)) {
                    FileConverter.setVideoImage(new ConvertData(pixelPath), new ConvertData(imagePath));
                } else {
                    FileConverter.imageToImage(new ConvertData(pixelPath), new ConvertData(imagePath));
                }
            }
        } finally {
            PathUtils.deletePath(pixelPath);
        }
    }

    /**
     * gdcmconv compresses the file to JPEG lossless in the job's temp folder, and that copy gives
     * the preview.
     */
    private void nativeToImage(Path dicomPath, Path imagePath) {
        Path jpegPath = getTempPath(dicomPath, "dcm");
        try {
            if (Decompress.gdcmconv("-J", dicomPath, jpegPath)) {
                dicomToImage("", jpegPath, imagePath);
            }
        } finally {
            PathUtils.deletePath(jpegPath);
        }
    }

    private Path getTempPath(Path filePath, String ext) {
        return Utils.getTempPathNewExt(tempRootDir, tempDir, filePath, ext);
    }
}
