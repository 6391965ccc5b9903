/*
 * A FileData that carries an extra attributes string. Its getter goes through Common.getString,
 * and toString prepends the attributes to the parent's text.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

public class FileDataAttributes extends FileData {
    private String attributes;

    public String getAttributes() {
        return Common.getString(attributes);
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "{" + ", attributes='" + getAttributes() + '\'' + ", " + super.toString() + '}';
    }
}
