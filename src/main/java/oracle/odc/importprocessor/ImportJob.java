/*
 * Holds the settings of one import job and decides when the job should next poll its source. Most
 * members are plain properties: the constructor seeds the locale, a five-minute polling interval
 * and an empty field-mapping map, and field initializers supply the other defaults. isTimeToPoll
 * reads importFrequency, isJobOnline, lastCheck, hour and minute but never writes lastCheck. The
 * caller must therefore record each check with setLastCheck, or an interval job keeps reporting
 * true. The class is Serializable, and readObject patches preserveImageFiles after default
 * deserialization.
 */
package oracle.odc.importprocessor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImportJob implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Polling intervals in seconds, which isTimeToPoll adds directly to lastCheck; for example
	 * FREQ_5_MINUTES is 60 * 5 = 300 seconds. The value 0 disables polling, and -1 is not a
	 * duration but selects the once-a-day schedule given by hour and minute, so both special
	 * values are tested before any arithmetic.
	 */
	public static final Integer FREQ_INACTIVE = 0;
	public static final Integer FREQ_1_SECOND = 1;
	public static final Integer FREQ_5_SECOND = 5;
	public static final Integer FREQ_15_SECOND = 15;
	public static final Integer FREQ_30_SECOND = 30;
	public static final Integer FREQ_1_MINUTE = 60;
	public static final Integer FREQ_5_MINUTES = 60 * 5;
	public static final Integer FREQ_15_MINUTES = 60 * 15;
	public static final Integer FREQ_30_MINUTES = 60 * 30;
	public static final Integer FREQ_1_HOUR = 60 * 60;
	public static final Integer FREQ_DAILY = -1;

	/**
	 * Allowed values for imageFailureAction, which defaults to abort.
	 */
	public static final Integer IMAGE_FAILURE_ACTION_ABORT = 0;
	public static final Integer IMAGE_FAILURE_ACTION_SKIP = 1;

	/**
	 * Allowed values for imageDownsample, which defaults to none.
	 */
	public static final Integer DOWNSAMPLE_NONE = 0;
	public static final Integer DOWNSAMPLE_GRAYSCALE = 1;
	public static final Integer DOWNSAMPLE_BITONAL = 2;

	private String jobID;
	/**
	 * Starts online; isTimeToPoll returns false whenever this is false.
	 */
	private Boolean isJobOnline = true;

	private String workspaceID;

	private String jobName;

	private Boolean preserveImageFiles = false;

	private Integer imageDownsample = DOWNSAMPLE_NONE;

	// the JPEG compression quality for saving images as JPEG
	private Integer jpegQuality = 85;

	private String batchPrefix;

	private String defaultBatchStatusID;

	private Integer defaultPriority = 0;

	private String dbSearchID;

	private String dbSearchFieldID;

	private String defaultDocumentTypeID;

	private Integer searchResultOption = 0;

	private String scriptID;

	// polling frequency in (mainly) seconds.
	// one of FREQ_DAILY, FREQ_1_SECOND, FREQ_5_SECOND,
	// FREQ_15_SECOND, FREQ_30_SECOND,
	// FREQ_1_MINUTE, FREQ_5_MINUTES, FREQ_15_MINUTES, FREQ_30_MINUTES, FREQ_1_HOUR,
	// FREQ_INACTIVE
	private Integer importFrequency;

	// helper variable to see when the import job had been checked the last time
	private Date lastCheck;

	/**
	 * key is ODC field ID, value is FieldMappingInfo
	 */
	private Map<String, FieldMappingInfo> fieldMappings;

	private String importSourceClassName;

	private ImportSourceConfiguration importSourceConfig;

	private String batchProcessorClassName;

	private String batchProcessorJobID;

	// time of day for daily imports
	private Integer hour = 0;

	/**
	 * Together with hour, fixes the single minute of the day in which a FREQ_DAILY job polls;
	 * interval jobs ignore both. Calendar is lenient by default, so out-of-range values roll over
	 * rather than fail.
	 */
	private Integer minute = 0;

	private Locale locale;

	private Integer imageFailureAction = IMAGE_FAILURE_ACTION_ABORT;

	private String defaultDateFormat;

	private String description;

	private String encoding;

	private long blankByteThresholdBnW;

	private long blankByteThresholdColored;

	private String failureEmail;

	/**
	 * Deserialization does not run this constructor, so these defaults apply only to jobs built in
	 * code.
	 */
	public ImportJob() {
		locale = Locale.getDefault();
		importFrequency = ImportJob.FREQ_5_MINUTES;
		fieldMappings = new HashMap<String, FieldMappingInfo>();
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Integer getImageDownsample() {
		return imageDownsample;
	}

	public void setImageDownsample(Integer imageDownsample) {
		this.imageDownsample = imageDownsample;
	}

	public Integer getJpegQuality() {
		return jpegQuality;
	}

	public void setJpegQuality(Integer jpegQuality) {
		this.jpegQuality = jpegQuality;
	}

	public String getBatchPrefix() {
		return batchPrefix;
	}

	public void setBatchPrefix(String batchPrefix) {
		this.batchPrefix = batchPrefix;
	}

	public String getDefaultBatchStatusID() {
		return defaultBatchStatusID;
	}

	public void setDefaultBatchStatusID(String defaultBatchStatusID) {
		this.defaultBatchStatusID = defaultBatchStatusID;
	}

	public Integer getDefaultPriority() {
		return defaultPriority;
	}

	public void setDefaultPriority(Integer defaultPriority) {
		this.defaultPriority = defaultPriority;
	}

	public String getDbSearchID() {
		return dbSearchID;
	}

	public void setDbSearchID(String dbSearchID) {
		this.dbSearchID = dbSearchID;
	}

	public String getDbSearchFieldID() {
		return dbSearchFieldID;
	}

	public void setDbSearchFieldID(String dbSearchFieldID) {
		this.dbSearchFieldID = dbSearchFieldID;
	}

	public String getDefaultDocumentTypeID() {
		return defaultDocumentTypeID;
	}

	public void setDefaultDocumentTypeID(String defaultDocumentTypeID) {
		this.defaultDocumentTypeID = defaultDocumentTypeID;
	}

	public Integer getSearchResultOption() {
		return searchResultOption;
	}

	public void setSearchResultOption(Integer searchResultOption) {
		this.searchResultOption = searchResultOption;
	}

	public String getScriptID() {
		return scriptID;
	}

	public void setScriptID(String scriptID) {
		this.scriptID = scriptID;
	}

	public Integer getImportFrequency() {
		return importFrequency;
	}

	public void setImportFrequency(Integer importFrequency) {
		this.importFrequency = importFrequency;
	}

	public Date getLastCheck() {
		return lastCheck;
	}

	public void setLastCheck(Date lastCheck) {
		this.lastCheck = lastCheck;
	}

	/**
	 * Returns the stored map itself rather than a copy, so a caller's changes alter this job
	 * directly.
	 */
	public Map<String, FieldMappingInfo> getFieldMappings() {
		return fieldMappings;
	}

	public void setFieldMappings(Map<String, FieldMappingInfo> fieldMappings) {
		this.fieldMappings = fieldMappings;
	}

	public String getImportSourceClassName() {
		return importSourceClassName;
	}

	public void setImportSourceClassName(String importSourceClassName) {
		this.importSourceClassName = importSourceClassName;
	}

	public ImportSourceConfiguration getImportSourceConfig() {
		return importSourceConfig;
	}

	public void setImportSourceConfig(
			ImportSourceConfiguration importSourceConfig) {
		this.importSourceConfig = importSourceConfig;
	}

	public String getBatchProcessorClassName() {
		return batchProcessorClassName;
	}

	public void setBatchProcessorClassName(String batchProcessorClassName) {
		this.batchProcessorClassName = batchProcessorClassName;
	}

	public String getBatchProcessorJobID() {
		return batchProcessorJobID;
	}

	public void setBatchProcessorJobID(String batchProcessorJobID) {
		this.batchProcessorJobID = batchProcessorJobID;
	}

	public String getWorkspaceID() {
		return workspaceID;
	}

	public void setWorkspaceID(String workspaceID) {
		this.workspaceID = workspaceID;
	}

	public Integer getHour() {
		return hour;
	}

	public void setHour(Integer hour) {
		this.hour = hour;
	}

	public Integer getMinute() {
		return minute;
	}

	public void setMinute(Integer minute) {
		this.minute = minute;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setImageFailureAction(Integer imageValidationAction) {
		this.imageFailureAction = imageValidationAction;
	}

	public Integer getImageFailureAction() {
		return imageFailureAction;
	}

	/**
	 * Returns false at once for an offline or inactive job, or one with no frequency. An interval
	 * job that has never been checked polls immediately; otherwise it polls once the current time
	 * is strictly past lastCheck plus importFrequency seconds. A daily job polls only during the
	 * minute set by hour and minute, and not twice in that minute.
	 */
	public Boolean isTimeToPoll() {
		if (getIsJobOnline() && importFrequency != null
				&& getImportFrequency().intValue() != ImportJob.FREQ_INACTIVE.intValue()) {
			// Daily jobs skip this shortcut even when never checked, so their first run still
			// waits for the scheduled minute.
			if (lastCheck == null && importFrequency.intValue() != ImportJob.FREQ_DAILY.intValue()) {
				return true;
			} else {
				Calendar current = Calendar.getInstance();
				Calendar future = Calendar.getInstance();
				// Interval jobs count from the last check, while daily jobs start from the current
				// day and then have their time of day overwritten below.
				if (importFrequency.intValue() != ImportJob.FREQ_DAILY.intValue()) {
					future.setTime(lastCheck);
				} else {
					future.setTime(current.getTime());
				}
				// a daily job runs only within the configured hour and minute of the
				// current day; the comparison is done to the minute, ignoring seconds.
				if (importFrequency.intValue() == ImportJob.FREQ_DAILY.intValue()) {
					future.set(Calendar.HOUR_OF_DAY, hour);
					future.set(Calendar.MINUTE, minute);
					future.set(Calendar.SECOND, 0);
					// current time truncated to the minute, compared with the scheduled time
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String currentDateInString = sdf.format(current.getTime());
					Date temp = null;
					try {
						temp = sdf.parse(currentDateInString);
						// With hour 9 and minute 30, at 09:31:05 the truncated time 09:31 lies
						// after 09:30:00, so today's slot has passed and the job waits for the
						// next day. At 09:29:45 this test passes, but the final comparison against
						// 09:30:00 still returns false.
						if (temp.after(future.getTime())) {
							return false;
						}
						if (lastCheck != null) {
							// last check truncated to the minute
							String lastCheckDateInString = sdf.format(lastCheck);
							Date lastCheckDate = sdf.parse(lastCheckDateInString);
							// avoid running again within the same minute
							if (temp.compareTo(lastCheckDate) == 0) {
								return false;
							}
						}
					} catch (ParseException e) {
						// A failure to parse the string this same formatter just produced is
						// printed and treated as not time to poll.
						e.printStackTrace();
						return false;
					}
				} else {
					// For example, lastCheck 10:00:00 plus FREQ_5_MINUTES (300) gives 10:05:00.
					future.add(Calendar.SECOND, importFrequency);
				}
				// The comparison is strict, so at exactly the due instant the result is still
				// false; for a daily job this is what requires the clock to have reached the
				// scheduled minute.
				return current.after(future);
			}
		} else {
			return false;
		}
	}

	public void setDefaultDateFormat(String defaultDateFormat) {
		this.defaultDateFormat = defaultDateFormat;
	}

	public String getDefaultDateFormat() {
		return defaultDateFormat;
	}

	public Boolean getIsJobOnline() {
		return isJobOnline;
	}

	public void setIsJobOnline(Boolean isJobOnline) {
		this.isJobOnline = isJobOnline;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setPreserveImageFiles(Boolean preserveImageFiles) {
		this.preserveImageFiles = preserveImageFiles;
	}

	public Boolean getPreserveImageFiles() {
		return preserveImageFiles;
	}

	/**
	 * defaultReadObject leaves a field that is absent from the stream at null, and field
	 * initializers do not run during deserialization. Only preserveImageFiles gets a fallback
	 * here, so its getter never returns null after a job is read back.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (preserveImageFiles == null) {
			preserveImageFiles = Boolean.FALSE;
		}
	}

	public long getBlankByteThresholdBnW() {
		return blankByteThresholdBnW;
	}

	public void setBlankByteThresholdBnW(long blankByteThresholdBnW) {
		this.blankByteThresholdBnW = blankByteThresholdBnW;
	}

	public long getBlankByteThresholdColored() {
		return blankByteThresholdColored;
	}

	public void setBlankByteThresholdColored(long blankByteThresholdColored) {
		this.blankByteThresholdColored = blankByteThresholdColored;
	}

	public void setFailureEmail(String failureEmail) {
		this.failureEmail = failureEmail;
	}

	public String getFailureEmail() {
		return failureEmail;
	}
}
