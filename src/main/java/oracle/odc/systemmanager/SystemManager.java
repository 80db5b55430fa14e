/*
 * Declares the system manager operations that in-process callers use: reading and writing system
 * settings, loading the commit and export drivers, asking whether a feature is supported, and
 * sending a system email. Every operation may fail with CaptureException.
 */
package oracle.odc.systemmanager;

import java.util.List;

import oracle.odc.commit.CommitDriver;
import oracle.odc.entity.SystemParameter;
import oracle.odc.exception.CaptureException;
import oracle.odc.export.ExportDriver;

public interface SystemManager {

    List<SystemParameter> loadSettings() throws CaptureException;

    void saveSettings(List<SystemParameter> parameters) throws CaptureException;

    String getSetting(String key) throws CaptureException;

    /**
     * Stores value under key, replacing any value held before.
     */
    void putSetting(String key, String value) throws CaptureException;

    List<CommitDriver> loadCommitDrivers() throws CaptureException;

    List<ExportDriver> loadExportDrivers() throws CaptureException;

    Boolean isFeatureSupported(String featureID) throws CaptureException;

    void sendSystemEmail(List<String> recipients, String messageSubject, String messageText) throws CaptureException;
}
