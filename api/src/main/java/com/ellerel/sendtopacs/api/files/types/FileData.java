package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

/**
 * A file known to the client. The id is the CRC32 of the path and fileType is "DICOM", "IMAGE",
 * "VIDEO", "PDF" or empty. String getters pass the fields through Common.getString, while toString
 * prints the raw fields.
 */
public class FileData {
    private String id;
    private String fileType;
    private String name;
    private String path;
    private String message;

    public String getId() {
        return Common.getString(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileType() {
        return Common.getString(fileType);
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getName() {
        return Common.getString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return Common.getString(path);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMessage() {
        return Common.getString(message);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "{" +
                "id='" + id + '\'' +
                ", fileType='" + fileType + '\'' +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
