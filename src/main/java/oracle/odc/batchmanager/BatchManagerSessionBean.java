package oracle.odc.batchmanager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.DataSource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;
import oracle.odc.batchprocessor.BatchProcessorJob;
import oracle.odc.commitprocessor.CommitProcessor;
import oracle.odc.data.BatchSearchConfiguration;
import oracle.odc.data.IndexValue;
import oracle.odc.docconverterprocessor.DocAttachmentIncludeOption;
import oracle.odc.docconverterprocessor.DocumentConverterProcessor;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.BatchLockEntity;
import oracle.odc.entity.BatchNameEntity;
import oracle.odc.entity.CaptureObjectEntity;
import oracle.odc.entity.CaptureWorkspaceEntity;
import oracle.odc.entity.DocumentAttachmentTypeEntity;
import oracle.odc.entity.DocumentCommitResultEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.BatchLockException;
import oracle.odc.exception.CaptureException;
import oracle.odc.recognitionprocessor.RecognitionProcessor;
import oracle.odc.security.AdministrativeAccessUtil;
import oracle.odc.security.CaptureOPSS;
import oracle.odc.util.BlobManager;
import oracle.odc.util.DBUtil;
import oracle.odc.util.ResourceBundleManager;
import oracle.odc.util.RetriableTask;
import oracle.odc.xsltransformation.XslTransformationBatchProcessor;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;



/**
 * Stateless bean implementing both the remote and the local business interface; per-call data
 * lives only in locals and in the database, while the instance fields hold the DMS events and a
 * compiled pattern that every call on this instance shares.
 */
@Stateless(name = "BatchManagerSessionBean", mappedName = "BatchManagerSessionBean")
public class BatchManagerSessionBean
    implements BatchManagerSessionRemote, BatchManagerSession {
    protected static final String CAPTURE_SID = "oracle.odc.systemid";
    private final static String CLASS_NAME = BatchManagerSessionBean.class.getName();
    /**
     * The logger is bound to the ODCMessages bundle, so DIAGNOSTIC_MESSAGES is that same bundle;
     * every CAPTURE-nnnnn key used below is read from it, either directly for log text or through
     * ResourceBundleManager.getLocalizedBundle for exception text returned to the caller.
     */
    private final static Logger LOGGER = Logger.getLogger(CLASS_NAME, "oracle.odc.resources.messages.ODCMessages");
    private final static ResourceBundle DIAGNOSTIC_MESSAGES = LOGGER.getResourceBundle();
    /**
     * DMS_LITERALS supplies the display label given to each event in initDMS; AUDIT_LITERALS
     * supplies an audit action description, keyed by the action number as text, when an audit call
     * passes no description.
     */
    private final static ResourceBundle DMS_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.dms.DMSLiterals");
    private final static ResourceBundle AUDIT_LITERALS = ResourceBundle.getBundle("oracle.odc.resources.audit.ODCAuditMessages");
    /**
     * Action numbers stored in ECAUDIT.ECACTIONID. An action is written only when its number
     * appears in the oracle.odc.audit_ids system property, and that test is a substring match on
     * the property text, so a property of 1001,1014 enables ACTION_CREATE_BATCH and
     * ACTION_DELETE_DOCUMENT.
     */
    private final static int ACTION_CREATE_BATCH = 1001;
    private final static int ACTION_READ_BATCH = 1002;
    private final static int ACTION_UPDATE_BATCH = 1003;
    private final static int ACTION_DELETE_BATCH = 1004;
    private final static int ACTION_BATCH_RELEASED = 1005;
    private final static int ACTION_BATCH_UNLOCKED = 1006;
    private final static int ACTION_CREATE_BATCH_ITEM = 1007;
    private final static int ACTION_READ_BATCH_ITEM = 1008;
    private final static int ACTION_UPDATE_BATCH_ITEM = 1009;
    private final static int ACTION_DELETE_BATCH_ITEM = 1010;
    private final static int ACTION_CREATE_DOCUMENT = 1011;
    private final static int ACTION_READ_DOCUMENT = 1012;
    private final static int ACTION_UPDATE_DOCUMENT = 1013;
    private final static int ACTION_DELETE_DOCUMENT = 1014;
    private final static int ACTION_LINK_ITEM_TO_DOCUMENT = 1015;
    private final static int ACTION_UNLINK_ITEM_FROM_DOCUMENT = 1016;

    /**
     * Every event is created under this noun path, so the metrics for this bean are grouped under
     * /DC/BatchManagerSessionBean.
     */
    private final static String DMSBASE = "/DC";
    private final static String DMS_BATCH_BASE = DMSBASE + "/BatchManagerSessionBean";
    /**
     * Java's \p{Cntrl} class covers the ASCII control characters 0x00 to 0x1F and 0x7F, which
     * includes tab, carriage return and line feed; validateIndexValues removes every match from
     * index values before a document is stored.
     */
    private static final String UNPRINTABLE_REGEX = "[\\p{Cntrl}]";

    /**
     * Each phase event is created in initDMS from the constructor, so none is null once the bean
     * exists. Operations call start() to get a token and pass it to stop() in a finally block, so
     * elapsed time is recorded even when the operation throws.
     */
    private PhaseEvent loadBatchesPhase;
    private PhaseEvent loadLockedBatchesPhase;
    private PhaseEvent searchBatchesPhase;
    private PhaseEvent createBatchPhase;
    private PhaseEvent updateBatchPhase;
    private PhaseEvent deleteBatchPhase;
    private PhaseEvent lockBatchPhase;
    private PhaseEvent unlockBatchPhase;
    /**
     * A plain event rather than a phase: lockBatch records an occurrence when locking fails, so
     * this metric counts failures rather than timing anything.
     */
    private Event batchLockExceptionEvent;
    private PhaseEvent loadDocumentsPhase;

    private PhaseEvent loadBatchItemsPhase;
    private PhaseEvent createBatchItemPhase;
    private PhaseEvent deleteBatchItemPhase;

    private PhaseEvent linkItemToDocumentPhase;
    private PhaseEvent createDocumentPhase;
    private PhaseEvent updateDocumentPhase;
    private PhaseEvent loadDocumentPagesPhase;
    private PhaseEvent deleteDocumentPhase;
    private PhaseEvent deleteDocumentItemsPhase;
    /**
     * Compiled once per instance; a Pattern is immutable and can be shared, while
     * validateIndexValues creates a fresh Matcher for each value it checks.
     */
    private Pattern unprintableCharacterPattern = Pattern.compile(UNPRINTABLE_REGEX);


    /**
     * Container-injected context; its caller principal supplies the user name written to batches,
     * documents, locks and audit rows, and is the identity tested by lockBatch and by the
     * workspace access checks.
     */
    @Resource
    private SessionContext sessionContext;

    // The host injects a plain EntityManager wrapper, not the provider's JpaEntityManager.
    @PersistenceContext(unitName = "capture-ds")
    private EntityManager em;

    /**
     * initDMS must run before any business method, because every operation dereferences its phase
     * event without a null check.
     */
    public BatchManagerSessionBean() {
      super();
      initDMS();
    }

    /**
     * Pulls the workspace, batch and process IDs from the lock and hands them to
     * retriableAuditActivity, which logs and swallows a final failure, so auditing through this
     * overload never stops the caller's operation. The lock must carry a workspace and a batch; it
     * may already have been passed to em.remove, because only its in-memory fields are read.
     */
    public void auditActivity(BatchLockEntity ble, Integer actionID, int dataInt,
                              float dataFloat, String dataText1, String dataText2,
                              String dataText3, String dataText4, String dataText5) {
        String workspaceID = ble.getWorkspace().getWorkspaceID();
        String batchID = ble.getBatch().getId();
        String batchName = ble.getBatch().getBatchName();
        String processID = ble.getProcessID();
        retriableAuditActivity(processID, actionID, workspaceID, batchID, batchName, dataInt, dataFloat, dataText1,
                               dataText2, dataText3, dataText4, dataText5);
    }

    /**
     * Builds one native SQL statement over ECBATCHES from the search settings and maps each row to
     * BatchEntity. Every value except the batch state numbers is bound through a placeholder, so
     * sqlArguments must receive values in exactly the order their question marks appear in the
     * final text. The result is capped at the configured limit, and any failure, SQL errors
     * included, is logged and wrapped in CaptureException.
     */
    public List<BatchEntity> batchSearch(BatchSearchConfiguration bsc) throws CaptureException {
        boolean oracleDB = false;
        boolean sortTotal = false;
        boolean sortStatus = false;
        String fields = null;
        String sql = null;
        String prefixes = null;
        String orderBy1 = "";
        String orderBy2 = "";
        String select = null;
        Connection con = null;
        // Each clause that appends a question mark adds its value to this list at the same moment,
        // which keeps placeholders and values in step.
        List<Object> sqlArguments = new ArrayList<Object>();

        long token = searchBatchesPhase.start();
        oracleDB = false;
        Principal userInfo = sessionContext.getCallerPrincipal();
        int resultLimit = bsc.getResultLimit();
        select = "SELECT";

        // Maps the sort name to a column; an unknown name leaves orderBy1 empty.
        // BatchCommittedPageCount and BatchPageCount both sort on ECITEMCOUNT, the second also
        // setting sortTotal, and BatchStatus sorts on the joined status value, which requires the
        // join added further down.
        String primarySort = bsc.getPrimarySortField();
        if (primarySort != null) {
            if (primarySort.equals("BatchCommittedPageCount")) {
                orderBy1 = "ECB.ECITEMCOUNT";
            } else if (primarySort.equals("BatchDate")) {
                orderBy1 = "ECB.ECDATETIME";
            } else if (primarySort.equals("BatchName")) {
                orderBy1 = "ECB.ECNAME";
            } else if (primarySort.equals("BatchPageCount")) {
                orderBy1 = "ECB.ECITEMCOUNT";
                sortTotal = true;
            } else if (primarySort.equals("BatchPriority")) {
                orderBy1 = "ECB.ECPRIORITY";
            } else if (primarySort.equals("BatchStatus")) {
                orderBy1 = "ECBATCHSTATUSES.ECSTATUSVALUE";
                sortStatus = true;
            }
        }
        // Desc is appended only when a column was chosen, and the sort type is compared with
        // equals, so it must be non-null whenever the sort field matched one of the names.
        if (!(orderBy1.isEmpty()) && bsc.getPrimarySortType().equals("Desc")) {
            orderBy1 += " " + "Desc" ;
        }

        String secondarySort = bsc.getSecondarySortField();
        if (secondarySort != null) {
            if (secondarySort.equals("BatchCommittedPageCount")) {
                orderBy2 = "ECB.ECITEMCOUNT";
            } else if (secondarySort.equals("BatchDate")) {
                orderBy2 = "ECB.ECDATETIME";
            } else if (secondarySort.equals("BatchName")) {
                orderBy2 = "ECB.ECNAME";
            } else if (secondarySort.equals("BatchPageCount")) {
                orderBy2 = "ECB.ECITEMCOUNT";
                sortTotal = true;
            } else if (secondarySort.equals("BatchPriority")) {
                orderBy2 = "ECB.ECPRIORITY";
            } else if (secondarySort.equals("BatchStatus")) {
                orderBy2 = "ECBATCHSTATUSES.ECSTATUSVALUE";
                sortStatus = true;
            }
        }
        if (!(orderBy2.isEmpty()) && bsc.getSecondarySortType().equals("Desc")) {
            orderBy2 += " " + "Desc" ;
        }

        // Combines the two sort keys. Primary BatchName with Desc and secondary BatchDate give
        // ORDER BY ECB.ECNAME Desc, ECB.ECDATETIME. A secondary key alone is not used: when
        // orderBy1 is empty the final branch orders by ECB.ECNAME.
        if (!(orderBy1.isEmpty()) && !(orderBy2.isEmpty())) {
            orderBy1 = "ORDER BY " + orderBy1 + ", " + orderBy2;
        } else if (!(orderBy1.isEmpty()) && orderBy2.isEmpty()) {
            orderBy1 = "ORDER BY " + orderBy1;
        } else {
            orderBy1 = "ORDER BY ECB.ECNAME";
        }

        fields =
            "ECB.ECID, ECB.ECNAME, ECB.ECITEMCOUNT, ECB.ECBATCHSTATUSID, ECB.ECPRIORITY, ECB.ECDATETIME, " +
            "ECB.ECCOMMENT, ECB.ECSTATE, ECB.ECUSERID, ECB.ECWORKSTATIONID, ECB.ECLASTMODIFIEDDATETIME, " +
            "ECB.ECLASTMODIFIEDUSERID";
        // sortTotal and sortStatus add their column to the select list as well as to the ORDER BY.
        if (sortTotal) {
            fields += ", ECB.ECITEMCOUNT";
        }

        if (sortStatus) {
            fields += ", ECBATCHSTATUSES.ECSTATUSVALUE";
        }

        sql = select + " " + fields + " FROM ECBATCHES ECB";
        // The status table is joined only when sorting by status, because only the ORDER BY refers
        // to ECBATCHSTATUSES; a LEFT JOIN keeps batches whose status ID has no matching row.
        if (sortStatus) {
            sql +=
                  " LEFT JOIN ECBATCHSTATUSES ON ECB.ECBATCHSTATUSID=ECBATCHSTATUSES.ECSTATUSID";
        }

        // The workspace test is always present and is the first placeholder; getWorkspaceID must
        // be non-null, and its toString value is what gets bound.
        sql += " WHERE ECB.ECWORKSPACEID= ?";
        sqlArguments.add(bsc.getWorkspaceID().toString());
        if (bsc.getUserID() != null && !bsc.getUserID().isEmpty()) {
            sql += " AND ECB.ECUSERID = ?";
            sqlArguments.add(bsc.getUserID());
        }

        // A workstation value may hold two IDs separated by a tab. Without a tab it is one
        // equality test; with a tab it is split and its first two parts fill IN ( ?,? ), so WS1
        // tab WS2 matches batches from either station.
        if (bsc.getWorkStationID() != null && !bsc.getWorkStationID().isEmpty()) {
            bsc.setWorkStationID(bsc.getWorkStationID());
            if (!bsc.getWorkStationID().contains("\t")) {
                sql += " AND ECB.ECWORKSTATIONID = ?";
                sqlArguments.add(bsc.getWorkStationID());
            } else {
                String[] workstations = bsc.getWorkStationID().split("\t");
                sql += " AND ECB.ECWORKSTATIONID IN ( ?,? )";
                sqlArguments.add(workstations[0]);
                sqlArguments.add(workstations[1]);
            }
        }
        // Filters collected here are joined with AND by createOptionalSql; when none is added, the
        // statement keeps only the workspace, user and workstation tests.
        List<String> optionalConditions = new ArrayList<String>();

        // Prefixes become ORed LIKE tests wrapped in one pair of brackets: prefixes A and B give
        // (ECB.ECNAME LIKE ? OR ECB.ECNAME LIKE ?) bound to A% and B%.
        prefixes = createPrefixSQL(sqlArguments, bsc.getPrefixes());
        if (!prefixes.isEmpty()) {
            optionalConditions.add("(" + prefixes + ")");
        }

        // getBatchState is a bit mask over the BATCH_STATE_* constants and must be non-null. Each
        // constant whose bits overlap the mask adds an equality test, and the tests are ORed; the
        // constants are written into the SQL text as numbers rather than bound, so no argument is
        // added. A mask holding the READY and ERROR bits yields an OR of two ECB.ECSTATE tests
        // with their numeric values.
        if (bsc.getBatchState().intValue() != 0) {
            int[] states = {BatchEntity.BATCH_STATE_READY, BatchEntity.BATCH_STATE_LOCKED, BatchEntity.BATCH_STATE_QA,
                    BatchEntity.BATCH_STATE_REJECTED, BatchEntity.BATCH_STATE_ERROR, BatchEntity.BATCH_STATE_PROCESSING};
            String stateORs = "";
            for (int count = 0; count < states.length; count++) {
                if ((bsc.getBatchState() & states[count]) > 0) {
                    if (!(stateORs.isEmpty())) {
                        stateORs = stateORs + " OR ";
                    }
                    stateORs = stateORs + "ECB.ECSTATE=" + states[count];
                }
            }
            if (!(stateORs.isEmpty())) {
                optionalConditions.add("(" + stateORs + ")");
            }
        }

        // A batch name filter adds one LIKE test, with ^ turned into the % wildcard by
        // createBatchNameSearchSQL.
        String batchNameSearchSql = createBatchNameSearchSQL(sqlArguments, bsc.getBatchName());
        if (!batchNameSearchSql.isEmpty()) {
            optionalConditions.add(batchNameSearchSql);
        }

        getDBMSName();
        // The from date is reduced to a day through java.sql.Date, whose toString gives yyyy-mm-dd
        // in the JVM's default time zone, and set to midnight; the to date is set to 23:59:59.
        // Both bounds are inclusive, so equal from and to dates select that whole day up to
        // 23:59:59.
        if (bsc.getFromDate() != null) {
            Date fromDate = new Date(bsc.getFromDate().getTime());
            String from = "";
            from = "ECB.ECDATETIME >= ? ";
            Timestamp ts = Timestamp.valueOf(fromDate.toString() + " 00:00:00");
            sqlArguments.add(ts);
            optionalConditions.add(from);
        }
        if (bsc.getToDate() != null) {
            Date toDate = new Date(bsc.getToDate().getTime());
            String to = "";
            to = "ECB.ECDATETIME <= ? ";
            Timestamp ts = Timestamp.valueOf(toDate.toString() + " 23:59:59");
            sqlArguments.add(ts);
            optionalConditions.add(to);
        }

        // Each status ID adds one placeholder and one argument, so three statuses give
        // ECB.ECBATCHSTATUSID IN (?,?,?). getStatuses must be non-null; an empty list adds no
        // filter.
        if (!bsc.getStatuses().isEmpty()) {
            String statusList = "";
            for (String status : bsc.getStatuses()) {
                if (!statusList.isEmpty()) {
                    statusList = statusList + ",?";
                } else {
                    statusList = "?";
                }
                sqlArguments.add(status);
            }
            optionalConditions.add("ECB.ECBATCHSTATUSID IN (" + statusList + ")");
        }

        // Same pattern for priorities, bound as Integer values; getPriorities must be non-null.
        if (!(bsc.getPriorities().isEmpty())) {
            String priorityList = "";
            for (Integer priority : bsc.getPriorities()) {
                if (!(priorityList.isEmpty())) {
                    priorityList = priorityList + ",?";
                } else {
                    priorityList = priorityList + "?";
                }
                sqlArguments.add(priority);
            }
            optionalConditions.add("ECB.ECPRIORITY IN (" + priorityList + ")");
        }

        // With filters present the statement gets AND ((f1 AND f2) ...). When locked batches must
        // always show, an OR branch also admits any batch whose lock row names the caller,
        // whatever the filters say; the caller's name is the last argument, matching the last
        // placeholder, because the ORDER BY adds none. Without any filter this OR branch is not
        // added.
        if (!(optionalConditions.isEmpty())) {
            sql += " AND (" + createOptionalSql(optionalConditions);
            if (bsc.isAlwaysShowLockedBatches()) {
                sql +=
                      " OR ( ? IN (SELECT ECLOCKEDBYUSER FROM ECBATCHLOCKS WHERE ECBATCHID=ECID)))";
                sqlArguments.add(userInfo.getName());
            } else {
                sql += ")";
            }
        }
        sql += " " + orderBy1;

        try {
            // JPA positional parameters start at 1, hence j starts at 1 while the list index
            // starts at 0.
            Query qry = em.createNativeQuery(sql,BatchEntity.class);
            int j = 1;
            for (int i=0; i< sqlArguments.size();i++) {
              qry.setParameter(j,sqlArguments.get(i));
              j++;
            }
            // setMaxResults applies the configured limit; a negative limit makes JPA throw
            // IllegalArgumentException, which the catch wraps.
            qry.setMaxResults(resultLimit);
            List<BatchEntity> batchList = qry.getResultList();

            return batchList;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10077"), t);
            throw new CaptureException(t);
        } finally {
            searchBatchesPhase.stop(token);
        }

    }

    /**
     * Joins the conditions with AND inside one outer bracket: (A) and B give ((A) AND B), and an
     * empty list gives an empty string.
     */
    private String createOptionalSql(List<String> conditions) {
        String sql = "";
        if (!(conditions.isEmpty())) {
            for (String condition : conditions) {
                if (!(sql.isEmpty())) {
                    sql += " AND ";
                }
                sql += condition;
            }
            sql = "(" + sql + ")";
        }
        return sql;
    }

    /**
     * Ends a caller's hold on a batch in one of two ways. With no processor ID the batch returns
     * to READY when it was LOCKED or PROCESSING and the lock row is removed. With a processor ID
     * the lock row is kept but handed to the processor: its process and user IDs become the
     * processor's short name, the batch moves to PROCESSING, and a JMS message carrying the lock
     * ID is queued for that processor. The batch is returned in either case.
     */
    public BatchEntity releaseBatch(String batchLockID,
                                    String batchProcessorID,
                                    String batchProcessorJobID) throws CaptureException {

        long token = unlockBatchPhase.start();
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            // The lock's batch ID is text while BatchEntity's key is an Integer, hence the parse.
            BatchEntity be = em.find(BatchEntity.class, Integer.parseInt(ble.getBatch().getId()));
            if (batchProcessorID == null || batchProcessorID.trim().length() == 0) {
                if (be.getState() == BatchEntity.BATCH_STATE_LOCKED ||
                    be.getState() == BatchEntity.BATCH_STATE_PROCESSING) {
                    be.setState(BatchEntity.BATCH_STATE_READY);
                }
                em.remove(ble);
                // The audit reads workspace and batch from the lock object in memory, so it still
                // works after em.remove has been called on that lock.
                auditActivity(ble, ACTION_BATCH_UNLOCKED, 0, 0, "", "", "", "", "");
            } else {
                // Refuses a job from another workspace before anything is audited or queued;
                // queueBatchForProcessing repeats the same check.
                validateBatchProcessorJobWorkspace(ble, batchProcessorJobID);
                auditActivity(ble, ACTION_BATCH_RELEASED, 0, 0, batchProcessorID, batchProcessorJobID, "", "", "");
                String processID = "";
                // The short name is the text after the last dot, so CommitProcessor's fully
                // qualified class name gives CommitProcessor. With no dot, or a dot only at
                // position 0, the whole ID is kept.
                int lastPos = batchProcessorID.lastIndexOf(".");
                if (lastPos > 0) {
                    processID = batchProcessorID.substring(lastPos + 1);
                } else {
                    processID = batchProcessorID;
                }
                ble.setProcessID(processID);
                ble.setUserID(processID);
                be.setState(BatchEntity.BATCH_STATE_PROCESSING);
                String batchLockWorkspaceID = ble.getWorkspace().getWorkspaceID();
                String batchWorkspaceID = be.getWorkspace().getWorkspaceID();
                // A delay of 0 asks for immediate delivery. A JMS or naming failure there comes
                // back as CaptureException after the lock and batch changes were already made on
                // managed entities.
                queueBatchForProcessing(ble, batchProcessorID, batchProcessorJobID, 0);
            }

            return be;
        } catch (Throwable t) {

            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10062"), t);
            throw new CaptureException(t);
        } finally {
            unlockBatchPhase.stop(token);
        }

    }

    /**
     * Clears a batch's lock by batch ID without checking who holds it: the batch goes back to
     * READY and the lock row is removed. A batch with no lock returns quietly; a non-numeric ID or
     * any other failure ends in CaptureException.
     */
    public void resetBatch(String batchID) throws CaptureException {
        try {
            BatchLockEntity ble = null;
            Query qry;
            try {
                qry = em.createNamedQuery("BatchLockEntity.findLockedBatch");
                qry.setParameter(1, Integer.parseInt(batchID));
                try {
                    ble = (BatchLockEntity)qry.getSingleResult();
                } catch (NoResultException e) {
                    return;
                }
                if (ble == null)
                    return;
                ble.getBatch().setState(BatchEntity.BATCH_STATE_READY);
                em.remove(ble);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10018"), t);
                throw new CaptureException(t);
            }
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
    }

    /**
     * Chooses the name before delegating: a null or blank name, whitespace included, is replaced
     * by the next generated name for the profile and prefix.
     */
    public BatchLockEntity createBatch(String processID, String workstationID, String profileID,
                                       String profilePrefix, String workspaceID,
                                       String batchName) throws BatchLockException, CaptureException {

        BatchEntity be = new BatchEntity();
        if (batchName == null || batchName.trim().isEmpty()) {
            be.setBatchName(createBatchName(profileID, profilePrefix));
        } else {
            be.setBatchName(batchName);
        }
        BatchLockEntity ble = createBatch(be, processID, workstationID, profileID, profilePrefix, workspaceID);

        return ble;
    }

    /**
     * Creates a batch already locked by the caller and returns the new lock. The batch starts at
     * priority 0 with zero items and last item number 0, stamped with the caller and the current
     * time. Its numeric ID comes from DBUtil.getNextBatchID, and the batch is then read back with
     * em.find under that ID, so the lock is tied to the entity the persistence context manages; if
     * that find returns null, the be.getWorkspace() call fails.
     */
    public BatchLockEntity createBatch(BatchEntity be, String processID, String workstationID,
                                       String profileID, String profilePrefix,
                                       String workspaceID) throws BatchLockException, CaptureException {
        long token = createBatchPhase.start();
        try {
            CaptureWorkspaceEntity workspace =
                em.find(CaptureWorkspaceEntity.class, Integer.parseInt(workspaceID));
            Principal userInfo = sessionContext.getCallerPrincipal();
            // Only a null or zero-length name is replaced here; unlike the other overload, a name
            // made of spaces is kept.
            if (be.getBatchName() == null || be.getBatchName().length() == 0) {
                be.setBatchName(createBatchName(profileID, profilePrefix));
            }
            be.setWorkspace(workspace);
            be.setWorkstationID(workstationID);
            be.setUserID(userInfo.getName());
            be.setDateTime(new java.util.Date());
            be.setLastModifiedUserID(userInfo.getName());
            be.setLastModifiedDateTime(new java.util.Date());
            be.setState(BatchEntity.BATCH_STATE_LOCKED);
            be.setLastItemNumber(0);
            be.setPriority(0);
            be.setItemCount(0);

            int id = DBUtil.getNextBatchID(be);
            be.setId(Long.toString(id));
            be = em.find(BatchEntity.class,id);
            BatchLockEntity ble = new BatchLockEntity();
            ble.setProcessID(processID);
            ble.setLockDate(new java.util.Date());
            ble.setBatch(be);
            ble.setWorkspace(be.getWorkspace());
            ble.setComputerName(workstationID);
            ble.setUserID(userInfo.getName());

            // flush writes the lock now, so a constraint failure surfaces inside this try and is
            // reported as CaptureException rather than at commit.
            em.persist(ble);
            em.flush();
            String batchID = be.getId();
            // This audit goes straight to the private insert, which can throw SQLException; unlike
            // the retriable path, a failed audit insert here fails the whole create.
            auditActivity(processID, ACTION_CREATE_BATCH, "Create Batch", workspace.getWorkspaceID(),
                          batchID, be.getBatchName(), 0, 0, "", "", "", "", "");

            return ble;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10014"), t);
            // BatchLockException keeps its own type so callers can tell a lock problem from other
            // failures; everything else is wrapped.
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        } finally {
            createBatchPhase.stop(token);
        }

    }

    /**
     * Allocates the next item number in the locked batch through createItem, persists the new item
     * and audits it. createItem starts and stops its own createBatchItemPhase token, so one call
     * records two measurements, one nested inside the other.
     */
    public BatchItemEntity createBatchItem(String batchLockID) throws BatchLockException,
                                                                      CaptureException {

        BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
        if (ble == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new BatchLockException(bundle.getString("CAPTURE-10016"));
        }
        long token = createBatchItemPhase.start();
        BatchItemEntity bie = createItem(batchLockID, null);
        try {
            em.persist(bie);
            bie.storeRawBarcodes();
            auditActivity(ble, ACTION_CREATE_BATCH_ITEM, 0, 0, bie.getItemID(), "", "", "", "");
        } catch (Throwable t) {
            throw new CaptureException(t);
        } finally {
            createBatchItemPhase.stop(token);
        }
        return bie;
    }

    /**
     * Generates a batch name from a counter row kept per profile and prefix: the count is
     * incremented and the name is the prefix followed by the new count, so prefix INV with a
     * stored count of 41 yields INV42. When the lookup fails, whether no row or more than one
     * matches, the failure is logged as a warning and a new counter starting at 1 is created,
     * yielding INV1.
     */
    public String createBatchName(String profileID, String prefix) throws CaptureException {
        try {
            String batchName = null;
            Query qry = em.createNamedQuery("BatchNameEntity.findBatchNameForProfile");
            qry.setParameter(1, profileID);
            qry.setParameter(2, prefix);
            BatchNameEntity entity = null;
            try {
                entity = (BatchNameEntity)qry.getSingleResult();
            } catch (Exception ex) {
                LOGGER.warning(ex.getMessage());
            }

            if (entity == null) {
                entity = new BatchNameEntity();
                entity.setObjectID(profileID);
                entity.setBatchPrefix(prefix);
                entity.setCount(1);
            } else {
                entity.setCount(entity.getCount() + 1);
            }

            if (entity != null) {
                // persist on a row that is already managed changes nothing by itself; the
                // incremented count of a found row reaches the database at flush or commit because
                // the row is managed, while a new row is inserted.
                em.persist(entity);
                batchName = entity.getBatchPrefix() + Integer.toString(entity.getCount());
            }
            return batchName;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10032"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * The named query returns a Long, null when it has nothing to add up, which becomes 0. A
     * non-numeric batch ID fails inside the try and is wrapped.
     */
    public Integer calculateTotalDocumentPagesInBatch(String batchID) throws CaptureException {
        try {
            Query qry = em.createNamedQuery("BatchItemEntity.totalDocumentPages");
            qry.setParameter(1, Integer.parseInt(batchID));
            Long pageSum = (Long)qry.getSingleResult();
            return pageSum != null ? pageSum.intValue() : 0 ;
        } catch (Exception ex) {
            throw new CaptureException(ex);
        }
    }

    /**
     * Adds one document to the locked batch and returns its ID, assigning a random UUID when none
     * is set. When neither a document number nor an insertion point is given, the number follows
     * the last one in scope: the batch, or the parent's attachments when the document has a
     * parent. With an insertion point above 0 the documents from that number on are shifted up by
     * one, and the document keeps the number the caller set on it.
     */
    public String createDocument(String batchLockID, DocumentEntity doc,
                               Integer insertionPoint) throws BatchLockException,
                                                              CaptureException {

        long token = createDocumentPhase.start();
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            BatchEntity be = ble.getBatch();
            if (doc.getDocumentID() == null)
                doc.setDocumentID(UUID.randomUUID().toString());
            doc.setBatchEntity(be);
            doc.setLastModifiedDateTime(new java.util.Date());
            doc.setLastModifiedUserID(sessionContext.getCallerPrincipal().getName());


            if ((doc.getDocumentNumber() == null || doc.getDocumentNumber().intValue() == 0) &&
                ((insertionPoint == null || insertionPoint.intValue() == 0))) {

                doc.setDocumentNumber(findNextDocumentNumber(be.getId(), doc));
            }

            // Shifting runs before persist, so the bulk update cannot move the new document
            // itself; with an insertion point of 3, documents 3, 4 and 5 become 4, 5 and 6,
            // freeing 3.
            if (insertionPoint != null && insertionPoint.intValue() > 0) {
                renumberDocuments(be.getId(), insertionPoint, 1, doc.getParentDocument());
            }

            em.persist(doc);

            // Audited through the private insert, so an audit failure fails the create.
            auditActivity(ble.getProcessID(), ACTION_CREATE_DOCUMENT,
                          "Create Document", be.getWorkspace().getWorkspaceID(), be.getId(), be.getBatchName(),
                          0, 0, doc.getDocumentID(), "", "", "", "");

            return doc.getDocumentID();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10033"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        } finally {
            createDocumentPhase.stop(token);
        }

    }

    /**
     * Creates the items and then the documents as attachments of parentDocID, numbered among that
     * parent's attachments; createDocumentsInternal decides how the first document and the
     * insertion point are treated.
     */
    public void createDocumentAttachments(String batchLockID, List<DocumentEntity> documents,
                                          List<BatchItemEntity> items,
                                            Integer insertionPoint, Boolean reNumberFirstDocument,
                                            String parentDocID) throws BatchLockException,
                                                                       CaptureException {
        createDocumentsInternal(batchLockID, documents, items, insertionPoint,
                                reNumberFirstDocument, parentDocID);
    }

    /**
     * Same path with no parent, so the next free number comes from the batch-wide query.
     */
    public void createDocuments(String batchLockID, List<DocumentEntity> documents,
                                List<BatchItemEntity> items, Integer insertionPoint,
                                Boolean reNumberFirstDocument) throws BatchLockException,
                                                                      CaptureException {
        createDocumentsInternal(batchLockID, documents, items, insertionPoint,
         reNumberFirstDocument, null);

    }

    /**
     * Creates copies of a document in the batch associated with the batchLockID. The copies are numbered right
     * after the source document and link to the same batch items as the copied pages.
     * @param batchLockID Batch to add duplicated pages to
     * @param documentId  Source document to copy
     * @param pageIDs IDs of the pages to duplicate. If empty, then all pages in the document are duplicated
     * @param copyMetaData If true, then index data from the source doc is also copied
     * @param numberOfCopies Number of copies to create.
     * @return Array of newly created DocumentEntity s
     * @throws BatchLockException If supplied batchLockID not found in the DB
     * @throws CaptureException If general exception occurs
     */
    public List<DocumentEntity> duplicateDocument(String batchLockID,
                                                  String documentId,
                                                  List<String> pageIDs,
                                                  Boolean copyMetaData,
                                                  Integer numberOfCopies) throws BatchLockException,
                                                                      CaptureException {
        // numberOfCopies must be non-null and not negative, since the list is sized from it; this
        // runs before the try, so a bad count is not wrapped.
        List<DocumentEntity> newDocuments = new ArrayList<DocumentEntity>(numberOfCopies);
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }

            DocumentEntity sourceDoc = em.find(DocumentEntity.class, documentId);
            if (sourceDoc == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new CaptureException(bundle.getString("CAPTURE-10150"));
            }
            BatchEntity be = ble.getBatch();
            // Copies take the numbers right after the source. With the source at 5 and two copies,
            // documents from 6 on move up by 2 and the copies become 6 and 7, titled with (1) and
            // (2) after the source title. The source must have a document number.
            int documentNumber = sourceDoc.getDocumentNumber().intValue() + 1;     //Start the doc numbers after the source doc.
            String sourceDocTitle = sourceDoc.getDocumentTitle();
            renumberDocuments(be.getId(), documentNumber, numberOfCopies, sourceDoc.getParentDocument());    //Make room for the copies
            List<DocumentPageEntity> sourceDocPages = null;
            // pageIDs must be non-null; an empty list copies every page of the source in the order
            // loadDocumentPages returns them, otherwise the listed page IDs are copied in list
            // order.
            int numberOfPagesToCopy = pageIDs.size();
            if (numberOfPagesToCopy == 0) {         //Copy all pages in the document
                sourceDocPages = loadDocumentPages(sourceDoc.getDocumentID());
                numberOfPagesToCopy =  sourceDocPages.size();
            }
            for (int i=0; i < numberOfCopies; i++) {
                long token = createDocumentPhase.start();
                try {
                    DocumentEntity doc = new DocumentEntity();
                    doc.setDocumentID(UUID.randomUUID().toString());
                    doc.setDocumentNumber(documentNumber++);
                    doc.setDocumentTitle(sourceDocTitle + " (" + (i+1) + ")");
                    doc.setDocumentType(sourceDoc.getDocumentType());
                    doc.setBatchEntity(be);
                    doc.setLastModifiedDateTime(new java.util.Date());
                    doc.setLastModifiedUserID(sessionContext.getCallerPrincipal().getName());
                    // The copy is persisted before its pages are linked, because
                    // linkItemToDocumentInternal loads the document's existing pages by ID and
                    // flushes.
                    em.persist(doc);

                    // copyMetaData is unboxed, so null fails and is wrapped in CaptureException.
                    if (copyMetaData) {
                        em.flush();                       //IndexesValues need to exist in DB when copied
                        cloneMetadata(sourceDoc, doc);
                        doc.packIndexes();
                    }
                    List<DocumentPageEntity> newPages = new ArrayList<DocumentPageEntity>(numberOfPagesToCopy);
                    DocumentPageEntity sourcePage = null;
                    for (int pageIdx = 0; pageIdx < numberOfPagesToCopy; pageIdx++) {
                        if (sourceDocPages != null) {
                            //Just use the current list of document pages
                            sourcePage = sourceDocPages.get(pageIdx);
                        } else {
                            //Get the document page ID
                            String pageID = pageIDs.get(pageIdx);
                            sourcePage = em.find(DocumentPageEntity.class, pageID);
                        }
                        BatchItemEntity bie = sourcePage.getBatchItemEntity();
                        // -1 appends, so the copy's pages follow the copied order. The copy points
                        // at the same batch item rather than a new file, and the link raises that
                        // item's link count, which keeps the item until every page using it is
                        // unlinked.
                        DocumentPageEntity dpe = linkItemToDocumentInternal(ble, bie, doc, -1);
                        newPages.add(dpe);
                    }
                    doc.setDocumentPages(newPages);
                    newDocuments.add(doc);
                    auditActivity(ble.getProcessID(), ACTION_CREATE_DOCUMENT,
                                  "Create Document", be.getWorkspace().getWorkspaceID(), be.getId(), be.getBatchName(),
                                  0, 0, doc.getDocumentID(), "", "", "", "");
                } finally {
                    createDocumentPhase.stop(token);
                }
            }
            return newDocuments;
        } catch (BatchLockException e) {
            throw e;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10149"), t);
            throw new CaptureException(t);
        }
    }

     /**
      * Adds a new IndexValue to the destination for each source value, copying field ID, value and
      * display value; the destination's list must be non-null and accept add. Nothing is removed,
      * so existing destination entries stay beside the copies.
      */
     private void cloneMetadata(DocumentEntity sourceDoc, DocumentEntity destDoc) {
        List<IndexValue> sourceIndicies = sourceDoc.getIndexes();
        List<IndexValue> destIndicies = destDoc.getIndexes();
        for (IndexValue idxValue : sourceIndicies) {
            IndexValue  idxCopy = new IndexValue();
            idxCopy.setFieldID(idxValue.getFieldID());
            idxCopy.setFieldValue(idxValue.getFieldValue());
            idxCopy.setDisplayValue(idxValue.getDisplayValue());
            destIndicies.add(idxCopy);
        }
    }


    /**
     * Swaps the item behind one page for a new item: the old item's link count drops by one, bie
     * becomes a new item in the locked batch with the next item ID, and the page is pointed at it.
     * The old item is kept even when its count reaches zero, unlike in unlinkDocumentPageInternal.
     */
    public void updateLinkedItemToDocumentPage(String batchLockID, String documentPageID,
                                               BatchItemEntity bie) throws BatchLockException,
                                                                           CaptureException {
        BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
        if (ble == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new BatchLockException(bundle.getString("CAPTURE-10016"));
        }

        try {
            DocumentPageEntity dpe = em.find(DocumentPageEntity.class, documentPageID);
            BatchItemEntity item = null;
            // A page whose item reference has no batch set gets the item reloaded by ID, so the
            // link count is changed on the instance em.find returns.
            if (dpe.getBatchItemEntity().getBatchEntity() == null) {
                item =
         em.find(BatchItemEntity.class, dpe.getBatchItemEntity().getItemID());
            } else {
                item = dpe.getBatchItemEntity();
            }
            item.setLinkCount(item.getLinkCount() - 1);
            em.merge(item);

            // createItem sets the ID and batch on bie in place and raises the batch's item count
            // and last item number; its return value is the same object.
            createItem(batchLockID, bie);
            em.persist(bie);
            bie.storeRawBarcodes();
            auditActivity(ble, ACTION_CREATE_BATCH_ITEM, 0, 0, bie.getItemID(), "", "", "", "");

            dpe.setBatchItemEntity(bie);
            em.persist(dpe);
            em.flush();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10165"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * Deletes the locked batch with all of its rows, then the lock, then audits using the lock
     * still held in memory.
     */
    public void deleteBatch(String batchLockID) throws BatchLockException, CaptureException {
        long token = deleteBatchPhase.start();
        BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
        if (ble == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new BatchLockException(bundle.getString("CAPTURE-10016"));
        }


        try {
            BatchEntity be = ble.getBatch();
            deleteBatchInternal(be);
            em.remove(ble);
            auditActivity(ble, ACTION_DELETE_BATCH, 0, 0, "", "", "", "", "");
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10017"), t);
            throw new CaptureException(t);
        } finally {
            deleteBatchPhase.stop(token);
        }
    }

    /**
     * Removes a batch's dependent rows in a fixed order with bulk queries: commit results,
     * processor states, document pages, documents, batch items, and finally the batch. Pages go
     * before documents and items because each page refers to both. Bulk queries bypass the
     * persistence context, so entities of those kinds already loaded in it are not updated by
     * them.
     */
    private void deleteBatchInternal(BatchEntity be) {
        Query qry = null;
        int result = 0;
        qry =
     em.createNamedQuery("DocumentCommitResultEntity.deleteCommitResultsForBatch");
        qry.setParameter(1, Integer.parseInt(be.getId()));
        result = qry.executeUpdate();

        qry = em.createNamedQuery("BatchProcessorStateEntity.deleteStatesForBatch");
        qry.setParameter(1, Integer.parseInt(be.getId()));
        result = qry.executeUpdate();

        qry = em.createNamedQuery("DocumentPageEntity.bulkDeletePagesForBatch");
        qry.setParameter(1, Integer.parseInt(be.getId()));
        result = qry.executeUpdate();

        qry = em.createNamedQuery("DocumentEntity.deleteDocumentsForBatch");
        qry.setParameter(1, Integer.parseInt(be.getId()));
        result = qry.executeUpdate();

        qry = em.createNamedQuery("BatchItemEntity.deleteItemsForBatch");
        qry.setParameter(1, Integer.parseInt(be.getId()));
        result = qry.executeUpdate();

        em.remove(be);
    }

    /**
     * Deletes batches by ID, returning one text entry per failure in the form ID-reason and
     * carrying on with the rest. A non-numeric ID reports the NumberFormatException text, any
     * other lookup failure a localized message. A batch with no lock is deleted directly and
     * audited with an empty process ID; a locked batch is deleted through deleteBatch using its
     * lock, whoever holds it.
     */
    public List<String> deleteBatchesById(List<String> batchIDs) {

        List<String> unDeletedBatches = new ArrayList<String>();
        BatchEntity be = null;
        BatchLockEntity ble;
        for (String batchID: batchIDs) {
            try {
                // Parsed only to sort a bad ID into the NumberFormatException entry; findBatchByID
                // parses it again.
                Integer intBatchID = Integer.parseInt(batchID);
                be = findBatchByID(batchID);
                ble = null;
            } catch(Throwable t) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                if (t instanceof NumberFormatException)
            unDeletedBatches.add(batchID.toString() + "-" + t);
                else
            unDeletedBatches.add(batchID.toString() + "-" + bundle.getString("CAPTURE-10030"));
              continue;
            }
            try {
              // findBatchLock logs at SEVERE and throws when no lock exists; here that case is
              // expected, leaves ble null and selects the direct delete.
              try {
                ble = findBatchLock(batchID);
              } catch (Throwable t) {
                //Batch has no lock
              }
              if (ble == null) {
                deleteBatchInternal(be);
                auditActivity("", ACTION_DELETE_BATCH,
                              "Delete Batch", be.getWorkspace().getWorkspaceID(), be.getId(), be.getBatchName(),
                              0, 0, "", "", "", "", "");
              } else {
                deleteBatch(ble.getId());
              }
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10017"), t);
                unDeletedBatches.add(batchID.toString() + "-" + t.getMessage());
            }
        }
        return unDeletedBatches;
    }


    /**
     * Locks each batch for the caller and deletes it, collecting ID-message entries for failures.
     * A batch locked by someone else fails in lockBatch and is skipped; one the caller already
     * holds on one of the given computers is reused and deleted.
     */
    public List<String> deleteBatches(String processID, String computerName,
                                      List<String> batches) {

        List<String> errorBatches = new ArrayList<String>();
        for (String batchID : batches) {
            try {
                BatchLockEntity ble = lockBatch(processID, batchID, computerName);
                deleteBatch(ble.getId());
            } catch (BatchLockException ex) {
                errorBatches.add(batchID.toString() + "-" + ex.getMessage());
            } catch (CaptureException ex) {
                errorBatches.add(batchID.toString() + "-" + ex.getMessage());
            }
        }

        return errorBatches;
    }


    /**
     * Removes one item: pages that use it are bulk-deleted first, then the item, and the batch's
     * item count drops by one. When no item has that ID the count is still lowered, and no audit
     * row is written.
     */
    public void deleteBatchItem(String batchLockID, String itemID) throws BatchLockException,
                                                                          CaptureException {
        long token = deleteBatchItemPhase.start();
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }

            BatchItemEntity bie = em.find(BatchItemEntity.class, itemID);
            BatchEntity be = ble.getBatch();
            if (bie != null) {
                Query qry =
     em.createNamedQuery("DocumentPageEntity.bulkDeletePagesForBatchItem");
                qry.setParameter(1, bie.getItemID());
                qry.executeUpdate();

                be.setItemCount(be.getItemCount() - 1);
                em.remove(bie);
                auditActivity(ble, ACTION_DELETE_BATCH_ITEM, 0, 0, itemID, "", "", "", "");
            } else {
                be.setItemCount(be.getItemCount() - 1);
            }
            em.persist(be);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10027"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        } finally {
            deleteBatchItemPhase.stop(token);

        }
    }

    public void deleteDocument(String batchLockID, String documentID) throws BatchLockException,
                                                                             CaptureException {
        BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
        if (ble == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new BatchLockException(bundle.getString("CAPTURE-10016"));
        }
        deleteDocumentInternal(ble, documentID, true);
    }

    /**
     * Deletes a document after first deleting each of its attachments by calling itself with
     * renumber false, then returns the deleted document's number, or null when no document has
     * that ID. A null lock skips the audit; renumber true closes the numbering gap among documents
     * that share the deleted document's parent.
     */
    private Integer deleteDocumentInternal(BatchLockEntity ble, String documentID, boolean renumber) throws BatchLockException, CaptureException {
        long token = deleteDocumentPhase.start();

        Integer documentNumber = null;
        try {
            EntityGraph findDocGraph = em.createEntityGraph(DocumentEntity.class);
            findDocGraph.addAttributeNodes("documentPages", "commitResults", "attachments");
            Map<String, Object> hints = new HashMap<String, Object>();
            // a load graph: a fetch graph needs fetch groups, which the unwoven entities here lack
            hints.put("javax.persistence.loadgraph", findDocGraph);
            DocumentEntity de = em.find(DocumentEntity.class, documentID, hints);
            if (de != null) {
                //Delete document attachments first
                List<DocumentEntity> attachments = de.getAttachments();
                for (DocumentEntity attachment : attachments) {
                    deleteDocumentInternal(ble, attachment.getDocumentID(), false);
                }

                // flush removes the row before renumbering, so the bulk shift works on a table
                // without the deleted document.
                em.remove(de);
                em.flush();

                documentNumber = de.getDocumentNumber();
                if (ble != null) {
                    auditActivity(ble, ACTION_DELETE_DOCUMENT, documentNumber, 0,
                              documentID, "", "", "", "");
                }
                // Shifts by -1 from the deleted number: deleting 3 of documents 1 to 5 moves 4 and
                // 5 down to 3 and 4.
                if (renumber) {
                    renumberDocuments(de.getBatchEntity().getId(),
                          de.getDocumentNumber(), -1, de.getParentDocument());
                }

            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10038"), t);
            if (t instanceof BatchLockException) {
                throw (BatchLockException)t;
            }
            throw new CaptureException(t);
        } finally {
            deleteDocumentPhase.stop(token);
        }
        return documentNumber;
    }

    /**
     * Bulk-deletes the commit results stored for one document ID.
     */
    private void deleteCommitResults(DocumentEntity de) {
        Query qry =
     em.createNamedQuery("DocumentCommitResultEntity.deleteCommitResultsForDocument");
        qry.setParameter(1, de.getDocumentID());
        qry.executeUpdate();

    }


    /**
     * getSingleResult throws when no batch or more than one matches; both cases are logged at
     * SEVERE and wrapped.
     */
    public BatchEntity findBatchByID(String batchID) throws CaptureException {

        BatchEntity result = null;
        try {
            Query qry = em.createNamedQuery("BatchEntity.findBatchByID");
            qry.setParameter(1, Integer.parseInt(batchID));
            result = (BatchEntity)qry.getSingleResult();
            return result;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10018"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * em.find returns null for an unknown ID, so a missing document is a null result rather than
     * an exception.
     */
    public DocumentEntity findDocumentByID(String docID) throws CaptureException {

        DocumentEntity result = null;
        try {
            result = em.find(DocumentEntity.class, docID);
            return result;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, t.getMessage(), t);
            throw new CaptureException(t);
        }
    }

    /**
     * The getters are called for their loading side effect: they make the batch's items, documents
     * and state map load while the persistence context is open, so they are filled in once the
     * entity leaves the bean. Returns null when no lock has that ID.
     */
    public BatchLockEntity findBatchLockByID(String batchLockID) throws CaptureException {

        BatchLockEntity result = null;
        result = em.find(BatchLockEntity.class, batchLockID);
        if (result != null) {
            result.getBatch().getItems();
            result.getBatch().getDocuments();
            result.getBatch().getStateMap();
        }
        return result;
    }

    /**
     * Returns the batch held by the lock row for that batch ID; an unlocked batch raises
     * NoResultException, which is logged and wrapped.
     */
    public BatchEntity findLockedBatchByID(String batchID) throws CaptureException {

        BatchEntity result = null;
        try {
            Query qry = em.createNamedQuery("BatchLockEntity.findLockedBatch");
            qry.setParameter(1, Integer.parseInt(batchID));
            BatchLockEntity lock = (BatchLockEntity)qry.getSingleResult();
            result = lock.getBatch();
            return result;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10018"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * The argument is used as the BatchItemEntity key; an unknown key returns null.
     */
    public BatchItemEntity findBatchItemByID(String docPageID) throws CaptureException {
        BatchItemEntity bie = null;
        try {
            bie = em.find(BatchItemEntity.class, docPageID);
            return bie;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10019"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * Loads the item and then requires read access to its batch's workspace, so a missing item and
     * a denied one both end in the same CaptureException.
     */
    @Override
    public BatchItemEntity findReadableBatchItemByID(String docPageID) throws CaptureException {
        BatchItemEntity bie = findBatchItemByID(docPageID);
        requireBatchItemReadAccess(bie);
        return bie;
    }

    /**
     * throwAccessViolation always throws, so the workspace lookup runs only for an item that has a
     * batch with a workspace.
     */
    private void requireBatchItemReadAccess(BatchItemEntity bie) throws CaptureException {
        if (bie == null || bie.getBatchEntity() == null || bie.getBatchEntity().getWorkspace() == null)
            throwAccessViolation();
        String workspaceID = bie.getBatchEntity().getWorkspace().getWorkspaceID();
        requireWorkspaceReadAccess(workspaceID);
    }

    /**
     * Read access comes from a read grant on the workspace itself or, failing that, from a granted
     * active profile in it.
     */
    protected void requireWorkspaceReadAccess(String workspaceID) throws CaptureException {
        if (hasWorkspaceReadAccess(workspaceID) || hasGrantedActiveProfileInWorkspace(workspaceID))
            return;
        throwAccessViolation();
    }

    /**
     * Administrative remote callers pass before any other test, even for a blank workspace ID.
     * Otherwise the caller's granted CaptureWorkspace resources are searched for an entry named
     * exactly as the workspace ID whose actions include read or all actions: for workspace 7, an
     * entry named 7 with read passes and one named 17 is skipped. A failure while reading grants
     * becomes CaptureException; no grants means no access.
     */
    protected boolean hasWorkspaceReadAccess(String workspaceID) throws CaptureException {
        if (AdministrativeAccessUtil.isAdministrativeRemoteCaller(sessionContext, LOGGER))
            return true;
        if (workspaceID == null || workspaceID.trim().length() == 0) {
            return false;
        }
        Set<ResourceActionsEntry> resources;
        try {
            resources = CaptureOPSS.getInstance().findCurrentUserGrantedResources("CaptureWorkspace", workspaceID);
        } catch (Throwable t) {
            throw new CaptureException(t);
        }
        if (resources == null) {
            return false;
        }
        for (ResourceActionsEntry resource: resources) {
            if (resource.getResourceEntry() == null || resource.getResourceEntry().getName() == null) {
                continue;
            }
            if (!workspaceID.equals(resource.getResourceEntry().getName())) {
                continue;
            }
            Set<String> actions = resource.getActions();
            if (resource.isAllAction() || (actions != null && actions.contains("read"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to CaptureOPSS, passing this bean's entity manager.
     */
    protected boolean hasGrantedActiveProfileInWorkspace(String workspaceID) throws CaptureException {
        return CaptureOPSS.getInstance().hasCurrentUserGrantedActiveProfileInWorkspace(em, workspaceID);
    }

    /**
     * Reads the message straight from the diagnostic bundle rather than through
     * ResourceBundleManager.
     */
    private void throwAccessViolation() throws CaptureException {
        throw new CaptureException(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10144"));
    }


    /**
     * Links an item to a document at a 1-based page position, or appends with -1. When no item has
     * that ID, an unsaved item with that ID is built in the document's batch;
     * linkItemToDocumentInternal merges it, which stores it. The document must exist.
     */
    public DocumentPageEntity linkItemToDocument(String batchLockID, String itemID,
                                                 String documentID,
                                                 Integer documentPage) throws CaptureException,
                                                                              BatchLockException {

        BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
        if (ble == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new BatchLockException(bundle.getString("CAPTURE-10016"));
        }


        DocumentEntity document = em.find(DocumentEntity.class, documentID);
        BatchItemEntity item = em.find(BatchItemEntity.class, itemID);
        if (item == null) {
            item = new BatchItemEntity();
            item.setBatchEntity(document.getBatchEntity());
            item.setItemID(itemID);
        }

        return linkItemToDocumentInternal(ble, item, document, documentPage);
    }

    /**
     * Evicts the entire shared cache of the entity manager factory, every entity type included, so
     * the batch and its items are read fresh from the database. A non-numeric ID fails before the
     * try and is not wrapped; an unknown batch fails inside it and is.
     */
    public List<BatchItemEntity> loadBatchItems(String batchID) throws CaptureException {
        long token = loadBatchItemsPhase.start();
        List<BatchItemEntity> result = new ArrayList<BatchItemEntity>();
        em.getEntityManagerFactory().getCache().evictAll();
        BatchEntity be = em.find(BatchEntity.class,Integer.parseInt(batchID));
        try {
            result = be.getItems();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10026"), t);
            throw new CaptureException(t);
        } finally {
            loadBatchItemsPhase.stop(token);
        }
        return result;
    }

    /**
     * A maxBatches of zero or less means no row limit; maxBatches must be non-null.
     */
    public List<BatchEntity> loadBatches(String workspaceID, Integer maxBatches,
                                         Integer stateFlag) throws CaptureException {
        long token = loadBatchesPhase.start();
        Query qry = null;
        List<BatchEntity> result = new ArrayList<BatchEntity>();
        try {
            qry = em.createNamedQuery("BatchEntity.loadBatches");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            if (maxBatches.intValue() > 0)
                qry.setMaxResults(maxBatches.intValue());
            result = qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10020"), t);
            throw new CaptureException(t);
        } finally {
            loadBatchesPhase.stop(token);
        }
        return result;
    }

    /**
     * Limited to batches of the calling user; maxBatches goes straight to setMaxResults, without
     * the zero check loadBatches makes.
     */
    public List<BatchEntity> loadBatchesByUser(String workspaceID, Integer maxBatches,
                                               Integer stateFlag) throws CaptureException {
        long token = loadBatchesPhase.start();
        Principal userInfo = sessionContext.getCallerPrincipal();
        Query qry = null;
        List<BatchEntity> result = null;

        try {
            qry = em.createNamedQuery("BatchEntity.loadBatchesByUser");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            qry.setParameter(2, userInfo.getName());
            qry.setMaxResults(maxBatches.intValue());
            result = qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10022"), t);
            throw new CaptureException(t);
        } finally {
            loadBatchesPhase.stop(token);
        }
        return result;
    }


    /**
     * workstationID may list several stations separated by tabs; the split list is bound as one
     * collection parameter, so any of them matches. It must be non-null, and the split runs before
     * the try, so a null is not wrapped.
     */
    public List<BatchEntity> loadBatchesByUserAndWorkstation(String workspaceID,
                                                             String workstationID, Integer maxBatches,
                                                             Integer stateFlag) throws CaptureException {
        long token = loadBatchesPhase.start();
        Principal userInfo = sessionContext.getCallerPrincipal();
        Query qry = null;
        List<BatchEntity> result = null;
        List<String> workstationIDs = Arrays.asList(workstationID.split("\t"));
        try {
            qry = em.createNamedQuery("BatchEntity.loadBatchesByUserAndWorkstation");
            qry.setParameter(1, Integer.parseInt(workspaceID));
            qry.setParameter(2, userInfo.getName());
            qry.setParameter(3, workstationIDs);
            qry.setMaxResults(maxBatches.intValue());
            result = qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10021"), t);
            throw new CaptureException(t);
        } finally {
            loadBatchesPhase.stop(token);
        }
        return result;
    }

    /**
     * Returns the document's pages through a named query; linkItemToDocumentInternal inserts into
     * this list at index page-1 and duplicateDocument copies it in order, so the query's order is
     * taken as page order.
     */
    public List<DocumentPageEntity> loadDocumentPages(String documentID) throws CaptureException {

        long token = loadDocumentPagesPhase.start();
        List<DocumentPageEntity> result = new ArrayList<DocumentPageEntity>();
        try {
            Query qry = em.createNamedQuery("DocumentPageEntity.loadDocumentPages");
            qry.setParameter(1, documentID);
            result = qry.getResultList();
            return result;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10039"), t);
            throw new CaptureException(t);
        } finally {
            loadDocumentPagesPhase.stop(token);
        }

    }

    /**
     * Documents of one batch; a non-numeric ID fails inside the try and is wrapped.
     */
    public List<DocumentEntity> loadDocuments(String batchID) throws CaptureException {
        long token = loadDocumentsPhase.start();
        List<DocumentEntity> result = new ArrayList<DocumentEntity>();
        try {
            Query qry = em.createNamedQuery("DocumentEntity.loadDocumentsForBatch");
            qry.setParameter(1, Integer.parseInt(batchID));
            result = qry.getResultList();
            return result;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10037"), t);
            throw new CaptureException(t);
        } finally {
            loadDocumentsPhase.stop(token);
        }
    }

    /**
     * The ID is resolved to an entity first because the query's parameter is the parent document
     * itself, not its ID.
     */
    @Override
    public List<DocumentEntity> loadDocumentAttachments(String docID) throws CaptureException {
        long token = loadDocumentsPhase.start();
        List<DocumentEntity> result = new ArrayList<DocumentEntity>();
        try {
            DocumentEntity parentDoc = em.find(DocumentEntity.class, docID);
            Query qry = em.createNamedQuery("DocumentEntity.loadAttachmentsForDocument");
            qry.setParameter(1, parentDoc);
            result = qry.getResultList();
            return result;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10037"), t);
            throw new CaptureException(t);
        } finally {
            loadDocumentsPhase.stop(token);
        }
    }

    /**
     * Lock rows whose user is the caller's principal name.
     */
    public List<BatchLockEntity> loadLockedBatchesByUser() throws CaptureException {

        List<BatchLockEntity> result = null;
        long token = loadLockedBatchesPhase.start();
        Principal userInfo = sessionContext.getCallerPrincipal();
        try {
            Query qry = em.createNamedQuery("BatchLockEntity.loadLockedBatchesByUser");
            qry.setParameter(1, userInfo.getName());
            result = qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10023"), t);
            throw new CaptureException(t);
        } finally {
            loadLockedBatchesPhase.stop(token);
        }
        return result;
    }


    /**
     * Tab-separated workstation IDs become a list bound as one collection parameter, combined with
     * the caller's name.
     */
    public List<BatchLockEntity> loadLockedBatchesByUserAndWorkstation(String workstationID) throws CaptureException {

        List<BatchLockEntity> result = null;
        long token = loadLockedBatchesPhase.start();
        Principal userInfo = sessionContext.getCallerPrincipal();
        List<String> workstationIDs = Arrays.asList(workstationID.split("\t"));

        try {
            Query qry =
                em.createNamedQuery("BatchLockEntity.loadLockedBatchesByUserAndComputer");
            qry.setParameter(1, userInfo.getName());
            qry.setParameter(2, workstationIDs);
            result = qry.getResultList();

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10025"), t);
            throw new CaptureException(t);
        } finally {
            loadLockedBatchesPhase.stop(token);
        }
        return result;
    }

    /**
     * Same split of workstation IDs, with no user test.
     */
    public List<BatchLockEntity> loadLockedBatchesByWorkstation(String workstationID) throws CaptureException {

        List<BatchLockEntity> result = null;
        long token = loadLockedBatchesPhase.start();
        List<String> workstationIDs = Arrays.asList(workstationID.split("\t"));
        try {
            Query qry =
                em.createNamedQuery("BatchLockEntity.loadLockedBatchesByComputer");
            qry.setParameter(1, workstationIDs);
            result = qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10024"), t);
            throw new CaptureException(t);
        } finally {
            loadLockedBatchesPhase.stop(token);
        }
        return result;
    }

    /**
     * Binds the workspace ID as the string it is given.
     */
    public List<BatchLockEntity> loadLockedBatchesForWorkspace(String workspaceID) throws CaptureException {
        List<BatchLockEntity> result = null;
        long token = loadLockedBatchesPhase.start();
        try {
            Query qry =
                em.createNamedQuery("BatchLockEntity.BatchLockEntity.loadLockedBatchesForWorkspace");
            qry.setParameter(1, workspaceID);
            result = qry.getResultList();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10143"), t);
            throw new CaptureException(t);
        } finally {
            loadLockedBatchesPhase.stop(token);
        }
        return result;
    }

    /**
     * The ID list is bound as one collection parameter.
     */
    public List<BatchEntity> loadSelectedBatches(List<String> batchIDs) throws CaptureException {

        List<BatchEntity> batches = null;
        try {
            Query qry = em.createNamedQuery("BatchEntity.loadSelectedBatches");
            qry.setParameter(1, batchIDs);
            batches = qry.getResultList();
            return batches;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10143"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * Locks a batch for the caller and returns the lock. An existing lock is returned unchanged
     * when its user matches the caller ignoring case and its computer matches, ignoring case, one
     * of the tab-separated names given. A lock held otherwise fails with a message naming its user
     * and computer, and a batch that does not exist fails too. A new lock records the first of the
     * given computer names and sets the batch to LOCKED.
     */
    public BatchLockEntity lockBatch(String processID, String batchID,
                                     String computerName) throws BatchLockException,
                                                                 CaptureException {

        long token = lockBatchPhase.start();
        try {
            Principal userInfo = sessionContext.getCallerPrincipal();
            Query qry = em.createNamedQuery("BatchLockEntity.findLockedBatch");
            qry.setParameter(1, Integer.parseInt(batchID));

            BatchLockEntity ble = null;
            try {
                ble = (BatchLockEntity)qry.getSingleResult();
            } catch (NoResultException e) {
                // this is part of the normal processing flow, no need to print a stack trace
            }

            String[] computerNames = computerName.split("\t");
            if (ble != null) {
                // With a lock by user u1 on PC1, caller u1 passing PC2 tab PC1 gets the same lock
                // back, while caller u1 passing PC3 alone is refused.
                if (ble.getUserID().toUpperCase().equals(userInfo.getName().toUpperCase()) &&
                    foundName(computerNames, ble.getComputerName()))
                    return ble;
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                String errorMsg = bundle.getString("CAPTURE-10028");
                // ?1 and ?2 in the localized text stand for the holding user and computer.
                errorMsg = errorMsg.replace("?1", ble.getUserID());
                errorMsg = errorMsg.replace("?2", ble.getComputerName());

                throw new BatchLockException(errorMsg);
            }
            BatchEntity be = em.find(BatchEntity.class, Integer.parseInt(batchID));
            if (be == null) {
                // The catch block records the event again for the thrown exception, so this path
                // counts two occurrences.
                batchLockExceptionEvent.occurred();
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10030"));
            }
            // A new lock stores only the first computer name, so a later call re-enters it as long
            // as that name is among those passed.
            ble = new BatchLockEntity();
            ble.setProcessID(processID);
            ble.setLockDate(new java.util.Date());
            ble.setBatch(be);
            ble.setWorkspace(be.getWorkspace());
            ble.setComputerName(computerNames[0]);
            ble.setUserID(userInfo.getName());
            em.persist(ble);
            be.setState(BatchEntity.BATCH_STATE_LOCKED);
            em.persist(be);
            LOGGER.log(Level.INFO,
                       MessageFormat.format(DIAGNOSTIC_MESSAGES.getString("CAPTURE-10131"),
                                            be.getBatchName(), userInfo.getName(),
                                            be.getId()));

            return ble;
        } catch (Throwable t) {
            batchLockExceptionEvent.occurred();
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10029"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        } finally {
            lockBatchPhase.stop(token);
        }
    }


    /**
     * Merges the caller's batch entity and audits the update. A batch without a workspace takes
     * the lock's. The last-modified time is always updated, while the last-modified user is left
     * alone for any principal whose name contains anonymous.
     */
    public void persistBatch(String batchLockID, BatchEntity be) throws BatchLockException,
                                                                        CaptureException {

        long token = updateBatchPhase.start();
        BatchLockEntity ble = null;
        try {
            ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            if (be.getWorkspace() == null)
                be.setWorkspace(ble.getWorkspace());
            Principal userInfo = sessionContext.getCallerPrincipal();
            if (!userInfo.getName().contains("anonymous")) {
                be.setLastModifiedUserID(userInfo.getName());
            }
            be.setLastModifiedDateTime(new java.util.Date());
            // merge copies the detached state onto the managed batch; the argument itself stays
            // unmanaged.
            em.merge(be);
            auditActivity(ble, ACTION_UPDATE_BATCH, 0, 0, "", "", "", "", "");
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10015"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        } finally {
            updateBatchPhase.stop(token);
        }

    }

    /**
     * Same merge without touching the last-modified user or time and without an audit row.
     */
    public void persistBatchRetainModifiedDate(String batchLockID,
                                               BatchEntity be) throws BatchLockException,
                                                                      CaptureException {
        long token = updateBatchPhase.start();
        BatchLockEntity ble = null;
        try {
            ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            if (be.getWorkspace() == null)
                be.setWorkspace(ble.getWorkspace());
            em.merge(be);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10015"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        } finally {
            updateBatchPhase.stop(token);
        }

    }

    /**
     * Merges the item into the locked batch and audits it. The argument is returned, not the
     * managed copy merge produces, and storeRawBarcodes runs on the argument.
     */
    public BatchItemEntity persistBatchItem(String batchLockID,
                                            BatchItemEntity entity) throws BatchLockException,
                                                                            CaptureException {

        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            BatchEntity be = ble.getBatch();
            entity.setBatchEntity(be);
            em.merge(entity);
            entity.storeRawBarcodes();
            auditActivity(ble, ACTION_UPDATE_BATCH_ITEM, 0, 0, entity.getItemID(), "", "", "", "");
            return entity;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10026"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        }
    }

    /**
     * Stores a caller-edited document. Control characters are first removed from its index values;
     * a document number of 0 gets the next number in scope; attachments are stamped with the same
     * batch, user and time; and the stored parent is kept when the incoming document has none, so
     * the merge does not clear it. getDocumentNumber must be non-null. Only CaptureException is
     * declared, so a missing lock is wrapped in one.
     */
    public void persistDocument(String batchLockID, DocumentEntity doc) throws CaptureException {

      long token = updateDocumentPhase.start();
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            validateIndexValues(doc);
            BatchEntity be = ble.getBatch();
            doc.setBatchEntity(be);

            java.util.Date modificationDate = new java.util.Date();
            doc.setLastModifiedDateTime(modificationDate);
            String modificationUser = sessionContext.getCallerPrincipal().getName();
            doc.setLastModifiedUserID(modificationUser);

            if (doc.getDocumentNumber().equals(0)) {
                doc.setDocumentNumber(findNextDocumentNumber(be.getId(), doc));
            }

            List<DocumentEntity> attachments = doc.getAttachments();
            if (attachments != null) {
                for (DocumentEntity attachment : attachments) {
                    attachment.setBatchEntity(be);
                    attachment.setLastModifiedDateTime(modificationDate);
                    attachment.setLastModifiedUserID(modificationUser);
                }
            }

            DocumentEntity currDoc = em.find(DocumentEntity.class, doc.getDocumentID());
            if (currDoc != null && doc.getParentDocument() == null) {
                DocumentEntity parentDoc = currDoc.getParentDocument();
                doc.setParentDocument(parentDoc);
            }
            em.merge(doc);
            doc.packIndexes();
            auditActivity(ble, ACTION_UPDATE_DOCUMENT, 0, 0, doc.getDocumentID(), "", "", "", "");
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10062"), t);
            throw new CaptureException(t);
        } finally {
            updateDocumentPhase.stop(token);
        }
    }

    /**
     * Removes the extracted copy under java.io.tmpdir. The parse only checks the ID: just a
     * decimal integer with an optional sign passes, so the path is a direct child of the temp
     * directory. A missing directory returns quietly.
     */
    public void purgeExtractedBatch(String batchID) throws CaptureException {
        try {
            Integer.parseInt(batchID);
            File batchDir = new File(System.getProperty("java.io.tmpdir") + File.separator + batchID);
            if (!batchDir.exists())
                return;
            deleteFilesInDir(batchDir);
        }
        catch (Throwable t) {
            LOGGER.fine(t.getMessage());
            throw new CaptureException(t);
        }
    }


    /**
     * Returns normally when the lock exists; a missing lock is logged at SEVERE and rethrown as
     * BatchLockException.
     */
    public void testLock(String batchLockID) throws BatchLockException,
                                                    CaptureException{
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }      return;
        }   catch (Throwable t) {
                LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10063"), t);
                if (t instanceof BatchLockException)
                    throw (BatchLockException)t;
                throw new CaptureException(t);
        }
    }

    /**
     * A page ID that matches nothing gives a null page, which unlinkDocumentPageInternal ignores.
     */
    public void unlinkDocumentPage(String batchLockID, String documentPageID) throws BatchLockException,
                                                                                     CaptureException {
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            DocumentPageEntity dpe = em.find(DocumentPageEntity.class, documentPageID);
            unlinkDocumentPageInternal(ble, dpe);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10041"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        }
    }

    /**
     * Reports the number the next createItem would use, last item number plus one, without
     * reserving it: with a last number of 12 this returns 13, and two callers can see the same
     * value.
     */
    public Integer getNextBatchItemNumber(String batchLockID) throws BatchLockException,
                                                                     CaptureException {
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            BatchEntity batch = ble.getBatch();
            return batch.getLastItemNumber() + 1;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10069"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        }
    }

    /**
     * Deletes the listed documents without renumbering each one, then closes all gaps in one pass:
     * after a flush, sequenceDocuments renumbers from the smallest deleted number. Deleting 2 and
     * 4 from 1 to 6 leaves 1, 3, 5, 6, which become 1, 2, 3, 4 when the query returns the
     * documents numbered from 2 upward in order. A null list returns at once.
     */
    public void deleteDocuments(String batchLockID,
                                List<String> documents) throws BatchLockException,
                                                               CaptureException {
        try {
            if (documents ==  null)
                return;
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            // MAX_VALUE marks that nothing was deleted; then, as with a smallest number of 0, no
            // resequencing is done.
            int minDocumentNumber = Integer.MAX_VALUE;
            for (String id: documents) {
                Integer documentNumber = deleteDocumentInternal(ble, id, false);                    //Don't renumber within loop
                if (documentNumber != null && documentNumber < minDocumentNumber) {
                    minDocumentNumber = documentNumber;
                }
            }
            if (minDocumentNumber > 0 && minDocumentNumber < Integer.MAX_VALUE) {
                em.flush();
                sequenceDocuments(ble.getBatch().getId(), minDocumentNumber);
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10075"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        }
    }

    /**
     * Unlinks each page through the public unlinkDocumentPage, which looks the lock up again,
     * closes the page-number gap and deletes an item whose link count falls to zero. A null list
     * returns before the phase starts.
     */
    public void deleteDocumentPages(String batchLockID,
                                              List<DocumentPageEntity> pages) throws BatchLockException,
                                                                                    CaptureException {
      if (pages ==  null)
          return;
      long token = deleteDocumentItemsPhase.start();
      try {
          BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
          if (ble == null) {
              ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
              throw new BatchLockException(bundle.getString("CAPTURE-10016"));
          }
         for (DocumentPageEntity page: pages) {
                unlinkDocumentPage(batchLockID, page.getDocPageID());
          }
      } catch (Throwable t) {
          LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10073"), t);
          if (t instanceof BatchLockException)
              throw (BatchLockException)t;
          throw new CaptureException(t);
      } finally {
          deleteDocumentItemsPhase.stop(token);
      }
    }
    /*
     * This method removes only the link to the Item,for this reason the use of unlinkdocumentPage is not neccesary
     * */

    public void deleteDocumentPagesByID(String batchLockID,
                                        List<String> pageIDs) throws BatchLockException, CaptureException {
        // Bulk-deletes the pages by ID in blocks of at most 1000, keeping each IN list bounded:
        // 2500 IDs run as 1000, 1000 and 500. Link counts and item counts are not changed, and a
        // null list returns before the phase starts.
        if (pageIDs ==  null)
            return;
        long token = deleteDocumentItemsPhase.start();
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            // bulk delete them, do not unlink them before delete all of them. A region can contain sheets from
            // different clips/items, unlinking them one by one is going to be inefficient
            final int MAX_BLOCK_SIZE = 1000;
            int remainingPages = pageIDs.size();
            int blockSize = 0;
            int blockIndex = 0;
            while (remainingPages > 0) {
                if (remainingPages > MAX_BLOCK_SIZE) {
                    blockSize = MAX_BLOCK_SIZE;
                } else {
                    blockSize = remainingPages;
                }
                List<String> blockIDs = new ArrayList<String>();
                for (int count = 0; count <= blockSize - 1; count++) {
                    blockIDs.add(pageIDs.get(blockIndex + count));
                }

                Query qry = em.createNamedQuery("DocumentPageEntity.deleteSelectedPages");
                qry.setParameter(1, blockIDs);
                qry.executeUpdate();

                remainingPages -= blockSize;
                blockIndex += blockSize;
            }

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10073"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        } finally {
            deleteDocumentItemsPhase.stop(token);
        }
    }



    /**
     * The destination document is looked up by ID; moveDocumentPagesInternal handles the insertion
     * point and page order.
     */
    public List<String>  moveDocumentPages(String batchLockID, String destDocID,
                                       Integer insertionPoint,
                                       List<DocumentPageEntity> pages) throws BatchLockException,
                                                                              CaptureException {
        BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
        if (ble == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new BatchLockException(bundle.getString("CAPTURE-10016"));
        }
        DocumentEntity destDoc = em.find(DocumentEntity.class, destDocID);
        return moveDocumentPagesInternal(ble, destDoc, insertionPoint, pages);
    }

    /**
     * Same as a move, except the source pages stay and each copied page adds a link to the same
     * item.
     */
    public List<DocumentPageEntity> copyDocumentPages(String batchLockID, String destDocID,
                                                      Integer insertionPoint,
                                                      List<DocumentPageEntity> pages) throws BatchLockException,
                                                                              CaptureException {
        BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
        if (ble == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new BatchLockException(bundle.getString("CAPTURE-10016"));
        }
        DocumentEntity destDoc = em.find(DocumentEntity.class, destDocID);
        return copyDocumentPagesInternal(ble, destDoc, insertionPoint, pages);
    }


    /**
     * Splits a document into two (2) documents at the specified point.
     * @param batchLockID BatchLock currently held on the Batch who's doc will be split.
     * @param sourceDocID DocID to split at docBreakPoint. Will be updated to contain all pages before docBreakPoint
     * @param docBreakPoint Page number from sourceDocID to break on. This page and all following pages past this point
     *                      will be set the newly created doc.
     * @param newDocTitle Document Title to use for the newly created doc (pages after docBreakPoint).
     * @return Newly create document (DocumentEntity) containing all pages after docBreakPoint in sourceDocID.
     *         The new doc's doc number will be one plus the sourceDocID's doc number
     * @throws BatchLockException Thrown if the passed batchLockID does not correspond to a valid DB entry
     * @throws CaptureException Thrown if a general exception occurs.
     */
    public DocumentEntity splitDocument(String batchLockID, String sourceDocID,
                                        Integer docBreakPoint, String newDocTitle) throws BatchLockException,
                                                               CaptureException {
        // A break point below 2 or beyond the last page is refused. With five pages and a break at
        // 3, the source keeps pages 1 and 2 and the new document takes pages 3, 4 and 5,
        // renumbered 1, 2 and 3. The loop indexes getDocumentPages by page position, so that list
        // must be in page order.
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            BatchEntity batchEntity = ble.getBatch();
            DocumentEntity de = em.find(DocumentEntity.class, sourceDocID);
            if (de == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new CaptureException(bundle.getString("CAPTURE-10155"));
            }
            List<DocumentPageEntity> sourcePages = de.getDocumentPages();
            Integer numPages = sourcePages.size();
            if (docBreakPoint < 2  || docBreakPoint > numPages) {                       //breaking on the first or no pages doesn't make much sense
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new CaptureException(bundle.getString("CAPTURE-10156"));
            }
            Integer nextDocumentNumber = de.getDocumentNumber() +1;
            // Opens number source+1 among the documents that share the source's parent, and the
            // new document gets that same parent.
            renumberDocuments(batchEntity.getId(), nextDocumentNumber,1,de.getParentDocument()); //Create a hole for the new doc
            DocumentEntity newDoc = new DocumentEntity();
            newDoc.setDocumentID(UUID.randomUUID().toString());
            newDoc.setBatchEntity(batchEntity);
            newDoc.setDocumentTitle(newDocTitle);
            newDoc.setDocumentNumber(nextDocumentNumber);
            newDoc.setParentDocument(de.getParentDocument());
            // Audited before the persist through the private insert, so an audit failure ends the
            // split.
            auditActivity(ble.getProcessID(), ACTION_CREATE_DOCUMENT,
                          "Create Document", batchEntity.getWorkspace().getWorkspaceID(), batchEntity.getId(),
                          batchEntity.getBatchName(), 0, 0, newDoc.getDocumentID(), "", "", "", "");
            List<DocumentPageEntity> newPages = new ArrayList<DocumentPageEntity>();
            newDoc.setDocumentPages(newPages);
            Integer pageCount = 1;                 //Start the page numbers over
            // Moves the page entities themselves to the new document rather than linking new ones,
            // so item link counts are unchanged.
            for (int count=docBreakPoint-1; count < numPages; count++) {
                DocumentPageEntity page = sourcePages.get(count);
                page.setDocumentEntity(newDoc);
                page.setPageNumber(pageCount);
                newPages.add(page);
                pageCount++;
            }
            // The moved pages are managed, so their new document and numbers are written at flush
            // together with the new document.
            em.persist(newDoc);
            return newDoc;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10072"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        }
    }

    /**
     * Writes each item with content to java.io.tmpdir/batchID/itemID and returns that directory,
     * or null on any failure after logging at FINE and printing the stack trace. mkdir creates one
     * level, which is enough because the temp directory exists. Items with a file length of 0 or
     * less are skipped.
     */
    public File extractBatchItemsToDirectory(String batchID) {
        try {
            File batchDir = new File(System.getProperty("java.io.tmpdir") + File.separator + batchID);
            if (!batchDir.exists())
                batchDir.mkdir();
            List<BatchItemEntity> items = loadBatchItems(batchID);
            BlobManager blobMgr = new BlobManager();
            for (BatchItemEntity item : items) {
                if (item.getFileLength() > 0) {
                    File outFile = new File(batchDir, item.getItemID());
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
                    try {
                        blobMgr.retriableStreamBatchItemToClient(item, bos);
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                }
            }
            return batchDir;
        } catch (Throwable t) {
            LOGGER.fine(t.getMessage());
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Writes one item to extractDirectory/batchID/itemID, creating missing directories. Returns
     * null when the item has no content and also on any failure, an unknown item ID included.
     */
    public File extractBatchItemToDirectory(String extractDirectory, String batchItemID) throws CaptureException {
        File outFile = null;
        try {
            BatchItemEntity item = em.find(BatchItemEntity.class, batchItemID);
            BatchEntity be = item.getBatchEntity();
            if (item.getFileLength() > 0) {
                File batchDir = new File(extractDirectory + File.separator + be.getId());
                if (!batchDir.exists())
                    batchDir.mkdirs();
                BlobManager blobMgr = new BlobManager();
                outFile = new File(batchDir, item.getItemID());
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
                blobMgr.retriableStreamBatchItemToClient(item, bos);
                bos.flush();
                bos.close();
            }
            return outFile;
        } catch (Throwable t) {
            LOGGER.fine(t.getMessage());
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Uses java.io.tmpdir as the extract directory.
     */
    public File extractBatchItemToDirectory(String batchItemID) throws CaptureException {
        return extractBatchItemToDirectory(System.getProperty("java.io.tmpdir"), batchItemID);
    }

    /**
     * Merges the document, flushes and packs its indexes, stamping caller and time. Unlike
     * persistDocument it neither cleans index values nor assigns a number, and it writes no audit
     * row.
     */
    @Override
    public void updateDocument(String batchLockID, DocumentEntity document) throws CaptureException, BatchLockException {
        long token = updateDocumentPhase.start();
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            java.util.Date modificationDate = new java.util.Date();
            document.setLastModifiedDateTime(modificationDate);
            String modificationUser = sessionContext.getCallerPrincipal().getName();
            document.setLastModifiedUserID(modificationUser);
            em.merge(document);
            em.flush();
            document.packIndexes();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10062"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        } finally {
            updateDocumentPhase.stop(token);
        }

    }


    /**
     * Rolls up the passed source documents into the first document of the list. The pages of each other source
     * document are moved to the end of the destination doc and the source doc is then deleted.
     *
     * @param batchLockID Batch ID holding a Lock (should be current not expired).
     * @param mergeOption How to handle meta data values from destDoc & sourceDocument
     * @param attachmentIncludeOption How to handle attachments from sourceDocs
     * @param sourceDocuments Source DocumentEntity instances to rollup; the first one is the destination.
     * @throws CaptureException Thrown of a a general error occurs
     * @throws BatchLockException Thrown if no batch lock exists for the batchLockID
     */
    public void rollUpDocuments(String batchLockID,
                               MetadataMergeOption mergeOption,
                               DocAttachmentIncludeOption attachmentIncludeOption,
                               List<DocumentEntity> sourceDocuments) throws CaptureException,
                                                              BatchLockException {
        // Needs at least two documents. The first is the destination and is removed from the
        // caller's list, so that list changes. For each other document, its metadata is merged in
        // unless discarded, its attachments are reparented when included, its pages are moved to
        // the end of the destination, and it is deleted with renumbering.
        BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
        if (ble == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new BatchLockException(bundle.getString("CAPTURE-10016"));
        }
        if (sourceDocuments != null && !(sourceDocuments.isEmpty()) &&
            sourceDocuments.size() > 1) {               //Verify more than one passed otherwise there is nothing to rollup
            DocumentEntity dest = sourceDocuments.get(0);
            sourceDocuments.remove(dest);
            boolean includeAttach = false;
            if (DocAttachmentIncludeOption.doNotInclude != attachmentIncludeOption) {
                includeAttach = true;
            }
            try {
                for (DocumentEntity sourceDocument : sourceDocuments) {
                    sourceDocument = em.find(DocumentEntity.class, sourceDocument.getDocumentID());     //Make sure EM knows about this
                    if (mergeOption != MetadataMergeOption.discardSourceValues) {
                        copySourceMetaData(dest, sourceDocument, mergeOption);
                    }
                    if (includeAttach)  {
                        rollUpDocumentAttachments(dest, sourceDocument, attachmentIncludeOption);
                    }
                    List<DocumentPageEntity> docPages = loadDocumentPages(sourceDocument.getDocumentID());
                    moveDocumentPagesInternal(ble, dest, -1, docPages);       //Pass -1, At the end of the dest doc
                    // A null lock skips the audit row for the delete; renumber true closes the
                    // number gap each merged document leaves.
                    deleteDocumentInternal(null, sourceDocument.getDocumentID(), true);
                }
                // With doNotInclude the destination's own attachments are deleted as well, so the
                // rolled-up document ends with none. With includeOnlyMatches every attachment now
                // under the destination, its original ones included, is checked, and incompatible
                // ones are deleted.
                if (!includeAttach) {         //Attachments are not included, so remove the dest doc's attachments
                    deleteDocumentAttachments(dest);
                } else if (attachmentIncludeOption == DocAttachmentIncludeOption.includeOnlyMatches) {
                    List<DocumentEntity> sourceAttachments = loadDocumentAttachments(dest.getDocumentID());    //Get all the attachments directly related to the dest doc
                    if (sourceAttachments == null || sourceAttachments.isEmpty()) {        //Nothing to check
                    } else {
                        for (DocumentEntity sourceAttachment : sourceAttachments) {
                            sourceAttachment = em.find(DocumentEntity.class, sourceAttachment.getDocumentID());     //Make sure EM knows about this
                            if (!compatibleDocuments(dest, sourceAttachment)) {
                                deleteDocumentInternal(null, sourceAttachment.getDocumentID(), true);
                            }
                        }
                    }
                }
                // merge brings the caller's destination object into the persistence context, then
                // its indexes are packed.
                em.merge(dest);
                dest.packIndexes();
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10062"), t);
                if (t instanceof BatchLockException)
                    throw (BatchLockException)t;
                throw new CaptureException(t);
            }
        }

    }

    /**
     * Merges one document into a series of documents by appending the pages &/or attachments to the end of the passed destinationDocuments. The
     * source document is then removed from the system as it's pages & attachments have been copied to the other documents.
     * This Java Doc will refer to destDocs (the docs in destinationDocuments array) as DocB etc.
     *
     * @param batchLockID Batch ID holding a Lock (should be current not expired).
     * @param mergeOption How to handle meta data values from destDoc & sourceDocument
     * @param attachmentIncludeOption How to handle attachments from sourceDocument
     * @param sourceDocument  DocumentEntity refering to the source document to merge into destinationDocuments. The sourceDocument will be
     * deleted after the pages & doc attachments have been sucessfully appended to destinationDocuments.
     * @param destinationDocuments Array of DocumentEntity instances to append all pages too.
     * @param addToBeginning If true, prepend the source document to the destination documents
     * @throws CaptureException Thrown of a a general error occurs
     * @throws BatchLockException Thrown if no batch lock exists for the batchLockID
     */
    public void mergeDocuments(String batchLockID,
                               MetadataMergeOption mergeOption,
                               DocAttachmentIncludeOption attachmentIncludeOption,
                               DocumentEntity sourceDocument,
                               List<DocumentEntity> destinationDocuments,
                               boolean addToBeginning) throws CaptureException,
                                                              BatchLockException {
        // Checks the lock and hands a non-empty destination list to mergeDocumentsInternal; a null
        // or empty list does nothing.
        BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
        if (ble == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new BatchLockException(bundle.getString("CAPTURE-10016"));
        }
        if (destinationDocuments == null || destinationDocuments.isEmpty()) {
            //Nothing to process
        } else {
            mergeDocumentsInternal(ble,
                                   mergeOption,
                                   attachmentIncludeOption,
                                   sourceDocument,
                                   destinationDocuments,
                                   addToBeginning);
        }
    }

    /**
     * Hands the lock to another user, host and process with no lookup or ownership check; merges
     * the argument and returns it, not the managed copy.
     */
    @Override
    public BatchLockEntity transferBatchLock(BatchLockEntity batchLock, String userID, String hostID, String processID) {
        batchLock.setUserID(userID);
        batchLock.setProcessID(processID);
        batchLock.setComputerName(hostID);
        em.merge(batchLock);
        return batchLock;
    }


    /**
     * Exports one batch as a zip: the item files and a formatted XML file named after the batch ID
     * are written into a working directory, zipped flat into the export file, and the working
     * directory is deleted in the finally block even when a step fails. exportFileName must have a
     * parent directory, since getParentFile returns null otherwise, and mkdir creates only the
     * last missing level.
     */
    @Override
    public void exportBatch(String batchID, String exportFileName) throws CaptureException {
        File exportFile = new File(exportFileName);
        File exportDir = exportFile.getParentFile();
        if (!exportDir.exists()) {
            exportDir.mkdir();
            if (!exportDir.exists()) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new CaptureException(bundle.getString("CAPTURE-10138"));
            }
        }
        BatchEntity batch = em.find(BatchEntity.class, Integer.parseInt(batchID));
        if (batch == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new CaptureException(bundle.getString("CAPTURE-10030"));
        }
        // The getters are called so items, status and documents are loaded before JAXB marshals
        // the batch.
        batch.getItems();        //Load the batch items
        batch.getStatus();
        batch.getDocuments();
        File workingDir = null;
        try {
            workingDir = extractBatchItemsToDirectory(batchID);
            if (workingDir == null) {
                throw new CaptureException("Unable to extract the batch items.");
            }
            // The JAXB context is built from BatchEntity on each export.
            JAXBContext context = JAXBContext.newInstance(BatchEntity.class);
            String xmlFileName = workingDir.getCanonicalPath() + File.separator + batch.getId() + ".xml";
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            FileOutputStream xmlOut = new FileOutputStream(xmlFileName);
            try {
                m.marshal(batch, xmlOut);
            } finally {
                xmlOut.close();
            }
            zipDirectory(workingDir, exportFile);                       //Zip up the extracted items together with the XML def file
        } catch (IOException e) {
            throw new CaptureException(e);
        } catch (JAXBException e) {
            throw new CaptureException(e);
        } finally {
          // Cleanup errors are logged at INFO and never replace the export's own exception.
          try {
            if (workingDir != null) {
              deleteFilesInDir(workingDir);
            }
          } catch (IOException e) {
             LOGGER.info(e.getMessage());
          }
        }
    }

    /**
     * Collects the lock rows of each workspace in turn, in workspace order; every workspace ID
     * must parse as an integer.
     */
    @Override
    public List<BatchLockEntity> listLockedBatches(List<CaptureWorkspaceEntity> workspaces) throws CaptureException {
        List<BatchLockEntity> batchList = new ArrayList<BatchLockEntity>();
        for (CaptureWorkspaceEntity workspace : workspaces) {
            Query qry = em.createNamedQuery("BatchLockEntity.loadLockedBatchesForWorkspace");
            qry.setParameter(1, Integer.parseInt(workspace.getWorkspaceID()));
            List<BatchLockEntity> lockedBatches = qry.getResultList();
            for (BatchLockEntity ble : lockedBatches) {
                batchList.add(ble);
            }
        }
        return batchList;
    }

    /**
     * This method returns a List of BatchLockEntity objects for a given workspaceID.
     */
    @Override
    public List<BatchLockEntity> listLockedBatchesForWorkspace(String workspaceID) throws CaptureException {
        // A non-numeric ID throws NumberFormatException, which is not wrapped.
        List<BatchLockEntity> batchList = null;
            Query qry = em.createNamedQuery("BatchLockEntity.loadLockedBatchesForWorkspace");
            qry.setParameter(1, Integer.parseInt(workspaceID));
             batchList = qry.getResultList();
        return batchList;
    }

    /**
     * Commit results stored for one document, read through a named query.
     */
    @Override
    public List<DocumentCommitResultEntity> loadCommitResultsForDocument(String documentID) throws CaptureException {
        List<DocumentCommitResultEntity> resultList = null;
        Query qry = em.createNamedQuery("DocumentCommitResultEntity.loadResultsForDocument");
        qry.setParameter(1, documentID);
        resultList = qry.getResultList();
        return resultList;
    }

    /**
     * Sends a map message naming the lock, processor and job to the queue for that processor,
     * after checking the job's workspace against the lock's. batchProcessorID must be one of the
     * four processor class names tested below; any other leaves the producer null and the send
     * fails with NullPointerException, which the JMS and naming handler does not catch.
     */
    @Override
    public void queueBatchForProcessing(BatchLockEntity batchLock, String batchProcessorID,
                                        String batchProcessorJobID,
                                        long delay) throws CaptureException {
        javax.jms.Connection connection = null;

        try {
            validateBatchProcessorJobWorkspace(batchLock, batchProcessorJobID);
            // Each call builds its own naming context and JMS connection; the connection is closed
            // in finally.
            InitialContext ic = new InitialContext();
            ConnectionFactory connectionFactory =
                (ConnectionFactory)ic.lookup("jms/capture-connection-factory");
            connection = connectionFactory.createConnection();
            // A non-transacted session with automatic acknowledgement.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = null;
            if (batchProcessorID.equals(CommitProcessor.class.getName())) {
                Queue commitProcessorQueue = (Queue)ic.lookup("jms/capture-commitprocessor");
                producer = session.createProducer(commitProcessorQueue);
            } else if (batchProcessorID.equals(RecognitionProcessor.class.getName())) {
                Queue recognitionProcessorQueue = (Queue)ic.lookup("jms/capture-recognitionprocessor");
                producer = session.createProducer(recognitionProcessorQueue);
            } else if (batchProcessorID.equals(DocumentConverterProcessor.class.getName())) {
                Queue documentConversionProcessorQueue =
                    (Queue)ic.lookup("jms/capture-documentconversionprocessor");
                producer = session.createProducer(documentConversionProcessorQueue);
            } else if (batchProcessorID.equals(XslTransformationBatchProcessor.class.getName())) {
                Queue xslTransformationProcessorQueue =
                    (Queue)ic.lookup("jms/capture-xsltprocessor-queue");
                producer = session.createProducer(xslTransformationProcessorQueue);
            }
            MapMessage message = session.createMapMessage();
            message.setString("batchLockID", batchLock.getId());
            message.setString("batchProcessorID", batchProcessorID);
            message.setString("batchProcessorJobID", batchProcessorJobID);

            // The delay is in milliseconds; 0 leaves the producer's default delivery delay, which
            // is none.
            if (delay != 0) {
                // JMS 2.0 delivery delay: this host's producers are not the original host's WLMessageProducer
                producer.setDeliveryDelay(delay);
            }
            producer.send(message);
        } catch (JMSException | NamingException e) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10121"),e);
            throw new CaptureException(e);
        } finally {
            // Closing the connection also closes its session and producer under the JMS contract;
            // a close error is only logged.
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10121"),e);
                }
            }
        }
    }

    /**
     * Validate that the batch processor job belongs to the workspace of the batch lock, if both the batch lock and the
     * batch processor job are provided.
     */
    private void validateBatchProcessorJobWorkspace(BatchLockEntity batchLock, String batchProcessorJobID)
      throws CaptureException {
      // Nothing is checked when the lock or job ID is missing, or when no job has that ID. A job
      // is accepted only when both workspace IDs are known and equal: a lock in workspace 3 with a
      // job in workspace 3 passes, while a job in 4 or with no workspace is refused.
      if (batchLock == null || batchProcessorJobID == null || batchProcessorJobID.trim().isEmpty())
        return;
      String batchWorkspaceID =
          batchLock.getWorkspace() != null ? batchLock.getWorkspace().getWorkspaceID(): null;
      BatchProcessorJob job = loadBatchProcessorJob(batchProcessorJobID);
      if (job == null)
        return;
      String jobWorkspaceID = job.getWorkspaceID();
      if (batchWorkspaceID == null || jobWorkspaceID == null || !batchWorkspaceID.equals(jobWorkspaceID))
        throw new CaptureException("Batch processor job does not belong to the batch workspace.");
    }

    /**
     * Load the batch processor job, most likely to get the workspace involved in the batch processor job.
     *
     * @return The loaded batch processor job or null if the job could not be found with the given ID.
     */
    private BatchProcessorJob loadBatchProcessorJob(String batchProcessorJobID) throws CaptureException {
      // The job is stored as a CaptureObjectEntity and rebuilt by captureEntityToObject; read and
      // class-loading failures become CaptureException, while a stored object of another type
      // fails the cast with ClassCastException.
      CaptureObjectEntity jobEntity = em.find(CaptureObjectEntity.class, batchProcessorJobID);
      if (jobEntity == null)
        return null;
      try {
        return (BatchProcessorJob)CaptureObjectEntity.captureEntityToObject(jobEntity);
      } catch (IOException e) {
        throw new CaptureException(e);
      } catch (ClassNotFoundException e) {
        throw new CaptureException(e);
      }
    }

    /**
     * Zips the regular files directly inside the directory, each entry named by file name alone,
     * so nested directories are left out. Data is copied through a 2048-byte buffer. Closing zos
     * writes the zip's central directory and closes the file stream under it.
     */
    private void zipDirectory(File directory, File zipFile) throws CaptureException {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);
            File[] files = directory.listFiles();
            byte[] inputBuffer = new byte[2048];
            for (File file : files) {
                if (!file.isDirectory()) {
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zos.putNextEntry(zipEntry);
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        int bytesRead = 0;
                        // Reads until read returns -1; only counts of 0 or more are written.
                        while (bytesRead != -1) {
                            bytesRead = fis.read(inputBuffer);
                            if (bytesRead > -1)
                                zos.write(inputBuffer, 0, bytesRead);
                        }
                    } finally {
                        fis.close();
                    }
                }
            }
        } catch (IOException ex) {
            throw new CaptureException(ex);
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.FINEST,ex.getMessage(),ex);
                }
            }
        }
    }

    /**
     * Merges one source document into each destination. The source's items are gathered once from
     * its pages. Each destination gets the source metadata unless discarded, a new page for every
     * source item, placed at positions 1, 2, 3 or appended, and copies of the source attachments
     * when included. After all destinations are done, the source's attachments are deleted and
     * then the source, with renumbering.
     */
    private void mergeDocumentsInternal(BatchLockEntity ble,
                                        MetadataMergeOption mergeOption,
                                        DocAttachmentIncludeOption attachmentIncludeOption,
                                        DocumentEntity sourceDocument,
                                        List<DocumentEntity> destinationDocuments,
                                        boolean addToBeginning) throws CaptureException,
                                                                              BatchLockException {
        try {
            sourceDocument = em.find(DocumentEntity.class, sourceDocument.getDocumentID());     //Make sure EM knows about this
            List<DocumentPageEntity> sourcePages = loadDocumentPages(sourceDocument.getDocumentID());
            List<BatchItemEntity> sourceItems = new ArrayList<BatchItemEntity>();
            for (DocumentPageEntity docPage : sourcePages) {       //For performance gains, extract the items to merge into the multiple dest docs
                sourceItems.add(docPage.getBatchItemEntity());
            }
            for (DocumentEntity destDoc : destinationDocuments) {      //Process each DocB
                destDoc = em.find(DocumentEntity.class, destDoc.getDocumentID());
                if (mergeOption != MetadataMergeOption.discardSourceValues) {
                    copySourceMetaData(destDoc, sourceDocument, mergeOption);
                }
                int counter = 1;
                for (BatchItemEntity item : sourceItems) {      //Link each Item to the docB
                    // With addToBeginning the items go in at pages 1, 2, 3, each insert shifting
                    // the existing pages up, so source pages A, B and destination pages X, Y end
                    // as A, B, X, Y.
                    if (addToBeginning) {
                      linkItemToDocumentInternal(ble, item, destDoc, counter);
                      counter++;
                    } else {
                      linkItemToDocumentInternal(ble, item, destDoc, -1);            //Pass -1 to put them at the end of the dest doc
                    }
                }
                if (DocAttachmentIncludeOption.doNotInclude != attachmentIncludeOption) {
                    mergeDocumentAttachments(ble, destDoc, sourceDocument, attachmentIncludeOption);
                }
                em.merge(destDoc);              //destDoc may not be managed by EM so needs to be merged (though it is already persisted)
                destDoc.packIndexes();
            }
            // flush writes all destination changes before the bulk renumbering the deletes
            // perform.
            em.flush();
            deleteDocumentAttachments(sourceDocument);        //Source attachments were copied to the dest docs
            deleteDocumentInternal(null, sourceDocument.getDocumentID(), true);    //Delete the src doc
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10062"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        }

    }

    /**
     * Several source with metadata can be combined in one destination doc entity.  The metadata from the source/s will be copied
     * to the destination doc based in the selected MetadataMergeOption.
     *
     * @param dest DocumentEntity instance used as destination in the merge or rollup process.
     * @param source  DocumentEntity instance used as source in the merge or rollup process.
     * @param mergeOption How to handle meta data values between source and destination documents.
     */
    private void copySourceMetaData(DocumentEntity dest, DocumentEntity source, MetadataMergeOption mergeOption) {
        // Copies source index values into the destination by field ID. Every field of the source
        // must already exist in the destination, since the lookup result is dereferenced. With
        // applySourceValuesOverwrite any non-empty source value replaces the destination entry;
        // with applySourceValuesDoNOTOverwrite it fills only an empty destination value; any other
        // option changes nothing. A replaced entry is the source's own IndexValue object.
        Map<String, IndexValue> indexes = createIndexValueMap(dest.getIndexes());
        boolean modified = false;
        for (IndexValue iv : source.getIndexes()){
            String destValue = indexes.get(iv.getFieldID()).getFieldValue();
            if (iv.getFieldValue() != null && !iv.getFieldValue().isEmpty()) {
                if (mergeOption == MetadataMergeOption.applySourceValuesOverwrite) {
                    indexes.put(iv.getFieldID(), iv);
                    modified = true;
                } else if (mergeOption == MetadataMergeOption.applySourceValuesDoNOTOverwrite && (destValue == null || destValue.length() == 0)) {
                    indexes.put(iv.getFieldID(), iv);
                    modified = true;
                }
            }
        }
        // The list is rebuilt from a HashMap only when something changed, so the destination's
        // index order then follows the map's iteration order rather than its previous order.
        if (modified) {
            dest.setIndexes(new ArrayList<IndexValue>(indexes.values()));
        }
    }

    /**
     * Keys each index value by field ID; with a duplicate ID the later value wins.
     */
    private Map<String, IndexValue> createIndexValueMap(List<IndexValue> indexValues) {
        Map<String, IndexValue> indexMap = new HashMap<String, IndexValue>();
        for (IndexValue value : indexValues) {
            indexMap.put(value.getFieldID(), value);
        }
        return indexMap;
    }

    /**
     * Runs the insert as a RetriableTask constructed with SQLRecoverableException as its exception
     * type; if the call still fails, the error is logged and dropped, so the caller continues. The
     * description is passed as null, so the insert looks it up by action number.
     */
    private void retriableAuditActivity(final String processID, final Integer actionID, final String workspace,
                 final String batchID, final String batchName, final int dataInt, final float dataFloat,
                 final String dataText1, final String dataText2, final String dataText3, final String dataText4,
                 final String dataText5) {

        RetriableTask r =
            new RetriableTask(SQLRecoverableException.class, new Callable() {
                @Override
                public Object call() throws Exception {
                  auditActivity(processID, actionID, null, workspace, batchID, batchName, dataInt, dataFloat,
                         dataText1, dataText2, dataText3, dataText4, dataText5);
                    return null;
                }
            });

        try {
            r.call();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10044"), ex);
        }
    }


    private void auditActivity(String processID, Integer actionID, String actionDesc, String workspace,
                               String batchID,
                               String batchName, int dataInt, float dataFloat, String dataText1,
                               String dataText2, String dataText3,
                                String dataText4, String dataText5) throws SQLException {

        // The action must be listed in the oracle.odc.audit_ids system property, tested as a
        // substring of its text; with the property unset or a null action nothing is written.
        String auditableIDs = System.getProperty("oracle.odc.audit_ids");
        if (actionID != null) {
            if (auditableIDs == null || !auditableIDs.contains(actionID.toString())) {
                return;
            }
        } else {
            return;
        }
        if (actionDesc == null) {
            actionDesc = AUDIT_LITERALS.getString(actionID.toString());
        }
        // Inserts one ECAUDIT row with the current time, the caller's name, and up to five text
        // and two numeric data fields. batchID must parse as an integer; an empty one fails with
        // NumberFormatException, which is logged rather than thrown. SQLException is rethrown so
        // the retrying wrapper sees it, while a null connection from lookupCaptureDataSource fails
        // at prepareStatement and is logged.
        Connection con = null;
        Principal userInfo = sessionContext.getCallerPrincipal();
        String userID = userInfo.getName();
        String sql =
            "INSERT INTO ECAUDIT (ECDATETIME, ECUSERID, ECPROCESSID, ECACTIONID, ECACTIONDESC, ECWORKSPACE, ECBATCHID, ECBATCH, ECACTIONDATAINT, ECACTIONDATAFLOAT, ECACTIONDATATEXT1, ECACTIONDATATEXT2, ECACTIONDATATEXT3, ECACTIONDATATEXT4, ECACTIONDATATEXT5) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try {
            con = lookupCaptureDataSource();
            PreparedStatement stmt = con.prepareStatement(sql);
            // The timestamp comes from the server clock at insert time.
            Timestamp date = new Timestamp((new java.util.Date()).getTime());
            stmt.setTimestamp(1, date);
            stmt.setString(2, userID);
            stmt.setString(3, processID);
            stmt.setInt(4, actionID.intValue());
            stmt.setString(5, actionDesc);
            stmt.setString(6, workspace);
            stmt.setInt(7, Integer.parseInt(batchID));
            stmt.setString(8, batchName);
            stmt.setInt(9, dataInt);
            stmt.setFloat(10, dataFloat);
            stmt.setString(11, dataText1);
            stmt.setString(12, dataText2);
            stmt.setString(13, dataText3);
            stmt.setString(14, dataText4);
            stmt.setString(15, dataText5);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            throw ex;
        } catch (NamingException ex) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10044"), ex);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10044"), ex);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only ^ is translated and no wildcard is added, so ABC matches just the name ABC, while ^ABC^
     * becomes %ABC% and matches names containing ABC. A null or empty name adds nothing.
     */
    private String createBatchNameSearchSQL(List<Object> sqlArguments, String batchName) {
        if (batchName != null && !batchName.isEmpty()) {
            String sql = "";
            batchName = batchName.replace('^', '%');
            sql = "ECB.ECNAME LIKE ?";
            sqlArguments.add(batchName);
            return sql;
        }
        return "";

    }

    /**
     * Each non-empty prefix adds a LIKE test with % appended, ORed together; null and empty
     * entries are skipped, and the result is empty when none is usable. A % or _ inside a prefix
     * keeps its LIKE meaning.
     */
    private String createPrefixSQL(List<Object> sqlArguments, List<String> prefixes) {
        String sSQL = "";
        if (prefixes == null)
            return sSQL;

        for (String sPrefix : prefixes) {
                if (sPrefix != null && !sPrefix.isEmpty()) {
                    if (sSQL.isEmpty()) {
                        sSQL = "ECB.ECNAME LIKE ?";
                        sqlArguments.add(sPrefix + "%");
                    } else {
                        sSQL = sSQL + " OR ECB.ECNAME LIKE ?";
                        sqlArguments.add(sPrefix + "%");
                    }
                }

        }
        return sSQL;
    }

    /**
     * Quotes a value for direct inclusion in SQL text: single quotes are doubled and ^ becomes %,
     * so it's^ becomes 'it''s%', and null becomes ''. gbInternational is fixed at false, so the
     * plain quoting branch is the one taken.
     */
    private String toSqlString(String string) {
        String sqlString = string != null ? string : "";
        boolean gbInternational = false;
        String gsDBMSName = "ORACLE 10g";
        sqlString = sqlString.replace("'", "''");                 //Escape single quotes
        sqlString = sqlString.replace('^', '%');                  //Replace Psudeo wild char of ^ with SQL wild char of %
        if (gbInternational && gsDBMSName.equals("Microsoft SQL Server")) {
            sqlString = "N'" + sqlString + "%'";                  //Add Unicode prefix plus wild char & end quote
        } else {
            sqlString = "'" + sqlString + "'";                    //Add quotes (ASCII single quote)
        }
        return sqlString;
    }


    /**
     * Get a JDBC connection from the capture application's data source.
     * @return The JDBC connection, or null if it could not be obtained.
     * @throws java.sql.SQLException If the operation failed with JDBC.
     * @throws javax.naming.NamingException If the operation failed with JNDI lookup.
     */
    private Connection lookupCaptureDataSource() throws SQLException, NamingException, Exception {
        try
        {
            // The JNDI name comes from the oracle.odc.capturedsn system property and is checked by
            // DBUtil.validateJDBCSourceName before the lookup; any failure, a missing property
            // included, is logged and turned into a null connection.
            String captureDSN = (String)System.getProperties().get("oracle.odc.capturedsn");
            DBUtil.validateJDBCSourceName(captureDSN);
            InitialContext ctx = new InitialContext();
            DataSource ds = (DataSource)ctx.lookup(captureDSN);
            return ds.getConnection();
        }
        catch(Throwable t)
        {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10042"), t);
            return null;
        }
    }

    /**
     * Reserves the next item number on the locked batch and gives the item its ID, batch ID and
     * number joined by a dot: batch 42 with last number 7 gives 42.8. The batch's last number and
     * item count both rise by one on the managed entity and are written at flush. A null bie gets
     * a new item; otherwise the given one is changed in place and returned.
     */
    private BatchItemEntity createItem(String batchLockID, BatchItemEntity bie) throws BatchLockException,
                                                                                              CaptureException {

      long token = createBatchItemPhase.start();
      BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
        if (ble == null) {
            ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
            throw new BatchLockException(bundle.getString("CAPTURE-10016"));
        }
        BatchEntity batch = ble.getBatch();
        batch.setLastItemNumber(batch.getLastItemNumber() + 1);
        String itemID =
                       (batch.getId()) + "." + batch.getLastItemNumber().toString();
        try {
            batch.setItemCount(batch.getItemCount() + 1);
            if (bie == null) {
                bie = new BatchItemEntity();
            }
            bie.setBatchEntity(batch);
            bie.setItemID(itemID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10001"), ex);
            throw new CaptureException(ex);
        } finally {
          createBatchItemPhase.stop(token);
        }
        return bie;
    }

    /**
     * Registers every event under one noun, each with a name, a display label from DMS_LITERALS
     * and the same deriveMetric argument. A missing label key throws MissingResourceException out
     * of the constructor.
     */
    private void initDMS() {
        Noun batchBase = Noun.create(DMS_BATCH_BASE, "DC_Batch");
        createBatchPhase =
                PhaseEvent.create(batchBase, "createBatch", DMS_LITERALS.getString("CREATE_BATCH_PHASE"));
        createBatchPhase.deriveMetric(511);
        loadBatchesPhase =
                PhaseEvent.create(batchBase, "loadBatches", DMS_LITERALS.getString("LOAD_BATCHES_PHASE"));
        loadBatchesPhase.deriveMetric(511);
        loadLockedBatchesPhase =
                PhaseEvent.create(batchBase, "loadLockedBatches", DMS_LITERALS.getString("LOAD_LOCKED_BATCHES_PHASE"));
        loadLockedBatchesPhase.deriveMetric(511);
        searchBatchesPhase =
                PhaseEvent.create(batchBase, "searchBatches", DMS_LITERALS.getString("SEARCH_BATCHES_PHASE"));
        searchBatchesPhase.deriveMetric(511);
        updateBatchPhase =
                PhaseEvent.create(batchBase, "updateBatch", DMS_LITERALS.getString("UPDATE_BATCH_PHASE"));
        updateBatchPhase.deriveMetric(511);
        deleteBatchPhase =
                PhaseEvent.create(batchBase, "deleteBatch", DMS_LITERALS.getString("DELETE_BATCH_PHASE"));
        deleteBatchPhase.deriveMetric(511);
        lockBatchPhase =
                PhaseEvent.create(batchBase, "lockBatch", DMS_LITERALS.getString("LOCK_BATCH_PHASE"));
        lockBatchPhase.deriveMetric(511);
        unlockBatchPhase =
                PhaseEvent.create(batchBase, "unlockBatch", DMS_LITERALS.getString("UNLOCK_BATCH_PHASE"));
        unlockBatchPhase.deriveMetric(511);

        batchLockExceptionEvent =
                Event.create(batchBase, "batchLockExcptns", DMS_LITERALS.getString("BATCH_LOCK_EXCEPTION_EVENT"));
        batchLockExceptionEvent.deriveMetric(511);

        loadDocumentsPhase =
                PhaseEvent.create(batchBase, "loadDocuments", DMS_LITERALS.getString("LOAD_DOCUMENTS_PHASE"));
        loadDocumentsPhase.deriveMetric(511);

        loadBatchItemsPhase =
                PhaseEvent.create(batchBase, "loadBatchItems",DMS_LITERALS.getString("LOAD_BATCH_ITEMS_PHASE"));
        loadBatchItemsPhase.deriveMetric(511);

        createBatchItemPhase =
                PhaseEvent.create(batchBase, "createBatchItem",
                                  DMS_LITERALS.getString("CREATE_BATCH_ITEM_PHASE"));
        createBatchItemPhase.deriveMetric(511);
        deleteBatchItemPhase =
                PhaseEvent.create(batchBase, "deleteBatchItem",
                                  DMS_LITERALS.getString("DELETE_BATCH_ITEM_PHASE"));
        deleteBatchItemPhase.deriveMetric(511);

        linkItemToDocumentPhase =
                PhaseEvent.create(batchBase, "linkItemToDocument",
                                  DMS_LITERALS.getString("LINK_ITEM_TO_DOCUMENT_PHASE"));
        linkItemToDocumentPhase.deriveMetric(511);

        createDocumentPhase =
                PhaseEvent.create(batchBase, "createDocument", DMS_LITERALS.getString("CREATE_DOCUMENT_PHASE"));
        createDocumentPhase.deriveMetric(511);

        updateDocumentPhase =
                PhaseEvent.create(batchBase, "updateDocument", DMS_LITERALS.getString("UPDATE_DOCUMENT_PHASE"));
        updateDocumentPhase.deriveMetric(511);

        loadDocumentPagesPhase =
                PhaseEvent.create(batchBase, "loadDocumentPages",
                                  DMS_LITERALS.getString("LOAD_DOCUMENT_PAGES_PHASE"));
        loadDocumentPagesPhase.deriveMetric(511);

        deleteDocumentPhase =
                PhaseEvent.create(batchBase, "deleteDocument", DMS_LITERALS.getString("DELETE_DOCUMENT_PAHSE"));
        deleteDocumentPhase.deriveMetric(511);
        deleteDocumentItemsPhase =
                PhaseEvent.create(batchBase, "removeDocumentItem",
                                  DMS_LITERALS.getString("REMOVE_DOCUMENT_ITEM_PHASE"));
        deleteDocumentItemsPhase.deriveMetric(511);
    }

    /**
     * Returns one more than the last number in scope, or 1 when the query returns null. A document
     * with a parent is numbered among that parent's attachments; otherwise the batch-wide query is
     * used. A last number of 9 gives 10.
     */
    private Integer findNextDocumentNumber(String batchID, DocumentEntity doc) {
        Integer nextDocNum = 1;
        Query qry = null;
        if (doc != null &&  doc.getParentDocument() != null) {
            qry =
     em.createNamedQuery("DocumentEntity.getLastDocumentAttachmentNumber");
            qry.setParameter(1, Integer.parseInt(batchID));
            qry.setParameter(2, doc.getParentDocument().getDocumentID());
        } else {
            qry = em.createNamedQuery("DocumentEntity.getLastDocumentNumber");
            qry.setParameter(1, Integer.parseInt(batchID));
        }
        Integer result = (Integer)qry.getSingleResult();
        if (result != null) {
            nextDocNum = result.intValue() + 1;
        }
        return nextDocNum;
    }

    /**
     * Shifts the document numbers of the batch (or of the parent doc's attachments) by step, starting at position.
     *
     * @param batchID ID of Batch holding document. All doc numbers affected must be for this batchID
     * @param position Document number where the renumbering starts
     * @param step Delta change to the document numbers
     * @param parentDoc Parent document when attachments are renumbered, otherwise null
     */
    private void renumberDocuments(String batchID, Integer position, Integer step, DocumentEntity parentDoc) {
        Query qry = null;
        // Parameters are bound as step, batch, start position and, for attachments, the parent's
        // ID. The bulk update bypasses the persistence context, so DocumentEntity objects already
        // loaded keep their old numbers in memory.
        if (parentDoc != null) {
            qry = em.createNamedQuery("DocumentEntity.renumberDocumentAttachments");
            qry.setParameter(1, step);
            qry.setParameter(2, Integer.parseInt(batchID));
            qry.setParameter(3, position);
            qry.setParameter(4,parentDoc.getDocumentID());
        } else {
            qry = em.createNamedQuery("DocumentEntity.renumberDocuments");
            qry.setParameter(1, step);
            qry.setParameter(2, Integer.parseInt(batchID));
            qry.setParameter(3, position);
        }
        qry.executeUpdate();
    }

    private void sequenceDocuments(String batchID, Integer startingDocumentNumber) {
        // Gives the documents the query returns consecutive numbers from startingDocumentNumber in
        // the query's order: with a start of 2, three documents become 2, 3 and 4.
        Query qry = em.createNamedQuery("DocumentEntity.loadDocumentsByNumber");
        qry.setParameter(1, Integer.parseInt(batchID));
        qry.setParameter(2,startingDocumentNumber);
        List<DocumentEntity> documents = qry.getResultList();
        Integer documentNumber = startingDocumentNumber;
        for (DocumentEntity document : documents) {
            document.setDocumentNumber(documentNumber);
            documentNumber++;
            em.merge(document);
        }
    }

    /**
     *
     * @param documentID ID of document to renumber document pages
     * @param position Position of key change
     * @param step Change in delta step size
     */
    private void renumberDocumentPageNumbers(String documentID, Integer position, Integer step) {
        // Bound as step, document ID and position; like the other bulk updates it leaves page
        // objects already loaded unchanged.
        Query qry = em.createNamedQuery("DocumentPageEntity.incrementPageNumbers");      //Renumber pages of an normal Document
        qry.setParameter(1, step);
        qry.setParameter(2, documentID);
        qry.setParameter(3,position);
        qry.executeUpdate();
    }

    /**
     * Moves pages to a document by linking each page's item at the target position and then
     * unlinking the old page, in blocks of at most 1000 IDs. Pages are handled in the order the
     * block query returns them, not the argument's order. Returns the new page IDs.
     */
    private List<String> moveDocumentPagesInternal(BatchLockEntity ble, DocumentEntity document, Integer insertionPoint,
                                             List<DocumentPageEntity> pages) throws BatchLockException, CaptureException {
        List<String> links = new ArrayList<String>();
        final int MAX_BLOCK_SIZE = 1000;
        int remainingPages = pages.size();
        int blockSize = 0;
        int blockIndex = 0;
        int pageIndex = -1;
        // An insertion point above the current page count means append, shown by -1; a point
        // within range is used as a 1-based page number, and each later page goes right after the
        // previous one.
        if (insertionPoint <= document.getDocumentPages().size()) {
            pageIndex = insertionPoint;
        }
        try {
            while (remainingPages > 0) {
                if (remainingPages > MAX_BLOCK_SIZE) {
                    blockSize = MAX_BLOCK_SIZE;
                } else {
                    blockSize = remainingPages;
                }
                List<String> blockLinks = new ArrayList<String>();
                for (int count = 0; count <= blockSize -1; count++) {
                    DocumentPageEntity docPage = pages.get(blockIndex + count);
                    blockLinks.add(docPage.getDocPageID());
                }

                Query qry = em.createNamedQuery("DocumentPageEntity.loadSelectedPages");
                qry.setParameter(1, blockLinks);
                List<DocumentPageEntity> selectedPages = qry.getResultList();
                for (DocumentPageEntity docPage : selectedPages) {
                    BatchItemEntity item = null;
                    if (docPage.getBatchItemEntity().getBatchEntity() == null) {
                        item = em.find(BatchItemEntity.class, docPage.getBatchItemEntity().getItemID());
                    } else {
                        item = docPage.getBatchItemEntity();
                    }

                    DocumentPageEntity newPage = linkItemToDocumentInternal(ble, item, document, pageIndex);
                    links.add(newPage.getDocPageID());
                    // When the moved page sits earlier in the same document, its removal shifts
                    // the target down by one. Moving page 2 of a five-page document to position 4:
                    // the new page goes in at 4, page 2 is unlinked so the new page becomes 3,
                    // pageIndex drops to 3 and then rises to 4 for the next page.
                    if (docPage.getDocumentEntity() == document && pageIndex > 0 && docPage.getPageNumber() < pageIndex) {
                        pageIndex--;
                    }
                    unlinkDocumentPageInternal(ble, docPage);
                    // -1 stays -1, so every page is appended.
                    if (pageIndex > 0) {
                        pageIndex++;
                    }
                }
                remainingPages -= blockSize;
                blockIndex += blockSize;
            }
            return links;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10071"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        }
    }

    /**
     * Copies by linking each selected page's item into the document while the source pages stay.
     * The insertion point is used as given and advanced after each copy when positive, so the
     * copies keep their relative order; -1 appends. insertionPoint must be non-null.
     */
    private List<DocumentPageEntity> copyDocumentPagesInternal(BatchLockEntity ble, DocumentEntity document, Integer insertionPoint,
                                                               List<DocumentPageEntity> pages) throws BatchLockException, CaptureException {
        List<DocumentPageEntity> newPages = new ArrayList<DocumentPageEntity>();
        final int MAX_BLOCK_SIZE = 1000;
        int remainingPages = pages.size();
        int blockSize = 0;
        int blockIndex = 0;
        int pageIndex = insertionPoint;
        try {
            while (remainingPages > 0) {
                if (remainingPages > MAX_BLOCK_SIZE) {
                    blockSize = MAX_BLOCK_SIZE;
                } else {
                    blockSize = remainingPages;
                }
                List<String> blockLinks = new ArrayList<String>();
                for (int count = 0; count <= blockSize -1; count++) {
                    DocumentPageEntity docPage = pages.get(blockIndex + count);
                    blockLinks.add(docPage.getDocPageID());
                }

                Query qry = em.createNamedQuery("DocumentPageEntity.loadSelectedPages");
                qry.setParameter(1, blockLinks);
                List<DocumentPageEntity> selectedPages = qry.getResultList();
                for (DocumentPageEntity docPage : selectedPages) {
                    BatchItemEntity item = null;
                    if (docPage.getBatchItemEntity().getBatchEntity() == null) {
                        item = em.find(BatchItemEntity.class, docPage.getBatchItemEntity().getItemID());
                    } else {
                        item = docPage.getBatchItemEntity();
                    }

                    DocumentPageEntity newPage = linkItemToDocumentInternal(ble, item, document, pageIndex);
                    newPages.add(newPage);
                    if (pageIndex > 0) {
                        pageIndex++;
                    }
                }
                remainingPages -= blockSize;
                blockIndex += blockSize;
            }
            return newPages;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10164"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        }
    }

    /**
     * Adds one page to a document for an item and returns it. The item's link count rises by one
     * and the item is merged, which stores it if new. With documentPage in 1 to the page count,
     * pages from that number on move up one and the new page takes it: inserting at 2 into three
     * pages turns 2 and 3 into 3 and 4. Otherwise, -1, an empty document or a number past the end
     * included, the page is appended as count+1.
     */
    private DocumentPageEntity linkItemToDocumentInternal(BatchLockEntity ble, BatchItemEntity item,
                                             DocumentEntity document, Integer documentPage) throws CaptureException {

        List<DocumentPageEntity> docPages = null;
        long token = linkItemToDocumentPhase.start();
        try {
            item.setLinkCount(item.getLinkCount() + 1);
            em.merge(item);
            docPages = loadDocumentPages(document.getDocumentID());
            DocumentPageEntity docPage = new DocumentPageEntity();
            docPage.setDocPageID(UUID.randomUUID().toString());
            docPage.setDocumentEntity(document);
            docPage.setBatchItemEntity(item);
            if (documentPage != -1 && docPages.size() != 0 && documentPage <= docPages.size()) {
                renumberDocumentPageNumbers(document.getDocumentID(), documentPage, 1);
                docPages.add(documentPage - 1, docPage);
                docPage.setPageNumber(documentPage);
                em.persist(docPage);
            } else {
                docPages.add(docPage);
                docPage.setPageNumber(docPages.size());

                em.persist(docPage);
            }
            // flush makes the new page visible to the next loadDocumentPages, so consecutive calls
            // number their pages correctly.
            em.flush();
            auditActivity(ble, ACTION_LINK_ITEM_TO_DOCUMENT, docPage.getPageNumber(), 0,
                              item.getItemID(), document.getDocumentID(), "", "", "");
            return docPage;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10040"), t);
            throw new CaptureException(t);
        } finally {
            linkItemToDocumentPhase.stop(token);
        }
    }

     /**
      * Deletes depth first, since File.delete removes a directory only once it is empty. Failed
      * file deletes are not reported; only a directory still present afterwards is logged.
      */
     private void deleteFilesInDir(File dir) throws IOException {
      File[] files = dir.listFiles();
      for (File file: files) {
         if (file.isDirectory())
           deleteFilesInDir(file);
         else
           file.delete();
      }
      dir.delete();
      if (dir.exists())
         LOGGER.info("Unable to delete batch directory: " + dir.getCanonicalPath());
    }

    /**
     * Removes one page and closes its gap, then releases its item. After the flush removes the
     * page, pages numbered after it drop by one: removing page 3 of 5 turns 4 and 5 into 3 and 4.
     * The item's link count then falls by one; at zero or below the item is removed and the
     * batch's item count drops. A null page returns quietly.
     */
    private void unlinkDocumentPageInternal(BatchLockEntity ble, DocumentPageEntity dpe)
            throws BatchLockException, CaptureException {

        try {
            if (dpe == null) {
                return;
            }

            dpe = em.find(DocumentPageEntity.class, dpe.getDocPageID());     //Verify this DocPage is managed by the EM
            em.refresh(dpe);        //If the page isn't refreshed, then the getPageNumber can return a stale value
            String docID = dpe.getDocumentEntity().getDocumentID();
            int pageNumber = dpe.getPageNumber();
            em.remove(dpe);
            // flush deletes the row before the bulk decrement, so the removed page is not itself
            // renumbered.
            em.flush();
            Query qry = em.createNamedQuery("DocumentPageEntity.decrementPageNumbers");
            qry.setParameter(1, docID);
            qry.setParameter(2, pageNumber);
            qry.executeUpdate();
            BatchItemEntity linkedItem = dpe.getBatchItemEntity();
            linkedItem.setLinkCount(linkedItem.getLinkCount() -1);
            boolean deletedTheItem = false;

            if (linkedItem.getLinkCount() <= 0) {
                        dpe.getDocumentEntity().getBatchEntity().setItemCount(dpe.getDocumentEntity().getBatchEntity().getItemCount() -1);
                        em.remove(linkedItem);
                deletedTheItem = true;
            } else {
                em.merge(linkedItem);
            }
            auditActivity(ble, ACTION_UNLINK_ITEM_FROM_DOCUMENT, pageNumber, 0, linkedItem.getItemID(),
                           docID, "", "", "");
            if (deletedTheItem)
                auditActivity(ble, ACTION_DELETE_BATCH_ITEM, 0, 0,
                              linkedItem.getItemID(), "", "", "", "");
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10041"), t);
            if (t instanceof BatchLockException)
                throw (BatchLockException)t;
            throw new CaptureException(t);
        }
    }


    /**
     * Opens a connection only to read the database product name from JDBC metadata; errors are
     * printed and give null, and the connection is closed in finally.
     */
    private String getDBMSName() {
        Connection con = null;
        String dbmsName = null;
        try {
            con = lookupCaptureDataSource();
            dbmsName = con.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NamingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return dbmsName;
    }

    /**
     * Case-insensitive membership test; name must be non-null, and so must each entry in names
     * that is reached.
     */
    private boolean foundName(String[] names, String name) {
        boolean found = false;
        name = name.toUpperCase();
        for (int count = 0; count < names.length; count++) {
            if (names[count].toUpperCase().equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }


    /**
     * Removes control characters from each index value and display value in place, and logs a
     * warning per cleaned field, named from IndexDefinitionEntity when one exists, else by field
     * ID. The warning shows the original text with each control character as ?, because the
     * matcher still reads the original string: A tab B is stored as AB and logged as A?B.
     * getIndexes must be non-null.
     */
    private void validateIndexValues(DocumentEntity doc) throws CaptureException {
        for (IndexValue idx: doc.getIndexes()) {
            String fieldValue = idx.getFieldValue();
            if (fieldValue != null ) {
                Matcher matcher = unprintableCharacterPattern.matcher(fieldValue);
                if (matcher.find()) {
                    IndexDefinitionEntity ide = em.find(IndexDefinitionEntity.class, idx.getFieldID());
                    String fieldName = ide != null ? ide.getFieldName() : idx.getFieldID();

                    // the following call to matcher.replaceAll("") will set the matcher match list back to the beginning,
                    // so after this call do not use matcher.group() or match.

                    fieldValue = matcher.replaceAll("");
                    idx.setFieldValue(fieldValue);

                    ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                    String msg = MessageFormat.format(bundle.getString("CAPTURE-10151"), fieldName, doc.getDocumentTitle(), matcher.replaceAll("?"));
                    LOGGER.log(Level.WARNING, msg);
                }
            }
            String displayValue = idx.getDisplayValue();
            if (displayValue != null) {
                Matcher matcher = unprintableCharacterPattern.matcher(displayValue);
                if (matcher.find()) {
                    IndexDefinitionEntity ide = em.find(IndexDefinitionEntity.class, idx.getFieldID());
                    String fieldName = ide != null ? ide.getFieldName() : idx.getFieldID();

                    // the following call to matcher.replaceAll("") will set the matcher match list back to the beginning,
                    // so after this call do not use matcher.group() or match.
                    displayValue = matcher.replaceAll("");
                    idx.setDisplayValue(displayValue);

                    ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                    String msg = MessageFormat.format(bundle.getString("CAPTURE-10151"), fieldName, doc.getDocumentTitle(), matcher.replaceAll("?"));
                    LOGGER.log(Level.WARNING, msg);
                }

            }
        }
    }


    /**
     * Creates the batch items, then the documents, in the locked batch. Each item gets the next
     * item ID, is persisted, flushed and audited. Documents are numbered consecutively from the
     * insertion point or, without one, from the next free number in scope. A null documents or
     * items list returns before the lock is checked.
     */
    private void createDocumentsInternal(String batchLockID, List<DocumentEntity> documents,
                                List<BatchItemEntity> items, Integer insertionPoint,
                                Boolean reNumberFirstDocument, String parentDocID) throws BatchLockException,
                                                               CaptureException {
        if (documents == null || items == null) {
            return;
        }
        try {
            BatchLockEntity ble = em.find(BatchLockEntity.class, batchLockID);
            if (ble == null) {
                ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                throw new BatchLockException(bundle.getString("CAPTURE-10016"));
            }
            DocumentEntity parent = null;
            if (parentDocID != null && !parentDocID.trim().isEmpty()) {       //If we are attaching docs, then verify the parentID exists
                parent = em.find(DocumentEntity.class, parentDocID);
                if (parent == null) {
                    ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                    throw new CaptureException(bundle.getString("CAPTURE-10157"));
                }
            }
            for (BatchItemEntity item : items) {
                createItem(batchLockID, item);
                em.persist(item);
                em.flush();
                item.storeRawBarcodes();
                auditActivity(ble, ACTION_CREATE_BATCH_ITEM, 0, 0, item.getItemID(), "", "", "", "");
            }
            BatchEntity be = ble.getBatch();
            int documentNumber = 0;
            int increment = documents.size();

            // With an insertion point, documents from there on shift by the number of new
            // documents. When reNumberFirstDocument is false, the first list entry is an existing
            // document at that number receiving pages, so the shift starts one later and is one
            // smaller: three documents at point 5 leave 5 in place, move 6 onward up by 2 and fill
            // 6 and 7. When true, 5 onward move up by 3 and the documents take 5, 6, 7.
            // reNumberFirstDocument must be non-null.
            if (insertionPoint != null && insertionPoint != 0) {       //Insertion Point designates where to place the new document
                documentNumber = insertionPoint;
                if (!reNumberFirstDocument) {
                    insertionPoint++;            //Start making a hole to the right of the new doc
                    increment--;
                }
                renumberDocuments(be.getId(), insertionPoint, increment, parent);
            } else {
                documentNumber = findNextDocumentNumber(be.getId(), parent);
            }
            boolean firstDocument = true;
            for (DocumentEntity doc : documents) {
                long token = createDocumentPhase.start();
                // Every document gets the parent, except a first document that is not renumbered,
                // which keeps its own.
                if (!firstDocument || reNumberFirstDocument) {
                    doc.setParentDocument(parent);
                }
                try {
                    doc.setBatchEntity(be);
                    doc.setLastModifiedDateTime(new java.util.Date());
                    doc.setLastModifiedUserID(sessionContext.getCallerPrincipal().getName());
                    List<DocumentPageEntity> documentPages = doc.getDocumentPages();
                    for (DocumentPageEntity page : documentPages) {
                        page.setDocumentEntity(doc);
                    }
                    doc.setDocumentNumber(documentNumber);
                    // For the existing first document, its stored pages from the first incoming
                    // page's number on move up by the number of incoming pages, and the incoming
                    // pages are added to the stored document: with stored pages 1 to 4 and
                    // incoming pages numbered 3 and 4, stored 3 and 4 become 5 and 6. Only the
                    // stored entity is merged, and no creation is audited for it.
                    if (firstDocument && !reNumberFirstDocument) {
                       int firstPageNumber = doc.getDocumentPages().get(0).getPageNumber();
                       int pagesInserted = doc.getDocumentPages().size();
                       renumberDocumentPageNumbers(doc.getDocumentID(), firstPageNumber, pagesInserted);         //Make room for inserting several pages
                       DocumentEntity de = em.find(DocumentEntity.class, doc.getDocumentID());
                       for (DocumentPageEntity dpe: doc.getDocumentPages())
                       {
                         dpe.setDocumentEntity(de);
                         de.getDocumentPages().add(dpe);
                       }
                       em.merge(de);
                       em.flush();
                       doc.packIndexes();

                    } else {
                        em.merge(doc);
                        em.flush();
                        doc.packIndexes();
                        // Each new document is audited through the private insert, so an audit
                        // failure ends the call.
                        auditActivity(ble.getProcessID(), ACTION_CREATE_DOCUMENT,
                                          "Create Document", be.getWorkspace().getWorkspaceID(), be.getId(), be.getBatchName(),
                                          0, 0, doc.getDocumentID(), "", "", "", "");
                    }
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10074"), t);
                    throw new CaptureException(t);
                } finally {
                    createDocumentPhase.stop(token);
                }
                documentNumber = documentNumber + 1;
                firstDocument = false;
            }
        } catch (BatchLockException e) {
            throw e;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10074"), t);
            throw new CaptureException(t);
        }
    }

    /**
     * Moves the source's attachments under the destination by changing their parent; their
     * document numbers are left as they were. With includeOnlyMatches, attachments incompatible
     * with the destination keep the source as parent.
     */
    private void rollUpDocumentAttachments(DocumentEntity destDoc, DocumentEntity sourceDocument, DocAttachmentIncludeOption attachmentIncludeOption) throws CaptureException {
          boolean processAttach = false;
          List<DocumentEntity> sourceAttachments = loadDocumentAttachments(sourceDocument.getDocumentID());
          if (sourceAttachments == null || sourceAttachments.isEmpty()) {
          } else {
              //Reparent the source's attachments to the destDoc
              for (DocumentEntity sourceAttachment : sourceAttachments) {
                  sourceAttachment = em.find(DocumentEntity.class, sourceAttachment.getDocumentID());     //Make sure EM knows about this
                  if (attachmentIncludeOption == DocAttachmentIncludeOption.includeOnlyMatches) {
                    processAttach = compatibleDocuments(destDoc, sourceAttachment);
                    if (!processAttach) {
                       continue;
                    }
                  }
                  sourceAttachment.setParentDocument(destDoc);
              }
          }
      }


    /**
     * Copies each source attachment to a new document under the destination rather than moving it.
     * Numbers start after the destination's last attachment, taken as the last list entry, or
     * right after the destination when it has none: destination 8 with no attachments gives 9, 10.
     * Each copy's pages link the same items, raising their link counts, and with
     * includeOnlyMatches incompatible attachments are skipped.
     */
    private void mergeDocumentAttachments(BatchLockEntity ble, DocumentEntity destDoc, DocumentEntity sourceDocument, DocAttachmentIncludeOption attachmentIncludeOption) throws CaptureException, BatchLockException {
          boolean processAttach = false;
          List<DocumentEntity> sourceAttachments = loadDocumentAttachments(sourceDocument.getDocumentID());
          if (sourceAttachments == null || sourceAttachments.isEmpty()) {
          } else {
              BatchEntity be = sourceDocument.getBatchEntity();
              int documentNumber;
              List<DocumentEntity> destAttachments = loadDocumentAttachments(destDoc.getDocumentID());              //Get all the attachments directly related to the dest doc
              if (destAttachments == null || destAttachments.isEmpty()) {     //If there aren't any, then start the document numbers right after the doc being moved
                  documentNumber = destDoc.getDocumentNumber() + 1;
              } else {                                                              //Else start them after the last doc attachment
                  documentNumber = destAttachments.get(destAttachments.size()-1).getDocumentNumber() + 1;
              }
              for (DocumentEntity sourceAttachment : sourceAttachments) {
                  sourceAttachment = em.find(DocumentEntity.class, sourceAttachment.getDocumentID());     //Make sure EM knows about this
                  if (sourceAttachment == null) {
                      ResourceBundle bundle = ResourceBundleManager.getLocalizedBundle(DIAGNOSTIC_MESSAGES);
                      throw new CaptureException(bundle.getString("CAPTURE-10150"));
                  }
                  if (attachmentIncludeOption == DocAttachmentIncludeOption.includeOnlyMatches) {
                    processAttach = compatibleDocuments(destDoc, sourceAttachment);
                    if (!processAttach) {
                       continue;
                    }
                  }

                  // The hole opens among documents that share the source attachment's parent,
                  // which is the source document.
                  renumberDocuments(be.getId(), documentNumber, 1, sourceAttachment.getParentDocument());         //Make a hole in the new doc numbers (if they don't exist will just process 0 recs)
                  List<DocumentPageEntity> sourceDocPages = null;
                  sourceDocPages = loadDocumentPages(sourceAttachment.getDocumentID());         //Just grab all the pages
                  int numberOfAttachmentPages = sourceDocPages.size();
                  int i = 0;
                  long token = createDocumentPhase.start();
                  try {
                    DocumentEntity doc = new DocumentEntity();
                    doc.setDocumentID(UUID.randomUUID().toString());
                    doc.setDocumentNumber(documentNumber++);
                    doc.setDocumentTitle(sourceAttachment.getDocumentTitle());
                    doc.setDocumentType(sourceAttachment.getDocumentType());
                    if (sourceAttachment.getDocumentAttachmentType() != null)
                        doc.setDocumentAttachmentType(sourceAttachment.getDocumentAttachmentType());
                    doc.setBatchEntity(be);
                    doc.setLastModifiedDateTime(new java.util.Date());
                    doc.setLastModifiedUserID(sessionContext.getCallerPrincipal().getName());
                    doc.setParentDocument(destDoc);         //And set the parent to the destDoc
                    em.persist(doc);
                    List<DocumentPageEntity> newPages = new ArrayList<DocumentPageEntity>(numberOfAttachmentPages);
                    DocumentPageEntity sourcePage = null;
                    for (int pageIdx = 0; pageIdx < numberOfAttachmentPages; pageIdx++) {
                        if (sourceDocPages != null) {
                            //Just use the current list of document pages
                            sourcePage = sourceDocPages.get(pageIdx);
                        }
                        BatchItemEntity bie = sourcePage.getBatchItemEntity();
                        DocumentPageEntity dpe = linkItemToDocumentInternal(ble, bie, doc, -1);
                        newPages.add(dpe);
                    }
                    doc.setDocumentPages(newPages);
                    em.merge(doc);
                  } catch (Throwable t) {
                      LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10062"), t);
                      if (t instanceof BatchLockException)
                          throw (BatchLockException)t;
                      throw new CaptureException(t);
                  } finally {
                      createDocumentPhase.stop(token);
                  }
              }
          }
      }



    /*
     * Checks if a source document attachment is compatible with destDoc. It is compatible if 1. the destDoc has no
     * document type, 2. the destDoc's document type has no attachment types, or 3. the attachment's attachment type
     * matches one of the attachment types of the destDoc's document type.
     */
    private boolean compatibleDocuments(DocumentEntity destDoc, DocumentEntity sourceDocumentAttachment) {
      boolean processDoc = false;
      if (destDoc.getDocumentType() == null) {           //If there are no doc types set on the dest doc, then any attachment is compatible
            processDoc = true;
      } else {
          List<DocumentAttachmentTypeEntity> types = destDoc.getDocumentType().getAttachmentTypes();
          if (types == null || types.size() == 0) { //If there are no doc attach types set on the dest doc, then any attach is compatbile
              processDoc = true;
          } else {
          //Find a matching doc type to make this a compatible doc attachment
              for (DocumentAttachmentTypeEntity attachmentType : types) {
                  // An attachment with no attachment type matches none of the listed types, so
                  // when the destination's document type lists attachment types it is
                  // incompatible.
                  if (sourceDocumentAttachment.getDocumentAttachmentType() != null &&
                    sourceDocumentAttachment.getDocumentAttachmentType().getDocumentAttachmentTypeID().equals(attachmentType.getDocumentAttachmentTypeID())) {
                      processDoc = true;
                      break;
                  }
              }
          }
      }
      return processDoc;
  }

    /**
     * Deletes each attachment with renumbering among the parent's attachments and writes no audit
     * row, since no lock is passed.
     */
    private void deleteDocumentAttachments(DocumentEntity document) throws CaptureException, BatchLockException {
        List<DocumentEntity> documentAttachments = loadDocumentAttachments(document.getDocumentID());
        if (documentAttachments == null || documentAttachments.isEmpty()) {
        } else {
            for (DocumentEntity docAttachment : documentAttachments) {
                deleteDocumentInternal(null, docAttachment.getDocumentID(), true);
            }
        }
    }

    /**
     * Returns the lock row for a batch. No lock raises NoResultException, logged at SEVERE and
     * wrapped; deleteBatchesById treats that failure as an unlocked batch.
     */
    @Override
    public BatchLockEntity findBatchLock(String batchID) throws CaptureException {
        BatchLockEntity result = null;
        try {
            Query qry = em.createNamedQuery("BatchLockEntity.findLockedBatch");
            qry.setParameter(1, Integer.parseInt(batchID));
            result = (BatchLockEntity)qry.getSingleResult();
            return result;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, DIAGNOSTIC_MESSAGES.getString("CAPTURE-10018"), t);
            throw new CaptureException(t);
        }
    }


}
