package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.module.SOPCommonModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects C-FIND keys, charset, result limit and timeout, and hands them to its CFind at query
 * time. T is the parsed match type and R the concrete subclass returned by setters.
 */
public abstract class AbstractQuery<T, R> implements Callable<List<T>>, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractQuery.class);
    private final CFind cfind;
    /**
     * 0 means no C-CANCEL is sent.
     */
    private int maxResult;
    /**
     * In milliseconds; 0 or negative waits without limit.
     */
    private int waitForResult;
    private String charset;
    private final Attributes tags;

    /**
     * @param config Connection configuration
     */
    protected AbstractQuery(ConnectionConfig config) {
        cfind = new CFind(config);
        tags = new Attributes();
    }

    public CFind getCfind() {
        return cfind;
    }

    public boolean isActive() {
        return cfind.isActive();
    }

    public Attributes getTags() {
        return tags;
    }

    public int getMaxResult() {
        return maxResult;
    }

    /**
     * Set max search result (number of pending records)
     *
     * @param maxResult Maximum number of results
     * @return .
     */
    @SuppressWarnings("unchecked")
    public R setMaxResult(int maxResult) {
        this.maxResult = maxResult;
        return (R) this;
    }

    public int getWaitForResult() {
        return waitForResult;
    }

    /**
     * Set wait for result timeout
     * @param waitForResult Wait for result time out in milliseconds
     * @return .
     */
    @SuppressWarnings("unchecked")
    public R setWaitForResult(int waitForResult) {
        this.waitForResult = waitForResult;
        return (R) this;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Set default charset for search data
     *
     * @param charset SpecificCharacterSet value
     * @return .
     * @throws DicomToolServiceException Throws if invalid charset
     */
    @SuppressWarnings("unchecked")
    public R setCharset(String charset) {
        // A value Utils.isEmpty reports as empty keeps the current charset.
        if(Utils.isEmpty(charset)) {
            return (R) this;
        }
        // Must be one of SOPCommonModule.CHARSET_OPTIONS. It is also written into the keys so the
        // request carries it.
        if(!(SOPCommonModule.CHARSET_OPTIONS.contains(charset))) {
            throw new DicomToolServiceException("Invalid charset: value='" + charset + "'");
        }
        this.charset = charset;
        this.tags.setString(Tag.SpecificCharacterSet, VR.CS, charset);
        LOG.debug("Set SpecificCharacterSet:{}", charset);
        return (R) this;
    }

    /**
     * Converts one matched dataset; called once per match, in response order.
     */
    protected abstract T parse(Attributes attributes);

    @Override
    public List<T> call() {
        return getQueryResult();
    }

    /**
     * Set/replace default information model
     *
     * @param model Information model
     * @param tss Pending transfer syntaxes
     * @return .
     */
    @SuppressWarnings("unchecked")
    protected R setInformationModel(InformationModel model, List<String> tss) {
        this.cfind.setInformationModel(model, tss);
        return (R) this;
    }

    /**
     * Method for querying
     *
     * @return .
     */
    public List<T> getQueryResult() {
        List<Attributes> items = getQueryResultAttributes();
        List<T> result = new ArrayList<>();
        for (Attributes item : items) {
            result.add(parse(item));
        }
        return result;
    }

    public List<Attributes> getQueryResultAttributes() {
        // Priority is fixed at 2 here, overriding any earlier setPriority on cfind. setTags
        // merges, so repeated queries add to cfind's keys.
        this.cfind.setCharset(getCharset()).setPriority(2).setTags(getTags()).setMaxResult(getMaxResult());
        return this.cfind.query(getWaitForResult());
    }

    /**
     * Close connection and send release
     */
    @Override
    public void close() {
        // Also drops all collected keys, including those set by a subclass constructor.
        this.cfind.close();
        this.tags.clear();
    }

    /**
     * Requests each key as a return key: a sequence gets one empty item, any other tag a
     * zero-length value. The VR comes from the dictionary, using the private creator.
     */
    public void setAttributes(Attributes tags, List<Integer> keys) {
        for (int tag : keys) {
            VR vr = ElementDictionary.vrOf(tag, tags.getPrivateCreator(tag));
            if (vr == VR.SQ) {
                tags.newSequence(tag, 1).add(new org.dcm4che3.data.Attributes(0));
            } else {
                tags.setNull(tag, vr);
            }
        }
    }

    public void setAttributes(List<Integer> keys) {
        for (int tag : keys) {
            setSearchAttribute(tag, null);
        }
    }

    public void setSearchAttributes(Attributes tags) {
        // The default charset is added only when the incoming set has none. Merged tags replace
        // same-numbered keys.
        if(!tags.contains(Tag.SpecificCharacterSet) && !Utils.isEmpty(this.charset)) {
            tags.setSpecificCharacterSet(this.charset);
        }
        this.tags.addAll(tags);
    }

    /**
     * Fill search attribute, if is null set with empty value
     *
     * @param tags Attributes to fill
     * @param tag Tag key
     * @param value Tag search value
     */
    public void setSearchAttribute(org.dcm4che3.data.Attributes tags, int tag, String value) {
        // The value is escaped first. An empty result becomes a zero-length value, and a sequence
        // tag ignores the value.
        value = Utils.escapeString(value);
        if(!tags.contains(Tag.SpecificCharacterSet) && !Utils.isEmpty(this.charset)) {
            tags.setSpecificCharacterSet(this.charset);
        }
        VR vr = ElementDictionary.vrOf(tag, tags.getPrivateCreator(tag));
        if (vr == VR.SQ) {
            tags.newSequence(tag, 1).add(new org.dcm4che3.data.Attributes(0));
        } else {
            if (!Utils.isEmpty(value)) {
                tags.setString(tag, vr, value);
            } else {
                tags.setNull(tag, vr);
            }
        }
    }

    /**
     * Fill search attribute, if is null set with empty value
     *
     * @param tag Tag key
     * @param value Tag search value
     */
    public void setSearchAttribute(int tag, String value) {
        setSearchAttribute(this.tags, tag, value);
    }

    public static String getTagValue(Attributes data, int tagKey) {
        return data.getString(tagKey, "");
    }

    public static PersonData getPerson(Attributes itemResult, int tag) {
        PersonData person = new PersonData();
        // An empty item yields a PersonData with no name set.
        if (!Utils.isEmpty(itemResult)) {
            person.setName(getTagValue(itemResult, tag));
        }
        return person;
    }

    /**
     * Set search key by patient name
     *
     * @param patientName Patient name, its delimiters are reduced by PersonData.reduceDelimiter
     * @return .
     */
    @SuppressWarnings("unchecked")
    public R setPatientName(PersonData patientName) {
        if (patientName != null) {
            // Names are collected and their delimiters reduced before use as the search key.
            return setPatientName(PersonData.reduceDelimiter(patientName.collectNames()));
        }
        return (R) this;
    }

    /**
     * Set search key by patient name
     *
     * @param fullName Patient's full name
     * @return .
     */
    @SuppressWarnings("unchecked")
    public R setPatientName(String fullName) {
        setSearchAttribute(Tag.PatientName, fullName);
        LOG.debug("Set search key by PatientName:{}", fullName);
        return (R) this;
    }

    /**
     * Set search key by patient ID
     *
     * @param patientId Patient's id
     * @return .
     */
    @SuppressWarnings("unchecked")
    public R setPatientId(String patientId) {
        setSearchAttribute(Tag.PatientID, patientId);
        LOG.debug("Set search key by PatientID:{}", patientId);
        return (R) this;
    }

    /**
     * Set search key by birthdate
     *
     * @param birthDate Patient's birth date
     * @return .
     */
    @SuppressWarnings("unchecked")
    public R setPatientBirthDate(String birthDate) {
        // Escaped first; an empty result becomes a zero-length key.
        birthDate = Utils.escapeDate(birthDate);
        setSearchAttribute(Tag.PatientBirthDate, birthDate);
        LOG.debug("Set search key by PatientBirthDate:{}", birthDate);
        return (R) this;
    }
}
