package com.ellerel.sendtopacs.api.files;

import com.ellerel.sendtopacs.api.dicom.BaseService;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.utils.Common;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes files that the client's jobs left in its temp directory. Files outside the temp
 * directory are the user's own and are never removed.
 */
public class FilesRemover extends BaseService {
    private static final Logger LOG = LoggerFactory.getLogger(FilesRemover.class);

    /**
     * Empties the client temp directory. The directory itself, the settings file and the license
     * file stay.
     */
    public void cleanTemp() {
        Path tempDir = getRootTempDir();
        LOG.debug("Clean temp:{}", tempDir);
        PathUtils.cleanDirectory(tempDir, getExcludeFiles(tempDir));
    }

    /**
     * Deletes each listed file or directory strictly below the client temp directory, then the
     * job directory holding it when that is left empty.
     */
    public void remove(List<String> files) {
        Path tempDir = getRootTempDir().toAbsolutePath().normalize();
        List<String> exclude = getExcludeFiles(tempDir);
        for (String file : files) {
            if (Common.isEmpty(file)) {
                continue;
            }
            Path filePath = Paths.get(file).toAbsolutePath().normalize();
            if (!filePath.startsWith(tempDir) || filePath.equals(tempDir) || exclude.contains(filePath.toString())) {
                LOG.warn("Skip remove file outside temp:{}", filePath);
                continue;
            }
            LOG.debug("Remove file:{}", filePath);
            if (filePath.toFile().isDirectory()) {
                PathUtils.deleteDirectory(filePath, true);
            } else {
                PathUtils.deletePath(filePath);
            }
            Path parent = filePath.getParent();
            if (!tempDir.equals(parent)) {
                PathUtils.deleteEmptyDirectory(parent);
            }
        }
    }

    private List<String> getExcludeFiles(Path tempDir) {
        return Config.getExcludeFiles(tempDir, getSettings().getSettingsPath());
    }
}
