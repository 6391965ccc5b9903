package com.ellerel.sendtopacs.api.files;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.sendtopacs.api.dicom.BaseService;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes a preview JPEG of an image, a video or a DICOM file in the client temp directory.
 */
public class FileImage extends BaseService {
    private static final Logger LOG = LoggerFactory.getLogger(FileImage.class);
    /**
     * Extension of the pixel data that ffmpeg reads, by DICOM transfer syntax: JPEG, JPEG-LS and
     * JPEG 2000 images. Other syntaxes, native pixel data among them, give no preview.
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
                dicomToImage(fileData, filePath, imagePath);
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
    private void dicomToImage(FileDataExtDicom fileData, Path dicomPath, Path imagePath) {
        String ts = fileData.getTransferSyntax();
        if (ts.isEmpty()) {
            BaseAttributes attributes = Utils.getAttributes(dicomPath);
            if (attributes != null) {
                ts = attributes.getString(0x00020010, "");
                attributes.clear();
            }
        }
        if (ConfigConstants.TS_50.equals(ts)) {
            Utils.copyDicomPixels(dicomPath, imagePath);
            return;
        }
        String ext = IMAGE_EXT_BY_TS.get(ts);
        if (ext == null && ConfigConstants.VIDEO_TS_LIST.contains(ts)) {
            ext = ConfigConstants.AUTO_SELECT_VIDEO_EXT_BY_TS.get(ts).toLowerCase();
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

    private Path getTempPath(Path filePath, String ext) {
        return Utils.getTempPathNewExt(tempRootDir, tempDir, filePath, ext);
    }
}
