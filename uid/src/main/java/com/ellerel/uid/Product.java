/*
 * Lists the products; each product's id is written into generated UIDs as the component right
 * after the root.
 */
package com.ellerel.uid;

public enum Product {
    MEDDREAM_PACS(1),
    MEDDREAM_WEB_DICOM_VIEWER(2),
    MEDDREAM_SENDTOPACS(3),
    MEDDREAM_SURGERY_WORKSTATION(4),
    MEDREAMX(5),
    DICOMLIBRARY(6),
    VIDEOROUTER(7),
    OPTOMED_WORKSTATION(8),
    NKSPS(9),
    SANTA_TELEMEDICINA(10),
    LSMU_TELEMEDICINA(11),
    MEDVAIS(12),
    MIDAS(13),
    PACSCONNECTOR(14),
    MEDOS(15),
    OPTHO_CONNECTOR(16);

    /**
     * The id is written in decimal without padding, so ids from 10 up take two UID characters.
     */
    public final int id;

    Product(int id) {
        this.id = id;
    }
}
