/*
 * Stand-in for oracle.stellent.ridc.IdcClient, the client that sends service requests to a content
 * server. This one carries the services out itself against a folder on disk:
 *
 *   doctypes.txt, securitygroups.txt, accounts.txt   one name a line ('#' starts a comment)
 *   fields.txt                                       one metadata field a line, name=type
 *                                                    (type Text, Memo, Int, Decimal or Date)
 *   documents/<dID>/metadata.properties              a checked-in document's metadata
 *   documents/<dID>/<file name>/<original file>      its files, e.g. primaryFile/scan.pdf,
 *                                                    addRendition0.file/receipt.tif
 *
 * GET_DOC_METADATA_INFO answers with the document types (result set DocTypes, column dDocType)
 * and the option lists Accounts and SecurityGroups; GET_DOC_CONFIG_INFO answers with the fields
 * (result set DocMetaDefinition, columns dName and dType). Any other service is a check-in: the
 * request's local values and file names go to metadata.properties, its files are copied, and the
 * answer carries the new dID (1, 2, ...). The definition files are written on first use with the
 * document type Document and the security group Public; edit them to offer other choices.
 */
package oracle.stellent.ridc;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;

public class IdcClient {

    private static final Logger LOGGER = Logger.getLogger(IdcClient.class.getName());

    private static final String SERVICE_GETDOCMETADATA = "GET_DOC_METADATA_INFO";
    private static final String SERVICE_GETDOCCONFIGINFO = "GET_DOC_CONFIG_INFO";

    private static final String DOCTYPES_FILE = "doctypes.txt";
    private static final String SECURITYGROUPS_FILE = "securitygroups.txt";
    private static final String ACCOUNTS_FILE = "accounts.txt";
    private static final String FIELDS_FILE = "fields.txt";
    private static final String DOCUMENTS_FOLDER = "documents";
    private static final String METADATA_FILE = "metadata.properties";

    private final IdcClientConfig config;
    private final File folder;

    public IdcClient(IdcClientConfig config, File folder) {
        this.config = config;
        this.folder = folder;
    }

    public IdcClientConfig getConfig() {
        return config;
    }

    public DataBinder createBinder() {
        return new DataBinder();
    }

    /**
     * Carries out the service named by the binder's IdcService value. A service that fails gives
     * an answer holding the error, thrown by its getResponseAsBinder.
     */
    public ServiceResponse sendRequest(IdcContext context, DataBinder binder) throws IdcClientException {
        String service = binder.getLocalData().get("IdcService");
        if (service == null) {
            return new ServiceResponse(null, new IdcClientException("The request names no service (IdcService)"));
        }
        try {
            writeDefinitions();
            DataBinder answer;
            if (service.equals(SERVICE_GETDOCMETADATA)) {
                answer = getDocMetadataInfo();
            } else if (service.equals(SERVICE_GETDOCCONFIGINFO)) {
                answer = getDocConfigInfo();
            } else {
                answer = checkIn(service, binder);
            }
            return new ServiceResponse(answer, null);
        } catch (IOException e) {
            return new ServiceResponse(null, new IdcClientException(e));
        }
    }

    private DataBinder getDocMetadataInfo() throws IOException {
        DataBinder answer = new DataBinder();
        DataResultSet docTypes = new DataResultSet();
        for (String docType : readLines(DOCTYPES_FILE)) {
            DataObject row = new DataObject();
            row.put("dDocType", docType);
            docTypes.getRows().add(row);
        }
        answer.putResultSet("DocTypes", docTypes);
        answer.setOptionList("Accounts", readLines(ACCOUNTS_FILE));
        answer.setOptionList("SecurityGroups", readLines(SECURITYGROUPS_FILE));
        return answer;
    }

    private DataBinder getDocConfigInfo() throws IOException {
        DataBinder answer = new DataBinder();
        DataResultSet fields = new DataResultSet();
        for (String line : readLines(FIELDS_FILE)) {
            // "xAmount=Decimal" gives name xAmount and type Decimal; a line without '=' has no type
            int pos = line.indexOf('=');
            DataObject row = new DataObject();
            row.put("dName", (pos < 0) ? line : line.substring(0, pos).trim());
            row.put("dType", (pos < 0) ? null : line.substring(pos + 1).trim());
            fields.getRows().add(row);
        }
        answer.putResultSet("DocMetaDefinition", fields);
        return answer;
    }

    /**
     * Lands the document in a hidden folder first and renames it to its dID when complete, so
     * documents/<dID> only ever holds whole check-ins.
     */
    private DataBinder checkIn(String service, DataBinder binder) throws IOException {
        File documents = new File(folder, DOCUMENTS_FOLDER);
        Files.createDirectories(documents.toPath());
        File staging = new File(documents, ".checkin-" + UUID.randomUUID());
        Files.createDirectory(staging.toPath());
        try {
            Properties metadata = new Properties();
            for (Map.Entry<String, String> entry : binder.getLocalData().entrySet()) {
                // a value that was put as null is not sent
                if (entry.getValue() != null) {
                    metadata.setProperty(entry.getKey(), entry.getValue());
                }
            }
            for (Map.Entry<String, File> entry : binder.getFiles().entrySet()) {
                File fileFolder = new File(staging, entry.getKey());
                Files.createDirectory(fileFolder.toPath());
                Files.copy(entry.getValue().toPath(), new File(fileFolder, entry.getValue().getName()).toPath());
                metadata.setProperty(entry.getKey(), entry.getValue().getName());
            }

            synchronized (IdcClient.class) {
                int dID = nextDocumentID(documents);
                metadata.setProperty("dID", String.valueOf(dID));
                try (Writer writer = Files.newBufferedWriter(new File(staging, METADATA_FILE).toPath(),
                        StandardCharsets.UTF_8)) {
                    metadata.store(writer, service);
                }
                File target = new File(documents, String.valueOf(dID));
                Files.move(staging.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
                LOGGER.info("Checked in " + metadata.getProperty("dDocTitle") + " as " + target);

                DataBinder answer = new DataBinder();
                answer.putLocal("dID", String.valueOf(dID));
                return answer;
            }
        } catch (IOException e) {
            deleteTree(staging);
            throw e;
        }
    }

    /**
     * One more than the highest dID in the documents folder, 1 for the first document.
     */
    private static int nextDocumentID(File documents) {
        int highest = 0;
        String[] names = documents.list();
        if (names != null) {
            for (String name : names) {
                try {
                    highest = Math.max(highest, Integer.parseInt(name));
                } catch (NumberFormatException e) {
                    // not a document folder
                }
            }
        }
        return highest + 1;
    }

    private static void deleteTree(File file) {
        if (!file.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            // leave what could not be deleted
        }
    }

    /**
     * Writes any definition file that does not exist yet.
     */
    private void writeDefinitions() throws IOException {
        Files.createDirectories(folder.toPath());
        writeIfMissing(DOCTYPES_FILE, "# Document types, one a line\nDocument\n");
        writeIfMissing(SECURITYGROUPS_FILE, "# Security groups, one a line\nPublic\n");
        writeIfMissing(ACCOUNTS_FILE, "# Accounts, one a line\n");
        writeIfMissing(FIELDS_FILE, "# Metadata fields, one a line: name=type (Text, Memo, Int, Decimal or Date)\n");
    }

    private void writeIfMissing(String name, String content) throws IOException {
        File file = new File(folder, name);
        synchronized (IdcClient.class) {
            if (!file.exists()) {
                Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The file's lines, trimmed, without empty lines and lines starting with '#'.
     */
    private List<String> readLines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(folder, name).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }
}
