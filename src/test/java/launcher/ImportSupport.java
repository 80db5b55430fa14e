package launcher;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.odc.entity.BatchEntity;
import oracle.odc.importmanager.ImportManagerSessionRemote;
import oracle.odc.importprocessor.ImportJob;
import oracle.odc.importprocessor.ImportSourceConfiguration;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/** What the import tests share: a workspace, a job, the admin's settings and waits for the scheduler's work. */
final class ImportSupport {

    /** The scheduler refreshes its job list at most once a minute at first, then every 5 s once set below. */
    static final long DEADLINE_MS = 150_000;

    private ImportSupport() { }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    static ImportManagerSessionRemote imports(String user) throws Exception {
        CaptureHost.login(user);
        return CaptureHost.lookup("ImportManagerSessionBean", ImportManagerSessionRemote.class);
    }

    static WorkspaceManagerSessionRemote workspaces() throws Exception {
        CaptureHost.login("captureworkspace");
        return CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
    }

    static String workspace() throws Exception {
        return workspaces().createWorkspace(unique("import-"), "imports").getWorkspaceID();
    }

    /** As an administrator would through the management bean: the job list refresh and the allowed folder roots. */
    static void configure(String folderImportRoots) throws Exception {
        CaptureHost.start();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName config = server.queryNames(new ObjectName("oracle.capture:type=config,*"), null).iterator().next();
        server.setAttribute(config, new Attribute("ImportJobRefreshInterval", 5));
        server.setAttribute(config, new Attribute("FolderImportDirectoryList", folderImportRoots));
    }

    static ImportJob job(String workspaceID, String source, ImportSourceConfiguration config, String batchPrefix) {
        ImportJob job = new ImportJob();
        job.setWorkspaceID(workspaceID);
        job.setJobName(batchPrefix + "job");
        job.setBatchPrefix(batchPrefix);
        job.setImportSourceClassName(source);
        job.setImportSourceConfig(config);
        job.setImportFrequency(ImportJob.FREQ_5_SECOND);
        return job;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + DEADLINE_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(500);
        }
    }

    /** IDs of the released (ready) batches whose names start with the prefix, by ID. */
    static List<String> readyBatches(String prefix) {
        return query("SELECT ECID FROM ECBATCHES WHERE ECNAME LIKE ? AND ECSTATE = " + BatchEntity.BATCH_STATE_READY
                + " ORDER BY ECID", prefix + "%");
    }

    /** Waits until exactly that many batches of the prefix are released and returns their IDs. */
    static List<String> awaitReadyBatches(String prefix, int count) throws InterruptedException {
        await(count + " released batches " + prefix, () -> readyBatches(prefix).size() >= count);
        return readyBatches(prefix);
    }

    static List<String> query(String sql, Object... args) {
        try (Connection c = ((DataSource) new InitialContext().lookup(CaptureServer.DATA_SOURCE)).getConnection();
             PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            List<String> values = new ArrayList<>();
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
            return values;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
