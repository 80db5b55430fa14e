/*
 * Part of the stand-in for the imaging client oracle.imaging: the folder that plays the imaging
 * server. The folder is named by the system property capture.imaging.dir (default:
 * capture-imaging under java.io.tmpdir). It holds:
 *
 * imaging.properties - the definitions, written by whoever sets the server up (UTF-8), e.g.
 *   application.1.name=Invoices
 *   application.1.field.1.name=Invoice Number
 *   application.1.field.1.type=TEXT          (a FieldType name; TEXT when left out)
 *   application.1.field.1.required=true      (false when left out)
 *   application.1.field.2.name=Amount
 *   application.1.field.2.type=DECIMAL
 *   application.1.field.2.scale=2            (0 when left out)
 *   application.1.field.2.default=0.00       (text form, see TypedValue; dates as 2024-03-01T00:00:00Z)
 *   input.1.name=Invoice Input
 *   input.1.application=1
 *   input.1.dataSource=Invoice*.txt
 *   input.1.property.Delimiter=|
 *   input.1.column.1.field=1                 (column 1 of a record goes to field 1)
 *   input.1.column.3.dateFormat=MM/dd/yyyy
 *   input.1.fileColumn=2                     (column of the image file path)
 *   search.1.name=Invoice by number
 *   search.1.application=1
 *   search.1.parameter.1=Invoice Number      (a field name; compared for equality)
 *   preference.InputAgentInputDirectories=IPM/InputAgent/Input
 * The file is read on every lookup, so edits show at once; ids are the numbers in the keys.
 *
 * uploads/<token>/<file> - content uploaded and not yet added to a document.
 * documents/<document id>/document.properties - application id, name, field.<field id> values
 *   in text form and page.<n> file names; the page files lie next to it, and a file named lock
 *   marks a locked document.
 */
package oracle.imaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stands in for the imaging server with a local folder: definitions are reread from
 * imaging.properties on every call, uploads and documents are plain folders named by random UUIDs,
 * a document lock is just a lock file that unlock deletes for any caller, and a search scans every
 * document folder, keeping those of its application whose fields equal each argument that has a
 * value. No call takes a user, so no user or rights are checked, unlike the real server.
 */
class ImagingStore {

    static final String FOLDER_PROPERTY = "capture.imaging.dir";
    private static final String DEFINITIONS_FILE = "imaging.properties";
    private static final String DOCUMENT_FILE = "document.properties";
    private static final String LOCK_FILE = "lock";

    private final File folder;
    private final File uploads;
    private final File documents;

    ImagingStore() {
        folder = new File(System.getProperty(FOLDER_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "capture-imaging").getPath()));
        uploads = new File(folder, "uploads");
        documents = new File(folder, "documents");
    }

    List<NameId> listApplications() throws ImagingException {
        Properties defs = load(new File(folder, DEFINITIONS_FILE));
        List<NameId> list = new ArrayList<NameId>();
        for (Long id : ids(defs, "application.")) {
            list.add(new NameId(defs.getProperty("application." + id + ".name"), id));
        }
        return list;
    }

    Application getApplication(long id) throws ImagingException {
        return application(load(new File(folder, DEFINITIONS_FILE)), id);
    }

    List<NameId> listInputs() throws ImagingException {
        Properties defs = load(new File(folder, DEFINITIONS_FILE));
        List<NameId> list = new ArrayList<NameId>();
        for (Long id : ids(defs, "input.")) {
            list.add(new NameId(defs.getProperty("input." + id + ".name"), id));
        }
        return list;
    }

    Input getInput(long id) throws ImagingException {
        Properties defs = load(new File(folder, DEFINITIONS_FILE));
        String key = "input." + id + ".";
        String name = defs.getProperty(key + "name");
        if (name == null) {
            throw new ImagingException("No input definition with id " + id);
        }
        Application app = application(defs, Long.parseLong(defs.getProperty(key + "application", "0").trim()));
        List<Input.FieldMap> fieldMaps = new ArrayList<Input.FieldMap>();
        for (Long column : ids(defs, key + "column.")) {
            String columnKey = key + "column." + column + ".";
            long fieldId = Long.parseLong(defs.getProperty(columnKey + "field").trim());
            fieldMaps.add(new Input.FieldMap(String.valueOf(column), field(app, fieldId),
                    defs.getProperty(columnKey + "dateFormat")));
        }
        Properties sourceProperties = new Properties();
        for (String propertyKey : defs.stringPropertyNames()) {
            if (propertyKey.startsWith(key + "property.")) {
                sourceProperties.setProperty(propertyKey.substring((key + "property.").length()),
                        defs.getProperty(propertyKey));
            }
        }
        return new Input(id, name,
                new Input.Mappings(app.toNameId(), fieldMaps, defs.getProperty(key + "fileColumn")),
                new Input.SourceProperties(defs.getProperty(key + "dataSource"), sourceProperties));
    }

    List<NameId> listSearches() throws ImagingException {
        Properties defs = load(new File(folder, DEFINITIONS_FILE));
        List<NameId> list = new ArrayList<NameId>();
        for (Long id : ids(defs, "search.")) {
            list.add(new NameId(defs.getProperty("search." + id + ".name"), id));
        }
        return list;
    }

    Search getSearch(long id) throws ImagingException {
        Properties defs = load(new File(folder, DEFINITIONS_FILE));
        String key = "search." + id + ".";
        String name = defs.getProperty(key + "name");
        if (name == null) {
            throw new ImagingException("No search with id " + id);
        }
        Application app = application(defs, Long.parseLong(defs.getProperty(key + "application", "0").trim()));
        List<Search.ApplicationExpression> expressions = new ArrayList<Search.ApplicationExpression>();
        expressions.add(new Search.ApplicationExpression(app.toNameId()));
        List<Search.ParameterDefinition> parameters = new ArrayList<Search.ParameterDefinition>();
        for (Long number : ids(defs, key + "parameter.")) {
            parameters.add(new Search.ParameterDefinition(defs.getProperty(key + "parameter." + number)));
        }
        return new Search(id, name, expressions, parameters);
    }

    String getSystemPreference(String name) throws ImagingException {
        return load(new File(folder, DEFINITIONS_FILE)).getProperty("preference." + name);
    }

    /**
     * Keeps the content under a new token until a document takes it.
     */
    String upload(InputStream content, String fileName) throws ImagingException {
        String token = UUID.randomUUID().toString();
        File dir = new File(uploads, token);
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(content, new File(dir, new File(fileName).getName()).toPath());
        } catch (IOException e) {
            throw new ImagingException("Cannot store the upload " + fileName, e);
        }
        return token;
    }

    /**
     * Stores a new document of the application with the uploaded content as its first page. The
     * document is named after the uploaded file. Fails when the application does not exist or a
     * required field has no value.
     */
    String createDocument(String uploadToken, long applicationId, List<Document.FieldValue> fieldValues)
            throws ImagingException {
        Application app = getApplication(applicationId);
        Map<Long, Object> values = new HashMap<Long, Object>();
        for (Document.FieldValue fieldValue : fieldValues) {
            values.put(fieldValue.getId(), fieldValue.getValue());
        }
        Properties doc = new Properties();
        doc.setProperty("application", String.valueOf(applicationId));
        for (Application.FieldDefinition def : app.getFieldDefinitions()) {
            Object value = values.get(def.getId());
            if (value == null && def.isRequired()) {
                throw new ImagingException("The required field " + def.getName() + " has no value");
            }
            if (value != null) {
                doc.setProperty("field." + def.getId(), TypedValue.toText(value));
            }
        }
        File upload = uploadedFile(uploadToken);
        doc.setProperty("name", upload.getName());
        String id = UUID.randomUUID().toString();
        File docDir = new File(documents, id);
        try {
            Files.createDirectories(docDir.toPath());
        } catch (IOException e) {
            throw new ImagingException("Cannot create the document folder " + docDir, e);
        }
        addPage(docDir, doc, upload);
        return id;
    }

    /**
     * Adds the uploaded content after the document's last page.
     */
    void appendPage(String documentId, String uploadToken) throws ImagingException {
        File docDir = documentFolder(documentId);
        addPage(docDir, load(new File(docDir, DOCUMENT_FILE)), uploadedFile(uploadToken));
    }

    /**
     * Fails when the document is locked already.
     */
    void lock(String documentId) throws ImagingException {
        File lock = new File(documentFolder(documentId), LOCK_FILE);
        try {
            if (!lock.createNewFile()) {
                throw new ImagingException("The document " + documentId + " is locked");
            }
        } catch (IOException e) {
            throw new ImagingException("Cannot lock the document " + documentId, e);
        }
    }

    void unlock(String documentId) throws ImagingException {
        new File(documentFolder(documentId), LOCK_FILE).delete();
    }

    /**
     * Finds the documents of the search's application whose fields equal every argument that has
     * a value (see TypedValue.sameValue); the columns are the application's field names.
     */
    Search.ResultSet executeSearch(long searchId, List<SearchArgument> arguments) throws ImagingException {
        Search search = getSearch(searchId);
        long applicationId = search.getSearchExpressions().get(0).getApplicationId().getId();
        Application app = getApplication(applicationId);
        List<String> columns = new ArrayList<String>();
        for (Application.FieldDefinition def : app.getFieldDefinitions()) {
            columns.add(def.getName());
        }
        List<Search.Result> results = new ArrayList<Search.Result>();
        File[] docDirs = documents.listFiles();
        if (docDirs == null) {
            docDirs = new File[0];
        }
        Arrays.sort(docDirs);
        for (File docDir : docDirs) {
            File docFile = new File(docDir, DOCUMENT_FILE);
            if (!docFile.isFile()) {
                continue;
            }
            Properties doc = load(docFile);
            if (!String.valueOf(applicationId).equals(doc.getProperty("application"))) {
                continue;
            }
            boolean matches = true;
            for (SearchArgument argument : arguments) {
                if (argument.getValue() == null) {
                    continue;
                }
                Application.FieldDefinition def = fieldByName(app, argument.getParameterName());
                Object stored = TypedValue.fromText(def.getType(), doc.getProperty("field." + def.getId()));
                if (!TypedValue.sameValue(stored, argument.getValue().getValue())) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                List<TypedValue> values = new ArrayList<TypedValue>();
                for (Application.FieldDefinition def : app.getFieldDefinitions()) {
                    values.add(new TypedValue(def.getType(),
                            TypedValue.fromText(def.getType(), doc.getProperty("field." + def.getId()))));
                }
                results.add(new Search.Result(values, new Document(docDir.getName(), doc.getProperty("name"))));
            }
        }
        return new Search.ResultSet(columns, results);
    }

    private Application application(Properties defs, long id) throws ImagingException {
        String key = "application." + id + ".";
        String name = defs.getProperty(key + "name");
        if (name == null) {
            throw new ImagingException("No application with id " + id);
        }
        List<Application.FieldDefinition> fields = new ArrayList<Application.FieldDefinition>();
        for (Long fieldId : ids(defs, key + "field.")) {
            String fieldKey = key + "field." + fieldId + ".";
            FieldType type = FieldType.valueOf(defs.getProperty(fieldKey + "type", "TEXT").trim());
            fields.add(new Application.FieldDefinition(fieldId, defs.getProperty(fieldKey + "name"), type,
                    Boolean.parseBoolean(defs.getProperty(fieldKey + "required", "false").trim()),
                    TypedValue.fromText(type, defs.getProperty(fieldKey + "default")),
                    Integer.parseInt(defs.getProperty(fieldKey + "scale", "0").trim())));
        }
        return new Application(id, name, fields);
    }

    private static NameId field(Application app, long fieldId) throws ImagingException {
        for (Application.FieldDefinition def : app.getFieldDefinitions()) {
            if (def.getId() == fieldId) {
                return new NameId(def.getName(), def.getId());
            }
        }
        throw new ImagingException("The application " + app.getName() + " has no field with id " + fieldId);
    }

    private static Application.FieldDefinition fieldByName(Application app, String name) throws ImagingException {
        for (Application.FieldDefinition def : app.getFieldDefinitions()) {
            if (def.getName().equals(name)) {
                return def;
            }
        }
        throw new ImagingException("The application " + app.getName() + " has no field " + name);
    }

    /**
     * The numbers that follow the prefix in the keys, sorted; e.g. prefix "search.1.parameter."
     * and keys search.1.parameter.2 and search.1.parameter.1 give 1, 2.
     */
    private static SortedSet<Long> ids(Properties props, String prefix) {
        SortedSet<Long> ids = new TreeSet<Long>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String rest = key.substring(prefix.length());
                int dot = rest.indexOf('.');
                try {
                    ids.add(Long.valueOf(dot < 0 ? rest : rest.substring(0, dot)));
                } catch (NumberFormatException e) {
                    // not a numbered key
                }
            }
        }
        return ids;
    }

    private File documentFolder(String documentId) throws ImagingException {
        File docDir = new File(documents, documentId);
        if (!new File(docDir, DOCUMENT_FILE).isFile()) {
            throw new ImagingException("No document with id " + documentId);
        }
        return docDir;
    }

    private File uploadedFile(String uploadToken) throws ImagingException {
        File[] files = new File(uploads, uploadToken).listFiles();
        if (files == null || files.length != 1) {
            throw new ImagingException("No upload with token " + uploadToken);
        }
        return files[0];
    }

    /**
     * Moves the uploaded file into the document folder as page n+1, named "<n+1>_<file name>",
     * and writes the document properties.
     */
    private void addPage(File docDir, Properties doc, File upload) throws ImagingException {
        int page = ids(doc, "page.").size() + 1;
        File pageFile = new File(docDir, page + "_" + upload.getName());
        try {
            Files.move(upload.toPath(), pageFile.toPath());
            upload.getParentFile().delete();
        } catch (IOException e) {
            throw new ImagingException("Cannot store page " + page + " of " + docDir.getName(), e);
        }
        doc.setProperty("page." + page, pageFile.getName());
        File docFile = new File(docDir, DOCUMENT_FILE);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(docFile), StandardCharsets.UTF_8)) {
            doc.store(out, null);
        } catch (IOException e) {
            throw new ImagingException("Cannot write " + docFile, e);
        }
    }

    /**
     * A missing file reads as empty.
     */
    private static Properties load(File file) throws ImagingException {
        Properties props = new Properties();
        if (!file.isFile()) {
            return props;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException e) {
            throw new ImagingException("Cannot read " + file, e);
        }
        return props;
    }
}
