/*
 * Drives the admin console's metadata screens over HTTP, then checks both the returned HTML and,
 * through remote session beans, what was stored. Each test first calls openNewWorkspace, which
 * signs in, creates a uniquely named workspace, records its numeric id in workspaceID and opens
 * it, so every later screen acts on that workspace. Pages are reached as a browser would: open
 * fetches a page, post submits one of its forms with a url-encoded body, and follow loads the
 * target of a 302. Tests that need database rows first build a table with table, before the
 * workspace is opened.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import oracle.odc.entity.IndexDefinitionEntity;
import oracle.odc.entity.PickListEntity;
import oracle.odc.entity.PickListItemEntity;
import oracle.odc.entity.PickListSourceEntity;
import oracle.odc.picklistmanager.PickListManagerSessionRemote;
import oracle.odc.workspacemanager.WorkspaceManagerSessionRemote;

/**
 * Job: the admin console's metadata screens, driven as a browser does (GET a page, POST its form with
 * javax.faces.ViewState): document types (screen 3), metadata fields with their pick-list and lookup links (screen 4),
 * pick lists (screen 5), database lookups (screen 6), each in a workspace made and opened on the console.
 */
class AdminMetadataIT extends ConsoleBrowser {


    /**
     * Numeric id of the workspace made by the latest openNewWorkspace call, scraped from its
     * option on the console; the bean calls take it to reach that workspace's fields and sources.
     */
    private String workspaceID;

    /**
     * Adds a document type with one field and one attachment type, edits it to drop the attachment
     * type, then deletes it through the confirm dialog.
     */
    @Test
    void documentTypeIsAddedEditedAndDeleted() throws Exception {
        openNewWorkspace();
        // The remote client logs in under the same account name the console client uses.
        CaptureHost.login("captureworkspace");
        WorkspaceManagerSessionRemote wm = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
        // Amount is made through the bean before the document-type form is opened, so that form
        // lists it as option 0.
        wm.createIndexDefinition(workspaceID, "Amount", IndexDefinitionEntity.FT_ALPHA_NUMERIC, false);
        // an attachment type made on the workspace page
        post("/faces/workspace.jspx", "n", "attachmentTypeName=Scan&attachmentTypeDescription=scanned&addAttachmentType=Add");
        assertTrue(page.contains("value=\"Scan\""), page);
        open("/faces/doctypes.jspx");
        // open comes first so there is a page whose form, with its view state, the post can
        // submit.
        post("/faces/doctypes.jspx", "t", "addDocType=Add");
        assertTrue(page.contains("New Document Type") && page.contains("<option value=\"0\">Amount</option>"), page);
        // fields and attachment types are entities, chosen by the index of their option
        assertEquals(302, post("/faces/editDocType.jspx", "e", "docTypeName=Invoice&docTypeDescription=bills&fields=0"
                + "&attachmentTypes=0&submitDocType=Save").statusCode(), page);
        assertTrue(open("/faces/doctypes.jspx").contains("<td>Invoice</td>") && page.contains("Amount") && page.contains("Scan"), page);

        // docTypeTable%3Aselect is the percent-encoded docTypeTable:select; row 0 is the only type
        // in this new workspace.
        post("/faces/doctypes.jspx", "t", "docTypeTable%3Aselect=0&editDocType=Edit");
        // the type's stored field and attachment type are shown chosen
        assertTrue(page.contains("value=\"bills\"") && page.contains("<option value=\"0\" selected=\"selected\">Amount</option>")
                && page.contains("<option value=\"0\" selected=\"selected\">Scan</option>"), page);
        // No attachmentTypes parameter is sent, so that select is saved empty: Scan is dropped
        // while Amount stays, as the next assertion checks.
        post("/faces/editDocType.jspx", "e", "docTypeName=Invoice&docTypeDescription=receipts&fields=0&submitDocType=Save");
        assertTrue(open("/faces/doctypes.jspx").contains("<td>receipts</td>") && page.contains("Amount") && !page.contains("Scan"), page);

        // Delete only asks; the type goes once Yes is posted on the dialog form.
        post("/faces/doctypes.jspx", "t", "docTypeTable%3Aselect=0&deleteDocType=Delete");
        post("/faces/doctypes.jspx", "d", "pDelDocType%3Ayes=Yes");
        assertFalse(open("/faces/doctypes.jspx").contains("Invoice"), page);
    }

    /**
     * Makes a text field linked to the Capture Source pick-list source, turns it into a numeric
     * and then a date field, checks the stored entity through the bean, and deletes it while a
     * document type uses it.
     */
    @Test
    void metadataFieldIsAddedWithAPickListSourceEditedAndDeleted() throws Exception {
        openNewWorkspace();
        open("/faces/fields.jspx");
        assertTrue(page.contains(">Capture Source</a>"), page);
        assertTrue(page.contains(">New database lookup</a>"), page);
        post("/faces/fields.jspx", "t", "addField=Add");
        assertTrue(page.contains("New Metadata Field"), page);
        // The source select's option values are ids, not names, so the id is read off the page by
        // its label and reused in every later form.
        Matcher source = Pattern.compile("<option value=\"([^\"]+)\">Capture Source</option>").matcher(page);
        assertTrue(source.find(), page);
        // testRegExp only checks sample 42 against the digits expression; nothing is saved and the
        // editor stays open.
        post("/faces/editIndex.jspx", "e", "itMetaDataName=Amount&dataType=1&defaultValue=&validationExpression=%5B0-9%5D%2B"
                + "&sampleValue=42&pickListSource=" + source.group(1) + "&testRegExp=Test");
        assertTrue(page.contains("The sample value matches the expression."), page);
        assertEquals(302, post("/faces/editIndex.jspx", "e", "itMetaDataName=Amount&dataType=1&defaultValue=none"
                + "&validationExpression=%5B0-9%5D%2B&sampleValue=42&pickListSource=" + source.group(1) + "&submitField=Save").statusCode(), page);
        assertTrue(open("/faces/fields.jspx").contains("<td>Amount</td>"), page);

        post("/faces/fields.jspx", "t", "indexDefTable%3Aselect=0&editField=Edit");
        // Reopening the field shows the saved source preselected, which proves the link was
        // stored.
        assertTrue(page.contains("<option value=\"" + source.group(1) + "\" selected=\"selected\">"), page);
        // a numeric field: Apply shows the default of its type
        String numeric = "itMetaDataName=Total&dataType=0&validationExpression=&sampleValue=&pickListSource=&required=true"
                + "&autoPopulate=6&displayFormat=&minValue=2.5";
        post("/faces/editIndex.jspx", "e", numeric + "&defaultValue=none&apply=Apply");
        assertTrue(page.contains("name=\"defaultNumber\""), page);
        // defaultValue is left out now that Apply has put a defaultNumber input on the form; 42 is
        // then shown in the list's default column.
        assertEquals(302, post("/faces/editIndex.jspx", "e", numeric + "&defaultNumber=42&submitField=Save").statusCode(), page);
        assertTrue(open("/faces/fields.jspx").contains("<td>Total</td>") && page.contains("<td>42</td>"), page);
        post("/faces/fields.jspx", "t", "indexDefTable%3Aselect=0&editField=Edit");
        // Reopening checks each value round-trips: the default, minValue, the required box, and
        // autoPopulate 6 shown as the Default value option.
        assertTrue(page.contains("name=\"defaultNumber\" value=\"42\"") && page.contains("name=\"minValue\" value=\"2.5\"")
                && Pattern.compile("name=\"required\"[^>]*checked").matcher(page).find()
                && page.contains("<option value=\"6\" selected=\"selected\">Default value"), page);
        // a date field with its default and display format; a format no formatter takes is refused
        String date = "itMetaDataName=Total&dataType=3&validationExpression=&sampleValue=&pickListSource=&autoPopulate=6&minValue=0";
        // Apply with dataType 3 re-renders the form with a defaultDate input for the next post.
        post("/faces/editIndex.jspx", "e", date + "&defaultNumber=42&displayFormat=&apply=Apply");
        post("/faces/editIndex.jspx", "e", date + "&defaultDate=2024-03-01+12%3A30&displayFormat=qq&submitField=Save");
        // Save with format qq is refused: the editor comes back, still showing displayFormat,
        // instead of a redirect.
        assertTrue(page.contains("name=\"displayFormat\""), page);
        assertEquals(302, post("/faces/editIndex.jspx", "e", date + "&defaultDate=2024-03-01+12%3A30&displayFormat=Short+Date"
                + "&submitField=Save").statusCode(), page);
        CaptureHost.login("captureworkspace");
        WorkspaceManagerSessionRemote wm = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
        // get(0) is Total, the only field in this workspace.
        IndexDefinitionEntity total = wm.loadIndexDefinitions(workspaceID).get(0);
        // The default is stored as an ISO-8601 instant ending in Z, required is false since the
        // box was not posted, and minValue 0 comes back as a float.
        assertEquals(List.of(3, false, 6, "2024-03-01T12:30:00Z", "Short Date", 0f), List.of(total.getDataType(),
                total.isRequired(), total.getAutoPopulate(), total.getDefaultValue(), total.getDisplayFormat(), total.getMinValue()));

        // a field that a document type uses: Yes to the question deletes the field and its link
        open("/faces/doctypes.jspx");
        post("/faces/doctypes.jspx", "t", "addDocType=Add");
        // Invoice takes field 0, Total, so the field is in use when its deletion is asked.
        post("/faces/editDocType.jspx", "e", "docTypeName=Invoice&docTypeDescription=bills&fields=0&submitDocType=Save");
        open("/faces/fields.jspx");
        post("/faces/fields.jspx", "t", "indexDefTable%3Aselect=0&deleteField=Delete");
        // The delete prompt names the document type that uses the field.
        assertTrue(page.contains("Invoice"), page);
        post("/faces/fields.jspx", "d", "pDeleteID%3Ayes=Yes");
        // After Yes the field is gone from the list while the Invoice type itself remains.
        assertFalse(open("/faces/fields.jspx").contains("<td>Total</td>"), page);
        assertTrue(open("/faces/doctypes.jspx").contains("<td>Invoice</td>"), page);
    }

    /**
     * Creates a native list Colors with two items through the bean, then edits, sorts, deletes,
     * imports, saves and exports them on the console, makes a numeric list Sizes and imports into
     * it, and finally makes a database source with a list over a table.
     */
    @Test
    void nativePickListsAreMadeAndTheirItemsEditedSortedAndExportedAndANewDatabaseSourceIsGivenAList() throws Exception {
        // Built before openNewWorkspace so the table exists for the database source made at the
        // end.
        table("PICKLIST_SHADES", "CODE VARCHAR(8), LABEL VARCHAR(40)", "('D', 'Dark'), ('L', 'Light')");
        openNewWorkspace();
        CaptureHost.login("captureworkspace");
        PickListManagerSessionRemote plm = CaptureHost.lookup("PickListManagerSessionBean", PickListManagerSessionRemote.class);
        // The first source listed for the new workspace serves as the native source for every list
        // and item call below.
        String nativeSource = plm.loadPickListSources(workspaceID).get(0).getId();
        PickListEntity colors = new PickListEntity();
        colors.setPickListName("Colors");
        colors.setListType(0);
        colors = plm.createPickList(nativeSource, colors);
        String[] values = { "Red", "Blue" };
        for (int i = 0; i < values.length; i++) {
            PickListItemEntity item = new PickListItemEntity();
            item.setPickListID(colors.getId());
            item.setItemValue(values[i]);
            item.setDisplayValue(values[i]);
            // Sequence i sets Red before Blue, the order the item page shows.
            item.setSequence(i);
            plm.createPickListItem(nativeSource, item);
        }

        open("/faces/fields.jspx");
        // Links are command links, posted as their client id with any value; linkId reads that id
        // off the current page by link text, and follow loads the page they redirect to.
        follow(post("/faces/fields.jspx", "l", CaptureClient.encode(linkId("openSource", "Capture Source")) + "=x"));
        follow(post("/faces/picklists.jspx", "l", CaptureClient.encode(linkId("openList", "Colors")) + "=x"));
        assertTrue(page.indexOf("<td>Red</td>") < page.indexOf("<td>Blue</td>"), page);
        post("/faces/picklistItems.jspx", "t", "addItem=Add");
        // Add opens the item dialog; Ok on its form appends Green with display Grass.
        post("/faces/picklistItems.jspx", "e", "itemValue=Green&displayValue=Grass&pEditItem%3Aok=Ok");
        post("/faces/picklistItems.jspx", "t", "sortAsc=Sort+Ascending");
        // Sorting ascending by value gives Blue, Green, Red.
        assertTrue(page.indexOf("<td>Blue</td>") < page.indexOf("<td>Green</td>") && page.indexOf("<td>Green</td>") < page.indexOf("<td>Red</td>"), page);
        post("/faces/picklistItems.jspx", "t", "pickListItemsTable%3Aselect=0&editItem=Edit");
        // Row 0 after the sort is Blue, so this edit renames Blue to Navy.
        post("/faces/picklistItems.jspx", "e", "itemValue=Navy&displayValue=Navy&pEditItem%3Aok=Ok");
        assertTrue(page.contains("<td>Navy</td>") && !page.contains("<td>Blue</td>"), page);
        post("/faces/picklistItems.jspx", "t", "pickListItemsTable%3Aselect=2");
        // Row 2 is Red; with it selected, Ok on the delete dialog removes it.
        post("/faces/picklistItems.jspx", "d", "pDelete%3Aok=Ok");
        assertFalse(page.contains("<td>Red</td>"), page);
        post("/faces/picklistItems.jspx", "t", "importItems=Import");
        // Each line of the file is a value and a display value split by a tab, ended by CRLF.
        postFile("/faces/picklistItems.jspx", "i", "processImport", "importFile", "items.txt", "text/plain", "Teal\tSea\r\n");
        assertTrue(page.contains("Import completed.<br/>") && page.contains("<td>Teal</td>"), page);
        post("/faces/picklistItems.jspx", "t", "save=Save");
        // The stored order Navy, Green, Teal follows the page order after Save, with the imported
        // Teal appended last.
        assertEquals(List.of("Navy\tNavy", "Green\tGrass", "Teal\tSea"), plm.loadPickListItems(nativeSource, colors.getId()).stream()
                .map(item -> item.getItemValue() + "\t" + item.getDisplayValue()).collect(Collectors.toList()));
        // Export returns the list as tab-separated CRLF lines in that same order, as the response
        // body instead of a page.
        assertEquals("Navy\tNavy\r\nGreen\tGrass\r\nTeal\tSea\r\n", post("/faces/picklistItems.jspx", "t", "exportItems=Export").body());

        // a new list of numbers, made on the console
        open("/faces/fields.jspx");
        follow(post("/faces/fields.jspx", "l", CaptureClient.encode(linkId("openSource", "Capture Source")) + "=x"));
        follow(post("/faces/picklists.jspx", "l", "newList=New"));
        // A new list's name and type 1 are posted with every action on the table form so they are
        // still there at Save.
        post("/faces/picklistItems.jspx", "t", "newListName=Sizes&listType=1&addItem=Add");
        post("/faces/picklistItems.jspx", "e", "itemValue=12&displayValue=Twelve&pEditItem%3Aok=Ok");
        post("/faces/picklistItems.jspx", "t", "newListName=Sizes&listType=1&save=Save");
        // findFirst().get() throws if Save stored no list named Sizes.
        PickListEntity sizes = plm.loadPickLists(nativeSource).stream().filter(list -> list.getPickListName().equals("Sizes")).findFirst().get();
        assertEquals(1, sizes.getListType().intValue());
        assertEquals(List.of("12\tTwelve"), plm.loadPickListItems(nativeSource, sizes.getId()).stream()
                .map(item -> item.getItemValue() + "\t" + item.getDisplayValue()).collect(Collectors.toList()));
        // a file of numbers with a blank line is imported
        open("/faces/fields.jspx");
        follow(post("/faces/fields.jspx", "l", CaptureClient.encode(linkId("openSource", "Capture Source")) + "=x"));
        follow(post("/faces/picklists.jspx", "l", CaptureClient.encode(linkId("openList", "Sizes")) + "=x"));
        post("/faces/picklistItems.jspx", "t", "importItems=Import");
        postFile("/faces/picklistItems.jspx", "i", "processImport", "importFile", "sizes.txt", "text/plain", "13\tThirteen\r\n\r\n14\tFourteen\r\n");
        // The blank middle line is skipped and both numbered rows are added.
        assertTrue(page.contains("<td>13</td>") && page.contains("<td>14</td>"), page);

        // a new database source, its name checked against the workspace's sources
        open("/faces/fields.jspx");
        follow(post("/faces/fields.jspx", "l", "newDBSource=x"));
        post("/faces/dbsource.jspx", "g", "sourceName=capture+source&sourceDescription=shades+from+a+table&jndiName=jdbc%2FCaptureDS&connect=Connect");
        // Connect is refused for capture source, a name the workspace's sources already hold, so
        // no connection message appears.
        assertFalse(page.contains("Connected: jdbc/CaptureDS"), page);
        post("/faces/dbsource.jspx", "g", "sourceName=Shades&sourceDescription=shades+from+a+table&jndiName=jdbc%2FCaptureDS&connect=Connect");
        assertTrue(page.contains("Connected: jdbc/CaptureDS"), page);
        post("/faces/dbsource.jspx", "g", "sourceName=Shades&sourceDescription=shades+from+a+table&jndiName=jdbc%2FCaptureDS&addList=Add");
        // Schema, then table, then columns are posted in turn, each post giving the dialog the
        // next choice, and Ok adds the list.
        post("/faces/dbsource.jspx", "e", "listName=Shades&listSchema=public");
        post("/faces/dbsource.jspx", "e", "listName=Shades&listSchema=public&listTable=PICKLIST_SHADES");
        post("/faces/dbsource.jspx", "e", "listName=Shades&listSchema=public&listTable=PICKLIST_SHADES&listValue=CODE&listDisplay=LABEL&pEditList%3Aok=Ok");
        assertTrue(page.contains("<td>PICKLIST_SHADES</td>") && page.contains("<td>LABEL</td>"), page);
        // Save redirects; the source is then reopened from the fields page to check its
        // description and list.
        assertEquals(302, post("/faces/dbsource.jspx", "g", "sourceName=Shades&sourceDescription=shades+from+a+table"
                + "&jndiName=jdbc%2FCaptureDS&save=Save").statusCode(), page);
        open("/faces/fields.jspx");
        follow(post("/faces/fields.jspx", "l", CaptureClient.encode(linkId("openDBSource", "Shades")) + "=x"));
        assertTrue(page.contains("value=\"shades from a table\"") && page.contains("<td>PICKLIST_SHADES</td>"), page);
        // The bean confirms the source was stored with one list, Shades.
        PickListSourceEntity saved = plm.loadPickListSources(workspaceID).stream()
                .filter(source -> source.getSourceName().equals("Shades")).findFirst().get();
        assertEquals(List.of("Shades"), plm.loadPickLists(saved.getId()).stream().map(PickListEntity::getPickListName)
                .collect(Collectors.toList()));
    }

    /**
     * Makes a lookup named Parts over LOOKUP_PARTS that searches by CODE using the Part field and
     * returns NAME into the Part name field.
     */
    @Test
    void databaseLookupIsMadeWithASearchAndAReturnField() throws Exception {
        table("LOOKUP_PARTS", "CODE VARCHAR(8), NAME VARCHAR(40)", "('P1', 'Bolt')");
        openNewWorkspace();
        CaptureHost.login("captureworkspace");
        WorkspaceManagerSessionRemote wm = CaptureHost.lookup("WorkspaceManagerSessionBean", WorkspaceManagerSessionRemote.class);
        // Index field ids, not names, are what the search and return forms take as capture-field
        // values.
        String part = wm.createIndexDefinition(workspaceID, "Part", IndexDefinitionEntity.FT_ALPHA_NUMERIC, false).getIndexFieldID();
        String partName = wm.createIndexDefinition(workspaceID, "Part name", IndexDefinitionEntity.FT_ALPHA_NUMERIC, false).getIndexFieldID();

        open("/faces/fields.jspx");
        follow(post("/faces/fields.jspx", "l", "newLookup=x"));
        assertTrue(page.contains("New Database Lookup"), page);
        post("/faces/lookup.jspx", "g", "lookupName=Parts&jndiText=jdbc%2FCaptureDS&connect=Connect");
        assertTrue(page.contains("Connected: jdbc/CaptureDS"), page);
        // Add opens the search dialog; schema, table and column follow one post at a time, as in
        // the database-source dialog.
        post("/faces/lookup.jspx", "s", "addSearch=Add");
        post("/faces/lookup.jspx", "p", "searchCapture=" + part + "&searchSchema=public");
        post("/faces/lookup.jspx", "p", "searchCapture=" + part + "&searchSchema=public&searchTable=LOOKUP_PARTS");
        // option reads the column's full option value, since the select's values carry the column
        // type after a tab.
        post("/faces/lookup.jspx", "p", "searchCapture=" + part + "&searchSchema=public&searchTable=LOOKUP_PARTS&searchColumn="
                + CaptureClient.encode(option("CODE")) + "&searchOK=OK");
        assertTrue(page.contains("<td>LOOKUP_PARTS</td>"), page);
        post("/faces/lookup.jspx", "r", "addReturn=Add");
        post("/faces/lookup.jspx", "q", "returnCapture=" + partName + "&returnColumn=" + CaptureClient.encode(option("NAME")) + "&returnOK=OK");
        assertTrue(page.contains("<td>NAME</td>"), page);
        // Finish stores the lookup and redirects; the fields page then lists Parts with 1 in the
        // next cell.
        assertEquals(302, post("/faces/lookup.jspx", "g", "lookupName=Parts&jndiText=jdbc%2FCaptureDS&finish=Finish").statusCode(), page);
        assertTrue(Pattern.compile(">Parts</a>\\s*</td>\\s*<td>1</td>").matcher(open("/faces/fields.jspx")).find(), page);
    }

    /** Signs a workspace manager in, makes a workspace on the console and opens it. */
    private void openNewWorkspace() throws Exception {
        // Replaces the inherited client, so every later page goes through a new signed-in session.
        client = CaptureClient.signedIn("captureworkspace");
        // Eight characters of a random UUID keep names apart across tests and runs, so the regexes
        // below match only this workspace.
        String name = "md-" + UUID.randomUUID().toString().substring(0, 8);
        open("/faces/console.jspx");
        post("/faces/console.jspx", "cr", "workspaceName=" + name + "&workspaceDescription=metadata&create=Create");
        // The open link's client id, which holds its row index, is read from the reloaded console.
        Matcher link = Pattern.compile("id=\"(workspaces:\\d+:open)\"[^>]*>" + name + "</a>").matcher(open("/faces/console.jspx"));
        assertTrue(link.find(), page);
        // The numeric id comes from an option labelled with the name on that same console page.
        Matcher id = Pattern.compile("<option value=\"(\\d+)\"[^>]*>" + name + "<").matcher(page);
        assertTrue(id.find(), page);
        workspaceID = id.group(1);
        // Posting the link id opens the workspace, after which the page shows its name.
        post("/faces/console.jspx", "w", CaptureClient.encode(link.group(1)) + "=x");
        assertTrue(page.contains(name), page);
    }

    /** The client id of the link of that text. */
    private String linkId(String id, String text) {
        // The id must end in ":" plus id, so a link with the same text but another action does not
        // match; the text is quoted as a literal, the id is not.
        Matcher m = Pattern.compile("id=\"([^\"]*:" + id + ")\"[^>]*>" + Pattern.quote(text) + "</a>").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /** The value of the option of a table column, "name\ttype". */
    private String option(String column) {
        // The tab may appear raw or as the entity &#9;; the entity is turned back into a tab so
        // the posted value equals the option's value. The column name itself is used as a regex.
        Matcher m = Pattern.compile("<option value=\"(" + column + "(\t|&#9;)[^\"]*)\"").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1).replace("&#9;", "\t");
    }

    /** Follows a redirect as a browser does. */
    private void follow(HttpResponse<String> redirect) throws Exception {
        // Only a redirect is followed; any other status fails the test.
        assertEquals(302, redirect.statusCode(), page);
        String location = redirect.headers().firstValue("Location").get();
        // The location is cut from /faces/ on, since open takes a path and the header may hold a
        // full URL.
        open(location.substring(location.indexOf("/faces/")));
    }

    /** A table of the capture database; its name and columns are quoted, as the console reads them upper case. */
    private static void table(String name, String columns, String rows) throws Exception {
        // The host is started before the data source is looked up through JNDI.
        CaptureHost.start();
        DataSource ds = (DataSource) new InitialContext().lookup(CaptureServer.DATA_SOURCE);
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // Dropping first lets a rerun rebuild the table with only the given rows.
            st.executeUpdate("DROP TABLE IF EXISTS \"" + name + "\"");
            // Each upper-case name before VARCHAR is quoted, so CODE VARCHAR(8) becomes "CODE"
            // VARCHAR(8); columns of other types are left unquoted.
            st.executeUpdate("CREATE TABLE \"" + name + "\" (" + columns.replaceAll("([A-Z]+) VARCHAR", "\"$1\" VARCHAR") + ")");
            // rows is spliced in as SQL VALUES text, one parenthesised tuple per row.
            st.executeUpdate("INSERT INTO \"" + name + "\" VALUES " + rows);
        }
    }



}
