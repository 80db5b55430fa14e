/*
 * Tests XSL transformation jobs in one shared workspace: jobs are kept through the job manager
 * bean, and batches are run through ProcessorBatches with the transformation processor. setUp
 * builds a single ProcessorBatches and a numeric Total field once, and every test reuses that
 * workspace, so job names must not clash between tests. job() fills a fixed XSLT 1.0 stylesheet
 * with a total expression. create() logs in as the workspace manager before storing a job, because
 * a test may have left a plain user logged in.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.odc.data.IndexValue;
import oracle.odc.data.NameIdPair;
import oracle.odc.entity.BatchEntity;
import oracle.odc.entity.DocumentEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.exception.CaptureException;
import oracle.odc.xsltransformation.CompoundXslTransformationParameterValue;
import oracle.odc.xsltransformation.SimpleXslTransformationParameterValue;
import oracle.odc.xsltransformation.XPathFieldMapping;
import oracle.odc.xsltransformation.XslTransformationBatchProcessor;
import oracle.odc.xsltransformation.XslTransformationDestination;
import oracle.odc.xsltransformation.XslTransformationJob;
import oracle.odc.xsltransformation.XslTransformationJobManagerSessionRemote;
import oracle.odc.xsltransformation.XslTransformationParameter;
import oracle.odc.xsltransformation.XslTransformationParameterValue;

/**
 * Jobs: XSL transformation. Jobs kept through the job manager; batches of XML documents released to the XSL
 * processor as the batch manager does, transformed in a JVM of their own with the job's stylesheet and parameters,
 * the output replacing the document, XPath mappings written back into index values, and the batch handed on.
 */
class XslTransformationIT {

    /**
     * The processor's class name is used both as the ID batches are run with and as the next
     * processor in the chained job.
     */
    private static final String PROCESSOR = XslTransformationBatchProcessor.class.getName();
    /**
     * The stylesheet takes two parameters and one %s, which String.format fills with an XPath over
     * the order element; the result element holds greeting, reference and total.
     */
    private static final String STYLESHEET = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:param name=\"greeting\"/><xsl:param name=\"reference\"/><xsl:template match=\"/order\"><result>"
            + "<greeting><xsl:value-of select=\"$greeting\"/></greeting><reference><xsl:value-of select=\"$reference\"/></reference>"
            + "<total><xsl:value-of select=\"%s\"/></total></result></xsl:template></xsl:stylesheet>";
    private static XslTransformationJobManagerSessionRemote jobs;
    private static ProcessorBatches batches;
    /**
     * The numeric field that the XPath mapping writes the computed total into.
     */
    private static IndexDefinitionEntity total;

    @BeforeAll
    static void setUp() throws Exception {
        batches = new ProcessorBatches("xsl");
        // The field is created in the workspace ProcessorBatches prepared, next to its invoice
        // field that is used below.
        total = batches.workspaces.createIndexDefinition(batches.workspaceID, "Total", IndexDefinitionEntity.FT_NUMERIC, false);
        jobs = CaptureHost.lookup("XslTransformationJobManagerSessionBean", XslTransformationJobManagerSessionRemote.class);
    }

    @Test
    void jobsAreCreatedClonedUpdatedListedAndDeleted() throws Exception {
        CaptureHost.login("captureworkspace");
        // The job is created, changed and updated before cloning, so the clone carries the html
        // extension.
        XslTransformationJob job = jobs.createXslTransformationJob(batches.workspaceID, job("Orders", "sum(line/@amount)"));
        job.setOutputFileExtension("html");
        jobs.updateXslTransformationJob(job);
        XslTransformationJob copy = jobs.cloneXslTransformationJob(job.getJobID(), "Orders 2", "copy");
        // Only jobs whose names start with Orders are kept, because other tests add jobs to the
        // same workspace; toMap would throw on two jobs with one name.
        Map<String, XslTransformationJob> listed = jobs.loadXslTransformationJobs(batches.workspaceID).stream()
                .filter(j -> j.getJobName().startsWith("Orders")).collect(Collectors.toMap(XslTransformationJob::getJobName, j -> j));
        assertEquals("html", listed.get("Orders 2").getOutputFileExtension());
        assertEquals(job.getJobID(), listed.get("Orders").getJobID());
        // Deleting the original leaves the clone loadable, while loading the deleted job throws
        // instead of returning null.
        jobs.deleteXslTransformationJob(job.getJobID());
        assertEquals("Orders 2", jobs.loadXslTransformationJob(copy.getJobID()).getJobName());
        assertThrows(CaptureException.class, () -> jobs.loadXslTransformationJob(job.getJobID()));
        // users without the manager role get nothing
        CaptureHost.login("captureuser");
        assertThrows(CaptureException.class, () -> jobs.loadXslTransformationJobs(batches.workspaceID));
        assertThrows(CaptureException.class, () -> jobs.createXslTransformationJob(batches.workspaceID, job("Refused", "1")));
    }

    @Test
    void documentsAreTransformedMappedAndHandedOn() throws Exception {
        // The chained job does no transforming and only sets a rename prefix; the batch name is
        // expected to carry that prefix after the first job hands the batch on.
        XslTransformationJob next = job("next", "1");
        next.setPerformTransform(false);
        next.setRenamePrefix("transformed");
        next = create(next);
        XslTransformationJob job = job("orders", "sum(line/@amount)");
        // The simple parameter passes a fixed value. The compound one joins its fields with the
        // delimiter, so the invoice value and the batch ID give INV-9/ followed by the batch's ID,
        // as the expected output shows.
        SimpleXslTransformationParameterValue greeting = new SimpleXslTransformationParameterValue();
        greeting.setValue("Hello");
        CompoundXslTransformationParameterValue reference = new CompoundXslTransformationParameterValue();
        reference.setDelimiter("/");
        reference.getFields().addAll(List.of(new NameIdPair("Invoice", batches.invoice.getIndexFieldID()), new NameIdPair("Batch", "%BATCH_ID%")));
        job.setXsltParameters(List.of(parameter("greeting", greeting), parameter("reference", reference)));
        // The mapping reads /result/total from the transformed output and stores that value in
        // Total.
        XPathFieldMapping mapping = new XPathFieldMapping();
        mapping.setCaptureFieldId(total.getIndexFieldID());
        mapping.setXpathExpression("/result/total");
        job.setXPathFieldMappings(List.of(mapping));
        // The processor and processor job ID name the step that receives the batch after this job.
        job.setProcessorID(PROCESSOR);
        job.setProcessorJobID(next.getJobID());
        job = create(job);
        String batchID = batches.batch();
        // Two lines with amounts 2 and 5 sum to 7, which must appear in the output and, through
        // the mapping, as the Total index value.
        batches.document(null, "order.xml", "INV-9", "<order><line amount=\"2\"/><line amount=\"5\"/></order>".getBytes());
        BatchEntity batch = batches.run(PROCESSOR, job.getJobID());
        // If the state is not ready, the batch's error text becomes the failure message.
        assertEquals(BatchEntity.BATCH_STATE_READY, batch.getState().intValue(), ProcessorBatches.error(batch));
        assertTrue(batch.getBatchName().startsWith("transformed"), batch.getBatchName());
        // Because the job replaces the original, the document's first page now holds the
        // transformed output instead of the order XML.
        DocumentEntity document = batches.batches.loadDocuments(batchID).get(0);
        List<DocumentPageEntity> pages = batches.batches.loadDocumentPages(document.getDocumentID());
        String output = new String(ProcessorBatches.data(pages.get(0)), StandardCharsets.UTF_8);
        assertTrue(output.contains("<result><greeting>Hello</greeting><reference>INV-9/" + batchID + "</reference><total>7</total></result>"), output);
        // The index values must be exactly these two: the invoice value given to document() and
        // the mapped total.
        assertEquals(Map.of(batches.invoice.getIndexFieldID(), "INV-9", total.getIndexFieldID(), "7"), document.getIndexes().stream()
                .collect(Collectors.toMap(IndexValue::getFieldID, IndexValue::getFieldValue)));
    }

    @Test
    void stylesheetErrorAndTimeOutAreReported() throws Exception {
        // Calling an unknown XPath function makes the run fail, so the batch is expected in the
        // error state with a message of this prefix.
        XslTransformationJob broken = create(job("broken", "no-such-function()"));
        batches.batch();
        batches.document(null, "order.xml", "INV-1", "<order/>".getBytes());
        BatchEntity batch = batches.run(PROCESSOR, broken.getJobID());
        assertEquals(BatchEntity.BATCH_STATE_ERROR, batch.getState().intValue());
        assertTrue(ProcessorBatches.error(batch).startsWith("Unable to run the XSL transformation: "), ProcessorBatches.error(batch));
        // a transformation that takes seconds: the runner reads the process's output for up to about half a second
        // before it checks whether the process is still running
        XslTransformationJob slow = job("slow", "count(//line[count(preceding::line) >= 0])");
        // A 1 millisecond wait against 20,000 lines, each counting its preceding lines, makes the
        // work grow quadratically, so the time-out message must name the configured wait.
        slow.setMaxWaitTime(1L);
        slow = create(slow);
        batches.batch();
        batches.document(null, "order.xml", "INV-2", ("<order>" + "<line/>".repeat(20000) + "</order>").getBytes());
        batch = batches.run(PROCESSOR, slow.getJobID());
        assertEquals(BatchEntity.BATCH_STATE_ERROR, batch.getState().intValue());
        assertEquals("The XSL transformation did not complete within 1 milliseconds.", ProcessorBatches.error(batch));
    }

    /** A job applying the stylesheet whose total is that expression, with the JDK's XSLT 1.0 processor. */
    private static XslTransformationJob job(String name, String totalExpression) {
        XslTransformationJob job = new XslTransformationJob();
        job.setJobName(name);
        job.setXsltVersion("1.0");
        job.setXsltProcessorName("Xalan");
        job.setXmlStylesheet(String.format(STYLESHEET, totalExpression));
        // Every job built here replaces the original document with its output.
        job.setDocumentDestination(XslTransformationDestination.ReplaceOriginal);
        return job;
    }

    /**
     * Wraps a name and a value into the parameter entity that the job's parameter list holds.
     */
    private static XslTransformationParameter parameter(String name, XslTransformationParameterValue value) {
        XslTransformationParameter parameter = new XslTransformationParameter();
        parameter.setParameterName(name);
        parameter.setParameterValue(value);
        return parameter;
    }

    private static XslTransformationJob create(XslTransformationJob job) throws Exception {
        // Logs in first, because the role test leaves a plain user logged in and tests may run in
        // any order.
        CaptureHost.login("captureworkspace");
        return jobs.createXslTransformationJob(batches.workspaceID, job);
    }
}
