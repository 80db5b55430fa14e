/*
 * Runs one recognition job end to end on the capture host and checks the index values, states and
 * hand-off of the three documents it produces. The test first builds a one-row customer table, six
 * alphanumeric index fields, a two-item pick list and a database lookup profile. It then defines a
 * job whose three barcode definitions fill the first, second and fourth fields, with the fifth
 * taken from the batch name and the sixth from a default. RecognitionSupport.send stores the job
 * and releases the batch, await waits until the processors let it go, and values lines up each
 * document's index values in field order for the assertions.
 */
package launcher;

import static launcher.RecognitionSupport.barcode;
import static launcher.RecognitionSupport.page;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import oracle.odc.commitprocessor.CommitProcessor;
import oracle.odc.data.IndexValue;
import oracle.odc.dbsearchmanager.DBSearchManagerSessionRemote;
import oracle.odc.entity.DBReturnFieldEntity;
import oracle.odc.entity.DBSearchEntity;
import oracle.odc.entity.DBSearchFieldEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.picklistmanager.PickListManagerSessionRemote;
import oracle.odc.recognition.BarcodeDefinition;
import oracle.odc.recognition.RecognitionJob;
import oracle.odc.recognition.RecognitionJobField;
import oracle.odc.recognitionprocessor.RecognitionProcessor;
import oracle.oddc.session.ODDCSessionRemote;

/**
 * Job: indexing by barcode recognition. Index values come from barcodes validated by mask, regular expression and pick
 * list, from job fields and from a database lookup; the documents are created in the batch, which goes on to the
 * job's next processor.
 */
class RecognitionIndexIT {

    @Test
    void documentsAreIndexedFromBarcodesJobFieldsAndALookupAndHandedOn() throws Exception {
        // The constructor logs in and creates a workspace with a unique name, so nothing from
        // other runs shares the job, fields or lists.
        RecognitionSupport rec = new RecognitionSupport();
        String ws = rec.workspaceID;
        // The table is written through the same data source that the lookup profile names later,
        // so the lookup reads exactly one row: code C1, name Acme.
        try (Connection c = ((DataSource) new InitialContext().lookup(CaptureServer.DATA_SOURCE)).getConnection();
             Statement st = c.createStatement()) {
            // Dropping first lets the test run again on a database where an earlier run left the
            // table.
            st.executeUpdate("DROP TABLE IF EXISTS recognition_customers");
            st.executeUpdate("CREATE TABLE recognition_customers (code VARCHAR(8), name VARCHAR(40))");
            st.executeUpdate("INSERT INTO recognition_customers VALUES ('C1', 'Acme')");
        }
        List<IndexDefinitionEntity> defs = new ArrayList<>();
        // The order of these names fixes the indexes used below: 0 Invoice, 1 Customer, 2 Name, 3
        // Ref, 4 Batch, 5 Note.
        for (String name : List.of("Invoice", "Customer", "Name", "Ref", "Batch", "Note")) {
            defs.add(rec.workspaces.createIndexDefinition(ws, name, IndexDefinitionEntity.FT_ALPHA_NUMERIC, false));
        }
        // The IDs stay in definition order, which is also the column order that values() returns
        // for each document.
        List<String> fields = defs.stream().map(IndexDefinitionEntity::getIndexFieldID).collect(Collectors.toList());
        // customers C1 and C2 are in the pick list, only C1 in the table that the lookup reads
        PickListManagerSessionRemote lists = CaptureHost.lookup("PickListManagerSessionBean", PickListManagerSessionRemote.class);
        // The pick list and its items go into the workspace's first pick-list source, and the
        // customer barcode later names the same source and list.
        String source = lists.loadPickListSources(ws).get(0).getId();
        PickListEntity list = new PickListEntity();
        list.setPickListName("Customers");
        list.setListType(0);
        list = lists.createPickList(source, list);
        for (String code : List.of("C1", "C2")) {
            PickListItemEntity item = new PickListItemEntity();
            item.setPickListID(list.getId());
            item.setItemValue(code);
            item.setDisplayValue(code);
            lists.createPickListItem(source, item);
        }
        DBSearchManagerSessionRemote lookups = CaptureHost.lookup("DBSearchManagerSessionBean", DBSearchManagerSessionRemote.class);
        DBSearchEntity profile = new DBSearchEntity();
        profile.setDbSearchName("Customers");
        profile.setConnectionJNDI(CaptureServer.DATA_SOURCE);
        String searchID = lookups.createDBSearchProfile(profile, ws).getSearchID();
        // The search key ties the Customer index field (index 1) to the code column, so the lookup
        // finds rows by the customer barcode's value.
        DBSearchFieldEntity key = new DBSearchFieldEntity();
        key.setIndexField(defs.get(1));
        key.setTable("recognition_customers");
        key.setDatabaseField("code");
        key.setFieldType(Types.VARCHAR);
        lookups.createDBSearchField(key, searchID);
        // The return field copies the name column into the Name index field (index 2), which no
        // barcode fills.
        DBReturnFieldEntity name = new DBReturnFieldEntity();
        name.setDbFieldName("name");
        name.setDbReturnIndexDefID(fields.get(2));
        name.setFieldType(Types.VARCHAR);
        CaptureHost.lookup("ODDCSessionBean", ODDCSessionRemote.class).createDBReturnField(name, searchID, key.getDbSearchFieldID());

        // Customer values pass only if they are pick-list items, so C1 and C2 pass and C9 fails.
        BarcodeDefinition customer = barcode("Cust", BarcodeDefinition.VALIDATION_PICKLIST, null);
        customer.setPickListSourceID(source);
        customer.setPickListID(list.getId());
        // barcode() sets its value as both mask and expression: INV-#### accepts INV-0042 and
        // INV-0007 but not INV-42, and R\d{3} accepts R123 but not X123.
        RecognitionJob job = rec.job(RecognitionJob.ORGANIZE_SINGLEPAGE, barcode("InvNo", BarcodeDefinition.VALIDATION_MASK,
                "INV-####"), customer, barcode("Ref", BarcodeDefinition.VALIDATION_REGULAREXPRESSION, "R\\d{3}"));
        // For AUTOPOPULATE_BARCODE the value names a barcode definition, for AUTOPOPULATE_DEFAULT
        // it is the literal stored, and the batch-name field needs none.
        job.setJobFields(List.of(field(fields.get(0), RecognitionJobField.AUTOPOPULATE_BARCODE, "InvNo"),
                field(fields.get(1), RecognitionJobField.AUTOPOPULATE_BARCODE, "Cust"),
                field(fields.get(3), RecognitionJobField.AUTOPOPULATE_BARCODE, "Ref"),
                field(fields.get(4), RecognitionJobField.AUTOPOPULATE_BATCHNAME, null),
                field(fields.get(5), RecognitionJobField.AUTOPOPULATE_DEFAULT, "scanned")));
        // The lookup takes the customer barcode's value as the Customer search field; with
        // DBNOMATCH_NOCOMMIT, a value missing from the table is expected to hold the document,
        // which is checked as DOCUMENT_HOLD below.
        job.setDblookupUsing(RecognitionJob.DBLOOKUP_BARCODE);
        job.setDblookupBarcodeField(customer);
        job.setDblookupProfile(searchID);
        job.setDblookupSearchField(fields.get(1));
        job.setDblookupNoMatchAction(RecognitionJob.DBNOMATCH_NOCOMMIT);
        job.setDefaultDocTypeID(rec.docType("Receipt"));
        // The processor ID is where the batch should go after recognition; the audit query at the
        // end looks for it.
        job.setProcessorID(CommitProcessor.class.getName());

        // Page 1 passes every rule. Page 2 fails all three: a short invoice number, a customer
        // outside the list and a reference not starting with R. Page 3 passes the mask and the
        // list but has no reference barcode, and its customer is absent from the table.
        String batchID = rec.send(job, page("INV-0042", "C1", "R123"), page("INV-42", "C9", "X123"), page("INV-0007", "C2"));
        // The name is read only after the wait, so it is the name the batch-name field should
        // hold.
        String batchName = rec.await(batchID).getBatchName();
        List<DocumentEntity> documents = rec.batches.loadDocuments(batchID);
        // C1 is found by the lookup, so Name holds Acme.
        assertEquals(List.of("INV-0042", "C1", "Acme", "R123", batchName, "scanned"), values(documents.get(0), fields));
        // None of page 2's barcodes validated, so only the batch name and the default are set.
        assertEquals(Arrays.asList(null, null, null, null, batchName, "scanned"), values(documents.get(1), fields));
        // C2 passes the pick list but has no table row, so Name stays null; with no reference
        // barcode, Ref is null too.
        assertEquals(Arrays.asList("INV-0007", "C2", null, null, batchName, "scanned"), values(documents.get(2), fields));
        // the customer that the lookup does not find holds its document back
        assertEquals(List.of(DocumentEntity.DOCUMENT_READY, DocumentEntity.DOCUMENT_READY, DocumentEntity.DOCUMENT_HOLD),
                documents.stream().map(DocumentEntity::getDocumentState).collect(Collectors.toList()));
        // released to the recognition job, then handed on to the commit processor
        assertEquals(List.of(RecognitionProcessor.class.getName(), CommitProcessor.class.getName()), ImportSupport.query(
                "SELECT ECACTIONDATATEXT1 FROM ECAUDIT WHERE ECBATCHID = ? AND ECACTIONID = 1005 ORDER BY ECDATETIME",
                Integer.parseInt(batchID)));
    }

    /**
     * Builds one job field; source is an AUTOPOPULATE constant, and value is null where that
     * source needs none.
     */
    private static RecognitionJobField field(String indexDefID, Integer source, String value) {
        RecognitionJobField field = new RecognitionJobField();
        field.setIndexDefID(indexDefID);
        field.setAutoPopulate(source);
        field.setPopulateValue(value);
        return field;
    }

    /**
     * Returns the document's values in the order of fields, with null for any field the document
     * lacks. Null values are filtered first because Collectors.toMap throws on a null value. A
     * field ID appearing twice with values would make toMap throw IllegalStateException.
     */
    private static List<String> values(DocumentEntity document, List<String> fields) {
        Map<String, String> values = document.getIndexes().stream().filter(v -> v.getFieldValue() != null)
                .collect(Collectors.toMap(IndexValue::getFieldID, IndexValue::getFieldValue));
        return fields.stream().map(values::get).collect(Collectors.toList());
    }
}
